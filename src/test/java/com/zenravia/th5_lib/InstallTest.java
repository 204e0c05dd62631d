/*
 * Robolectric tests for Install.InstallAPK: an APK written into the activity's files directory
 * makes it return true and start an ACTION_VIEW intent with the package-archive type, a content
 * URI and the read-grant flag, while a path that names no file makes it return false and start
 * nothing.
 */
package com.zenravia.th5_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private Activity activity;

    @Before
    public void unityActivity() {
        // Each test gets a fresh activity that has gone through setup, and exposes it as
        // UnityPlayer.currentActivity before Install is called.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void existingApkStartsTheInstallerWithAContentUri() throws Exception {
        // The file is created under getFilesDir, so its expected URI ends in files/update.apk
        // after the provider authority.
        File apk = new File(activity.getFilesDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K'});
        }

        assertTrue(Install.InstallAPK(apk.getPath()));

        // The shadow records started intents, and getNextStartedActivity takes the next one, or
        // gives null if InstallAPK started nothing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.zenravia.th5_lib.fileprovider/files/update.apk", intent.getData().toString());
        // Only this one bit is tested, so the test still passes if other flags are also set.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void missingApkStartsNothing() {
        assertFalse(Install.InstallAPK(new File(activity.getFilesDir(), "missing.apk").getPath()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Opens the system package installer for the APK at the given path from Unity's current activity;
 * it logs and returns false when the file is missing.
 */
package com.zenravia.th5_lib;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Install {

    public static boolean InstallAPK(String path) {
        File file = new File(path);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match a declared FileProvider and the file must lie under its
            // configured paths, otherwise getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
                    UnityPlayer.currentActivity.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            UnityPlayer.currentActivity.startActivity(intent);
            return true;
        } else {
            Log.d("TAG", "文件不存在" + path);
            return false;
        }
    }
}

/*
 * A Robolectric test hosts the SDK in a game Activity and prints what the SDK did. onCreate builds
 * PritatixCommon, registers the Activity as its observer and calls initSDk. play starts
 * StubServer, builds the Activity, and polls until the observer flag is set and the server has
 * recorded events. It then prints device, plug and OAID values and drives UcSdkUser init and login
 * through callbacks that write the Activity's volatile fields. Last, it writes a small file, calls
 * Install.InstallAPK and reads the Intent the Activity started.
 */
package com.pritatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pritatix.sdk.PritatixCommon;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.business.helper.DeviceIpHelper;
import com.pritatix.sdk.channel.uc.UcSdkUser;
import com.pritatix.sdk.plug.helper.NeDeviceSdkHelper;
import com.pritatix.stub.StubServer;
import com.unity3d.player.UnityPlayer;
import com.zenravia.th5_lib.Install;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.function.BooleanSupplier;

/**
 * The SDK in its host: a game Activity starts the SDK, observes it, then logs in through the UC channel and
 * lets "Unity" install an update. It prints what the SDK did. Run under Robolectric, with the stand-in server:
 * {@code mvn -q test -Dtest=ExampleGame}
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The game's Activity. */
    public static class GameActivity extends Activity implements Observer {
        /**
         * Written by callbacks and read by the polling test thread; volatile makes each write
         * visible to the waitFor loop.
         */
        volatile boolean sdkReady;
        /**
         * Boxed so that null means the init callback has not fired yet; waitFor polls for a
         * non-null value.
         */
        volatile Boolean ucInit;
        /**
         * Stays null until the doSdkLogin callback delivers its result string.
         */
        volatile String loginResult;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The start callback only prints the result it receives.
            PritatixCommon common = new PritatixCommon(ok -> print("SDK start result: " + ok));
            // Registered before initSDk, so a notification sent during or after init reaches
            // update.
            common.addObserver(this);
            common.initSDk(this);
        }

        @Override
        public void update(Observable observable, Object arg) {
            // Any notification marks the SDK ready, whatever the observable or argument.
            sdkReady = true;
        }
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * Polls for up to 15 seconds without throwing. On timeout it prints "gave up waiting for" plus
     * the label and returns, so the test carries on.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric's main looper runs posted tasks only when it is idled. Advancing it 50
            // ms per round lets Handler posts run, and the 20 ms sleep gives background threads
            // time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked again here, so a value that arrives just at the deadline still
        // counts as reached.
        print((condition.getAsBoolean() ? "" : "gave up waiting for ") + what);
    }

    @Test
    public void play() throws Exception {
        StubServer server = StubServer.start();
        // setup() drives the Activity through create, start and resume, so onCreate starts the SDK
        // here.
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        waitFor("SDK ready: config matched, observers notified", () -> game.sdkReady);
        // Waits until the server has recorded entries in both lists.
        waitFor("activation reported", () -> !server.eventLogs.isEmpty() && !server.shushuEvents.isEmpty());
        print("device IP: " + DeviceIpHelper.getInstance().getDeviceIPSync("0") + ", IPv4 " + DeviceIpHelper.getInstance().getIpv4());
        print("NeDevice plug token: " + NeDeviceSdkHelper.getInstanse().getYdToken());
        print("OAID: '" + SdkConfigManager.getInstanse().getOaid() + "'");
        for (Map<String, String> log : server.eventLogs) {
            print("server event log: type " + log.get("type") + ", project " + log.get("project") + ", channel " + log.get("channelType"));
        }
        for (Map<String, Object> event : server.shushuEvents) {
            print("server analytics event: " + event.get("#event_name") + " (" + event.get("#type") + ", app " + event.get("appid") + ")");
        }

        // Game id "th5" is passed straight to the channel base constructor.
        UcSdkUser uc = new UcSdkUser(game, "th5");
        // The init callback stores its Boolean, which ends the wait below.
        uc.init(ok -> game.ucInit = ok);
        waitFor("UC init", () -> game.ucInit != null);
        print("UC init: " + game.ucInit);
        uc.doSdkLogin(result -> game.loginResult = result);
        waitFor("UC login", () -> game.loginResult != null);
        print("UC login result: " + game.loginResult);
        // Released only after login has reported or the wait has timed out.
        uc.onDestroy();

        // Assigned before InstallAPK, which receives only a file path.
        UnityPlayer.currentActivity = game;
        File apk = new File(game.getFilesDir(), "th5-update.apk");
        // Writes a four-byte file so the path exists before InstallAPK runs; try-with-resources
        // closes the stream first.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        print("Install.InstallAPK: " + Install.InstallAPK(apk.getPath()));
        // Reads the Intent that the Activity started during the install call.
        Intent intent = shadowOf(game).getNextStartedActivity();
        print("installer intent: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
    }
}

/*
 * Runs the whole bridge once as a printed walkthrough instead of assertions. It seeds the referrer
 * record and catalogue, launches MainActivity, and installs a listener that prints every message.
 * It then calls the entry points in turn and finally destroys the activity. idle() follows each
 * billing step so the posted callbacks print before the next step starts.
 */
package com.im30.ddu3d;

import static com.im30.ddu3d.GameTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.android.billingclient.api.BillingClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.evmerio.AppUtilManager;
import com.evmerio.SdkListener;
import com.evmerio.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: plays the Unity game's part against MainActivity and prints what the game receives.
 * Run with `mvn -q test -Dtest=GameExample`; the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static void print(String what, Object answer) {
        System.out.println(what + " -> " + answer);
    }

    @Test
    public void playTheGame() throws Exception {
        // What the Play Store holds for this install: a referrer, and a catalogue; its billing answers unpaid.
        InstallReferrerClient.setStoreRecord("utm_source=example&utm_medium=banner", 1765700000L, 1765700060L, false);
        // Six products: i=1 gives ddgp_1 at $1.99 and i=6 gives ddgp_6 at $6.99.
        for (int i = 1; i <= 6; i++) {
            BillingClient.addProduct("ddgp_" + i, BillingClient.ProductType.INAPP, "$" + i + ".99", "USD");
        }
        // setup() takes the activity through create, start and resume, as launch() does in
        // GameTest.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        activity.SDKAddListener(new SdkListener() {
            @Override
            public void SendDataToGame(String key, String value) {
                System.out.println("game receives " + key + " " + value);
            }

            @Override
            public Object getDataFromGame(String key, String value) {
                // Every request gets the same text, so getDataFromGame below prints level 3
                // whatever the key.
                return "level 3";
            }
        });

        System.out.println("== SDK init");
        activity.SDKInit();

        System.out.println("== game to native");
        activity.SDKSendDataToNative("TEST_hello", "{\"key\":\"k\",\"value\":\"v\"}");
        // A PM_ message sent to native produces nothing; SdkManagerTest shows that only TEST_
        // messages are answered.
        activity.SDKSendDataToNative("PM_ignored", "{}");
        // The duration arrives as a decimal string of milliseconds.
        activity.SDKSendDataToNative("GAME_SetVibrator", "200");

        System.out.println("== native data");
        for (String func : new String[]{"PM_getVersionName", "PM_getVersionCode", "PM_getMemoryStatus", "PM_GetChannel",
                "PM_getGIRUrl", "PM_getGIRExtra", "Lang_en", "TEST_x"}) {
            // Every query gets the same JSON argument; only TEST_ queries use it, answering k_v,
            // and Lang_en answers empty.
            print(func, activity.SDKGetDataFromNative(func, "{\"key\":\"k\",\"value\":\"v\"}"));
        }

        System.out.println("== vibrator");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        activity.SetVibrator(120L);
        // The Robolectric shadow reports the last duration requested, so this prints 120 ms.
        print("SetVibrator(120)", shadowOf(vibrator).getMilliseconds() + " ms");
        activity.CancelVibrator();
        print("CancelVibrator()", shadowOf(vibrator).isCancelled());

        System.out.println("== pay");
        activity.SetGameUid("player-42");
        activity.InitGooglePay();
        idle();
        activity.SDKPay("{\"skuId\":\"ddgp_2\",\"selfOrderId\":\"self-1\"}");
        idle();
        // ddgp_99 is not in the catalogue, so this shows the unknown-sku failure.
        activity.SDKPay("{\"skuId\":\"ddgp_99\",\"selfOrderId\":\"self-2\"}");
        idle();

        System.out.println("== restore (nothing is owned: the store answered unpaid)");
        activity.queryPurchaseOrder();
        // The purchase query runs off the main thread; the sleep gives it time, and idle then runs
        // its posted answer.
        Thread.sleep(300);
        idle();

        System.out.println("== file helpers");
        File root = Files.createTempDirectory("game").toFile();
        File from = new File(root, "from/sub");
        from.mkdirs();
        Files.write(new File(from, "save.dat").toPath(), "save".getBytes());
        // Paths are joined with '/', and the nested sub folder is copied along with its file.
        print("copyFolder", AppUtilManager.copyFolder(root + "/from", root + "/to"));
        print("copied file", new String(Files.readAllBytes(new File(root, "to/sub/save.dat").toPath())));
        // Each delete works on what the previous one left: the file, then the now-empty to tree,
        // then the whole temporary root, including from.
        print("deleteFile", AppUtilManager.deleteFile(root + "/to/sub/save.dat"));
        print("deleteDirectory", AppUtilManager.deleteDirectory(root + "/to"));
        print("DeleteFolder", AppUtilManager.DeleteFolder(root.getPath()));

        System.out.println("== app info");
        print("getAppName", AppUtilManager.getInstance().getAppName());
        print("getPublishChannel", AppUtilManager.getInstance().getPublishChannel());
        print("getCurActivity", AppUtilManager.getInstance().getCurActivity().getClass().getName());
        // Goes through SdkManager to the listener above, so it prints level 3.
        print("getDataFromGame", SdkManager.getInstance().getDataFromGame("level", ""));

        System.out.println("== shutdown");
        controller.destroy();
        // The billing connection ended at destroy, so no pay result is printed.
        activity.SDKPay("{\"skuId\":\"ddgp_2\",\"selfOrderId\":\"self-3\"}");
        idle();
        System.out.println("after onDestroy, a purchase no longer reaches the store");
    }
}

/*
 * Base for the Robolectric tests. Before each test it empties the billing store and clears the
 * referrer record. Subclasses then call launch() to build MainActivity and register a listener
 * that records every message the game would get. values() filters those records by key, and idle()
 * runs whatever was posted to the main looper.
 */
package com.im30.ddu3d;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.evmerio.SdkListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Plays the game's part: launches MainActivity and records what the game receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /** "key value" for each SendDataToGame, in order. */
    final List<String> received = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * getDataFromGame echoes its arguments as game:key=value, so tests can see what was asked.
     */
    final SdkListener game = new SdkListener() {
        @Override
        public void SendDataToGame(String key, String value) {
            received.add(key + " " + value);
        }

        @Override
        public Object getDataFromGame(String key, String value) {
            return "game:" + key + "=" + value;
        }
    };

    @Before
    public void resetStores() {
        BillingClient.resetStore();
        // Clears the referrer record, so a test that sets none starts with nothing for the launch
        // to read.
        InstallReferrerClient.setStoreRecord(null, 0, 0, false);
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Registered after setup, so messages sent during creation are not recorded here.
        activity.SDKAddListener(game);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values the game received under key, in order. */
    List<String> values(String key) {
        List<String> values = new ArrayList<>();
        for (String message : received) {
            // Matches the key plus a space, so OnSDKPay never picks up a longer key with the same
            // start; the value is what follows, e.g. "OnSDKInit {x}" gives "{x}".
            if (message.startsWith(key + " ")) values.add(message.substring(key.length() + 1));
        }
        return values;
    }
}

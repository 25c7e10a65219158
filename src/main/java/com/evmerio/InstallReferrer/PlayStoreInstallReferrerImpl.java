/*
 * Connects to the Play Store's install-referrer service and waits for setup to finish. On success
 * it copies the referrer string, plus a map of the click time, install-begin time and instant flag
 * as strings, into the AppUtilManager singleton. It then closes the connection. All of this runs
 * in the listener callback, so start returns before anything is stored, and readers see the values
 * only once setup has finished.
 */
package com.evmerio.InstallReferrer;

import android.app.Activity;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.evmerio.AppUtilManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the Play Store's install referrer once and keeps it in AppUtilManager, where the game
 * reads it with PM_getGIRUrl and PM_getGIRExtra.
 */
public class PlayStoreInstallReferrerImpl {
    private static final String TAG = "InstallReferrer";

    /**
     * Needs a live Activity as the client's context, and each call builds a new client, so calling
     * it twice opens two connections.
     */
    public void start(Activity activity) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(activity).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any other response code only logs, so values already held by AppUtilManager stay
                // as they were.
                if (responseCode == InstallReferrerResponse.OK) {
                    try {
                        // This can throw; the catch below takes it, and then neither the URL nor
                        // the extras are stored.
                        ReferrerDetails details = client.getInstallReferrer();
                        AppUtilManager.getInstance().setGIRUrl(details.getInstallReferrer());
                        Map<String, String> extra = new HashMap<>();
                        // Numbers and the flag are kept as decimal strings: a click at 100 seconds
                        // becomes "100" and the flag becomes "true", as LaunchTest reads them
                        // back.
                        extra.put("ReferrerClickTimestampSeconds", String.valueOf(details.getReferrerClickTimestampSeconds()));
                        extra.put("InstallBeginTimestampSeconds", String.valueOf(details.getInstallBeginTimestampSeconds()));
                        extra.put("GooglePlayInstantParam", String.valueOf(details.getGooglePlayInstantParam()));
                        AppUtilManager.getInstance().setGIRExtra(extra);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "install referrer not available: " + responseCode);
                }
                // Reached on both branches and after a caught exception, so the connection is
                // closed whatever the outcome.
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}

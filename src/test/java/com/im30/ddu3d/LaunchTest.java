/*
 * Checks that launching MainActivity reads the install referrer record and exposes it to the game
 * through PM_getGIRUrl and PM_getGIRExtra. It also checks that a later launch keeps the first
 * value, and that nothing is stored when no record exists.
 */
package com.im30.ddu3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.evmerio.AppUtilManager;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends GameTest {
    @Test
    public void firstLaunchStoresInstallReferrer() throws Exception {
        InstallReferrerClient.setStoreRecord("utm_source=ad", 100, 200, true);
        launch();
        assertEquals("utm_source=ad", activity.SDKGetDataFromNative("PM_getGIRUrl", ""));
        JSONObject extra = new JSONObject(activity.SDKGetDataFromNative("PM_getGIRExtra", ""));
        assertEquals("100", extra.getString("ReferrerClickTimestampSeconds"));
        assertEquals("200", extra.getString("InstallBeginTimestampSeconds"));
        assertEquals("true", extra.getString("GooglePlayInstantParam"));
    }

    @Test
    public void referrerIsReadOnFirstLaunchOnly() {
        InstallReferrerClient.setStoreRecord("first", 1, 2, false);
        launch();
        // The record changes before the relaunch, yet the first value is still returned, so the
        // later launch does not replace it.
        InstallReferrerClient.setStoreRecord("second", 3, 4, false);
        controller.destroy();
        launch();
        assertEquals("first", activity.SDKGetDataFromNative("PM_getGIRUrl", ""));
    }

    @Test
    public void nothingIsStoredWithoutStore() {
        // AppUtilManager keeps the URL across tests in the same process, so it is cleared before
        // this launch.
        AppUtilManager.getInstance().setGIRUrl(null);
        launch();
        assertNull(activity.SDKGetDataFromNative("PM_getGIRUrl", ""));
    }
}

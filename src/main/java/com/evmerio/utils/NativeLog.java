/*
 * Writes a billing tracking point to logcat and forwards it to the game under the key
 * LogToServerInBill through SdkManager.
 */
package com.evmerio.utils;

import android.util.Log;

import com.evmerio.SdkManager;

public class NativeLog {
    private static final String TAG = "NativeLog";

    /**
     * 支付埋点: the game holds the server connection, so the point is handed to it.
     */
    public static void LogToServerInBill(String point) {
        Log.d(TAG, "LogToServerInBill: " + point);
        SdkManager.getInstance().SendDataToGame("LogToServerInBill", point);
    }
}

/*
 * Lazily created singleton that relays messages between the game and native code. The game calls
 * SDKSendDataToNative for one-way commands and SDKGetDataFromNative for synchronous answers.
 * Native events reach the game through the registered SdkListener. SDKAddListener must come before
 * SDKInit, because init at once sends OnSDKInit, and with no listener that message is silently
 * dropped.
 */
package com.evmerio;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.fenlarix.AppLaunch;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager {
    public static final String TAG = "SdkManager";
    private static volatile SdkManager Instance = null;
    private SdkListener mSdkListener;
    private String mOrderId;

	public static SdkManager getInstance() {
        if (Instance == null) {
            synchronized (SdkManager.class) {
                if (Instance == null) {
                    Instance = new SdkManager();
                }
            }
        }
        return Instance;
    }

    /**
     * 添加监听
     */
	public void SDKAddListener(SdkListener sdkListener){
        mSdkListener = sdkListener;
    }
    
    public void SDKInit(Activity context) {
        // 回调游戏初始化方法
        onInitCallBack();
    }

    /**
     * Sends {"platform":"1"} under OnSDKInit. JSONObject.put can throw a checked exception, hence
     * the catch.
     */
    private void onInitCallBack(){
        try {
            JSONObject object = new JSONObject();
            object.put("platform", getPlatformId());
            SendDataToGame("OnSDKInit", object.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收游戏发来的数据
     */
    public void SDKSendDataToNative(String funcName, String funcParam) throws JSONException {
        Log.d(TAG, "SDKSendDataToNative:"+funcName);
        // indexOf matches the prefixes anywhere in the name, not only at the start. Names with
        // these markers are accepted and ignored here. Names matching nothing, such as
        // GAME_SetVibrator, also fall through with no action.
        if (funcName.indexOf("PM_")!=-1 || funcName.indexOf("FireBase_")!=-1 || funcName.indexOf("Lang_")!=-1|| funcName.indexOf("FB_")!=-1 || funcName.indexOf("GP_")!=-1){
            return;
        }
        else if (funcName.indexOf("TEST_")!=-1){
            // The parameter must be JSON with string key and value. A missing field throws
            // JSONException to the caller.
            JSONObject obj = new JSONObject(funcParam);
            String key   = obj.getString("key");
            String value = obj.getString("value");
            Log.d("SDKSendDataToNative1 ",key);
            Log.d("SDKSendDataToNative2 ",value);

            //模拟sdk填充的参数
            JSONObject plateObj = new JSONObject();
            plateObj.put("platform", "xibao5");
            SendDataToGame("TEST_sdkInvokeCshape", plateObj.toString());
            return;
        }
    }

    /**
     * 向游戏发返回的数据
     */
    public String SDKGetDataFromNative(String funcName, String funcParam) throws JSONException {
        // Branch order decides names that contain several markers; a name holding both PM_ and
        // TEST_ takes the PM_ path. Below API 23 every PM_ query returns "".
        if (funcName.contains("PM_")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return AppUtilManager.getInstance().GetDataFromNative(funcName, funcParam);
            }
            else {
                return "";
            }
        } else if (funcName.contains("Lang_")) {
            return "";
        } else if (funcName.contains("TEST_")) {
            JSONObject obj = new JSONObject(funcParam);
            String key   = obj.getString("key");
            String value = obj.getString("value");
            Log.d("SDKGetDataFromNative3 ",key);
            Log.d("SDKGetDataFromNative4 ",value);
            // For {"key":"a","value":"b"} the result is "a_b".
            return key + "_" + value;
        }
        return "";

    }

    /**
     * 获取游戏数据
     */
    public Object getDataFromGame(String key, String value) {
        // Falls back to "" when no listener is registered.
        if (mSdkListener != null){
            return mSdkListener.getDataFromGame(key, value);
        }
        return "";
    }

    /**
     * 发送数据给游戏
     */
    public void SendDataToGame(String key, String value) {
        if (mSdkListener != null){
            mSdkListener.SendDataToGame(key, value);
        }
    }

    public void onPayCallback(String str) {
        mOrderId=str;
        // Posts OnSDKPay to the UI thread of the Activity held by AppLaunch, so AppLaunch must
        // already be initialised.
        AppLaunch.getInstance().getActivity().runOnUiThread(() -> SendDataToGame("OnSDKPay", mOrderId));
    }

    public String getPlatformId(){
        return "1";
    }
}

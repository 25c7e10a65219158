/*
 * Keeps one shared instance that holds the current activity and a game user id. On the first
 * launch ever, it records a timestamp in the default shared preferences and starts a
 * PlayStoreInstallReferrerImpl with that activity. init must run before getActivity returns
 * anything but null. GetGameUid returns an empty string until SetGameuid is called.
 */
package com.fenlarix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evmerio.AppUtilManager;
import com.evmerio.InstallReferrer.PlayStoreInstallReferrerImpl;

import java.util.Date;



public class AppLaunch
{

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile AppLaunch Instance;

    private String m_userGameUid = "";
    private Activity          mActivity;

    public AppLaunch(){ }
    public static AppLaunch getInstance(){
        if(Instance == null){
            synchronized (AppLaunch.class){
                // The second check under the lock keeps two threads that both saw null from
                // creating two instances.
                if(Instance == null)
                    Instance = new AppLaunch();
            }
        }
        return Instance;
    }

    public Activity getActivity(){return  mActivity;}


    private final static String FIRST_LAUNCH = "FIRST_LAUNCH";

    public void init(Activity act)
    {
        mActivity = act;

        AppUtilManager.getInstance().init(mActivity);
        try {
            if(isFirstLaunch(mActivity)){
                // The marker is written before initGIR runs, so if initGIR throws, later launches
                // still see the key and do not retry it.
                setFirstLaunch(mActivity);
                initGIR();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SetGameuid(String gameUid)
    {
        m_userGameUid = gameUid;
    }
    public String GetGameUid()
    {
        return m_userGameUid;
    }


    private void initGIR(){
        new PlayStoreInstallReferrerImpl().start(getActivity());
    }


    private static void setFirstLaunch(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (!prefs.contains(FIRST_LAUNCH)) {
            prefs.edit().putLong(FIRST_LAUNCH, new Date().getTime()).apply();
        }
    }

    public static boolean isFirstLaunch(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return !prefs.contains(FIRST_LAUNCH);
    }
}

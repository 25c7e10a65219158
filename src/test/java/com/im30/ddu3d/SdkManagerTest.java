/*
 * Checks MainActivity's bridge entry points against GameTest's recording listener. It covers
 * SDKInit's answer, which SDKSendDataToNative names reach the game, the native data queries and
 * their empty defaults, the vibrator calls, and getDataFromGame with and without a listener. Each
 * test starts from a fresh launch.
 */
package com.im30.ddu3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.evmerio.SdkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class SdkManagerTest extends GameTest {
    @Before
    public void start() {
        launch();
    }

    @Test
    public void initAnswersPlatform() {
        activity.SDKInit();
        // The answer is checked with no idle, so SDKInit replies synchronously.
        assertEquals(Arrays.asList("OnSDKInit {\"platform\":\"1\"}"), received);
    }

    @Test
    public void testMessageIsAnswered() {
        activity.SDKSendDataToNative("TEST_ping", "{\"key\":\"k\",\"value\":\"v\"}");
        // The answer is fixed JSON; the key and value sent in are not echoed back.
        assertEquals(Arrays.asList("TEST_sdkInvokeCshape {\"platform\":\"xibao5\"}"), received);
    }

    @Test
    public void otherMessagesDoNotReachGame() {
        // Covers the other prefixes, an empty name and a null name; none of them produce a
        // message.
        for (String func : new String[]{"PM_x", "FireBase_x", "Lang_x", "FB_x", "GP_x", "OTHER", "", null}) {
            activity.SDKSendDataToNative(func, "{\"key\":\"k\",\"value\":\"v\"}");
        }
        // Unparsable JSON on a TEST_ message is dropped instead of throwing.
        activity.SDKSendDataToNative("TEST_bad", "not json");
        assertEquals(0, received.size());
    }

    @Test
    public void nativeDataQueries() throws Exception {
        assertEquals("1.0.0", activity.SDKGetDataFromNative("PM_getVersionName", ""));
        assertEquals("577", activity.SDKGetDataFromNative("PM_getVersionCode", ""));
        assertEquals("market_global", activity.SDKGetDataFromNative("PM_GetChannel", ""));
        assertTrue(new JSONObject(activity.SDKGetDataFromNative("PM_getMemoryStatus", "")).has("JavaHeap"));
        // TEST_ queries join the parsed key and value with an underscore.
        assertEquals("k_v", activity.SDKGetDataFromNative("TEST_x", "{\"key\":\"k\",\"value\":\"v\"}"));
    }

    @Test
    public void otherQueriesAnswerEmpty() {
        for (String func : new String[]{"Lang_en", "OTHER", "", null}) {
            assertEquals("", activity.SDKGetDataFromNative(func, "{\"key\":\"k\",\"value\":\"v\"}"));
        }
        // Unparsable JSON on a TEST_ query falls back to the empty answer.
        assertEquals("", activity.SDKGetDataFromNative("TEST_bad", "not json"));
    }

    @Test
    public void vibrator() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The message path and the direct SetVibrator call both set a duration; the shadow keeps
        // the most recent one.
        activity.SDKSendDataToNative("GAME_SetVibrator", "300");
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        activity.SetVibrator(50L);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        activity.CancelVibrator();
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void dataFromGameAsksListener() {
        assertEquals("game:level=1", SdkManager.getInstance().getDataFromGame("level", "1"));
        // With the listener removed, getDataFromGame answers the empty string instead of failing.
        activity.SDKAddListener(null);
        assertEquals("", SdkManager.getInstance().getDataFromGame("level", "1"));
    }
}

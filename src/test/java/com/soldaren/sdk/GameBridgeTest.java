/*
 * Drives MainActivity through the calls a Unity game makes and checks what comes back as
 * UnityPlayer.sentMessages entries of the form "SDKReceiver.<name>(...)" and what is logged under
 * the tag "MoleSDK". Each test starts from a fresh SDK setup and clears UMeng's static Context
 * fields before building its activity. Replies to the game arrive asynchronously, so tests poll
 * with waitFor until a matching message appears; a test that repeats a call first clears
 * sentMessages so an earlier message cannot satisfy the wait. Sub-screens such as sign-in, cashier
 * and campaign page are reached with SdkTestSupport.startNext and driven by clicks or by calling
 * their JavaScript interface.
 */
package com.soldaren.sdk;

import static com.lormebex.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evvodor.campaignsdk.CampaignActivity;
import com.evvodor.campaignsdk.CampaignAgent;
import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.LocalPushReceiver;
import com.lormebex.sdk.LormeBexSDKImpl;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.SdkTestSupport;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.web.JSPay;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The game's launcher activity driven as a Unity game drives it; what comes back to the game is
 * what the Unity stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {

    /**
     * Launcher activity built anew in setUp for every test.
     */
    private MainActivity game;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setUpSdk();
        // UMeng keeps the first application it is given; each test has a new one
        for (Field field : UMGameAgent.class.getDeclaredFields()) {
            // Every field of type Context is set to null; set(null, ...) works here only because
            // these fields are static.
            if (field.getType() == Context.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Blocks until some message for name exists, then returns the latest one. An old message
     * already in the list would end the wait at once, which is why the tests clear the list before
     * repeating a call.
     */
    private static String waitForMessage(final String name) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lastMessage(name) != null;
            }
        });
        return lastMessage(name);
    }

    private static String lastMessage(String name) {
        String last = null;
        for (String message : UnityPlayer.sentMessages) {
            // Matching up to the opening parenthesis keeps a name from also matching longer
            // function names that start with it.
            if (message.startsWith("SDKReceiver." + name + "(")) {
                last = message;
            }
        }
        return last;
    }

    private static List<String> bridgeLogs() {
        List<String> logs = new ArrayList<>();
        // Only log messages with the "MoleSDK" tag are kept, in log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoleSDK")) {
            logs.add(item.msg);
        }
        return logs;
    }

    private void initSdk() {
        game.InitSDK();
        // Every test that talks to the SDK first needs init to report result_code 100.
        assertTrue(waitForMessage(MoleDefine.ReceiveFunction.MSG_INITFINISH).contains("\"result_code\":\"100\""));
    }

    @Test
    public void initSdkReportsSuccessAndARefusal() {
        initSdk();

        // With the APP_KEY meta-data changed to a wrong value, a second InitSDK must report 101;
        // the list is cleared so the earlier 100 cannot satisfy the wait.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString(MoleDefine.AttrName.APP_KEY, "not-the-key");
        UnityPlayer.sentMessages.clear();
        game.InitSDK();
        assertTrue(waitForMessage(MoleDefine.ReceiveFunction.MSG_INITFINISH).contains("\"result_code\":\"101\""));
    }

    @Test
    public void loginLogoutAndSwitchAccountReachTheGame() {
        initSdk();
        game.Login();
        ContainerActivity signIn = SdkTestSupport.startNext(game, ContainerActivity.class);
        // The "ic_play" button signs in as a guest: the message carries account_type 4 and user_id
        // equal to GumpSDK.productId, and accountTypeName becomes "guest".
        signIn.findViewById(ResourceUtil.getId(signIn, "ic_play")).performClick();

        String login = waitForMessage(MoleDefine.ReceiveFunction.MSG_LOGIN);
        assertTrue(login, login.contains("\"user_id\":\"" + GumpSDK.productId + "\"") && login.contains("\"result_code\":\"100\""));
        assertTrue(login, login.contains("\"account_type\":\"4\"") && login.contains("\"session_id\":"));
        assertEquals("guest", LormeBexSDKImpl.GetInst().accountTypeName);

        game.Logout();
        assertTrue(waitForMessage(MoleDefine.ReceiveFunction.MSG_LOGOUT).contains("\"result_code\":\"100\""));
        // Logout also clears accountTypeName back to null.
        assertNull(LormeBexSDKImpl.GetInst().accountTypeName);

        // Cleared so the wait below needs a new logout message. SwitchAccount must log out and
        // then start ContainerActivity with action_type -1; the default of 0 in getIntExtra shows
        // the extra was really set.
        UnityPlayer.sentMessages.clear();
        game.SwitchAccount();
        waitForMessage(MoleDefine.ReceiveFunction.MSG_LOGOUT);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, next.getIntExtra("action_type", 0));
    }

    @Test
    public void payItemOpensTheCashierForTheOrderAndReportsItsResult() {
        initSdk();
        // Each pair is the first argument given to closeWin and the result_code the game should
        // see: "100000" gives 100 and an empty string gives 502.
        String[][] outcomes = {{"100000", "100"}, {"", "502"}};
        for (String[] outcome : outcomes) {
            game.PayItem("{\"bill_number\":\"B7\",\"real_price\":\"4.99\",\"item_name\":\"Gems\",\"item_id\":\"gem_pack\"}");
            PaymentActivity cashier = SdkTestSupport.startNext(game, PaymentActivity.class);
            WebView page = SdkTestSupport.findWebView(cashier.getWindow().getDecorView());
            String url = shadowOf(page).getLastLoadedUrl();
            // The cashier URL carries bill_number as oid, real_price as amount and item_id as
            // gp_skuId.
            assertTrue(url, url.contains("oid=B7") && url.contains("amount=4.99") && url.contains("gp_skuId=gem_pack"));

            ((JSPay) shadowOf(page).getJavascriptInterface(PaymentActivity.JS_INTERFACE_NAME)).closeWin(outcome[0], "", "gp");
            String result = waitForMessage(MoleDefine.ReceiveFunction.MSG_PAYRESULT);
            assertTrue(result, result.contains("\"result_code\":\"" + outcome[1] + "\"") && result.contains("\"bill_number\":\"B7\""));
            // Cleared so the second round's wait cannot return the first round's result.
            UnityPlayer.sentMessages.clear();
        }
    }

    @Test
    public void submitGameDataReachesTheAnalyticsEachTypeNames() {
        // Each row is a data_type followed by the "Call ..." logs it must produce; the row length
        // minus one is the exact count. Type 1, for example, expects three calls including UMeng's
        // login event, and type 5 only the AppsFlyer purchase.
        String[][] expected = {
                {"1", "Call AppsFlyer logGameEvent", "Call Facebook logGameEvent", "Call UMeng logLoginGameEvent"},
                {"2", "Call AppsFlyer logGameEvent", "Call Facebook logGameEvent"},
                {"3", "Call AppsFlyer logGameEvent", "Call Facebook logGameEvent"},
                {"5", "Call AppsFlyer logPurchase"}};
        for (String[] type : expected) {
            ShadowLog.clear();
            game.SubmitGameData("{\"data_type\":\"" + type[0] + "\",\"user_id\":\"1000001\",\"role_id\":\"r1\",\"role_level\":\"3\",\"real_price\":\"4.99\"}");
            List<String> logs = bridgeLogs();
            List<String> calls = new ArrayList<>();
            for (String log : logs) {
                // The SubmitGameData entry log is excluded so only the analytics calls are
                // counted.
                if (log.startsWith("Call ") && !log.startsWith("Call SubmitGameData")) {
                    calls.add(log);
                }
            }
            assertEquals(type[0], type.length - 1, calls.size());
            for (int i = 1; i < type.length; i++) {
                assertTrue(type[0] + " " + type[i], calls.contains(type[i]));
            }
        }
        // After the loop, UMeng's config preferences hold role_level "3" as "userlevel".
        assertEquals("3", game.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE).getString("userlevel", null));
    }

    @Test
    public void theLauncherForwardsTheLifecycleAndExitGame() {
        ShadowLog.clear();
        // A second activity is built and paused only to produce the Umeng onResume and onPause
        // logs.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertTrue(bridgeLogs().contains("Call Umeng onResume"));
        assertTrue(bridgeLogs().contains("Call Umeng onPause"));

        game.ExitGame();
        assertTrue(bridgeLogs().contains("Call Umeng onExitGame"));
        // Read with lastMessage and no wait, so the exit reply must already have been sent when
        // ExitGame returns; it carries result_code 401.
        assertTrue(lastMessage(MoleDefine.ReceiveFunction.MSG_EXIT_GAME).contains("\"result_code\":\"401\""));
    }

    @Test
    public void localPushIsScheduledPostedAndRemoved() {
        // Push time is in seconds, one hour ahead; the alarm's trigger time is in milliseconds,
        // hence at * 1000 below.
        long at = System.currentTimeMillis() / 1000 + 3600;
        String push = "{\"id\":\"7\",\"time\":\"" + at + "\",\"title\":\"Energy\",\"content\":\"Full again\"}";
        // CallAnyFunction returns null for a known function name and "error" for an unknown one.
        assertNull(game.CallAnyFunction("AddLocalPush", push));
        assertEquals("error", game.CallAnyFunction("NoSuchFunction", push));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at * 1000, alarm.triggerAtTime);

        // Handing the alarm's saved intent straight to the receiver must post a notification with
        // the push title.
        new LocalPushReceiver().onReceive(game, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));

        // Removal needs only the id.
        game.RemoveLocalPush("{\"id\":\"7\"}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Ids 7 and 8 give two separate alarms, and RemoveAllLocalPush cancels both.
        game.AddLocalPush(push);
        game.AddLocalPush(push.replace("\"7\"", "\"8\""));
        assertEquals(2, alarms.getScheduledAlarms().size());
        game.RemoveAllLocalPush();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void kickingOffOpensTheCampaignPage() {
        CampaignAgent.kickingOff(game, "10001", "key", "1000001", "s1", "North", "r1", "Sun & Moon", 30);
        CampaignActivity campaign = SdkTestSupport.startNext(game, CampaignActivity.class);
        // Idling the main looper lets the campaign page load before its URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = SdkTestSupport.findWebView(campaign.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        // Parameters appear in call order, and the role name "Sun & Moon" must be URL-encoded as
        // Sun%20%26%20Moon.
        assertTrue(url, url.endsWith("/activity/award.do?appId=10001&appKey=key&userId=1000001&serverId=s1&serverName=North&roleId=r1&roleName=Sun%20%26%20Moon&diamond=30"));

        CampaignAgent.enableDev(true);
        // The finally block turns dev mode off again even if the call throws, so no later test
        // runs against the dev host.
        try {
            CampaignAgent.kickingOff(game, "10001", "key", "1000001", "s1", "North", "r1", "Hero", 30);
        } finally {
            CampaignAgent.enableDev(false);
        }
        String devUrl = shadowOf(game).getNextStartedActivity().getStringExtra("cu");
        assertTrue(devUrl, devUrl.startsWith("https://devsdk.") && devUrl.contains("/activity/award.do?appId=10001&"));
    }
}

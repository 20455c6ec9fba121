/*
 * Shared Robolectric helpers. setUpSdk starts the SdkServer proxy once per JVM and resets the
 * SDK's static state by reflection, initSdk inits the SDK and waits for its code, and waitFor
 * drives the main looper until a condition holds. start and startNext turn intents the SDK queued
 * into running activities, since Robolectric records started intents without launching them. Tests
 * call setUpSdk before initSdk, and the RecordingListener gathers login events for waitForLogin.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportManager;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sdkserver.SdkServer;

/**
 * What the tests share: the server stand-in behind the HTTPS proxy setting, a fresh SDK state for
 * each test, and waiting for answers that arrive on the main looper.
 */
public class SdkTestSupport {

    public static final String APP_ID = "10001";
    public static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * Kept across tests, so the proxy and the registered app are set up only by the first test in
     * the JVM.
     */
    private static SdkServer server;

    /** Starts the server stand-in once and forgets the SDK's singletons of the last test. */
    public static SdkServer setUpSdk() throws Exception {
        if (server == null) {
            server = SdkServer.startAsHttpProxy();
            server.addApp(APP_ID, APP_KEY);
        }
        // Nulls each class's static field named instance so the next getInstance builds a new
        // object. A class without that field makes this throw NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{GumpPreference.class, PassportManager.class, AccessTokenManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field history = GumpPreference.class.getDeclaredField("userHistory");
        history.setAccessible(true);
        history.set(null, null);
        GumpSDK.loginStateListener = null;
        GumpSDK.purchaseCallback = null;
        GumpSDK.productId = null;
        // Messages sent to UnityPlayer by an earlier test are dropped as well.
        UnityPlayer.sentMessages.clear();
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        return server;
    }

    /** Inits the SDK as a game does and waits for the answer. */
    public static void initSdk() {
        // -1 means no answer yet, so an init that itself answered -1 would make the wait time out.
        final int[] result = {-1};
        GumpSDK.init(RuntimeEnvironment.getApplication(), APP_ID, APP_KEY, new com.lormebex.sdk.callback.InitializeCallback() {
            @Override
            public void initComplete(int code) {
                result[0] = code;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != -1;
            }
        });
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // AssertionError is no Exception, so a timeout passes the catch below and fails
                // the test unchanged.
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Runs the tasks posted to the main looper. The sleep gives background threads
                // time to post their answers.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Wraps what the condition or the sleep throws, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** GumpSDK.start from the game's activity, and the container it opens. */
    public static ContainerActivity start(Activity game) {
        GumpSDK.start(game);
        ContainerActivity container = startNext(game, ContainerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    /** Starts the activity that the given one asked for. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each queued start
        // is used once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // setup takes the activity through create, start and resume with the intent, as the system
        // would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /**
     * A depth-first search for the first WebView under the view. It returns null when there is
     * none.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Keeps what a login reports. */
    public static class RecordingListener implements LoginStateListener {
        public final List<GumpUser> users = new ArrayList<>();
        public final List<Integer> failures = new ArrayList<>();
        public int cancels;
        public int logouts;

        /**
         * Returns the first recorded user, so tests that log in again clear users beforehand.
         */
        public GumpUser waitForLogin() {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !users.isEmpty();
                }
            });
            return users.get(0);
        }

        @Override
        public void onLoginFailed(int code, String message) {
            failures.add(code);
        }

        @Override
        public void onLoginCanceled() {
            cancels++;
        }

        @Override
        public void onLoginSuccess(GumpUser userInfo) {
            users.add(userInfo);
        }

        @Override
        public void onPermissionDenied(String[] permissions) {
        }

        @Override
        public void onLogout() {
            logouts++;
        }
    }
}

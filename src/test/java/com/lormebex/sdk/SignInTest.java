/*
 * Robolectric tests of the account flows against the SdkServer proxy. Each test resets and inits
 * the SDK and sets a RecordingListener. It then drives the sign-in, sign-up and reset screens of a
 * ContainerActivity by resource names, or calls PassportManager, ApiClient and GumpSDK directly.
 * Server answers arrive through the main looper, so steps that need one go through waitFor, while
 * checks made before any request are read right after the click. The server field lets a test flip
 * the app's review switch.
 */
package com.lormebex.sdk;

import static com.lormebex.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormebex.sdk.api.ApiClient;
import com.lormebex.sdk.api.ApiResponse;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.GumpSessionKey;
import com.lormebex.sdk.passport.PassportCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.ui.account.ResetPasswordFragment;
import com.lormebex.sdk.ui.account.SignUpFragment;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.util.XorEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Subscriber;
import rx.plugins.RxJavaErrorHandler;
import rx.plugins.RxJavaPlugins;
import sdkserver.SdkServer;

/**
 * Init, the sign-in screens, resumed logins, logout and the risk switch, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * This is the object setUpSdk returns, shared with every test class. Changes made to it, such
     * as the review switch, are not undone by setUpSdk.
     */
    private SdkServer server;
    private SdkTestSupport.RecordingListener listener;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.setUpSdk();
        SdkTestSupport.initSdk();
        listener = new SdkTestSupport.RecordingListener();
        GumpSDK.setUserStateListener(listener);
        // A bare Activity plays the game, and SDK activities are started from its queued intents.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }


    /**
     * Looks a view up by resource name and fails, naming it, when it isn't found.
     */
    private static View view(Activity activity, String name) {
        View view = activity.findViewById(ResourceUtil.getId(activity, name));
        assertNotNull(name, view);
        return view;
    }

    private static void type(Activity activity, String name, String text) {
        ((EditText) view(activity, name)).setText(text);
    }

    private static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    /**
     * Waits until the view shows the string resource of that name; used for texts that are set
     * after a server answer.
     */
    private static void waitForText(final Activity activity, final String name, final String stringName) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, name).equals(ResourceUtil.getString(activity, stringName));
            }
        });
    }


    /**
     * Registers an account straight through ApiClient, with the password encoded by XorEncoder,
     * skipping the screens, and waits for the server's answer.
     */
    private static ApiResponse register(String email, String pwd) {
        final ApiResponse[] response = new ApiResponse[1];
        ApiClient.getInstance().register(email, XorEncoder.encode(pwd)).subscribe(new Subscriber<ApiResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }

            @Override
            public void onNext(ApiResponse apiResponse) {
                response[0] = apiResponse;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return response[0] != null;
            }
        });
        return response[0];
    }

    /**
     * Opens the sign-in screen, logs in by email and returns the reported user. The screen must
     * close once the login succeeds.
     */
    private GumpUser loginFromScreen(String email, String pwd) {
        ContainerActivity signIn = SdkTestSupport.start(game);
        type(signIn, "username", email);
        type(signIn, "pwd", pwd);
        view(signIn, "gump_login").performClick();
        GumpUser user = listener.waitForLogin();
        assertTrue(signIn.isFinishing());
        return user;
    }

    @Test
    public void initReportsOkWithTheServersIdsAndFailsForAWrongKey() {
        // Init set wechatId to "wx" plus the app id, here "wx10001".
        assertEquals("wx" + SdkTestSupport.APP_ID, GumpSDK.wechatId);

        final int[] code = {-1};
        // A second init with a wrong key reports ERR_FETCH_INIT_PARAMS through the callback.
        GumpSDK.init(game, SdkTestSupport.APP_ID, "not-the-key", new InitializeCallback() {
            @Override
            public void initComplete(int result) {
                code[0] = result;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code[0] != -1;
            }
        });
        assertEquals(GumpSDK.CODE.ERR_FETCH_INIT_PARAMS, code[0]);
    }

    @Test
    public void emailLoginFromTheScreenSignsInAndSavesTheUser() {
        String uid = register("ann@example.com", "secret1").getUid();

        GumpUser user = loginFromScreen("ann@example.com", "secret1");

        assertEquals(uid, user.getUid());
        // A login by email and password is saved with ACCOUNT_TYPE_REG, along with the uid and the
        // name in the user history.
        assertEquals(GumpPreference.ACCOUNT_TYPE_REG, user.getAccountType());
        assertFalse(user.getSessionKey().isExpired());
        GumpPreference prefs = GumpPreference.getInstance(game);
        assertEquals(GumpPreference.ACCOUNT_TYPE_REG, prefs.getLoginType());
        assertEquals(uid, prefs.getGumpUid());
        assertTrue(prefs.getUserHistory().contains("ann@example.com"));
        // The same session key is stored as the current GUMP_SESSION token.
        assertEquals(user.getSessionKey(), AccessToken.getCurrentAccessToken(AccessToken.TokenType.GUMP_SESSION));
    }

    @Test
    public void loginErrorsShowTheirTexts() {
        register("bob@example.com", "secret1");
        ContainerActivity signIn = SdkTestSupport.start(game);
        View login = view(signIn, "gump_login");

        // These three errors are read right after the click, so they are found on the device
        // before any request.
        type(signIn, "username", "bo");
        login.performClick();
        assertEquals(ResourceUtil.getString(signIn, "illegal_uname_tip"), text(signIn, "tv_error"));

        type(signIn, "username", "bob-at-example");
        login.performClick();
        assertEquals(ResourceUtil.getString(signIn, "invalid_email"), text(signIn, "tv_error"));

        type(signIn, "username", "bob@example.com");
        type(signIn, "pwd", "short");
        login.performClick();
        assertEquals(ResourceUtil.getString(signIn, "illegal_pwd_tip"), text(signIn, "tv_error"));

        // A wrong password and an unknown user are server answers, so the test waits for those
        // texts.
        type(signIn, "pwd", "wrong-one");
        login.performClick();
        waitForText(signIn, "tv_error", "illegal_pwd_invalid");

        type(signIn, "username", "nobody@example.com");
        login.performClick();
        waitForText(signIn, "tv_error", "illegal_user_not_exist");
        assertTrue(listener.users.isEmpty());
        // After all five errors, no login has been reported and the screen stays open.
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void quickLoginSignsInAGuestOfThisDevice() {
        ContainerActivity signIn = SdkTestSupport.start(game);
        // ic_play signs in without a name or password, as a quick-registered guest.
        view(signIn, "ic_play").performClick();

        GumpUser user = listener.waitForLogin();
        // A quick login is reported and saved with ACCOUNT_TYPE_QUICK_REG and a non-empty uid.
        assertEquals(GumpPreference.ACCOUNT_TYPE_QUICK_REG, user.getAccountType());
        assertFalse(user.getUid().isEmpty());
        assertEquals(GumpPreference.ACCOUNT_TYPE_QUICK_REG, GumpPreference.getInstance(game).getLoginType());
        assertTrue(signIn.isFinishing());
    }

    /** Rx hands what a callback throws to its error handler, so the test records those. */
    @Test
    public void loginsAnsweredAfterTheScreenIsGoneStillSignIn() {
        register("cy@example.com", "secret1");
        final List<Throwable> thrown = new ArrayList<>();
        // Reset comes first, since RxJavaPlugins takes an error handler only once per reset. The
        // reset in finally keeps this handler from reaching other tests.
        RxJavaPlugins.getInstance().reset();
        RxJavaPlugins.getInstance().registerErrorHandler(new RxJavaErrorHandler() {
            @Override
            public void handleError(Throwable e) {
                thrown.add(e);
            }
        });
        try {
            // gump_login logs in by email and ic_play as a guest; both must survive the removal of
            // the screen.
            for (String button : new String[]{"gump_login", "ic_play"}) {
                listener.users.clear();
                // Clears the saved login type, so the second pass shows the screen rather than
                // resuming the first login.
                GumpPreference.getInstance(game).setLoginType(-1);
                ContainerActivity signIn = SdkTestSupport.start(game);
                type(signIn, "username", "cy@example.com");
                type(signIn, "pwd", "secret1");
                view(signIn, button).performClick();
                Fragment screen = signIn.getSupportFragmentManager().findFragmentByTag("SignInFragment");
                // Removes the sign-in screen at once, before the answer arrives, so the login's
                // callbacks run with its view gone.
                signIn.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
                assertFalse(listener.waitForLogin().getUid().isEmpty());
            }
        } finally {
            RxJavaPlugins.getInstance().reset();
        }
        // Any exception thrown in those callbacks would have been recorded here, so none is
        // allowed.
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    @Test
    public void onlyBackCancelsTheSignIn() {
        ContainerActivity signIn = SdkTestSupport.start(game);
        // A key other than back must not cancel. The back key cancels exactly once.
        signIn.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, listener.cancels);
        signIn.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, listener.cancels);
    }

    @Test
    public void signUpRegistersAndSignsIn() {
        ContainerActivity signIn = SdkTestSupport.start(game);
        view(signIn, "gump_reg").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // gump_reg swaps the SignUpFragment into login_root once the looper runs.
        assertTrue(signIn.getSupportFragmentManager().findFragmentById(ResourceUtil.getId(signIn, "login_root")) instanceof SignUpFragment);

        type(signIn, "username", "cat@example.com");
        type(signIn, "pwd", "secret1");
        type(signIn, "confirm_pwd", "secret2");
        view(signIn, "signup").performClick();
        // Mismatched passwords are caught before any request, so the text is there right away.
        assertEquals(ResourceUtil.getString(signIn, "illegal_confirm_pwd"), text(signIn, "tv_error"));

        type(signIn, "confirm_pwd", "secret1");
        view(signIn, "signup").performClick();
        GumpUser user = listener.waitForLogin();
        assertEquals(GumpPreference.ACCOUNT_TYPE_REG, user.getAccountType());
        // A matching confirmation registers and signs in with ACCOUNT_TYPE_REG, and the screen
        // closes.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signUpOfAnExistingUserShowsItsText() {
        register("dan@example.com", "secret1");
        ContainerActivity signIn = SdkTestSupport.start(game);
        view(signIn, "gump_reg").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(signIn, "username", "dan@example.com");
        type(signIn, "pwd", "secret1");
        type(signIn, "confirm_pwd", "secret1");
        view(signIn, "signup").performClick();
        // Signing up with an email that already has an account brings back the server's
        // illegal_user_exist text.
        waitForText(signIn, "tv_error", "illegal_user_exist");
        assertTrue(listener.users.isEmpty());
    }

    @Test
    public void resetPasswordSetsTheNewPassword() {
        register("eve@example.com", "secret1");
        final ContainerActivity signIn = SdkTestSupport.start(game);
        view(signIn, "mod_pwd").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // mod_pwd opens the ResetPasswordFragment in login_root.
        assertTrue(signIn.getSupportFragmentManager().findFragmentById(ResourceUtil.getId(signIn, "login_root")) instanceof ResetPasswordFragment);

        type(signIn, "username", "eve@example.com");
        type(signIn, "new_pwd", "newpass1");
        view(signIn, "submit").performClick();
        // Waits for the mail_sent_success toast, then runs the looper so the reset screen is
        // replaced.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ResourceUtil.getString(signIn, "mail_sent_success").equals(ShadowToast.getTextOfLatestToast());
            }
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment shown = signIn.getSupportFragmentManager().findFragmentById(ResourceUtil.getId(signIn, "login_root"));
        assertFalse(shown instanceof ResetPasswordFragment);

        // Logging in with the new password proves the server changed it.
        type(signIn, "username", "eve@example.com");
        type(signIn, "pwd", "newpass1");
        view(signIn, "gump_login").performClick();
        listener.waitForLogin();
    }

    @Test
    public void modifyPasswordNeedsTheOldOne() {
        String uid = register("fay@example.com", "secret1").getUid();
        // Slot 0 is for the wrong old password and slot 1 for the right one. 0 means no answer
        // yet, so the error codes and TYPE_ACCOUNT must be nonzero for the wait to end.
        final int[] results = new int[2];
        // Passwords are changed through PassportManager directly, without a screen.
        PassportManager passport = PassportManager.getInstance(game);
        PassportCallback wrongOld = new PassportCallback() {
            @Override
            public void onActionSucced(int type, Object obj) {
                results[0] = 1;
            }

            @Override
            public void onError(int errCode, String errorMsg) {
                results[0] = errCode;
            }
        };
        PassportCallback rightOld = new PassportCallback() {
            @Override
            public void onActionSucced(int type, Object obj) {
                results[1] = type;
            }

            @Override
            public void onError(int errCode, String errorMsg) {
                results[1] = errCode;
            }
        };
        passport.modifyPassword(game, uid, "not-it1", "newpass2", wrongOld);
        // Both requests are in flight at once, and the wait ends only when each has answered.
        passport.modifyPassword(game, uid, "secret1", "newpass2", rightOld);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results[0] != 0 && results[1] != 0;
            }
        });
        assertEquals(PassportCallback.ERROR_PASSWORD_INVALID, results[0]);
        assertEquals(PassportCallback.TYPE_ACCOUNT, results[1]);

        // The new password signs in to the same account.
        assertEquals(uid, loginFromScreen("fay@example.com", "newpass2").getUid());
    }

    @Test
    public void historyPopupFillsTheName() {
        GumpPreference.getInstance(game).addUserHistory("gil@example.com");
        ContainerActivity signIn = SdkTestSupport.start(game);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The drop_down button opens a popup listing the saved history.
        view(signIn, "drop_down").performClick();

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView history = (ListView) popup.getContentView().findViewById(ResourceUtil.getId(signIn, "history_list"));
        // Row 0 of history_list holds the saved name.
        assertEquals("gil@example.com", history.getAdapter().getItem(0));
        // Picking row 0 fills username with that entry and dismisses the popup.
        history.performItemClick(null, 0, 0);
        assertEquals("gil@example.com", text(signIn, "username"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void startResumesASavedSessionAfterARestart() throws Exception {
        register("hal@example.com", "secret1");
        // A first login saves the session and login type that the restart below relies on.
        String uid = loginFromScreen("hal@example.com", "secret1").getUid();
        listener.users.clear();

        // a new process: the SDK's singletons are gone, init restores the saved tokens
        SdkTestSupport.setUpSdk();
        // setUpSdk cleared GumpSDK's listener, so it is set again before init.
        GumpSDK.setUserStateListener(listener);
        SdkTestSupport.initSdk();
        SdkTestSupport.start(game);

        GumpUser user = listener.waitForLogin();
        assertEquals(uid, user.getUid());
        assertEquals(GumpPreference.ACCOUNT_TYPE_REG, user.getAccountType());
    }

    @Test
    public void startWithALoggedOutSessionFailsAndWithAnExpiredOneShowsSignIn() {
        GumpPreference.getInstance(game).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
        // A session key read from "unknown@3600" that no login produced. Resuming with it is
        // refused with CODE_SESSION_EXPIRED.
        AccessToken.setCurrentAccessToken(GumpSessionKey.createFromString("unknown@3600"));
        SdkTestSupport.start(game);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !listener.failures.isEmpty();
            }
        });
        // failures holds codes in the order they arrived, so the first one is the resume's.
        assertEquals(Integer.valueOf(com.lormebex.sdk.callback.LoginStateListener.CODE_SESSION_EXPIRED), listener.failures.get(0));

        // A key that expired a second ago leads straight to the sign-in screen, with no loging
        // fragment.
        AccessToken.setCurrentAccessToken(new GumpSessionKey("old", new Date(System.currentTimeMillis() - 1000)));
        ContainerActivity container = SdkTestSupport.start(game);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(container.getSupportFragmentManager().findFragmentByTag("SignInFragment"));
        assertNull(container.getSupportFragmentManager().findFragmentByTag("loging"));
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() {
        register("ivy@example.com", "secret1");
        GumpUser user = loginFromScreen("ivy@example.com", "secret1");
        // Logout is done once onLogout is reported. It clears the current session key and sets the
        // login type to -1.
        GumpSDK.logout(game);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.logouts == 1;
            }
        });
        assertNull(AccessToken.getCurrentAccessToken(AccessToken.TokenType.GUMP_SESSION));
        assertEquals(-1, GumpPreference.getInstance(game).getLoginType());

        // the old key no longer resumes
        listener.users.clear();
        // Restores the old key and login type by hand. start must then fail, which shows the
        // server ended that session.
        AccessToken.setCurrentAccessToken(user.getSessionKey());
        GumpPreference.getInstance(game).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
        SdkTestSupport.start(game);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !listener.failures.isEmpty();
            }
        });
        assertTrue(listener.users.isEmpty());
    }

    private Boolean checkRisk() {
        // null means no answer yet; the callback's boolean fills it in.
        final Boolean[] result = new Boolean[1];
        GumpSDK.checkRisk(game, new ResultCallback() {
            @Override
            public void onResult(boolean showPayment) {
                result[0] = showPayment;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    @Test
    public void checkRiskFollowsTheServersSwitch() throws Exception {
        // By default the server allows payment. After this package and version are marked under
        // review, checkRisk reports false.
        assertTrue(checkRisk());
        server.setUnderReview(game.getPackageName(), game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionName);
        assertFalse(checkRisk());
    }
}

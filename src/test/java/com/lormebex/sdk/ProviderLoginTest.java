/*
 * Robolectric tests of third-party sign-in. Icons on the sign-in screen open provider pages in a
 * PassportDialog, whose JSPassport bridge hands tokens back through closeWin. Saved or live
 * provider tokens are exchanged with the SdkServer proxy without a page. A RecordingListener set
 * on GumpSDK collects logins, failures and logouts, and the checks read tokens back from
 * AccessTokenManager and the login type from GumpPreference. Logout is checked to drop provider
 * tokens and their cookies.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportDialog;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.util.ResourceUtil;
import com.lormebex.sdk.web.JSPassport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * Facebook, Google and LINE sign-in: the provider pages in PassportDialog with their JSPassport
 * bridge, and the token exchanges with the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderLoginTest {

    /**
     * One hour in milliseconds, added to or taken from now to make live or expired tokens.
     */
    private static final long HOUR = 3600 * 1000L;

    private SdkTestSupport.RecordingListener listener;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setUpSdk();
        SdkTestSupport.initSdk();
        listener = new SdkTestSupport.RecordingListener();
        GumpSDK.setUserStateListener(listener);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }


    /**
     * Finds the dialog fragment by its tag, checks that it shows a PassportDialog and returns the
     * first WebView in that dialog's view tree.
     */
    private static WebView dialogWebView(ContainerActivity container, String tag) {
        DialogFragment fragment = (DialogFragment) container.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        assertTrue(fragment.getDialog() instanceof PassportDialog);
        return SdkTestSupport.findWebView(fragment.getDialog().getWindow().getDecorView());
    }


    /** Each icon's page signs in through closeWin, and the tokens it hands over are kept. */
    @Test
    public void eachIconOpensItsPageAndItsCloseWinSignsIn() {
        // Each row holds the icon id, dialog tag, init path, the token string the page hands over,
        // and the account type. For example, "linetoken@lineuser@linerefresh@3600" yields the
        // refresh token "linerefresh" checked below.
        String[][] providers = {
                {"ic_login1", "fb", ApiEndpoints.FACEBOOK_INIT_LOGIN_PATH, "fbtoken_3600", "5"},
                {"ic_login2", "google", ApiEndpoints.GOOGLE_INIT_LOGIN_PATH, "googletoken@3600", "8"},
                {"ic_login3", "line", ApiEndpoints.LINE_INIT_LOGIN_PATH, "linetoken@lineuser@linerefresh@3600", "10"}};
        for (String[] provider : providers) {
            listener.users.clear();
            // Clears the saved login type, so start shows the sign-in screen rather than resuming
            // the login of the previous pass.
            GumpPreference.getInstance(game).setLoginType(-1);
            ContainerActivity signIn = SdkTestSupport.start(game);
            signIn.findViewById(ResourceUtil.getId(signIn, provider[0])).performClick();
            // Runs the main looper so the dialog fragment added by the click is in place before it
            // is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            WebView page = dialogWebView(signIn, provider[1]);
            String url = shadowOf(page).getLastLoadedUrl();
            assertTrue(url, url.startsWith(ApiEndpoints.getBaseUrl() + provider[2] + "?"));
            assertTrue(url, url.contains("appId=" + SdkTestSupport.APP_ID));

            JSPassport bridge = (JSPassport) shadowOf(page).getJavascriptInterface(PassportDialog.JS_INTERFACE_NAME);
            // The session string "session5@3600" gives the session key token "session5", and the
            // uid "u5" comes back unchanged.
            bridge.closeWin("u" + provider[4], provider[3], "session" + provider[4] + "@3600");
            GumpUser user = listener.waitForLogin();
            assertEquals("u" + provider[4], user.getUid());
            assertEquals(Integer.parseInt(provider[4]), user.getAccountType());
            assertEquals("session" + provider[4], user.getSessionKey().getToken());
            assertTrue(signIn.isFinishing());
        }
        AccessTokenManager tokens = AccessTokenManager.getInstance();
        assertEquals("fbtoken", tokens.getFbToken().getToken());
        assertEquals("googletoken", tokens.getGoogleToken().getToken());
        assertEquals("linerefresh", tokens.getLineToken().getRefreshToken());
        // LINE is the last row of the table, so its type is the one left saved.
        assertEquals(GumpPreference.ACCOUNT_TYPE_LINE, GumpPreference.getInstance(game).getLoginType());
    }

    @Test
    public void aCloseWinWithAnUnreadableSessionKeyFailsTheLogin() {
        ContainerActivity signIn = SdkTestSupport.start(game);
        signIn.findViewById(ResourceUtil.getId(signIn, "ic_login3")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = dialogWebView(signIn, "line");
        JSPassport bridge = (JSPassport) shadowOf(page).getJavascriptInterface(PassportDialog.JS_INTERFACE_NAME);
        // An empty session string can't be read, so the listener sees one failure and no login,
        // and the screen still closes.
        bridge.closeWin("u10", "linetoken@lineuser@linerefresh@3600", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.failures.size());
        assertTrue(listener.users.isEmpty());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void aLiveFacebookTokenIsExchangedFromTheIcon() {
        // With a Facebook token that lives another hour, the icon exchanges it with the server
        // directly, and the test opens no page.
        AccessToken.setCurrentAccessToken(new FBAccessToken("live-fb", new Date(System.currentTimeMillis() + HOUR)));
        ContainerActivity signIn = SdkTestSupport.start(game);
        signIn.findViewById(ResourceUtil.getId(signIn, "ic_login1")).performClick();

        GumpUser user = listener.waitForLogin();
        assertEquals(5, user.getAccountType());
        assertFalse(user.getUid().isEmpty());
        assertEquals(GumpPreference.ACCOUNT_TYPE_FB_WEB, GumpPreference.getInstance(game).getLoginType());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void startExchangesASavedGoogleOrLineToken() {
        GumpPreference.getInstance(game).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
        AccessToken.setCurrentAccessToken(new GoogleAccessToken("live-google", new Date(System.currentTimeMillis() + HOUR)));
        // A saved Google login type with a live token makes start sign in without any click.
        SdkTestSupport.start(game);
        assertEquals(GumpPreference.ACCOUNT_TYPE_GOOGLE, listener.waitForLogin().getAccountType());

        // the LINE access token has expired, its refresh token still serves
        listener.users.clear();
        AccessToken.setCurrentAccessToken(new com.lormebex.sdk.passport.WeChatAccessToken(AccessToken.TokenType.GUMP_SESSION));
        GumpPreference.getInstance(game).setLoginType(GumpPreference.ACCOUNT_TYPE_LINE);
        // This LINE token expired an hour ago. The login must still succeed and leave a new,
        // unexpired current token.
        AccessToken.setCurrentAccessToken(new LineAccessToken("line-user", "old", "refresh", new Date(System.currentTimeMillis() - HOUR)));
        SdkTestSupport.start(game);
        GumpUser user = listener.waitForLogin();
        assertEquals(GumpPreference.ACCOUNT_TYPE_LINE, user.getAccountType());
        LineAccessToken fresh = LineAccessToken.getCurrentAccessToken();
        assertNotEquals("old", fresh.getToken());
        assertFalse(fresh.isExpired());
    }

    @Test
    public void anExpiredTokenShowsThePageAgainAndAnErrorUrlReturnsToSignIn() {
        GumpPreference.getInstance(game).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
        AccessToken.setCurrentAccessToken(new FBAccessToken("old-fb", new Date(System.currentTimeMillis() - HOUR)));
        ContainerActivity container = SdkTestSupport.start(game);
        // The saved Facebook login with an expired token opens the refresh page instead of the
        // sign-in screen.
        WebView page = dialogWebView(container, "fb_token_refresh");
        assertNull(container.getSupportFragmentManager().findFragmentByTag("SignInFragment"));

        // a page that is no error stays
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ApiEndpoints.getBaseUrl() + "/v5/facebook/next.do?step=2"));
        // An error URL is taken over (true). Once the looper runs, the refresh dialog is gone and
        // the sign-in screen is shown.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ApiEndpoints.getBaseUrl() + "/v5/facebook/back.do?error=access_denied"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(container.getSupportFragmentManager().findFragmentByTag("fb_token_refresh"));
        assertNotNull(container.getSupportFragmentManager().findFragmentByTag("SignInFragment"));
        assertTrue(listener.users.isEmpty());
    }

    @Test
    public void logoutSignsFacebookAndGoogleOut() {
        // Each row pairs a login type with the cookie URL checked. Type 7 is set up with a
        // Facebook token and type 8 with a Google one, and both URLs are among those
        // CookiesUtility expires.
        String[][] providers = {{"7", "https://.facebook.com"}, {"8", "https://accounts.google.com"}};
        for (String[] provider : providers) {
            int type = Integer.parseInt(provider[0]);
            GumpPreference.getInstance(game).setLastLoginType(type);
            Date expires = new Date(System.currentTimeMillis() + HOUR);
            AccessToken.setCurrentAccessToken(type == 7 ? new FBAccessToken("fb", expires) : new GoogleAccessToken("google", expires));
            CookieManager.getInstance().setCookie(provider[1], "sid=123");

            GumpSDK.logout(game);
            assertNull(type == 7 ? AccessTokenManager.getInstance().getFbToken() : AccessTokenManager.getInstance().getGoogleToken());
            String cookies = CookieManager.getInstance().getCookie(provider[1]);
            // Either no cookie is left for the URL, or the planted sid cookie is gone.
            assertTrue(cookies, cookies == null || !cookies.contains("sid=123"));
        }
        // One onLogout per pass.
        assertEquals(2, listener.logouts);
    }
}

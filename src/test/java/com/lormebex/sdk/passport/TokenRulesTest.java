/*
 * Checks, under Robolectric with the SDK set up and initialized before each test, how passport
 * tokens persist and parse, how the password encoder lays out its output, and several util
 * helpers. Persistence is tested by setting tokens through AccessToken.setCurrentAccessToken, then
 * wiping the AccessTokenManager singleton by reflection and restoring, so a fresh manager must
 * rebuild every token from what was saved. Parsing tests feed delimited texts to each token type's
 * factory and expect PassportException on malformed input. The encoder test rebuilds the XOR key
 * from the encoded string and compares byte by byte.
 */
package com.lormebex.sdk.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;

import com.lormebex.sdk.SdkTestSupport;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.util.DeviceInfo;
import com.lormebex.sdk.util.PermissionUtil;
import com.lormebex.sdk.util.XorEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the logins rest on: saved tokens, token texts, the password encoding, the e-mail
 * form and the helpers a game may call.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRulesTest {

    /**
     * One hour in milliseconds: 3600 * 1000 is 3,600,000, which fits in int, and the 1000L makes
     * the product long, so 24 * HOUR and 11 days of it also stay long.
     */
    private static final long HOUR = 3600 * 1000L;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.setUpSdk();
        SdkTestSupport.initSdk();
    }

    /**
     * Stands in for a process restart by nulling the static "instance" field so getInstance builds
     * a new manager, and restoreAll then reloads from storage. Without the reset, getInstance
     * would return the old manager with its tokens still in memory, and the asserts would not
     * prove they were saved.
     */
    private static AccessTokenManager restartedManager() throws Exception {
        Field instance = AccessTokenManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AccessTokenManager manager = AccessTokenManager.getInstance();
        manager.restoreAll();
        return manager;
    }

    @Test
    public void everyTokenTypeIsRestoredAfterARestart() throws Exception {
        Date expires = new Date(System.currentTimeMillis() + HOUR);
        FBAccessToken fb = new FBAccessToken("fb-token", expires);
        GoogleAccessToken google = new GoogleAccessToken("google-token", expires);
        LineAccessToken line = new LineAccessToken("line-user", "line-token", "line-refresh", expires);
        GumpSessionKey session = new GumpSessionKey("session", expires);
        // Tokens are set one after another; the asserts below expect the manager to keep one token
        // per type, not only the last one set.
        for (AccessToken token : new AccessToken[]{fb, google, line, session}) {
            AccessToken.setCurrentAccessToken(token);
        }

        AccessTokenManager manager = restartedManager();
        assertEquals(fb, manager.getFbToken());
        assertEquals(google, manager.getGoogleToken());
        assertEquals(line, manager.getLineToken());
        assertEquals("line-user", manager.getLineToken().getUserId());
        assertEquals(session, manager.getSessionKey());

        // a cleared type stays cleared
        AccessToken.setCurrentAccessToken(new WeChatAccessToken(AccessToken.TokenType.FB_TOKEN));
        // Checked on the live manager and again after a restart, so the clear must also reach
        // storage.
        assertNull(AccessTokenManager.getInstance().getFbToken());
        assertNull(restartedManager().getFbToken());
    }

    @Test
    public void tokenTextsGiveTokenAndExpiry() {
        long now = System.currentTimeMillis();
        // Fields are split on '@': "abc" is the token and 3600 a lifetime in seconds, so expiry is
        // now + 3,600,000 ms. The 5000 ms tolerance covers the time between reading now and the
        // call. The third field is not reflected in any assert.
        GumpSessionKey session = GumpSessionKey.createFromString("abc@3600@ignored");
        assertEquals("abc", session.getToken());
        assertTrue(Math.abs(session.getExpires().getTime() - (now + HOUR)) < 5000);
        // A lifetime of 0 and a non-numeric one both give an expiry of Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, GumpSessionKey.createFromString("abc@0").getExpires().getTime());
        assertEquals(Long.MAX_VALUE, GumpSessionKey.createFromString("abc@soon").getExpires().getTime());

        // Facebook texts use '_' as separator while Google uses '@'.
        assertEquals("fb", FBAccessToken.createAccessTokenFromString("fb_60").getToken());
        assertEquals("google", GoogleAccessToken.fromString("google@60").getToken());
        // Line texts hold token, user id, refresh token and lifetime in that order.
        LineAccessToken line = LineAccessToken.fromString("tok@user@refresh@60");
        assertEquals("tok", line.getToken());
        assertEquals("user", line.getUserId());
        assertEquals("refresh", line.getRefreshToken());

        // Empty, separator-less and null input must all throw; fail(bad) names the input that got
        // through.
        for (String bad : new String[]{"", "abc", null}) {
            try {
                GumpSessionKey.createFromString(bad);
                fail(bad);
            } catch (PassportException expected) {
            }
        }
        // A Line text with only three fields is rejected.
        try {
            LineAccessToken.fromString("tok@user@60");
            fail();
        } catch (PassportException expected) {
        }
    }

    @Test
    public void lineTokensStayRefreshableForTenDaysAfterExpiry() {
        long day = 24 * HOUR;
        // Expiries 9 and 11 days ago sit on either side of a ten-day window: both tokens are
        // expired, but only the older one is past refresh.
        LineAccessToken recent = new LineAccessToken("u", "t", "r", new Date(System.currentTimeMillis() - 9 * day));
        LineAccessToken old = new LineAccessToken("u", "t", "r", new Date(System.currentTimeMillis() - 11 * day));
        assertTrue(recent.isExpired());
        assertFalse(recent.isRefreshExpired());
        assertTrue(old.isRefreshExpired());
    }

    @Test
    public void passwordsAreXoredWithTheKeyAroundThem() throws Exception {
        // "pässword" is 8 characters but 9 UTF-8 bytes (ä takes two), so the output must be 2 * 9
        // + 2 = 20 characters: two hex digits per byte plus one key digit at each end.
        String encoded = XorEncoder.encode("pässword");
        byte[] source = "pässword".getBytes("UTF-8");
        assertEquals(2 * source.length + 2, encoded.length());
        // The key's high hex digit is the first character and its low digit the last.
        int magic = Integer.parseInt("" + encoded.charAt(0) + encoded.charAt(encoded.length() - 1), 16);
        // A key from 16 to 255 always has exactly two hex digits, which the split above needs.
        assertTrue(magic >= 16 && magic < 256);
        for (int i = 0; i < source.length; i++) {
            // Byte i sits at characters 1 + 2i to 2 + 2i, after the leading key digit; for i = 0
            // that is characters 1 and 2.
            int b = Integer.parseInt(encoded.substring(1 + 2 * i, 3 + 2 * i), 16);
            assertEquals(source[i] & 0xff, b ^ magic);
        }
    }

    @Test
    public void emailFormAndMd5() {
        // Plus signs, dots and subdomains are accepted; a domain without a dot, a space or a
        // missing '@' is rejected.
        assertTrue(DeviceInfo.isValidEmail("a+b.c@mail.example.com"));
        assertFalse(DeviceInfo.isValidEmail("ab@example"));
        assertFalse(DeviceInfo.isValidEmail("a b@example.com"));
        assertFalse(DeviceInfo.isValidEmail("abcd"));
        // The input has non-ASCII characters, so the expected uppercase digest depends on the byte
        // encoding md5 uses.
        assertEquals("64E580795F933EF671208337D4A2DCC4", DeviceInfo.md5("Zo\u00eb caf\u00e9"));
    }

    @Test
    public void deviceIdIsKeptAndPermissionsAreChecked() {
        // Two calls must return the same id.
        assertEquals(DeviceInfo.getDeviceId(), DeviceInfo.getDeviceId());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only INTERNET is granted, so of the two asked for only CAMERA comes back denied.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        String[] denied = PermissionUtil.getDeniedPermissions(activity, Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        assertEquals(1, denied.length);
        assertEquals(Manifest.permission.CAMERA, denied[0]);
        // Grant results 0 and -1 mark INTERNET granted and CAMERA denied under request code 7788.
        String[] fromResult = PermissionUtil.getDeniedPermissionsFromResult(7788,
                new String[]{Manifest.permission.INTERNET, Manifest.permission.CAMERA}, new int[]{0, -1});
        assertEquals(Manifest.permission.CAMERA, fromResult[0]);
        // With request code 1 the result is null although CAMERA was denied.
        assertNull(PermissionUtil.getDeniedPermissionsFromResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1}));

        // Asking only for a granted permission starts no request; adding CAMERA issues one with
        // code 7788, the code the result helper accepts.
        PermissionUtil.requestPermissions(activity, Manifest.permission.INTERNET);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        PermissionUtil.requestPermissions(activity, Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        assertEquals(7788, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}

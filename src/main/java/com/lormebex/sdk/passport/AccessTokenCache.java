/*
 * Persists one token per kind in a private SharedPreferences file, storing the JSON from
 * AccessToken.toJSONObject under the key from TokenType.getCacheKey. AccessTokenManager drives it:
 * loadToken rebuilds a token through AccessToken.Builder, saveToken writes one and clearToken
 * removes one.
 */
package com.lormebex.sdk.passport;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.passport.AccessToken.TokenType;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenCache {

    static final String PREFS_NAME = "com.evvodor.AccessTokenManager.SharedPreferences";

    static final String FB_CACHE_KEY = "com.evvodor.fb.AccessTokenManager.CachedAccessToken";
    static final String GOOGLE_CACHE_KEY = "com.evvodor.google.AccessTokenManager.CachedAccessToken";
    static final String LINE_CACHE_KEY = "com.evvodor.line.AccessTokenManager.CachedAccessToken";
    static final String SESSION_CACHE_KEY = "com.evvodor.Session.AccessTokenManager.CachedSessionKey";


    private final SharedPreferences prefs;

    AccessTokenCache(SharedPreferences shared) {
        prefs = shared;
    }

    /**
     * Needs GumpSDK's application context to be available when this is first constructed.
     */
    public AccessTokenCache() {
        this(GumpSDK.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Returns null when the kind has no entry or the stored text is not valid JSON.
     */
    public AccessToken loadToken(TokenType tokenType) {
        AccessToken accessToken = null;
        if (this.hasToken(tokenType)) {
            accessToken = this.readToken(tokenType);
        }
        return accessToken;
    }

    public void saveToken(AccessToken accessToken) {
        Validator.notNull(accessToken, "accessToken");
        JSONObject json = accessToken.toJSONObject();
        // The key comes from the token's own origin, which must be set. commit writes
        // synchronously, unlike the apply used by clearToken, so the value is on disk when this
        // returns.
        this.prefs.edit().putString(accessToken.origin.getCacheKey(), json.toString()).commit();
    }

    public void clearToken(TokenType tokenType) {
        this.prefs.edit().remove(tokenType.getCacheKey()).apply();
    }

    private boolean hasToken(TokenType tokenType) {
        return this.prefs.contains(tokenType.getCacheKey());
    }

    private AccessToken readToken(TokenType tokenType) {
        AccessToken accessToken = null;
        String jsonString = this.prefs.getString(tokenType.getCacheKey(), null);
        if (jsonString != null) {
            // A malformed entry is treated like a missing one and yields null; exceptions from the
            // subclass factories, such as PassportException, still propagate.
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                accessToken = new AccessToken.Builder().withJson(jsonObject).build(tokenType);
            } catch (JSONException ignored) {
            }
        }
        return accessToken;
    }
}

/*
 * Process-wide holder of the current token for each of the four kinds, created lazily as a
 * singleton around an AccessTokenCache. setToken updates the in-memory slot for the token's origin
 * and persists the token. restoreToken and restoreAll copy cached tokens into memory without
 * writing them back. A WeChatAccessToken passed in works as a clear request for its kind, emptying
 * both the slot and the cached entry.
 */
package com.lormebex.sdk.passport;

import com.lormebex.sdk.passport.AccessToken.TokenType;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;

public final class AccessTokenManager {

    final static String TAG = "AccessTokenManager";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile AccessTokenManager instance;

    private final AccessTokenCache cache;

    private FBAccessToken fbToken;
    private GoogleAccessToken googleToken;
    private LineAccessToken lineToken;
    private GumpSessionKey sessionKey;

    AccessTokenManager(AccessTokenCache accessTokenCache) {
        Validator.notNull(accessTokenCache, "accessTokenCache");
        this.cache = accessTokenCache;
    }

    /**
     * Checks twice, outside and inside the class lock, so concurrent first calls create only one
     * manager and one cache.
     */
    public static AccessTokenManager getInstance() {
        if (instance == null) {
            synchronized (AccessTokenManager.class) {
                if (instance == null) {
                    final AccessTokenCache accessTokenCache = new AccessTokenCache();
                    instance = new AccessTokenManager(accessTokenCache);
                }
            }
        }
        return instance;
    }

    public FBAccessToken getFbToken() {
        return fbToken;
    }

    public GoogleAccessToken getGoogleToken() {
        return googleToken;
    }

    public LineAccessToken getLineToken() {
        return lineToken;
    }

    public GumpSessionKey getSessionKey() {
        return sessionKey;
    }

    /**
     * Returns true when the cache produced a token; shouldSave is false because the token has just
     * come from the cache.
     */
    public boolean restoreToken(TokenType tokenType) {
        AccessToken accessToken = this.cache.loadToken(tokenType);
        if (accessToken != null) {
            this.updateToken(accessToken,false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries each kind in turn and returns true whether or not any token was found.
     */
    public boolean restoreAll(){
        restoreToken(TokenType.FB_TOKEN);
        restoreToken(TokenType.GOOGLE_TOKEN);
        restoreToken(TokenType.LINE_TOKEN);
        restoreToken(TokenType.GUMP_SESSION);
        return true;
    }

    public void setToken(AccessToken accessToken) {
        this.updateToken(accessToken, true);
    }

    private void updateToken(AccessToken accessToken,boolean shouldSave) {

        // The check is on the class, not the kind, so a WeChatAccessToken can clear the slot of
        // any origin.
        boolean accessTokenIsWeChat = accessToken instanceof WeChatAccessToken;

        // origin picks the slot, and the token's class must match it: a FB_TOKEN origin on a
        // GoogleAccessToken would throw ClassCastException.
        switch (accessToken.origin) {

            case FB_TOKEN:
                this.fbToken = accessTokenIsWeChat ? null : (FBAccessToken) accessToken;
                break;

            case GOOGLE_TOKEN:
                this.googleToken = accessTokenIsWeChat ? null : (GoogleAccessToken) accessToken;
                break;

            case LINE_TOKEN:
                this.lineToken = accessTokenIsWeChat ? null : (LineAccessToken) accessToken;
                break;

            case GUMP_SESSION:
                this.sessionKey = accessTokenIsWeChat ? null : (GumpSessionKey) accessToken;
                break;

            default:

        }

        if (shouldSave) {
            // WeChatAccessToken.toJSONObject returns null, so saveToken could not serialize it;
            // the cached entry for its kind is removed instead.
            if (accessTokenIsWeChat) {
                cache.clearToken(accessToken.origin);
            } else {
                this.cache.saveToken(accessToken);
            }
        }
    }

}

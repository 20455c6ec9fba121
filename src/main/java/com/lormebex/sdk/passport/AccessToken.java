/*
 * Base type for login tokens of four kinds, each holding a token string and an expiry date and
 * tagged with a TokenType in origin. Static accessors read and write the current token of a kind
 * through the AccessTokenManager singleton. toJSONObject and Builder convert tokens to and from
 * the JSON kept by AccessTokenCache, which gets its key for each kind from TokenType.getCacheKey.
 * Subclasses set origin in their constructors; the manager and cache switch on it, so it must be
 * set before a token is stored.
 */
package com.lormebex.sdk.passport;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;

import java.util.Date;

import org.json.JSONObject;

public abstract class AccessToken {

    /**
     * Kind of the token; this class leaves it unset and subclasses assign it after calling the
     * constructor.
     */
    public TokenType origin;

    private static final Date MAX_DATE = new Date(Long.MAX_VALUE);
    private static final Date DEFAULT_EXPIRATION_TIME = MAX_DATE;

    protected static final String VERSION_KEY = "version";
    protected static final String TOKEN_KEY = "token";
    protected static final String EXPIRES_AT_KEY = "expires_at";

    protected static final int CURRENT_JSON_FORMAT = 1;

    protected final Date expires;
    protected final String token;

    public AccessToken(final String accessToken, @Nullable Date expires) {
        Validator.notNull(accessToken, "accessToken");
        // A null expiry becomes Date(Long.MAX_VALUE), so isExpired stays false and expires is
        // never null for hashCode and toJSONObject.
        this.expires = expires == null ? DEFAULT_EXPIRATION_TIME : expires;
        this.token = accessToken;
    }

    /**
     * Returns the in-memory token of the given kind, which is null until it has been set or
     * restored from the cache. The cast to AT is unchecked, so asking for a type that does not
     * match tokenType fails with ClassCastException at the caller's assignment, not here.
     */
    public static <AT extends AccessToken> AT getCurrentAccessToken(TokenType tokenType) {
        AT currentAccessToken;
        switch (tokenType){

            case FB_TOKEN:
                currentAccessToken = (AT) AccessTokenManager.getInstance().getFbToken();
                break;

            case GOOGLE_TOKEN:
                currentAccessToken = (AT) AccessTokenManager.getInstance().getGoogleToken();
                break;

            case LINE_TOKEN:
                currentAccessToken = (AT) AccessTokenManager.getInstance().getLineToken();
                break;

            case GUMP_SESSION:
                currentAccessToken = (AT) AccessTokenManager.getInstance().getSessionKey();
                break;

            default:
                currentAccessToken = null;
        }
        return currentAccessToken;
    }

    /**
     * Goes through AccessTokenManager.setToken, which keeps the token in memory and also persists
     * it.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessTokenManager.getInstance().setToken(accessToken);
    }

    public String getToken() {
        return this.token;
    }

    public Date getExpires() {
        return this.expires;
    }

    private String tokenToString() {
        return this.token == null ? "null" : this.token;
    }

    /**
     * Prints only the token text, not the expiry.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{AccessToken");
        builder.append(" token:").append(tokenToString());
        return builder.append("}").toString();
    }

    /**
     * Combines expiry and token with the usual 17/31 scheme, using the same fields that
     * GumpSessionKey.equals compares.
     */
    public int hashCode() {

        int result = 17;
        result = 31 * result + this.expires.hashCode();
        result = 31 * result + this.token.hashCode();

        return result;
    }


    /**
     * Reads dateString as seconds after defaultDate, which serves as the base time rather than as
     * a fallback. With a base of 1,000,000 ms and "60", the result is 1,000,000 + 60,000 =
     * 1,060,000 ms. Zero means no expiry and maps to Date(Long.MAX_VALUE); a null, empty or
     * non-numeric string returns null.
     */
    public static Date getStringAsDate(String dateString, Date defaultDate) {
        Date date = null;
        if (!TextUtils.isEmpty(dateString)) {
            long secondsFromNow;
            try {
                secondsFromNow = Long.parseLong(dateString);
            } catch (NumberFormatException e) {
                return date;
            }

            if (secondsFromNow == 0) {
                date = new Date(Long.MAX_VALUE);
            } else {
                long expiresAt = defaultDate.getTime() + (secondsFromNow * 1000);
                date = new Date(expiresAt);
            }
        }
        return date;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    /**
     * Writes format version 1, the token and the expiry in epoch milliseconds;
     * GumpSessionKey.createFromJSONObject rejects higher versions.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject();

            json.put(VERSION_KEY, CURRENT_JSON_FORMAT);
            json.put(TOKEN_KEY, token);
            json.put(EXPIRES_AT_KEY, expires.getTime());

            return json;
        } catch (Throwable cause) {
            // JSONObject.put declares a checked JSONException; sneakyThrow rethrows whatever was
            // caught unchanged, without a throws clause here.
            throw sneakyThrow(cause);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Rebuilds a token from cached JSON by dispatching on the kind to the matching subclass
     * factory; call withJson before build.
     */
    public static class Builder {

        private JSONObject json;

        public AccessToken.Builder withJson(JSONObject json) {
            this.json = json;
            return this;
        }

        public AccessToken build(TokenType tokenType) {

            AccessToken token = null;

            switch (tokenType) {

                case FB_TOKEN:
                    token = FBAccessToken.createFromJSONObject(json);
                    break;

                case GOOGLE_TOKEN:
                    token = GoogleAccessToken.fromJson(json);
                    break;

                case LINE_TOKEN:
                    token = LineAccessToken.fromJson(json);
                    break;

                case GUMP_SESSION:
                    token = GumpSessionKey.createFromJSONObject(json);
                    break;

            }
            // Stays null when no case matches the given kind.
            return token;
        }
    }

    public enum TokenType {

        GUMP_SESSION,

        GOOGLE_TOKEN,

        FB_TOKEN,

        LINE_TOKEN;

        /**
         * Maps each kind to its SharedPreferences key in AccessTokenCache; none of the four
         * declared constants reaches the empty-string default.
         */
        public String getCacheKey() {
            String key;
            switch (this) {

                case FB_TOKEN:
                    key = AccessTokenCache.FB_CACHE_KEY;
                    break;

                case GOOGLE_TOKEN:
                    key = AccessTokenCache.GOOGLE_CACHE_KEY;
                    break;

                case LINE_TOKEN:
                    key = AccessTokenCache.LINE_CACHE_KEY;
                    break;

                case GUMP_SESSION:
                    key = AccessTokenCache.SESSION_CACHE_KEY;
                    break;

                default:
                    key = "";
            }
            return key;
        }
    }
}

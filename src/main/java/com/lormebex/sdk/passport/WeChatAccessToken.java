/*
 * Marker token with fixed text and no expiry; AccessTokenManager treats it as a request to clear
 * its kind.
 */
package com.lormebex.sdk.passport;

import org.json.JSONObject;

public class WeChatAccessToken extends AccessToken {
    public WeChatAccessToken(TokenType tokenType) {
        super("wechat", null);
        origin = tokenType;
    }

    @Override
    public JSONObject toJSONObject() {
        return null;
    }
}

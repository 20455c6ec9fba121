/*
 * Turns server JSON replies into SDK objects: parseUserInfo builds a UserInfo and parseLineToken
 * builds a LineAccessToken. Each does so only when the reply's "code" equals CODE_SUCCESS
 * (100000), and returns null otherwise. Both methods are static, so callers need no instance or
 * Context.
 */
package com.lormebex.sdk.json;

import android.content.Context;

import com.lormebex.sdk.bean.UserInfo;

import java.util.Date;

import org.json.JSONObject;

import com.lormebex.sdk.passport.line.LineAccessToken;

public class ResponseParser {

    /**
     * Reply code values; of these, only CODE_SUCCESS is compared against here.
     */
    public static final int CODE_SUCCESS = 100000;
    public static final int CODE_USER_INVALID = 100010;
    public static final int CODE_PASSWORD_ERROR = 100011;
    public static final int CODE_TOKEN_INVALID = 100012;
    public static final int CODE_ACCOUNT_LOCKED = 100016;
    public static final int CODE_THIRD_PARTY_ERROR = 100015;

    private Context context;

    public ResponseParser(Context context) {
        this.context = context;
    }

    /**
     * Missing keys come back from optString as empty strings, so a success reply without "nick"
     * still yields a UserInfo with an empty uname. A null object, or a reply without "code"
     * (optInt gives 0), returns null.
     */
    public static UserInfo parseUserInfo(final JSONObject json) {
        UserInfo userInfo = null;
        if (json != null){
            int code = json.optInt("code");
            if (code == ResponseParser.CODE_SUCCESS) {
                userInfo = new UserInfo();
                userInfo.uname = json.optString("nick");
                userInfo.passwd = json.optString("passwd");
                userInfo.uid = json.optString("userId");
                userInfo.sessionKey = json.optString("sessionKey");
            }
        }
        return userInfo;
    }

    public static LineAccessToken parseLineToken(final JSONObject data) {
        if (data == null || data.optInt("code") != CODE_SUCCESS) return null;

        String lineUserId = data.optString("line_user_id");
        String accessToken = data.optString("access_token");
        String refreshToken = data.optString("refresh_token");
        // expires_in is read as seconds counted from now: "3600" gives a date one hour ahead, "0"
        // gives the far-future date, and an empty or non-numeric value gives null.
        Date expires = LineAccessToken.getStringAsDate(data.optString("expires_in"), new Date());
        return new LineAccessToken(lineUserId, accessToken, refreshToken, expires);

    }
}

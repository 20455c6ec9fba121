/*
 * Turns a JSON reply from the server into a read-only value with Lombok getters. fromJson reads
 * code, userId, nick, sessionKey and expiresIn with the opt getters, so a missing key gives 0 or
 * an empty string instead of throwing. toString leaves out the session key and the expiry.
 */
package com.lormebex.sdk.api;

import org.json.JSONObject;

import lombok.Getter;

/**
 * A login or account response of the SDK's server.
 */
@Getter
public class ApiResponse {
    private int code;
    private String uid;
    private String username;
    private String sessionKey;
    private long expiresIn;

    static ApiResponse fromJson(JSONObject json) {
        ApiResponse response = new ApiResponse();
        response.code = json.optInt("code");
        response.uid = json.optString("userId");
        response.username = json.optString("nick");
        response.sessionKey = json.optString("sessionKey");
        response.expiresIn = json.optLong("expiresIn");
        return response;
    }

    @Override
    public String toString() {
        return "{ApiResponse code:" + code + " uid:" + uid + " username:" + username + "}";
    }
}

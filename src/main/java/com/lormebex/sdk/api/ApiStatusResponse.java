package com.lormebex.sdk.api;

import org.json.JSONObject;

import lombok.Getter;

/**
 * A response of the SDK's server that carries only its result code.
 */
@Getter
public class ApiStatusResponse {
    private int code;

    static ApiStatusResponse fromJson(JSONObject json) {
        ApiStatusResponse response = new ApiStatusResponse();
        // A missing "code" reads as 0.
        response.code = json.optInt("code");
        return response;
    }
}

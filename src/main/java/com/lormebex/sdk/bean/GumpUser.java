package com.lormebex.sdk.bean;

import com.lormebex.sdk.passport.GumpSessionKey;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in user a login reports: server user id, session key and account type (the
 * GumpPreference.ACCOUNT_TYPE_ or login type it came from).
 */
@Getter
@Setter
public class GumpUser {
    private String uid;
    private GumpSessionKey sessionKey;
    /**
     * Compared against the GumpPreference.ACCOUNT_TYPE_ values in getAccountTypeName.
     */
    private int accountType;
}

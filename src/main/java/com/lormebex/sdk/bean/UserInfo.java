package com.lormebex.sdk.bean;

/**
 * User fields of a server login response, as ResponseParser reads them.
 */
public class UserInfo {
    /**
     * Public fields with no getters or checks, set directly.
     */
    public String uname;
    public String passwd;
    public String uid;
    public String sessionKey;
}

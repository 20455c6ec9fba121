/*
 * Holds the SDK's fixed request paths, host addresses, error codes and request parameter key names
 * as static constants. getBaseUrl is the one method here. It reads the debug flag from GumpSDK's
 * settings and picks the development or production host, so the same path constants serve both
 * environments. The nested Flags class holds one mutable static value shared by the whole process,
 * while ErrorCodes and ParamKeys only group related constants.
 */
package com.lormebex.sdk;

/**
 * 用于存放sdk相关的基础参数
 */
public class ApiEndpoints {
    /**
     * Most paths begin with "/" and carry a version segment such as v1, v2 or v5, so each must be
     * used exactly as spelled.
     */
    public static final String LINE_INIT_LOGIN_PATH = "/v5/line/init_login.do";
    public static final String LINE_LOGIN_PATH = "/v5/check/line_login.do";
    public static final String GOOGLE_INIT_PATH = "/v1/init_google.do";
    public static final String ORDER_GENERATE_PATH = "/v1/order/generate.do";
    public static final String PAY_BASE_DATA_PATH = "/v2/pay/baseData.do";
    public static final String GP_PAY_PATH = "/v1/pay/gp.do";
    public static final String APP_EXCHANGE_PATH = "/v1/pay/appExchange.do";
    public static final String PAY_PATH = "/p/pay.do";
    public static final String MYCARD_BILLING_INFO_PATH = "/v1/pay/mycard_billing_info.do";
    /**
     * API_HOST and DEV_HOST are the two hosts that getBaseUrl chooses between. AD_HOST and PB_HOST
     * are not chosen there.
     */
    public static final String API_HOST = "https://api.vendor.example";
    public static final String DEV_HOST = "https://devsdk.games.example";
    public static final String AD_HOST = "https://ad.vendor.example";
    public static final String PB_HOST = "https://pb.stats.games.example";
    /**
     * Unlike the other paths, PING_PATH has no leading slash and already carries its own query
     * string.
     */
    public static final String PING_PATH = "ping?app=sdk&stream=sce";
    public static final String RECORD_ACTIVE_PATH = "/v1/record_active.do";

    /**
     * This is the starting value of Flags.state.
     */
    public static final int DEFAULT_VALUE = 0;

    public static final class Flags{
        /**
         * Not final, so any code in the process can reassign it, and every reader shares the one
         * value, which starts at 0.
         */
        public static int state = DEFAULT_VALUE;
    }

    public static final String SESSION_KEY_PATH = "/v5/loginout/session_key.do";
    public static final String QUICK_REG_PATH = "/quick/reg.do";
    public static final String QUICK_REG_LOGIN_PATH = "/v5/quick/reg_login.do";
    public static final String GUMP_REG_PATH = "/v5/gump/reg.do";
    public static final String GUMP_LOGIN_PATH = "/v5/gump/login.do";
    public static final String CHECK_SESSION_KEY_PATH = "/v5/check/session_key.do";
    public static final String FACEBOOK_LOGIN_PATH = "/facebook/loginsdk.do";
    public static final String VK_LOGIN_PATH = "/v5/vk/login.do";
    public static final String FACEBOOK_PARAM_PATH = "/v1/facebookparam.do";
    public static final String INIT_SDK_PATH = "/v2/init/sdk.do";
    public static final String MOD_PASSWORD_PATH = "/v5/user/mod_passwd.do";
    public static final String RESET_PASSWORD_PATH = "/v5/user/reset_passwd.do";
    public static final String FACEBOOK_INIT_LOGIN_PATH = "/v5/facebook/init_login.do";
    public static final String FACEBOOK_CHECK_LOGIN_PATH = "/v5/facebook/checklogin.do";
    public static final String CONTENT_DISPLAY_SWITCH_PATH = "/content_display_switch.do";
    public static final String GOOGLE_INIT_LOGIN_PATH = "/v5/google/init_login.do";
    public static final String GOOGLE_CLIENT_LOGIN_PATH = "/v5/google/client_login.do";
    public static final String WECHAT_ACCESS_TOKEN_PATH = "/wechat/update/accesstoken.do";
    public static final String WECHAT_LOGIN_PATH = "/v5/check/wechat_login.do";



    /**
     * 根据是否为调试模式返回接口地址
     */
    public static String getBaseUrl(){
        // The settings are read on every call, so a change to isDebug takes effect on the next
        // call. GumpSDK settings must exist before this runs.
        boolean isDebug = GumpSDK.getSettings().isDebug;
        return isDebug ? DEV_HOST : API_HOST;
    }
    public static final class ErrorCodes {
        /**
         * The codes below are offsets from this base: ERROR_NETWORK is 100010, ERROR_ACCOUNT
         * 100011 and ERROR_SESSION 100012.
         */
        public static final int ERROR_BASE = 100000;// 基本错误码
        public static final int ERROR_NETWORK = ERROR_BASE + 10;
        public static final int ERROR_ACCOUNT = ERROR_BASE + 11;
        public static final int ERROR_SESSION = ERROR_BASE + 12;
    }

    /**
     * Parameter names are matched by exact string, so a key's casing and underscores must match
     * what the server uses.
     */
    public static final class ParamKeys {
        /*公共键值对常量定义*/
        public static final String KEY_ORDER_ID = "orderId";
        public static final String KEY_APP_ID = "appId";
        public static final String KEY_APP_KEY = "appKey";
        public static final String KEY_FROM = "from";
        public static final String KEY_USER_ID = "userId";
        public static final String KEY_CHANNEL_ID = "channelId";
        public static final String KEY_SESSION_KEY = "sessionKey";

        /**
         * From here on the keys are static but not final, so they can be reassigned at run time,
         * unlike the seven final keys above.
         */
        public static String KEY_CODE = "code";
        public static String KEY_MSG = "msg";
        public static String KEY_SERIAL_NO = "serialNo";
        public static String KEY_PIN_NO = "pinNo";

        public static String KEY_SUB_PAY_GATE_ID = "subPayGateId";
        public static String KEY_OID = "oid";
        public static String KEY_SERVICE_ID = "serviceId";
        public static String KEY_PAY_INFO = "payInfo";
        public static String KEY_PAYMENT = "payment";
        public static String KEY_AMOUNT = "amount";
        public static String KEY_PRODUCT = "product";
        public static String KEY_ROLE_ID = "roleId";
        public static String KEY_SERVER_ID = "serverId";
        public static String KEY_EXTRA_INFO = "extraInfo";

        /**
         * Keys from here through KEY_GP_SKU_ID use snake_case, unlike the camelCase keys above.
         */
        public static String KEY_URL = "url";
        public static String KEY_URL_QUERY = "url_query";
        public static String KEY_PACKAGE_NAME = "package_name";
        public static String KEY_GAME_VER = "game_ver";
        public static String KEY_OS = "os";

        public static String KEY_GP_KEY = "gp_key";
        public static String KEY_GP_SKU_ID = "gp_skuId";

        /*登录输入框参数设置*/
        public static String KEY_EMAIL = "email";
        public static String KEY_PASSWD = "passwd";
        public static String KEY_ENCRYPT = "encrypt";
        public static String KEY_DEVICE_ID = "deviceId";

        /*sdk切换密码的参数设置*/
        public static String KEY_OLD_PWD = "oldPwd";
        public static String KEY_NEW_PWD = "newPwd";



    }



}

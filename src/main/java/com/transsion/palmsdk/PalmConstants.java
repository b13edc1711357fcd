/*
 * Gathers the SDK's shared constants: intent actions, server hosts and an environment selector,
 * OAuth grant types, preference file and key names, intent extra keys, and error and status codes.
 * Every field is final except SERVER_MODE, a mutable static that starts at SERVER_ONLINE and holds
 * whatever value was last assigned to it. PALM_REDIRECT_URI is the default that PalmAuthParam uses
 * when no redirect URI is given. SP_NAME with KEY_PALM_APP names the preference that
 * PalmUtils.createPalmAccountIntent reads as a JSON map of package names to minimum versions.
 */
package com.transsion.palmsdk;

public class PalmConstants {

    public static final String TAG = "PalmSDK";

    public static final String ACTION_SILENT_AUTH = "intent.action.SILENT_PALM_ID_AUTH";
    public static final String ACTION_SILENT_LOGOUT = "intent.action.SILENT_LOGOUT";
    public static final String ACTION_PALM_ACCOUNT_AUTH = "intent.action.PALM_ACCOUNT_AUTH";
    public static final String ACTION_PALM_ID_LOGIN = "com.palm.id.action.ACCOUNT.MAIN";
    public static final String ACTION_PALM_ID_AUTH = "intent.action.PALM_ID_AUTH";
    public static final String ACTION_PALM_ID_CHANGE = "intent.action.PALM_ID_CHANGE";
    public static final String ACTION_INNER_SIGN_IN = "intent.action.inner.SIGN_IN";
    public static final String ACTION_INNER_SIGN_OUT = "intent.action.inner.SIGN_OUT";

    /**
     * Candidate values for SERVER_MODE, which defaults to the online one.
     */
    public static final int SERVER_DEV = 1;
    public static final int SERVER_TEST = 2;
    public static final int SERVER_ONLINE = 3;

    /**
     * Because it isn't final, it isn't inlined at compile time: any code may reassign it, and
     * readers see the current value rather than a copy.
     */
    public static int SERVER_MODE = SERVER_ONLINE;

    public static final String PALM_ID_HOST_ONLINE = "https://account.example";
    public static final String PALM_ID_HOST_TEST = "https://test-account.example";
    public static final String PALM_ID_HOST_DEV = "https://dev-account.example";

    public static final String PALM_REDIRECT_URI = "https://account.example/client/callback";

    /**
     * Standard OAuth 2.0 grant type values, for exchanging an authorization code and for
     * refreshing a token.
     */
    public static final String GRANT_TYPE_CODE = "authorization_code";
    public static final String GRANT_TYPE_REFRESH = "refresh_token";

    /**
     * The SharedPreferences file name, followed by the keys stored in that file.
     */
    public static final String SP_NAME = "palm_config";
    public static final String KEY_PALM_CONFIG = "cloudClientConfigs";
    public static final String KEY_PALM_APP = "palm_app_array";
    public static final String KEY_PALM_UPDATE_TIME = "palm_update_time";
    public static final String KEY_OPEN_IDS = "open_ids";
    public static final int TYPE_PALM_ID = 17;
    public static final int TYPE_SSO_WHITE_LIST = 19;
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. This is computed in int
     * arithmetic and fits below Integer.MAX_VALUE before being widened to long.
     */
    public static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Keys for Intent or Bundle extras; the sender and the receiver must use the same string for
     * each value.
     */
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_PACKAGE_NAME = "pkg_name";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_REDIRECT_URI = "redirect_uri";
    public static final String EXTRA_AUTH_PARAM = "auth_param";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_USER_INFO = "user_info";
    public static final String EXTRA_TOKEN_INFO = "token_info";
    public static final String EXTRA_AUTH_REQUEST = "auth_request";
    public static final String EXTRA_TARGET_URL = "target_url";
    public static final String EXTRA_SILENT_MODE = "silent_mode";
    public static final String EXTRA_LINKED_ID = "linked_id";
    public static final String EXTRA_LOGGED_ID = "logged_id";
    public static final String EXTRA_NOTIFY = "notify";
    public static final String EXTRA_IS_LOGIN = "is_login";

    /**
     * Error codes: five lie in one consecutive range starting at 40101, and ERROR_TOKEN_TIMEOUT
     * sits outside that range.
     */
    public static final int ERROR_ARGUMENT = 40101;
    public static final int ERROR_REMOTE = 40102;
    public static final int ERROR_NETWORK = 40103;
    public static final int ERROR_HTTP_REQ= 40104;
    public static final int ERROR_NOT_LOGIN= 40105;
    public static final int ERROR_TOKEN_TIMEOUT = 40055;
    /**
     * Status values: the failure states are negative, while the logged-in and profile-change
     * states are positive, so checking the sign separates the two groups.
     */
    public static final int STATUS_NOT_SSO = -100;
    public static final int STATUS_NO_PALM_ID = -101;
    public static final int STATUS_NOT_LOGIN = -102;
    public static final int STATUS_NO_NETWORK = -103;
    public static final int STATUS_USER_CHANGE = -104;
    public static final int STATUS_CONNECT_FAIL = -109;
    public static final int STATUS_LOGGED_IN = 100;
    public static final int STATUS_PROFILE_CHANGE = 101;
}

/*
 * Holds the login configuration as public static fields with built-in defaults, together with
 * fixed keys, result codes and request codes. initializeEnvironmentVariables opens the properties
 * asset named in AuthKeys, loads it, and hands it to configureInstance, which overwrites each
 * configurable field. It must run before those fields are read; until then, and after any
 * IOException, the fields keep their initial values and a warning is logged. Every value goes
 * through getProperty, so a missing key reads as an empty string, and numeric and boolean fields
 * then fall back to 0 or false.
 */
package com.cisco.dft.oauth.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class will have the all the constants and variables which are required for login and WBSVC communication.
 */

public class AuthConstants {
    /**
     * These are the constant values and url are which are required for login and WBSVC communication.
     */
    public static String AUTH_LOGOUT_URL = "";
    public static String AUTH_FORGOT_PASSWORD_URL = "http://tools.example/RPF/passwordreset.do";
    public static String CLIENT_ID_LOGIN = "";
    public static String CLIENT_SECRET_LOGIN = "";
    public static String REDIRECT_URI = "";
    public static String GRANT_TYPE = "";
    public static String TOKEN_TO_COOKIE_URL = "";
    public static String ENABLE_COOKIE = "";
    public static String AUTHENTICATION_TYPE = "";
    public static String LOGIN_VIEW_TYPE = "";
    public static String AUTHENTICATION_URL = "";
    public static String WITH_PROTECTED_WEB_VIEWS = "";
    public static String AUTHORIZATION_URL = "";
    public static String TOKEN_URL = "";
    public static String OAM_USERPROFILE = "";
    public static String OAUTH_USERPROFILE = "";
    public static String SCOPE = "";
    public static String USER_STAUS_CHECK_URL = "";
    public static String USER_STATUS_CHECK_FAILURE = "";
    public static String AUTH_URL = "https://sso.example/testoam.html";
    public static String ENABLE_SINGLE_SIGN_ON = "";
    public static boolean IS_ENABLE_PASSCODE = false;
    public static boolean IS_ENABLE_FINGER_PRINT = false;
    public static int ACCESS_TOKEN_EXPIRATIONTIME = 0;
    public static int COOKIE_EXPIRATIONTIME = 0;
    /**
     * Starts at 30, but configureInstance has no fallback for this key, so a missing or unparsable
     * value replaces it with 0.
     */
    public static int IMPLICIT_INACTIVE_TIME = 30;
    public static int PASSCODE_INACTIVE_TIME = 0;
    public static int FINGER_PRINT_INACTIVE_TIME = 0;
    public static int USER_STATUS_CHECK_TIME = 0;

    public static final String KEY_GRANT_TYPE_PASSWORD = "password";
    public static final String KEY_GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    public static final String KEY_IS_LOGGED_OUT = "ISLOGGEDOUT";
    public static final String KEY_TYPE_OAM = "oam";
    public static final String KEY_GRANT_TYPE_IMPLICIT = "implicit";
    public static final String KEY_GRANT_TYPE_CLIENT_CREDENTIAL = "client_credentials";

    public static final String KEY_MSG_WAIT = "Please Wait...";
    public static final String KEY_NEXT_ACTIVITY = "nextActivity";
    public static final String KEY_APP_TITLE = "app_title";
    public static final String KEY_OBS_COOKIE = "ObSSOCookie=";
    public static final String KEY_LOGOUT_CONTINUE = "loggedoutcontinue";
    public static final String KEY_LOGIN = "login";
    public static final String KEY_BEARER = "Bearer ";

    public static final String SHOWLOGIN = "SHOW LOGIN";
    public static final String ERROR_LOGIN = "Check User name and Passsword";
    public static final String INVALID_UNM_PWD = " Invaild Username or Password";
    public static final String KEY_ERROR_ACTIVITY = "errorActivity";
    public static final String MSG_NEXT_ACTIVITY_NOT_FOUND = "Next Activity Not Found, Refer iWE documentation for implementation";
    public static final String MSG_ERROR_ACTIVITY_NOT_FOUND = "Error Activity Not Found, Refer iWE documentation for implementation";

    public static final String KEY_RESULT_CODE = "ResultCode";
    public static final String KEY_NO_NETWORK = "NoInterentConnection";
    public static final String KEY_TIMED_OUT = "RequestTimedOut";
    public static final String KEY_HOST_NOT_REACHABLE = "HostNotReachable";
    public static final String KEY_BAD_REQUEST = "BadRequest";
    public static final String KEY_ERROR_MSG = "error msg";

    public static final int RESPONSE_SUCCESS = 200;
    public static final int RESPONSE_FAILURE = 102;
    public static final int RESPONSE_SERVER_ERROR = 104;
    public static final int RESPONSE_SESSION_EXPIRED = 105;
    // If any unknown error occurs
    public static final int RESPONSE_UNKNOWN_ERROR = 107;

    public static final int REQUEST_LOGIN_ROC = 106;
    public static final int REQUEST_LOGIN_AUTHORIZATION = 107;
    public static final int REQUEST_CLIENT_CREDENTIALS = 108;
    public static final int REQUEST_LOGIN_IMPLICIT = 109;
    public static final int REQUEST_LOGIN_OAM = 110;
    public static final int REQUEST_DATA_USING_TOKEN = 201;

    /**
     * Session lifetime in milliseconds (180 minutes).
     */
    public static final int UPDATED_TIME = 180 * 60 * 1000;
    /**
     * ConnectionStatus.
     */
    public static final int REQUEST_USER_STATUS = 111;
    public static final int REQUEST_CONNECTION_STATUS = 112;
    public static final int RESULT_NO_NETWORK = 1000;
    public static final int RESULT_HOST_NOT_REACHABLE = 1001;
    public static final int RESULT_TIMED_OUT = 1002;

    /**
     * Package-private because AuthPreferences uses it as the name of its SharedPreferences file,
     * with KEY_REMEMBER_USER as the key for the stored user name.
     */
    static final String KEY_AUTH_PREF = "Auth_Pref";
    static final String KEY_REMEMBER_USER = "REMEMBER_USER";

    public static void initializeEnvironmentVariables(Context context) {
        InputStream fis;
        try {
            Resources resources = context.getResources();
            AssetManager assetManager = resources.getAssets();
            fis = assetManager.open(AuthKeys.KEY_CONFG_FILE_NAME);
            Properties properties = new Properties();
            // The try-with-resources closes the asset stream as soon as loading finishes, whether
            // or not load throws.
            try (InputStream in = fis) {
                properties.load(in);
            }
            // The loaded set becomes the defaults of an empty Properties, so getProperty on props
            // finds every key through the defaults.
            Properties props = new Properties(properties);
            configureInstance(props);
        } catch (IOException e) {

            Log.w(" initializeEnvironmentVariables ", e.toString());
        }
    }

    private static void configureInstance(Properties props) {
        AUTHENTICATION_TYPE = getProperty(props, AuthKeys.KEY_AUTHENTICATION_TYPE);
        // The grant type is read only when the authentication type is not "oam", compared without
        // case; otherwise GRANT_TYPE keeps its earlier value.
        if (!AUTHENTICATION_TYPE.equalsIgnoreCase(KEY_TYPE_OAM))
            GRANT_TYPE = getProperty(props, AuthKeys.KEY_GRANT_TYPE);
        LOGIN_VIEW_TYPE = getProperty(props, AuthKeys.KEY_LOGIN_VIEW_TYPE);
        AUTHENTICATION_URL = getProperty(props, AuthKeys.KEY_AUTHENTICATION_URL);
        CLIENT_ID_LOGIN = getProperty(props, AuthKeys.KEY_CLIENT_ID_LOGIN);
        CLIENT_SECRET_LOGIN = getProperty(props, AuthKeys.KEY_CLIENT_SECRET_LOGIN);
        REDIRECT_URI = getProperty(props, AuthKeys.KEY_REDIRECT_URI);
        // ENABLE_COOKIE is filled from the key constant named KEY_WITH_PROTECTED_WEB_VIEWS, whose
        // text is "enable.cookie".
        ENABLE_COOKIE = getProperty(props, AuthKeys.KEY_WITH_PROTECTED_WEB_VIEWS);
        ENABLE_SINGLE_SIGN_ON = getProperty(props, AuthKeys.KEY_ENABLE_SINGLE_SIGN_ON);
        AUTHORIZATION_URL = getProperty(props, AuthKeys.KEY_AUTHORIZATION_URL);
        TOKEN_URL = getProperty(props, AuthKeys.KEY_TOKEN_URL);
        TOKEN_TO_COOKIE_URL = getProperty(props, AuthKeys.KEY_TOKEN_TO_COOKIE_URL);
        OAM_USERPROFILE = getProperty(props, AuthKeys.KEY_OAM_USERPROFILE);
        OAUTH_USERPROFILE = getProperty(props, AuthKeys.KEY_OAUTH_USERPROFILE);
        int val = getInt(getProperty(props, AuthKeys.KEY_ACCESSTOKEN_EXPIRATION_TIME));
        // Zero doubles as "missing or unparsable", so an empty value, "abc" or an explicit "0" all
        // give 3300; the cookie time below follows the same rule with 12420.
        ACCESS_TOKEN_EXPIRATIONTIME = (val == 0) ? 3300 : val;
        val = getInt(getProperty(props, AuthKeys.KEY_COOKIE_EXPIRATION_TIME));
        COOKIE_EXPIRATIONTIME = (val == 0) ? 12420 : val;
        IMPLICIT_INACTIVE_TIME = getInt(getProperty(props, AuthKeys.KEY_IMPLICIT_INACTIVE_TIME));
        SCOPE = getProperty(props, AuthKeys.KEY_SCOPE);
        USER_STAUS_CHECK_URL = getProperty(props, AuthKeys.KEY_USER_STATUS_CHECK_URL);
        USER_STATUS_CHECK_TIME = getInt(getProperty(props, AuthKeys.KEY_USER_STATUS_CHECK_TIME));
        IS_ENABLE_PASSCODE = getBoolean(getProperty(props, AuthKeys.KEY_ENABLE_PASSCODE));
        IS_ENABLE_FINGER_PRINT = getBoolean(getProperty(props, AuthKeys.KEY_ENABLE_FINGER_PRINT));
        PASSCODE_INACTIVE_TIME = getInt(getProperty(props, AuthKeys.KEY_PASSCODE_INACTIVE_TIME));
        FINGER_PRINT_INACTIVE_TIME = getInt(getProperty(props, AuthKeys.KEY_FINGER_PRINT_INACTIVE_TIME));

        USER_STATUS_CHECK_FAILURE = getProperty(props, AuthKeys.KEY_USER_STATUS_CHECK_FAILURE);
    }

    private static int getInt(final String val) {
        try {
            // Input arrives already trimmed, so " 60 " parses as 60; an empty string or
            // non-numeric text throws and yields 0.
            return Integer.parseInt(val);
        } catch (final NumberFormatException n) {
            return 0;
        }
    }

    private static boolean getBoolean(final String val) {
        try {
            // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or an empty
            // value gives false.
            return Boolean.parseBoolean(val);
        } catch (final NumberFormatException n) {
            return false;
        }
    }

    private static String getProperty(Properties props, final String key) {
        String val = props.getProperty(key);
        // A missing key becomes "" so callers never receive null, and trim strips whitespace
        // around values in the file.
        if (val == null) {
            val = "";
        }
        return val.trim();
    }
}

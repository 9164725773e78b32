/*
 * Lists the property names that AuthConstants.configureInstance looks up in the configuration
 * asset, plus the asset's file name, which initializeEnvironmentVariables opens through the
 * AssetManager. The class is package-private, so only code in this utils package can reach these
 * names. Each key is paired one-to-one with a public field in AuthConstants. The one exception is
 * "enable.cookie", which fills ENABLE_COOKIE even though its constant is named
 * KEY_WITH_PROTECTED_WEB_VIEWS. Renaming a value here changes which entry in the file is read; a
 * name with no match leaves the field empty, 0 or false.
 */
package com.cisco.dft.oauth.utils;

/**
 * This class will have the all the keys and variables which are required for login and WBSVC communication.
 */

class AuthKeys {
    /**
     * These are the constant values and url are which are required for login and WBSVC communication.
     */
    static final String KEY_CONFG_FILE_NAME = "config.nprd";
    /**
     * These strings must match the key names in the configuration file exactly, since Properties
     * lookups are case-sensitive.
     */
    static final String KEY_AUTHORIZATION_URL = "oauth.authorization.server.url";
    static final String KEY_CLIENT_ID_LOGIN = "oauth.client.id";
    static final String KEY_CLIENT_SECRET_LOGIN = "oauth.client.secret";
    static final String KEY_REDIRECT_URI = "oauth.redirect.uri";
    static final String KEY_GRANT_TYPE = "oauth.grant.type";
    static final String KEY_AUTHENTICATION_TYPE = "login.authentication.type";
    static final String KEY_LOGIN_VIEW_TYPE = "oam.loginview.type";
    static final String KEY_AUTHENTICATION_URL = "oam.authentication.url";
    static final String KEY_WITH_PROTECTED_WEB_VIEWS = "enable.cookie";
    static final String KEY_TOKEN_URL = "oauth.token.endpoint.url";
    static final String KEY_TOKEN_TO_COOKIE_URL = "tokenToCookieAPIUrl";
    static final String KEY_OAM_USERPROFILE = "oam.userprofile.baseurl";
    static final String KEY_OAUTH_USERPROFILE = "oauth.userprofile.baseurl";
    static final String KEY_ACCESSTOKEN_EXPIRATION_TIME = "accesstoken.expiration.time.seconds";
    static final String KEY_COOKIE_EXPIRATION_TIME = "cookie.expiration.time.seconds";
    static final String KEY_IMPLICIT_INACTIVE_TIME = "implicit.inactive.time.seconds";
    static final String KEY_USER_STATUS_CHECK_URL = "user.status.check.url";
    static final String KEY_USER_STATUS_CHECK_TIME = "user.status.check.time";
    static final String KEY_SCOPE = "oauth.scope";
    static final String KEY_ENABLE_SINGLE_SIGN_ON = "enable.single.sign.on";
    static final String KEY_ENABLE_PASSCODE = "enable.passcode";
    static final String KEY_ENABLE_FINGER_PRINT = "enable.fingerprint";
    static final String KEY_PASSCODE_INACTIVE_TIME = "passcode.inactive.time.seconds";
    static final String KEY_USER_STATUS_CHECK_FAILURE = "user.status.check.failure.will.logout";
    static final String KEY_FINGER_PRINT_INACTIVE_TIME = "fingerprint.inactive.time.seconds";

}

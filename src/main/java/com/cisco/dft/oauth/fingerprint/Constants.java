/*
 * Shared flag and user-facing strings for the fingerprint flow; FingerPrintAuthentication uses
 * FP_DESC, FP_HINT and FP_SUCCESS as dialog text and MSG_LOC_NOT_SETUP, MSG_REGISTER_FP and
 * MSG_PERMISSION_DENIED as toasts.
 */
package com.cisco.dft.oauth.fingerprint;

public class Constants {

    /**
     * A compile-time constant, so any branch on it is fixed when the code is compiled.
     */
    public static final boolean VERBOSE = true;

    // General error message
    public static final String MSG_LOC_NOT_SETUP = "Secure lock screen hasn't " +
            "set up.\nGo to 'Settings -> Security -> Fingerprint' to set up a fingerprint";

    public static final String MSG_PERMISSION_DENIED = "Permission Denied";

    public static final String MSG_REGISTER_FP = "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint";

    public static final String MSG_FAILED_ENCRYPT = "Failed to encrypt the data with the generated key. Retry the purchase";

    /**
     * Holds the same text as FP_NOT_RECOG; each constant is separate, so editing one leaves the
     * other unchanged.
     */
    public static final String FP_NOT_RECOGNIZED = "Fingerprint not recognized. Try again";

    public static final String FP_SUCCESS = "Fingerprint recognized";

    /**
     * Shown in the dialog status line at start and after every error reset; TOUCH_SENSOR carries
     * the same text as a separate constant.
     */
    public static final String FP_HINT = "Touch sensor";

    public static final String CANCEL = "Cancel";

    public static final String USE_PWD = "Use password";

    public static final String SIGN_IN = "Sign in";

    public static final String OK = "OK";

    public static final String PWD = "password";

    public static final String FP_DESC = "Confirm fingerprint to continue";

    public static final String FP_PWD_DESC = "Enter your store password to continue";

    public static final String PURCHASE = "purchase";

    public static final String FP_NOT_RECOG = "Fingerprint not recognized. Try again";

    public static final String FP_ENROLLED_DESC = "A new fingerprint was added to this device, so your password is required";

    public static final String FP_USE_FEATURE = "Use fingerprint in the future";

    public static final String FP_USE_AUTH_TITLE = "Use fingerprint to authenticate";

    public static final String TOUCH_SENSOR="Touch sensor";
}

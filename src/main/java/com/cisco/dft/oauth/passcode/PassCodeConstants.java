/*
 * Keys for the passcode SharedPreferences file and its entries, the header messages that
 * ChangePasscode compares to track its step, and a request code.
 */
package com.cisco.dft.oauth.passcode;

public class PassCodeConstants {
	final static String KEY_FIRST_TIME_USER = "First Time User";
	public final static String KEY_FIRST_TIME_MULTI_USER = "First Time Multi User";
	final static String KEY_PREFERENCE_NAME = "passcode";
	final static String KEY_PREFERENCE_PASSCODE_ENABLE = "Enable Disable";
	final static String KEY_PASSCODE_VALUE = "PIN Value";
	final static String KEY_PASSCODE_STATUS = "Passcode Status";
	final static String KEY_LOGIN_STATUS = "Login Status";
	public final static String KEY_PASSCODE_MATCH_FLAG = "Passcode Match Flag";

	/**
	 * ChangePasscode compares header text with these messages case-insensitively, so editing one
	 * changes which step is recognised.
	 */
	final static String MSG_SET_PASSCODE = "For security purposes, set your passcode";
	final static String MSG_ENTER_PASSWORD = "Enter your passcode";
	final static String MSG_RE_ENTER_PASSWORD = "Re-enter your passcode";
	final static String MSG_DID_NOT_MATCH = "Passcode did not match. Please try again.";
	final static String MSG_INVALID = "Invalid Passcode. Please try again.";
	final static String MSG_CURRENT_PASSWORD="Enter your current passcode";
	final static String MSG_NEW_PASSCODE="Set your new passcode";

	/**
	 * Keys for the background timestamp, in seconds, and the first-open flag written by
	 * PassCodeUtils.
	 */
	public static final String KEY_BG_TIME ="backgroundtime";
	public static final String KEY_IS_FIRSTOPEN ="isfirstopen";
	public static final String KEY_IS_DESTROY ="isdestroyed";


	public final static int REQUEST_PASSCODE_CHECK = 1;
}

/*
 * Mutable holder for one authentication session's tokens, expiry times, cookie and user-status
 * fields.
 */
package com.cisco.dft.oauth.entities;

public class EntityAuth {

	public int responseId;
	public long expiresIn;
	public long timeStamp;
	public long expirationTime;
	public String accessToken;
	public String refreshToken;
	public String error;
	public String errorDescription;
	public String username;
	public long granttype;
	public String cookie;
	public long cookieExpiresIn;
	public String accesslevel;
	public long lastUserStatusValidationTime;
    public long passwordLastReset;

	/**
	 * Sentinel defaults mark an unset record: -1 for responseId, granttype and cookieExpiresIn,
	 * empty strings for text, 0 for times; lastUserStatusValidationTime keeps Java's default 0.
	 */
	public EntityAuth() {

		responseId = -1;
		expiresIn = 0;
		timeStamp = 0;
		expirationTime = 0;
		accessToken = "";
		refreshToken = "";
		error = "";
		errorDescription = "";
		username = "";
		granttype = -1;
		cookie = "";
		cookieExpiresIn = -1;
		accesslevel = "";
        passwordLastReset = 0l;
	}
}

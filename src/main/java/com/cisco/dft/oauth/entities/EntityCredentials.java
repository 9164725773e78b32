package com.cisco.dft.oauth.entities;

/**
 * The Class EntityCredentials holds the user's login credentials.
 */
public class EntityCredentials {
	
	/** The user name. **/
	public String userName;

    public String password;

	/**
	 * Fields start as empty strings, never null, until filled in.
	 */
	public EntityCredentials() {
		userName = "";
        password = "";
	}
}

/*
 * Holds a user's access level and password-last-set value behind getters and setters; the
 * constructor starts them as an empty string and 0.
 */
package com.cisco.dft.oauth.entities;

public class EntityUserStatusResponse {
	private String accLevel;
	private long pwdLastSet;

	public EntityUserStatusResponse() {
		setAccLevel("");
		setPwdLastSet(0);
	}

	public String getAccLevel() {
		return accLevel;
	}

	public void setAccLevel(String accLevel) {
		this.accLevel = accLevel;
	}

	public long getPwdLastSet() {
		return pwdLastSet;
	}

	public void setPwdLastSet(long pwdLastSet) {
		this.pwdLastSet = pwdLastSet;
	}

}

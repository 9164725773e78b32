/*
 * Holds a request's response id, raw body string and response code.
 */
package com.cisco.dft.oauth.entities;

public class EntityDataResponse {
	public int responseId;

	public String responseData;

    public int responseCode;
}

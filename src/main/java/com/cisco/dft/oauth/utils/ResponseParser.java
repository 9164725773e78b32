/*
 * Turns JSON response strings into results: token responses into EntityAuth, user-status responses
 * into EntityUserStatusResponse, and status/cookie responses into a string map. Only
 * parseAuthResponse lets a JSONException reach the caller. The other two log the error and return
 * whatever they filled before it.
 */
package com.cisco.dft.oauth.utils;

import android.util.Log;

import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.entities.EntityUserStatusResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser 
{
	public static final String KEY_STATUS = "status";
	public static final String KEY_COOKIE_VALUE = "cookieValue";

	/**
	 * Each field is set only when its key exists, so missing keys leave EntityAuth defaults; error
	 * texts are trimmed.
	 */
	public static EntityAuth parseAuthResponse(String data) throws JSONException 
	{		
		EntityAuth response = new EntityAuth();

		JSONObject obj = new JSONObject(data);

		if (obj.has("access_token"))
		{			
			response.accessToken = obj.getString("access_token");
		}

		if (obj.has("refresh_token")) 
		{
			response.refreshToken = obj.getString("refresh_token");
		}
		if (obj.has("error")) 
		{		
			response.error = obj.getString("error").trim();
		}

		if (obj.has("error_description")) 
		{
			response.errorDescription = obj.getString("error_description").trim();
		}

		// A non-numeric expires_in sets expiresIn to 0 with a warning instead of failing the whole
		// parse.
		try {
			if (obj.has("expires_in")) 
			{
				response.expiresIn = obj.getLong("expires_in");

			}
		} catch(NumberFormatException | JSONException e) {
			response.expiresIn = 0;
			Log.w("parseAuthResponse ", e.toString());
		}

		return response;
	}


	private static final String KEY_ACCESSLEVEL = "access_token_accesslevel";
	private static final String KEY_ACC_PWDLASTSET = "access_token_pwdlastset";
	public static EntityUserStatusResponse parseUserStatusCheckResponse(String res) {

		EntityUserStatusResponse entity = new EntityUserStatusResponse();
		JSONObject obj;
		try {
			obj = new JSONObject(res);

			// If the access level is missing, the exception also skips pwdLastSet, and a partly
			// filled entity is returned.
			entity.setAccLevel(obj.getString(KEY_ACCESSLEVEL));
			entity.setPwdLastSet(obj.getLong(KEY_ACC_PWDLASTSET));

		} catch (JSONException e) {
			System.out.println("Error is"+e.toString());
			e.printStackTrace();
		}
		return entity;
	}


	public static Map<String, String> getCookieValue( String response){
		Map<String, String> map =  new HashMap<String, String>();
		try{
			JSONObject ob = new JSONObject(response);
			// A missing status leaves the map empty; a missing cookieValue leaves only status.
			map.put(KEY_STATUS, ob.getString(KEY_STATUS));
			map.put(KEY_COOKIE_VALUE, ob.getString(KEY_COOKIE_VALUE));
		}catch(JSONException je){
			Log.w("Error is ", je.toString());
		}
		return map;
	}
}

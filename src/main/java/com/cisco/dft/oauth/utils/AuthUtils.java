/*
 * Static helpers for the OAuth client that check connectivity, token and cookie expiry, and
 * sign-in state against the auth record kept by DataHelper. They also wipe that record and
 * AuthPreferences on full or partial logout. Each database helper here opens its own DataHelper,
 * reads or writes, and closes it before returning. The feature checks compare AuthConstants
 * fields, which initializelogintype asks AuthConstants to set up from the Context.
 */
package com.cisco.dft.oauth.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cisco.dft.oauth.connections.AuthConnection;
import com.cisco.dft.oauth.database.DataHelper;
import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.passcode.PassCodeUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AuthUtils {

	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED; a null array
	 * or no connected network gives false.
	 */
	public static boolean isNetworkAvailable(Context ctx) 
	{
		ConnectivityManager manager= (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networki=manager.getAllNetworkInfo();
		if(networki!=null)
		{
			for(int i=0;i<networki.length;i++)
			{
				if(networki[i].getState()==NetworkInfo.State.CONNECTED)
				{
					return true;
				}
			}
		}
		else
		{
			return false;
		}
		return false;
	}

	/**
	 * Both sides are epoch seconds because currentTimeMillis is divided by 1000, so a value equal
	 * to the current second still counts as unexpired.
	 */
	public static boolean isUserCookieExpired(EntityAuth entity){		
		if(entity.cookieExpiresIn < System.currentTimeMillis()/1000)
			return true;
		else
			return false;
	}
	public static boolean isInValidToken(EntityAuth entity){		
		// The null entity is checked first, so istokenExpired is never reached with a null entity.
		if(entity == null || entity.accessToken==null || istokenExpired(entity))
			return true;
		else
			return false;
	}

	private static boolean istokenExpired(EntityAuth entity) {
		if(entity.expirationTime < System.currentTimeMillis()/1000)
			return true;	
		else
			return false;
	}

	/**
	 * Full logout sets ISLOGGEDOUT, which a later doPartialLogout reads to decide whether to store
	 * the marker cookie.
	 */
	public static void doLogOut(final Context ctx){

		DataHelper db=new DataHelper(ctx);
		db.cleanup();
		db.close();

		//Remove the shared Prefs
		SharedPreferences pref=AuthPreferences.getInstance(ctx);
		SharedPreferences.Editor edit=pref.edit();
		// clear would drop every key, so ISLOGGEDOUT is put after it in the same edit; commit
		// writes synchronously.
		edit.clear();
		edit.putBoolean("ISLOGGEDOUT", true);
		edit.commit();

		AuthConnection conn = new AuthConnection(ctx);
		// The marker "loggedoutcontinue" makes isValidCookies reject the cookie string unless it
		// also holds "authorization=loggedIn".
		conn.saveCookieIntoCookieManager("loggedoutcontinue");
		PassCodeUtils.clearPassCodeValues(ctx);

		// Background time is cleared only for the implicit grant type.
		if(AuthConstants.GRANT_TYPE.equalsIgnoreCase("implicit")){
			PassCodeUtils.clearBackgroundTime(ctx);
		}


	}

	public static void doPartialLogout(final Context ctx) {

		DataHelper db=new DataHelper(ctx);
		db.cleanup();
		db.close();

		//Remove the shared Prefs
		SharedPreferences pref=AuthPreferences.getInstance(ctx);
		// Read before clear, because clear in the same edit would erase it.
		boolean isLoggedOut = pref.getBoolean("ISLOGGEDOUT", false);
		SharedPreferences.Editor edit=pref.edit();
		edit.clear();
		edit.putBoolean("ISLOGGEDOUT", true);
		edit.commit();
		// With single sign-on on and no earlier full logout, the cookie manager is left untouched.
		if (isLoggedOut || !AuthUtils.isSingleSignOnEnabled()) {

			AuthConnection conn = new AuthConnection(ctx);
			conn.saveCookieIntoCookieManager("loggedoutcontinue");

		}
	}

	public static void initializelogintype(Context ctx) {

		AuthConstants.initializeEnvironmentVariables(ctx);
	}

	/**
	 * Restores the stored single sign-on cookie as a side effect, but the result depends only on
	 * isTokenAvailable.
	 */
	public static boolean isSignedIn(Context ctx) {
		isCookieAvailable(ctx);
		if((isTokenAvailable(ctx))) {
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Returns nothing; when single sign-on is enabled it copies a non-empty stored cookie into the
	 * cookie manager.
	 */
	private static void isCookieAvailable(Context ctx){
		if(isSingleSignOnEnabled()){
			DataHelper helper = new DataHelper(ctx);
			AuthConnection connection = new AuthConnection(ctx);
			EntityAuth auth=helper.getToken();
			helper.close();

			String cookie = auth.cookie;
			if(cookie!= null &&cookie.length()>0)
				connection.saveCookieIntoCookieManager(cookie);
		}
	}
	/**
	 * True for any non-empty stored access token; unlike isInValidToken, expiry is not checked.
	 */
	private static boolean isTokenAvailable(Context ctx){
		DataHelper helper = new DataHelper(ctx);
		EntityAuth auth=helper.getToken();
		helper.close();

		String accesstoken = auth.accessToken;
		if(accesstoken!= null &&accesstoken.length()>0){
			return true;
		}else{

			return false;
		}
	}
	/**
	 * Reads in 1024-byte chunks and decodes all the bytes at once with the default charset; any
	 * exception yields an empty string rather than partial data.
	 */
	public static String convertInputStreamtoString(InputStream inputStream)
	{
		ByteArrayOutputStream ipStreamBuff;
		ipStreamBuff=new ByteArrayOutputStream();
		byte[] dataByte= null;
		try 
		{
			dataByte=new byte[1024];
			int n;
			while((n = inputStream.read(dataByte)) != -1){
				ipStreamBuff.write(dataByte, 0, n);
			}
			return ipStreamBuff.toString();
		} 
		catch(Exception e)
		{
			ipStreamBuff=new ByteArrayOutputStream();
		}
		return ipStreamBuff.toString();
	}
	/**
	 * getAuth and setAuth each open and close their own DataHelper.
	 */
	public static EntityAuth getAuth(Context ctx){
		DataHelper db=new DataHelper(ctx);
		EntityAuth auth=db.getToken();
		db.close();
		return auth;
	}

	public static void setAuth(Context ctx,EntityAuth auth){
		DataHelper db=new DataHelper(ctx);
		db.persistAuthDataIntoDB(auth);
		db.close();
	}

	public static boolean isCookieEnabled(){
		if(AuthConstants.ENABLE_COOKIE.equalsIgnoreCase("true")){
			
			return true;
		}else{
			return false;
		}
	}
	public static boolean isSingleSignOnEnabled(){
		// Requires both the flag "true" (any case) and the grant type "authorization_code".
		if(AuthConstants.ENABLE_SINGLE_SIGN_ON.equalsIgnoreCase("true") && AuthConstants.GRANT_TYPE.equalsIgnoreCase("authorization_code")){
			return true;
		}
		else{
			return false;
		}
	}
	public static boolean isUserStatusCheckFailureWillLogoutEnabled(){
		if(AuthConstants.USER_STATUS_CHECK_FAILURE.equalsIgnoreCase("true")){
			return true;
		}
		else{
			return false;
		}
	}
	public static boolean isValidCookies(String cookies){
		// Examples: "authorization=loggedIn; loggedoutcontinue" is valid, "loggedoutcontinue"
		// alone is not, anything containing "newUser" is not, and null is not.
		if(cookies != null && (cookies.contains("authorization=loggedIn") || !cookies.contains("loggedoutcontinue")) && !cookies.contains("newUser")){
			return true;
		}else {
			return false;
		}
	}
	/**
	 * This method validates the input String
	 * @param input the String to check
	 * @return Boolean true if the input is null or blank, false otherwise
	 */
	public static Boolean isNullOrEmpty(String input){
		if((input == null) || (input.trim().length() == 0)){
			return true;
		}
		return false;
	}
}

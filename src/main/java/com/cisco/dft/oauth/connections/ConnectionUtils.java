/*
 * Builds OAuth request strings and HTTPS connections for the login flow, with shared header and
 * cookie constants and an AuthStatus result enum. getAuthURLbyGrantType picks one of three private
 * builders from the configured grant type, while public builders cover password,
 * authorization-code and refresh-token requests. Every builder concatenates values read from
 * AuthConstants at call time, so those settings must be loaded first; getRefreshTokenUrl is the
 * only method that loads them itself. createHttpsUrlConnUtil returns an unopened, configured
 * connection that callers write to and read from.
 */
package com.cisco.dft.oauth.connections;

import android.content.Context;

import com.cisco.dft.oauth.utils.AuthConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class ConnectionUtils {
	
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String KEY_USER_ID = "userid";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_COOKIE = "Cookie";
	public static final String KEY_OBS_COOKIE = "ObSSOCookie=";
	public enum AuthStatus{
		SUCCESS,
		FAILURE,
		NOT_AUTHORIZED,
		UNABLE_TO_REACH
	};
	
	/**
	 * Splits on ';' and keeps the text after the first '=' of every part containing the name, so
	 * the last match wins and null means no part matched. Example: "a=1; ObSSOCookie=xyz" with
	 * name "ObSSOCookie" gives "xyz". Matching is by substring, so a name that occurs inside
	 * another cookie's name or value also matches.
	 */
	public static String getCookieValueByName(String cookies,String CookieName) {
		String CookieValue =null; // Access Cookie from string . 

		 String [] cookieParts = cookies.split("[;]"); 
		 for( String cookie: cookieParts)
		 {
		 	if (cookie.contains(CookieName))
		 	{
		 		String [] nameValue = cookie.split("[=]", 2);
		 		CookieValue = nameValue[1];		 		
		 	}
		 }
		 return CookieValue;
	}
	
	public static HttpsURLConnection createHttpsUrlConnUtil(String url,
			String connMethod) throws SocketTimeoutException, IOException {
		// The URL must use https, because the cast below requires an HttpsURLConnection.
		URL connectionUrl = new URL(url);
		HttpsURLConnection httpsUrlConn = (HttpsURLConnection) connectionUrl
				.openConnection();
		httpsUrlConn.setRequestMethod(connMethod);
		httpsUrlConn.setDoInput(true);
		// Output is enabled for every method except GET, so POST callers can write a request body.
		httpsUrlConn.setDoOutput(!METHOD_GET.equals(connMethod));
		httpsUrlConn.setInstanceFollowRedirects(true);
		httpsUrlConn.setUseCaches(false);

		return httpsUrlConn;

	}
	
	public static  String getAuthURLbyGrantType()
	{
		
		// The first test is case-sensitive and the others ignore case; an unknown grant type falls
		// through to an empty string.
		if(AuthConstants.GRANT_TYPE.equals("authorization_code"))
		{
			return getAuthorizationCodeUrl();
		}
		else if(AuthConstants.GRANT_TYPE.equalsIgnoreCase("implicit"))
		{
			return getImplicitUrl();
		}
		else if(AuthConstants.GRANT_TYPE.equalsIgnoreCase("client_credentials"))
		{
			return getClientCredentialsUrl();
		}
			
		return "";
	}

	
	private static String getAuthorizationCodeUrl()
	{ 
		String authorizationUrl = AuthConstants.AUTHORIZATION_URL + "?response_type=code" + "&client_id=" 
				+ AuthConstants.CLIENT_ID_LOGIN + "&redirect_uri=" + AuthConstants.REDIRECT_URI 
				+ "&scope=" + AuthConstants.SCOPE;
		return authorizationUrl;
	}
	
	private static String getImplicitUrl()
	{
		String authorizationUrl = AuthConstants.AUTHORIZATION_URL + "?response_type=token" + "&client_id=" 
				+ AuthConstants.CLIENT_ID_LOGIN + "&redirect_uri=" + AuthConstants.REDIRECT_URI 
				+ "&scope=" + AuthConstants.SCOPE;
		return authorizationUrl;

	}
	
	/**
	 * Returns only a parameter string with no base URL, unlike the two builders above.
	 */
	private static String getClientCredentialsUrl()
	{
		String urlParameters = "grant_type="+AuthConstants.GRANT_TYPE+ "&client_id=" 
				+AuthConstants.CLIENT_ID_LOGIN + "&client_secret=" 
				+ AuthConstants.CLIENT_SECRET_LOGIN;
		return urlParameters;
         
	}
	
	public static String getResourceOwnerCredentialsURL(String userName,String password) 
			throws UnsupportedEncodingException
	{
		// Only the user name and the trimmed password are URL-encoded as UTF-8; the client id and
		// secret are appended unchanged.
		String urlParameters ="grant_type=password"+
				"&username="+ URLEncoder.encode(userName,"UTF-8") 
				+"&password="+ URLEncoder.encode(password.trim(),"UTF-8") 
				+"&client_id=" +AuthConstants.CLIENT_ID_LOGIN
				+"&client_secret=" + AuthConstants.CLIENT_SECRET_LOGIN;
		return urlParameters;

	}
	
	public static String getAuthorizationUrl(String authCode)
	{
		String authorizationUrl = AuthConstants.TOKEN_URL +
				"?grant_type=authorization_code&code=" +authCode+
				"&client_id=" + AuthConstants.CLIENT_ID_LOGIN+
				"&client_secret=" + AuthConstants.CLIENT_SECRET_LOGIN 
				+"&redirect_uri=" + AuthConstants.REDIRECT_URI;
		return authorizationUrl;
		
	}
	
	public static String getRefreshTokenUrl(String refreshToken,Context ctx)
	{
			// A client id shorter than ten characters makes this method reload the settings from
			// the context before the URL is built.
			if(AuthConstants.CLIENT_ID_LOGIN.length()<10)
				AuthConstants.initializeEnvironmentVariables(ctx);
			String url= AuthConstants.TOKEN_URL +
					"?grant_type=refresh_token&client_id="+AuthConstants.CLIENT_ID_LOGIN
					+"&client_secret="+AuthConstants.CLIENT_SECRET_LOGIN
					+"&refresh_token="+refreshToken;
			return url;
		
	}
	
	


}

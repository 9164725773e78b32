/*
 * Performs the HTTP exchanges behind sign-in. It gets OAuth tokens by username and password, by
 * authorization code or by client credentials, gets and renews a session cookie, and fetches
 * profile or other data with either a bearer token or that cookie. Most methods report outcomes
 * through a responseId holding an AuthConstants code, or through sentinel strings such as "SHOW
 * LOGIN", rather than throwing. Stored credentials are read and written through DataHelper, and
 * cookies also go to the WebView CookieManager, all using the static mCtx. The Context constructor
 * must therefore run before any method that touches storage, cookies or network checks.
 */
package com.cisco.dft.oauth.connections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cisco.dft.oauth.database.DataHelper;
import com.cisco.dft.oauth.entities.AuthResponse;
import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.entities.EntityDataResponse;
import com.cisco.dft.oauth.entities.EntityUserStatusResponse;
import com.cisco.dft.oauth.listeners.NetWorkListener;
import com.cisco.dft.oauth.utils.AuthConstants;
import com.cisco.dft.oauth.utils.AuthUtils;
import com.cisco.dft.oauth.utils.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthConnection {
	private String TAG = getClass().getName();

	/**
	 * Static, so it is shared by every instance, and the last constructor given a Context decides
	 * which context all instances use.
	 */
	private static Context mCtx;

	public AuthConnection(Context ctx) {
		AuthConnection.mCtx = ctx;
	}

	/**
	 * Keeps whatever context an earlier instance stored; if none was ever set, mCtx stays null and
	 * the database, cookie and network-check methods cannot work.
	 */
	public AuthConnection() {

	}

	/**
	 * Posts the username and password as a form to TOKEN_URL and parses the token JSON. It then
	 * calls getCookie with the same credentials to get a session cookie. The result code is
	 * RESPONSE_SERVER_ERROR for a 401 or an unreachable cookie endpoint, RESPONSE_FAILURE for
	 * other statuses from 400 up, and RESPONSE_SUCCESS otherwise.
	 */
	public EntityAuth loginRoc(String userName, String password) {
		HttpsURLConnection httpsUrlConn = null;
		int responseCode = -1;

		EntityAuth authResponse = new EntityAuth();

		try {
			httpsUrlConn = ConnectionUtils.createHttpsUrlConnUtil(
					AuthConstants.TOKEN_URL, "POST");

			String parameters = ConnectionUtils.getResourceOwnerCredentialsURL(
					userName, password);

			httpConnectUtil(httpsUrlConn, parameters);

			responseCode = httpsUrlConn.getResponseCode();

			// A 401 returns at once: no body is parsed and no cookie is requested.
			if (responseCode == 401) {
				authResponse.responseId = AuthConstants.RESPONSE_SERVER_ERROR;
				return authResponse;

			}

			InputStream isr = null;
			int resCode;

			// Statuses from 400 up still have their body parsed from the error stream, so error
			// fields sent by the server reach the caller.
			if (responseCode >= 400) {
				isr = httpsUrlConn.getErrorStream();
				resCode = AuthConstants.RESPONSE_FAILURE;

			} else {
				isr = httpsUrlConn.getInputStream();
				resCode = AuthConstants.RESPONSE_SUCCESS;

			}

			String response = getStringResponse(isr);

			// parseAuthResponse builds a new object, so anything set on the old authResponse is
			// lost; that is why the code is kept in resCode and applied only at the end.
			authResponse = ResponseParser.parseAuthResponse(response);

			AuthResponse cookieResponse = getCookie(userName, password);


			if (cookieResponse.authStatus == ConnectionUtils.AuthStatus.SUCCESS) {
				authResponse.cookie = cookieResponse.cookie;
				
				// Expiry is absolute epoch seconds; for example, now = 1,000,000 s plus a
				// COOKIE_EXPIRATIONTIME of 3,600 gives 1,003,600.
				authResponse.cookieExpiresIn = System.currentTimeMillis()/1000
						+ AuthConstants.COOKIE_EXPIRATIONTIME;
				saveCookieIntoCookieManager(cookieResponse.cookie);

			} else if (cookieResponse.authStatus == ConnectionUtils.AuthStatus.UNABLE_TO_REACH) {

				authResponse.responseId = AuthConstants.RESPONSE_SERVER_ERROR;
				// Updating resCode is what makes this stick, since responseId is overwritten from
				// resCode just below.
				resCode = AuthConstants.RESPONSE_SERVER_ERROR;
			}

			else {

				// NOT_AUTHORIZED and FAILURE from the cookie call both leave the token result code
				// as it is and only mark the cookie "NODATA".
				authResponse.cookie = "NODATA";
			}

			authResponse.responseId = resCode;

		} catch (ConnectTimeoutException e) {
			Log.w(" ERROR:", e.toString());
			authResponse.responseId = AuthConstants.RESPONSE_FAILURE;
		}

		catch (SocketTimeoutException e) {

			authResponse.responseId = AuthConstants.RESPONSE_SERVER_ERROR;
		}

		catch (UnknownHostException e) {
			Log.w(" ERROR: ", e.toString());
			authResponse.responseId = AuthConstants.RESPONSE_SERVER_ERROR;
		} catch (IOException e) {
			Log.w(" ERROR: ", e.toString());

			authResponse.responseId = AuthConstants.RESPONSE_FAILURE;
		}

		catch (JSONException e) {

			Log.w(" ERROR: ", e.toString());
			authResponse.responseId = AuthConstants.RESPONSE_FAILURE;
		} finally {
			if (httpsUrlConn != null) {
				httpsUrlConn.disconnect();
			}
		}

		return authResponse;

	}

	/**
	 * Sends a GET to AUTHENTICATION_URL with the user id and password as request headers,
	 * following redirects. On 200 it takes the value named "Cookie" from the Set-Cookie header. A
	 * valid value is copied onto the EntityAuth from AuthUtils.getAuth and into CookieManager.
	 * Timeouts and unknown hosts map to UNABLE_TO_REACH; other non-200 statuses and IO errors map
	 * to FAILURE.
	 */
	public AuthResponse getCookie(String userid, String password) {

		String cookie = "";

		AuthResponse response = new AuthResponse();

		int code = -1;

		try {
			URL url = new URL(AuthConstants.AUTHENTICATION_URL);

			HttpsURLConnection urlConn = (HttpsURLConnection) url
					.openConnection();

			urlConn.setInstanceFollowRedirects(true);

			urlConn.setRequestMethod("GET");

			urlConn.setRequestProperty("Content-Type", "application/json");

			urlConn.setRequestProperty("userid", userid);

			urlConn.setRequestProperty("password", password);

			urlConn.connect();

			code = urlConn.getResponseCode();


			response.responseCode = code;
			if (code == 200) {

				String cookieHeader = urlConn.getHeaderField("Set-Cookie");

				// A missing header, an empty one, or the literal text "null" means the server
				// answered without a session.
				if (cookieHeader == null || cookieHeader.length() == 0
						|| cookieHeader.equalsIgnoreCase("null")) {
					response.authStatus = ConnectionUtils.AuthStatus.NOT_AUTHORIZED;

				} else {
					cookie = ConnectionUtils.getCookieValueByName(cookieHeader, "Cookie");


					if (isValidCookie(cookie)) {
						response.cookie = cookie;

						// The cookie fields are set on the object AuthUtils.getAuth returns; this
						// method itself writes nothing through DataHelper.
						EntityAuth auth = AuthUtils.getAuth(mCtx);

						auth.cookie = response.cookie;
						auth.cookieExpiresIn = System.currentTimeMillis()/1000
								+ AuthConstants.COOKIE_EXPIRATIONTIME;

						saveCookieIntoCookieManager(response.cookie);

					}

					// SUCCESS is set whenever a header was present, even when isValidCookie
					// rejected the value, in which case response.cookie keeps its AuthResponse
					// default.
					response.authStatus = ConnectionUtils.AuthStatus.SUCCESS;

				}

			} else {
				response.authStatus = ConnectionUtils.AuthStatus.FAILURE;
			}

			urlConn.disconnect();

		} catch (MalformedURLException e) {
			response.authStatus = ConnectionUtils.AuthStatus.FAILURE;

		} catch (SocketTimeoutException e) {
			response.authStatus = ConnectionUtils.AuthStatus.UNABLE_TO_REACH;

		} catch (UnknownHostException e) {

			response.authStatus = ConnectionUtils.AuthStatus.UNABLE_TO_REACH;

		} catch (IOException e) {
			response.authStatus = ConnectionUtils.AuthStatus.FAILURE;

		}



		return response;

	}

	/**
	 * Trims the value first, so the argument must not be null. Empty text, "null" and
	 * "loggedoutcontinue" are rejected in any case; for example, " LoggedOutContinue " is
	 * rejected.
	 */
	private boolean isValidCookie(String cookieValue) {
		boolean isValid = false;

		String cookie = cookieValue.trim();
		if (cookie != null && !cookie.equalsIgnoreCase("null")
				&& !cookie.equalsIgnoreCase("loggedoutcontinue")
				&& cookie.length() > 0) {
			isValid = true;

		}

		return isValid;

	}

	/**
	 * Null, empty and "null" values are ignored, so callers can pass a failed result such as ""
	 * without checking it. Otherwise the value is stored as an ObSSOCookie pair for the fixed
	 * domain, where WebViews in the app can use it.
	 */
	public void saveCookieIntoCookieManager(String cookie) {

		if (cookie == null || cookie.equalsIgnoreCase("null")
				|| cookie.length() == 0) {
			return;
		}

		String domainName = ".corp.example";
		String KEY_OBS_COOKIE = "ObSSOCookie=";

		CookieManager cookieManager = CookieManager.getInstance();

		// Sets up the sync manager with mCtx, which older Android versions need before
		// CookieManager is used.
		CookieSyncManager.createInstance(mCtx);

		cookieManager.setAcceptCookie(true);

		cookieManager.setCookie(domainName, KEY_OBS_COOKIE + cookie);

	}

	/**
	 * When the stored cookie has expired, trades it for a new one through getNewCookie. A valid
	 * result is saved to the database and CookieManager. The new value is returned even when it
	 * fails validation, which may be "". An unexpired cookie is returned unchanged.
	 */
	public String refreshCookieUsingExistingCookie() {

		String cookie = "";
		
		EntityAuth auth = getAuth();
		
		
		if(AuthUtils.isUserCookieExpired(auth))
		{
			cookie = getNewCookie(auth.cookie);
			
			if(isValidCookie(cookie))
			{
				setCookie(cookie);
				saveCookieIntoCookieManager(cookie);
				
			}
			
		}
		else
			cookie = auth.cookie;

		return cookie;

	}
	
	/**
	 * Returns "NoInterentConnection" when offline. With cookies enabled, an expired cookie is
	 * renewed through refreshcookie, whose result may be a sentinel such as "SHOW LOGIN" or
	 * "RequestTimedOut". With cookies disabled, the stored cookie is returned whether or not it
	 * has expired.
	 */
	public String getUserCookie() {
		
		if (AuthUtils.isNetworkAvailable(mCtx) == false)
			return "NoInterentConnection";
		
		String cookie = "";

		EntityAuth auth = getAuth();
		
		if(AuthUtils.isCookieEnabled()==true)
		{
			if (AuthUtils.isUserCookieExpired(auth)) {
				cookie = refreshcookie();

			} else {
				cookie = auth.cookie;

			}
		}
		else
		{
			cookie=auth.cookie;
				
		}
	
		return cookie;

	}
	/**
	 * Opens and closes its own DataHelper, so no database handle outlives the call.
	 */
	private void setCookie(String cookie) {
		DataHelper helper = new DataHelper(mCtx);

		helper.setCookie(cookie);
		helper.close();

	}

	/**
	 * Returns the stored auth row as it is at call time; later database writes do not change this
	 * object.
	 */
	private EntityAuth getAuth() {
		DataHelper helper = new DataHelper(mCtx);
		EntityAuth auth = helper.getToken();
		helper.close();

		return auth;

	}

	/**
	 * Sends the existing cookie to AUTH_URL and reads a fresh ObSSOCookie from Set-Cookie.
	 * Redirects are not followed, so a 3xx reply counts as failure. Every failure, including any
	 * exception, returns "".
	 */
	private String getNewCookie(String existingCookie) {

		String cookie = "";

		int code = -1;

		try {
			URL url = new URL(AuthConstants.AUTH_URL);

			HttpsURLConnection urlConn = (HttpsURLConnection) url
					.openConnection();

			urlConn.setInstanceFollowRedirects(false);

			urlConn.setRequestMethod("GET");

			urlConn.setRequestProperty("Cookie", "ObSSOCookie=" + existingCookie);

			urlConn.connect();

			code = urlConn.getResponseCode();

			if (code == 200) {

				String cookieHeader = urlConn.getHeaderField("Set-Cookie");

				if (cookieHeader == null || cookieHeader.length() == 0
						|| cookieHeader.equalsIgnoreCase("null")) {

				} else {
					String newCookie = ConnectionUtils.getCookieValueByName(
							cookieHeader, "ObSSOCookie");

					if (isValidCookie(newCookie)) {
						cookie = newCookie;
					}
					// When newCookie fails validation, cookie is still "" and
					// saveCookieIntoCookieManager returns without writing.
					saveCookieIntoCookieManager(cookie);
					
				}

			}
			
			urlConn.disconnect();

		} catch (Exception e) {

		}

		return cookie;

	}

	/**
	 * Exchanges an authorization code by posting to a URL built from it, with no body and
	 * 60-second timeouts. Unlike loginRoc, responseId holds the raw HTTP status. Exceptions map to
	 * RESULT_TIMED_OUT, RESULT_HOST_NOT_REACHABLE or RESULT_NO_NETWORK. Anything else, such as a
	 * JSON parse error, maps to the known status, or to RESPONSE_FAILURE if none arrived.
	 */
	public EntityAuth loginAuthorization(String authCode) {
		HttpsURLConnection httpsUrlConn = null;
		int responseCode = 0;

		EntityAuth authResponse = new EntityAuth();

		try {

			String urlPath = ConnectionUtils.getAuthorizationUrl(authCode);

			httpsUrlConn = ConnectionUtils.createHttpsUrlConnUtil(urlPath,
					"POST");

			httpsUrlConn.setConnectTimeout(60000);
			httpsUrlConn.setReadTimeout(60000);

			httpsUrlConn.connect();

			responseCode = httpsUrlConn.getResponseCode();
			if (responseCode >= 400) {
				InputStream isr = httpsUrlConn.getErrorStream();
				String response = getStringResponse(isr);
				// HTML error pages are reduced to their title text; other bodies are passed
				// through whole as the description.
				if (response.contains("html")) {
					// Whitespace is collapsed first because "." does not match line breaks without
					// DOTALL, so a title split over lines would otherwise not match. For example,
					// "<title>Bad\n Gateway</title>" gives "Bad Gateway".
					response = response.replaceAll("\\s+", " ");
					Pattern p = Pattern.compile("<title>(.*?)</title>");
					Matcher m = p.matcher(response);
					String msg = "";
					// Several title elements are joined with no separator; if none is found,
					// "BadRequest" is used.
					while (m.find())
						msg += m.group(1);
					if (AuthUtils.isNullOrEmpty(msg))
						authResponse.errorDescription = "BadRequest";
					else
						authResponse.errorDescription = msg;
				} else
					authResponse.errorDescription = response;
			} else {
				InputStream isr = httpsUrlConn.getInputStream();
				String response = getStringResponse(isr);
				authResponse = ResponseParser.parseAuthResponse(response);
			}
			// Set after parsing because parseAuthResponse returns a new object that would drop an
			// earlier value.
			authResponse.responseId = responseCode;
		} catch (SocketTimeoutException e) {
			Log.w(TAG, e.toString());
			authResponse.responseId = AuthConstants.RESULT_TIMED_OUT;
			authResponse.errorDescription = "RequestTimedOut";

		} catch (UnknownHostException e) {
			Log.w(TAG, e.toString());
			authResponse.responseId = AuthConstants.RESULT_HOST_NOT_REACHABLE;
			authResponse.errorDescription = "HostNotReachable";
		} catch (IOException e) {
			Log.w(TAG, e.toString());
			authResponse.responseId = AuthConstants.RESULT_NO_NETWORK;
			authResponse.errorDescription = e.toString();

		} catch (Exception e) {
			Log.w(TAG, e.toString());
			// responseCode still 0 means the failure came before any status was received.
			if (responseCode != 0)
				authResponse.responseId = responseCode;
			else
				authResponse.responseId = AuthConstants.RESPONSE_FAILURE;
			authResponse.errorDescription = e.toString();

		} finally {
			if (httpsUrlConn != null) {
				httpsUrlConn.disconnect();
			}
		}

		return authResponse;

	}

	/**
	 * Client-credentials grant: posts the parameters from ConnectionUtils to TOKEN_URL and parses
	 * the token JSON from the success or error stream. Any exception is only printed, and the
	 * fresh EntityAuth is returned with its default responseId, which getUpdatedAccessToken then
	 * does not treat as success.
	 */
	public EntityAuth clientAuthorization() {
		EntityAuth authResponse = new EntityAuth();
		HttpsURLConnection httpsUrlConn = null;
		int responseCode = -1;
		try {

			URL url = new URL(AuthConstants.TOKEN_URL);
			httpsUrlConn = createHttpsUrlConnUtil(url, "POST");

			String urlParameters = ConnectionUtils.getAuthURLbyGrantType();

			httpConnectUtil(httpsUrlConn, urlParameters);

			responseCode = httpsUrlConn.getResponseCode();

			InputStream isr = null;
			int resCode;
			if (responseCode >= 400) {
				isr = httpsUrlConn.getErrorStream();
				resCode = AuthConstants.RESPONSE_FAILURE;
			} else {
				isr = httpsUrlConn.getInputStream();
				resCode = AuthConstants.RESPONSE_SUCCESS;
			}

			String response = getStringResponse(isr);

			authResponse = ResponseParser.parseAuthResponse(response);

			authResponse.responseId = resCode;

		} catch (Exception e) {
			System.out.println(" ERROR :" + e.toString());

		} finally {
			if (httpsUrlConn != null) {
				httpsUrlConn.disconnect();
			}
		}
		return authResponse;
	}

	/**
	 * Renews the token when AuthUtils judges it invalid, logging and ignoring failures. It renews
	 * the cookie when it has expired, then sends a GET to the profile URL. With
	 * AUTHENTICATION_TYPE "oam" the request carries the cookie; otherwise it carries the bearer
	 * token. Any exception, including a body that is not JSON, returns {"error": message} instead.
	 */
	public JSONObject getUserInfo() {

		HttpURLConnection connection;
		JSONObject obj = null;

		DataHelper db = new DataHelper(mCtx);

		if (AuthUtils.isInValidToken(db.getToken()))

			try {
				getUpdatedAccessToken();
			} catch (IOException ie) {
				Log.w("ERROR: ", ie.getMessage() + "");

			} catch (RefreshTokenException re) {
				Log.w("ERROR: ", re.getMessage() + "");

			}

		if (AuthUtils.isUserCookieExpired(db.getToken()))
			storeCookie(db.getToken(), refreshcookie());
		
		try {
			String profile_url = "";

			if (AuthConstants.AUTHENTICATION_TYPE.equalsIgnoreCase("oam"))
				profile_url = AuthConstants.OAM_USERPROFILE;
			else
				profile_url = AuthConstants.OAUTH_USERPROFILE;

			URL httpUrl = new URL(profile_url);
			connection = (HttpURLConnection) httpUrl.openConnection();

			connection.setDoOutput(false);
			connection.setRequestMethod("GET");

			connection.setConnectTimeout(CONNECTION_TIME_OUT);
			connection.setReadTimeout(READ_TIME_OUT);

			if (AuthConstants.AUTHENTICATION_TYPE.equalsIgnoreCase("oam")) {
				DataHelper helper = new DataHelper(mCtx);
				String cookie = helper.getToken().cookie;
				helper.close();
				// Both branches close db before connecting, because the catch block closes it
				// again on failure.
				db.close();

				connection
						.setRequestProperty("Cookie", "ObSSOCookie=" + cookie);
			} else {

				String token = db.getToken().accessToken;
				db.close();

				connection.setRequestProperty("Authorization", "Bearer "
						+ token);

			}

			connection.connect();

			int responseCode = connection.getResponseCode();
			String buffer = "";
			// A non-200 body is also parsed as JSON, so a JSON error from the server reaches the
			// caller; a non-JSON body throws and becomes the error object.
			if (responseCode == 200)
				buffer = AuthUtils.convertInputStreamtoString(connection
						.getInputStream());
			else
				buffer = AuthUtils.convertInputStreamtoString(connection
						.getErrorStream());


			obj = new JSONObject(buffer);

			connection.disconnect();

		} catch (Exception e) {
			db.close();
			obj = getErrorJson(e.toString());
		}

		return obj;
	}

	/**
	 * For example, getErrorJson("java.net.UnknownHostException: h") gives
	 * {"error":"java.net.UnknownHostException: h"}; a failed put leaves the object empty.
	 */
	private JSONObject getErrorJson(String errorMsg) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("error", errorMsg);
		} catch (JSONException e) {

		}
		return obj;

	}

	/**
	 * Trades a refresh token for new tokens. First it posts to the refresh URL with no body. Any
	 * status other than 200 logs the user out when single sign-on is enabled and throws
	 * RefreshTokenException("SHOW LOGIN"). IO errors are rethrown as plain IOException carrying
	 * the original text, so callers cannot tell a timeout from another IO error by type.
	 */
	private EntityAuth getNewAccessToken(String refreshToken)
			throws RefreshTokenException, IOException {

		HttpsURLConnection httpsUrlConn = null;
		int responseCode = -1;
		DataOutputStream dataOpStream = null;
		EntityAuth response = new EntityAuth();

		String refreshUrl = ConnectionUtils.getRefreshTokenUrl(refreshToken,
				mCtx);

		try {

			URL url = new URL(refreshUrl);
			httpsUrlConn = createHttpsUrlConnUtil(url, "POST");
			httpsUrlConn.connect();
			responseCode = httpsUrlConn.getResponseCode();

			// No valid HTTP response: retry by posting the parameters to the token endpoint
			if (responseCode == -1) {
				// HttpURLConnection returns -1 when the reply is not valid HTTP; the retry sends
				// the same parameter string as the body, with Content-Length in bytes.
				httpsUrlConn.disconnect();
				httpsUrlConn = ConnectionUtils.createHttpsUrlConnUtil(
						AuthConstants.TOKEN_URL, "POST");
				httpsUrlConn.setRequestProperty("Content-Length",
						Integer.toString(refreshUrl.getBytes().length));

				dataOpStream = new DataOutputStream(
						httpsUrlConn.getOutputStream());
				dataOpStream.writeBytes(refreshUrl);
				dataOpStream.flush();

				httpsUrlConn.connect();
				responseCode = httpsUrlConn.getResponseCode();
			}

			InputStream isr = null;
			int resCode;

			if (responseCode != 200) {

				isr = httpsUrlConn.getErrorStream();

				resCode = AuthConstants.RESPONSE_FAILURE;

				if (AuthUtils.isSingleSignOnEnabled()) {

					AuthUtils.doLogOut(mCtx);
				}
				throw new RefreshTokenException("SHOW LOGIN");

			} else {
				isr = httpsUrlConn.getInputStream();
				resCode = AuthConstants.RESPONSE_SUCCESS;

				String res = getStringResponse(isr);
				response = ResponseParser.parseAuthResponse(res);

				// A 200 body can still carry an OAuth error field; a non-empty one is handled like
				// a failed status.
				if (response.error.length() > 0) {
					String errorMsg = response.errorDescription;

					Log.e(TAG, "RefreshTokenException  :" + errorMsg);
					if (AuthUtils.isSingleSignOnEnabled())
						AuthUtils.doLogOut(mCtx);
					throw new RefreshTokenException("SHOW LOGIN");
				}

				response.responseId = resCode;

				return response;

			}

		} catch (IOException e) {
			throw new IOException(e.toString());

		} catch (JSONException e) {

			// response is still the fresh EntityAuth at this point, so the message is its default
			// errorDescription, not text from the server.
			throw new RefreshTokenException(response.errorDescription);

		} finally {
			if (httpsUrlConn != null) {
				httpsUrlConn.disconnect();
			}
		}

	}

	/**
	 * Timeouts in milliseconds (20 s), used by getUserInfo, getUserStatus, refreshcookie and
	 * nowhere else.
	 */
	private final int CONNECTION_TIME_OUT = 20000;
	private final int READ_TIME_OUT = 20000;

	/**
	 * Calls url with the given method and bearer token. Every path after the network check appends
	 * " :" plus the status to responseData. For example, a 200 with body B gives "B :200", and an
	 * IOException before any status gives "NoInterentConnection :1", because responseCode starts
	 * at 1.
	 */
	public EntityDataResponse getUserStatus(String url, String method,
			String accesstoken) {

		HttpURLConnection connection;
		EntityDataResponse response = new EntityDataResponse();

		if (AuthUtils.isNetworkAvailable(mCtx) == false) {
			response.responseId = AuthConstants.RESPONSE_FAILURE;
			response.responseData = "NoInterentConnection";
			return response;
		}

		int responseCode = 1;
		try {

			URL httpUrl = new URL(url);
			connection = (HttpURLConnection) httpUrl.openConnection();
			connection.setDoOutput(false);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept-Encoding", "");

			connection.setConnectTimeout(CONNECTION_TIME_OUT);
			connection.setReadTimeout(READ_TIME_OUT);

			connection.setRequestProperty("Authorization", "Bearer "
					+ accesstoken);

			// Asks the server to close the connection after this request on API levels above 13.
			if (Build.VERSION.SDK_INT > 13) {
				connection.setRequestProperty("Connection", "close");
			}

			connection.connect();

			responseCode = connection.getResponseCode();

			if (responseCode == 200) {
				InputStream isr = connection.getInputStream();

				String data = AuthUtils.convertInputStreamtoString(isr);
				
				response.responseData = data;
				response.responseId = AuthConstants.RESPONSE_SUCCESS;
				response.responseCode = responseCode;
			} else {

				response.responseCode = responseCode;
				response.responseId = AuthConstants.RESPONSE_FAILURE;
				response.responseData = "Error";

			}

		} catch (IOException e) {

			response.responseId = AuthConstants.RESPONSE_SERVER_ERROR;
			response.responseData = "NoInterentConnection";

		} catch (Exception e) {
			response.responseId = AuthConstants.RESPONSE_UNKNOWN_ERROR;
			response.responseData = e.toString();

		}
		// Under the implicit grant, a failed status becomes "SHOW LOGIN"; with the suffix, a 401
		// reads "SHOW LOGIN :401".
		if (AuthConstants.GRANT_TYPE.equalsIgnoreCase("implicit")
				&& response.responseId == AuthConstants.RESPONSE_FAILURE)
			response.responseData = "SHOW LOGIN";

		response.responseData += " :" + responseCode;

		return response;

	}

	/**
	 * Returns the current epoch seconds when the user status is unchanged. It returns 0 when there
	 * is no stored access level to compare against. It returns -1 after forcing a logout, when the
	 * password reset time or access level changed, or when logout-on-failure is enabled and the
	 * status call did not return 200. The caller stores the result as the last validation time,
	 * and -1 stops it saving the new tokens.
	 */
	private long validateUserStatus(Context ctx,
			EntityAuth newEntityAuthData, EntityAuth oldEntityAuthData,
			int responseCode) {

		long currentTime = System.currentTimeMillis() / 1000;

		newEntityAuthData.lastUserStatusValidationTime = currentTime;

		boolean isValid = false;
		boolean isPasswordChanged = oldEntityAuthData.passwordLastReset != newEntityAuthData.passwordLastReset;

		if (oldEntityAuthData.accesslevel == null)
			return 0;
		
		// Access levels are compared ignoring case, so "Admin" and "admin" count as the same.
		boolean isAccessLevelChanged = !oldEntityAuthData.accesslevel.equalsIgnoreCase(newEntityAuthData.accesslevel);

		isValid = !isPasswordChanged
				&& !isAccessLevelChanged
				&& !(AuthUtils.isUserStatusCheckFailureWillLogoutEnabled() && responseCode != 200);

		if (!isValid) {

			// Logs out, clears all WebView cookies, and restarts the app's launch activity in a
			// cleared task so no old screens remain.
			AuthUtils.doLogOut(mCtx);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();

			PackageManager pm = mCtx.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(mCtx
					.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			mCtx.startActivity(intent);

			currentTime = -1;

		}

		return currentTime;
	}

	/**
	 * Renews the access token first, then posts {"token": accessToken} with the same bearer header
	 * to TOKEN_TO_COOKIE_URL. A 200 whose parsed body has status "200" gives a cookie, which is
	 * stored in the database and CookieManager. Otherwise it returns "SHOW LOGIN", or
	 * "RequestTimedOut" for a timeout caught directly.
	 */
	private String refreshcookie() {
		String newCookie = "";
		int responseCode = 0;
		EntityAuth info = new EntityAuth();

		try {
			getUpdatedAccessToken();

			DataHelper helper = new DataHelper(mCtx);
			info = helper.getToken();
			helper.close();

			URL httpUrl = new URL(AuthConstants.TOKEN_TO_COOKIE_URL);
			HttpURLConnection connection = (HttpURLConnection) httpUrl
					.openConnection();

			// doOutput must be set before connect so the JSON body can be written afterwards.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", "Bearer "
					+ info.accessToken);

			connection.setConnectTimeout(CONNECTION_TIME_OUT);
			connection.setReadTimeout(READ_TIME_OUT);

			connection.connect();

			JSONObject obj = new JSONObject();
			obj.put("token", info.accessToken);

			DataOutputStream printout = new DataOutputStream(
					connection.getOutputStream());
			printout.writeBytes(obj.toString());
			printout.flush();
			printout.close();

			responseCode = connection.getResponseCode();
			if (responseCode == 200) {

				InputStream isr = connection.getInputStream();
				String res = AuthUtils.convertInputStreamtoString(isr);

				Map<String, String> map = ResponseParser.getCookieValue(res);

				// The status inside the body is checked separately from the HTTP status; a 200
				// reply can still refuse the exchange.
				if (map.get("status").equalsIgnoreCase("200")) {
					String cookieValue = map.get("cookieValue");
					newCookie = cookieValue;
					storeCookie(info, newCookie);
					saveCookieIntoCookieManager(newCookie);

				} else {
					newCookie = "SHOW LOGIN";
				}

			} else {
				newCookie = "SHOW LOGIN";
			}

		} catch (SocketTimeoutException e) {
			System.out.println("Error:" + e.toString());
			newCookie = "RequestTimedOut";
		} catch (IOException e) {
			System.out.println("Error:" + e.toString());
			newCookie = "SHOW LOGIN";
		} catch (RefreshTokenException e) {
			newCookie = "SHOW LOGIN";
		} catch (JSONException e) {
			newCookie = "SHOW LOGIN";
		}

		return newCookie;
	}

	/**
	 * Sets the cookie and a new expiry of now plus COOKIE_EXPIRATIONTIME seconds on the given
	 * entity, then persists the whole entity, so its other fields replace the stored ones too.
	 */
	private void storeCookie(EntityAuth auth, String newCookie) {
		DataHelper db = new DataHelper(mCtx);
		auth.cookie = newCookie;
		auth.cookieExpiresIn = System.currentTimeMillis()/1000
				+ AuthConstants.COOKIE_EXPIRATIONTIME;
		db.persistAuthDataIntoDB(auth);
		db.close();
	}

	/**
	 * Uses the stored cookie, renewing it through getNewCookie when it has expired and saving it
	 * only if valid. It then makes the request with the cookie in the header. A 200 gives SUCCESS
	 * with the body, a 401 gives RESPONSE_SESSION_EXPIRED with empty data, other statuses leave
	 * the response defaults, and an exception gives RESPONSE_FAILURE with its text. No status
	 * suffix is added here.
	 */
	public EntityDataResponse getDataWithCookie(String url, String method) {

		HttpURLConnection connection;

		DataHelper db = new DataHelper(mCtx);
		EntityAuth entity  = db.getToken();
		String cookie = entity.cookie;
		db.close();

	

		if (AuthUtils.isUserCookieExpired(entity)) {
			cookie = getNewCookie(entity.cookie);
			
			if(isValidCookie(cookie)){
				DataHelper helper = new DataHelper(mCtx);
				
				helper.setCookie(cookie);
				helper.close();
			}
			
		}

		EntityDataResponse response = new EntityDataResponse();

		int responseCode = 111;
		String data = "";

		try {

			URL httpUrl = new URL(url);
			connection = (HttpURLConnection) httpUrl.openConnection();
			connection.setDoOutput(false);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Cookie", "ObSSOCookie=" + cookie);

			connection.connect();

			responseCode = connection.getResponseCode();

			if (responseCode == 200) {
				InputStream isr = connection.getInputStream();

				data = AuthUtils.convertInputStreamtoString(isr);

				response.responseData = data;
				response.responseId = AuthConstants.RESPONSE_SUCCESS;
			} else if (responseCode == 401) {
				response.responseData = data;
				response.responseId = AuthConstants.RESPONSE_SESSION_EXPIRED;

			}

			connection.disconnect();

		} catch (Exception e) {
			response.responseData = e.toString();
			response.responseId = AuthConstants.RESPONSE_FAILURE;
			System.out.println(" Error is " + e.toString());

		}
		return response;
	}


	/**
	 * Renews the access token before the request. A refresh failure logs out and relaunches the
	 * app with "SHOW LOGIN". A 200 with an empty body is fetched once more through retryData. A
	 * 403 gives RESPONSE_SESSION_EXPIRED and "SHOW LOGIN". As in getUserStatus, the status is
	 * appended, so a 403 reads "SHOW LOGIN :403".
	 */
	public EntityDataResponse getDataWithAccessToken(String url, String method) {

		HttpURLConnection connection;

		EntityDataResponse response = new EntityDataResponse();

		int responseCode = 1;

		try {

			getUpdatedAccessToken();

			DataHelper helper = new DataHelper(mCtx);

			EntityAuth info = helper.getToken();

			helper.close();

			URL httpUrl = new URL(url);
			connection = (HttpURLConnection) httpUrl.openConnection();
			connection.setDoOutput(false);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept-Encoding", "");

			connection.setRequestProperty("Authorization", "Bearer "
					+ info.accessToken);

			if (Build.VERSION.SDK_INT > 13) {
				connection.setRequestProperty("Connection", "close");
			}

			connection.connect();

			responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				InputStream isr = connection.getInputStream();
				String data = AuthUtils.convertInputStreamtoString(isr);

				// The first connection is closed before retrying with the same token and method.
				if (data.length()==0){
					connection.disconnect();
					data = retryData(url,method, info.accessToken);
				}



				response.responseData = data;
				response.responseId = AuthConstants.RESPONSE_SUCCESS;
			} else {

				response.responseId = AuthConstants.RESPONSE_FAILURE;
				response.responseData = "Error in getData";

				if (responseCode == 403) {

					response.responseId = AuthConstants.RESPONSE_SESSION_EXPIRED;
					response.responseData = "SHOW LOGIN";
				}

			}

		}

		catch (RefreshTokenException e) {
			response.responseId = AuthConstants.RESPONSE_SESSION_EXPIRED;
			response.responseData = "SHOW LOGIN";
			AuthUtils.doLogOut(mCtx);

               PackageManager pm = mCtx.getPackageManager();
               Intent intent = pm
                       .getLaunchIntentForPackage(mCtx.getPackageName());
               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                       | Intent.FLAG_ACTIVITY_NEW_TASK);
               mCtx.startActivity(intent);
			                  
		} catch (IOException e) {

			response.responseId = AuthConstants.RESPONSE_SERVER_ERROR;

		} catch (Exception e) {

			response.responseId = AuthConstants.RESPONSE_UNKNOWN_ERROR;
		} 

		if (AuthConstants.GRANT_TYPE.equalsIgnoreCase("implicit")
				&& response.responseId == AuthConstants.RESPONSE_FAILURE)
			response.responseData = "SHOW LOGIN";

		response.responseData += " :" + responseCode;

		return response;

	}

	/**
	 * Repeats the request on a new connection and returns only the body text. On a non-200 status
	 * it returns " Error", or "SHOW LOGIN" under the implicit grant. On an exception it returns
	 * the default responseData of EntityDataResponse.
	 */
	private String retryData(String url,String method,String token){
		EntityDataResponse response = new EntityDataResponse();
		HttpURLConnection connection;

		try {
			URL httpUrl = new URL(url);
			connection = (HttpURLConnection) httpUrl.openConnection();
			connection.setDoOutput(false);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Authorization", "Bearer "
					+ token);

			if (Build.VERSION.SDK_INT > 13) {
				connection.setRequestProperty("Connection", "close");
			}
			connection.connect();



			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				InputStream isr = connection.getInputStream();
				String data = AuthUtils.convertInputStreamtoString(isr);
				if (data.length()==0){
					connection.connect();
					isr =connection.getInputStream();
					data = AuthUtils.convertInputStreamtoString(isr);
				}
				response.responseData = data;
				response.responseId = AuthConstants.RESPONSE_SUCCESS;
			} else {
				response.responseId = AuthConstants.RESPONSE_FAILURE;
				response.responseData = " Error";
			}

		} catch (IOException e) {
			response.responseId = AuthConstants.RESPONSE_SERVER_ERROR;
		} catch (Exception e) {
			response.responseId = AuthConstants.RESPONSE_UNKNOWN_ERROR;
		}
		if (AuthConstants.GRANT_TYPE.equalsIgnoreCase("implicit")
				&& response.responseId == AuthConstants.RESPONSE_FAILURE)
			response.responseData = "SHOW LOGIN";
		return  response.responseData;
	}

	/**
	 * Sets doOutput only for methods other than GET, since doOutput on a GET makes
	 * HttpURLConnection send a POST once the output stream is used. Caching is turned off so each
	 * token request reaches the server.
	 */
	private HttpsURLConnection createHttpsUrlConnUtil(URL url,
			String connMethod) throws IOException {
		HttpsURLConnection httpsUrlConn = null;

		httpsUrlConn = (HttpsURLConnection) url.openConnection();
		httpsUrlConn.setRequestMethod(connMethod);
		httpsUrlConn.setDoInput(true);
		httpsUrlConn.setDoOutput(!ConnectionUtils.METHOD_GET.equals(connMethod));
		httpsUrlConn.setInstanceFollowRedirects(true);
		httpsUrlConn.setUseCaches(false);

		return httpsUrlConn;
	}

	/**
	 * When the stored expirationTime (epoch seconds) has passed, gets new tokens for the
	 * configured grant type. It copies the cookie and its expiry over and, on success, saves the
	 * result with the old grant type and username. A token that has not expired is returned as
	 * stored. An expired token under any other grant type returns null. Refresh failures propagate
	 * as RefreshTokenException or IOException.
	 */
	public EntityAuth getUpdatedAccessToken() throws IOException,
			RefreshTokenException {
		EntityAuth newEntityAuthData = null;
		EntityAuth oldEntityAuthData = null;
		AuthUtils.initializelogintype(mCtx);

		oldEntityAuthData = getAuth();

		if (oldEntityAuthData.expirationTime < System.currentTimeMillis() / 1000) {

			// "password" is matched ignoring case, but "authorization_code" must match exactly.
			if (AuthConstants.GRANT_TYPE.equalsIgnoreCase("password")
					|| AuthConstants.GRANT_TYPE.equals("authorization_code")) {

				newEntityAuthData = getNewAccessToken(oldEntityAuthData.refreshToken);
				newEntityAuthData.cookie = oldEntityAuthData.cookie;
				newEntityAuthData.cookieExpiresIn = oldEntityAuthData.cookieExpiresIn;
				
				// A check time of 0 turns the status check off. For example, last check 1,000,
				// check time 600 and now 1,700 give 1,600 < 1,700, so the check runs.
				if (AuthConstants.USER_STATUS_CHECK_TIME != 0
						&& oldEntityAuthData.lastUserStatusValidationTime
								+ AuthConstants.USER_STATUS_CHECK_TIME < System
									.currentTimeMillis() / 1000) {

					EntityDataResponse resData = getUserStatus(
							AuthConstants.USER_STAUS_CHECK_URL, "GET",
							newEntityAuthData.accessToken);
					
					int responseCode = resData.responseCode;

					if (resData.responseId == AuthConstants.RESPONSE_SUCCESS) {
						EntityUserStatusResponse ent = ResponseParser
								.parseUserStatusCheckResponse(resData.responseData);
						newEntityAuthData.passwordLastReset = ent
								.getPwdLastSet();

						newEntityAuthData.accesslevel = ent.getAccLevel();
					} else {
						// When the status call fails, the old values are kept so
						// validateUserStatus sees no change; it can still log out if
						// logout-on-failure is enabled.
						newEntityAuthData.passwordLastReset = oldEntityAuthData.passwordLastReset;
						newEntityAuthData.accesslevel = oldEntityAuthData.accesslevel;
					}

					// A result of 0, when no access level was stored, is saved as is, so the next
					// renewal checks the status again.
					newEntityAuthData.lastUserStatusValidationTime = validateUserStatus(
							mCtx, newEntityAuthData, oldEntityAuthData,
							responseCode);
					
				} 

				else {
					newEntityAuthData.passwordLastReset = oldEntityAuthData.passwordLastReset;
					newEntityAuthData.accesslevel = oldEntityAuthData.accesslevel;
					// Between checks, the status fields and check time are carried over so the
					// stored row keeps them.
					newEntityAuthData.lastUserStatusValidationTime = oldEntityAuthData.lastUserStatusValidationTime;
				}

			} else if (AuthConstants.GRANT_TYPE
					.equalsIgnoreCase("client_credentials")) {
				newEntityAuthData = clientAuthorization();
				newEntityAuthData.cookie = oldEntityAuthData.cookie;
				newEntityAuthData.cookieExpiresIn = oldEntityAuthData.cookieExpiresIn;
			}
			
			// A validation time of -1 means validateUserStatus already logged out, so the new
			// tokens are not saved.
			if (newEntityAuthData != null && newEntityAuthData.responseId == AuthConstants.RESPONSE_SUCCESS
					&& newEntityAuthData.lastUserStatusValidationTime != -1) {
				newEntityAuthData.granttype = oldEntityAuthData.granttype;
				newEntityAuthData.username = oldEntityAuthData.username;
				
				setAuth(newEntityAuthData);
			}
			
		}

		else
			newEntityAuthData = oldEntityAuthData;

		return newEntityAuthData;
	}

	private void setAuth(EntityAuth auth) {
		DataHelper helper = new DataHelper(mCtx);

		helper.persistAuthDataIntoDB(auth);

		helper.close();

	}

	/**
	 * Sends the parameters as a form-encoded body. Content-Length counts getBytes() in the default
	 * charset, while writeBytes writes one byte per char, so the two agree only for single-byte
	 * text such as URL-encoded ASCII.
	 */
	private void httpConnectUtil(HttpsURLConnection httpsUrlConn,
			String urlParameters) throws SocketTimeoutException, IOException {
		httpsUrlConn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		httpsUrlConn.setRequestProperty("Content-Length",
				Integer.toString(urlParameters.getBytes().length));

		DataOutputStream dataOpStream = null;
		{
			dataOpStream = new DataOutputStream(httpsUrlConn.getOutputStream());
			dataOpStream.writeBytes(urlParameters);
			dataOpStream.flush();
			dataOpStream.close();

			httpsUrlConn.connect();
		}

	}

	/**
	 * Delegates to AuthUtils so all response bodies are read the same way.
	 */
	private String getStringResponse(InputStream isr) {

		return AuthUtils.convertInputStreamtoString(isr);
	}

	/**
	 * Registers a receiver for connectivity changes on ctx. On each broadcast it calls
	 * onNetConnected or onNoNetWork, depending on AuthUtils.isNetworkAvailable for the receiving
	 * context. The receiver is not kept, so this class offers no way to unregister it.
	 */
	public void checkConnection(Context ctx, final NetWorkListener listener) {

		BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (AuthUtils.isNetworkAvailable(context))
					listener.onNetConnected();
				else

					listener.onNoNetWork();

			}
		};

		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		ctx.registerReceiver(networkStateReceiver, filter);
	}

	/**
	 * Thrown when a refresh token can no longer be used; callers map it to "SHOW LOGIN" or a
	 * session-expired result.
	 */
	private class RefreshTokenException extends Exception {
		private static final long serialVersionUID = 991L;

		public RefreshTokenException(String detailMessage) {
			super(detailMessage);
		}
	}
}

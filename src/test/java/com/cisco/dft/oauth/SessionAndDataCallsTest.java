/*
 * Checks what happens after a password sign-in: logging out, partial logout with single sign-on,
 * and the AuthConnection calls that renew an expired token or cookie before reading SignInServer's
 * data endpoint. signInWith ships the profile and cookie URLs, signs in, points AUTH_URL at the
 * server's refresh path and creates the connection. expire then zeroes a time column in auth.db so
 * that the stored value counts as expired. The tests compare the stored EntityAuth before and
 * after each call.
 */
package com.cisco.dft.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;

import com.cisco.dft.oauth.connections.AuthConnection;
import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.entities.EntityDataResponse;
import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.utils.AuthConstants;
import com.cisco.dft.oauth.utils.AuthPreferences;
import com.cisco.dft.oauth.utils.AuthUtils;

import org.json.JSONObject;
import org.junit.Test;

import signin.SignInServer;

public class SessionAndDataCallsTest extends AppTestBase {
	static final String DATA = SignInServer.BASE + "/data";
	/** Where AuthConnection keeps the SSO cookie in the web views' CookieManager. */
	static final String SSO_COOKIE_URL = ".corp.example";

	private AuthConnection connection;

	/** A password sign-in of an app whose config names the profile and cookie URLs. */
	private void signInWith(String... extra) throws Exception {
		config("oauth.userprofile.baseurl=" + SignInServer.BASE + "/oauth/userinfo",
				"tokenToCookieAPIUrl=" + SignInServer.BASE + "/tokentocookie", "user.status.check.time=3600");
		// The extra lines are shipped after the base ones, so a test can add settings such as
		// enable.cookie on top of them.
		config(extra);
		signIn();
		// AUTH_URL is a static set after the sign-in, so the renewals that follow go to the
		// server's refresh path.
		AuthConstants.AUTH_URL = SignInServer.BASE + "/oam/refresh";
		connection = new AuthConnection(app);
	}

	/** Time passes for one column of auth.db: what it dates is now expired. */
	private void expire(String column) {
		// auth.db is opened directly and the column is set to 0 in every row of auth_info; a zero
		// time is as old as a stored time can be.
		try (SQLiteDatabase db = app.openOrCreateDatabase("auth.db", 0, null)) {
			db.execSQL("update auth_info set " + column + " = 0");
		}
	}

	@Test
	public void logOutClearsTheSession() throws Exception {
		signInWith();
		assertTrue(AuthUtils.isSignedIn(app));
		// A passcode and an app preference are set first, so the logout can be seen clearing them.
		PassCodeUtils.enablePasscode(app, true, "test");
		AuthPreferences.getInstance(app).edit().putString("app", "value").commit();

		AuthUtils.doLogOut(app);
		assertFalse(AuthUtils.isSignedIn(app));
		assertEquals("", AuthUtils.getAuth(app).cookie);
		assertFalse(AuthPreferences.getInstance(app).contains("app"));
		assertTrue(AuthPreferences.getInstance(app).getBoolean("ISLOGGEDOUT", false));
		assertFalse(PassCodeUtils.isPasscodeEnabled(app));
		// The SSO cookie in CookieManager is not removed but replaced by the logged-out value.
		assertEquals("ObSSOCookie=loggedoutcontinue", CookieManager.getInstance().getCookie(SSO_COOKIE_URL));
	}

	@Test
	public void partialLogOutKeepsTheSharedCookieWithSingleSignOn() throws Exception {
		signInWith();
		String shared = CookieManager.getInstance().getCookie(SSO_COOKIE_URL);
		// After sign-in, the shared cookie holds the stored session cookie.
		assertEquals("ObSSOCookie=" + AuthUtils.getAuth(app).cookie, shared);
		// initializeEnvironmentVariables already ran in setUp before these lines were shipped, so
		// it is called again to pick them up.
		config("oauth.grant.type=authorization_code", "enable.single.sign.on=true");
		AuthConstants.initializeEnvironmentVariables(app);
		AuthPreferences.getInstance(app).edit().putString("app", "value").commit();

		// The first partial logout clears the app preferences and the access token but leaves the
		// shared cookie as it was.
		AuthUtils.doPartialLogout(app);
		assertFalse(AuthPreferences.getInstance(app).contains("app"));
		assertEquals("", AuthUtils.getAuth(app).accessToken);
		assertEquals(shared, CookieManager.getInstance().getCookie(SSO_COOKIE_URL));

		// A second partial logout, with the access token already empty, does replace the shared
		// cookie with the logged-out value.
		AuthUtils.doPartialLogout(app);
		assertEquals("ObSSOCookie=loggedoutcontinue", CookieManager.getInstance().getCookie(SSO_COOKIE_URL));
	}

	@Test
	public void dataCallsRenewAnExpiredToken() throws Exception {
		signInWith();
		EntityDataResponse data = connection.getDataWithAccessToken(DATA, "GET");
		assertEquals(200, data.responseId);
		assertTrue(data.responseData.startsWith("{\"items\""));

		String expired = AuthUtils.getAuth(app).accessToken;
		// With the token time zeroed, the data call renews the token before fetching; it still
		// returns 200 and the stored token changes.
		expire("token_update_time");
		data = connection.getDataWithAccessToken(DATA, "GET");
		assertEquals(200, data.responseId);
		EntityAuth renewed = AuthUtils.getAuth(app);
		assertNotEquals(expired, renewed.accessToken);
		assertFalse(AuthUtils.isInValidToken(renewed));
		assertEquals(server.accessLevel, renewed.accesslevel);

		// getUpdatedAccessToken renews too once the time is zeroed again; getUserInfo then reads
		// the profile with the current token.
		expire("token_update_time");
		assertNotEquals(renewed.accessToken, connection.getUpdatedAccessToken().accessToken);
		assertEquals(SignInServer.USER, new JSONObject(connection.getUserInfo().toString()).getString("user"));
	}

	@Test
	public void changedPasswordLogsOutWhenTheStatusIsChecked() throws Exception {
		signInWith();
		expire("token_update_time");
		expire("pwd_reset_time");
		long before = server.passwordLastSet;
		// Moving the server's password time 100 later than the sign-in lets the status check, due
		// because pwd_reset_time was zeroed, see a changed password; finally puts the value back
		// even if the call throws.
		server.passwordLastSet = before + 100;
		try {
			connection.getUpdatedAccessToken();
		} finally {
			server.passwordLastSet = before;
		}
		// The status check signs the user out and relaunches the launcher activity.
		assertFalse(AuthUtils.isSignedIn(app));
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedStatusCheckKeepsTheUserSignedIn() throws Exception {
		signInWith();
		// The status URL now points at a path the server does not serve, so the check fails; the
		// user stays signed in with the same access level.
		config("user.status.check.url=" + SignInServer.BASE + "/missing");
		expire("token_update_time");
		expire("pwd_reset_time");
		connection.getUpdatedAccessToken();
		assertTrue(AuthUtils.isSignedIn(app));
		assertEquals(server.accessLevel, AuthUtils.getAuth(app).accesslevel);
	}

	@Test
	public void dataCallsRenewAnExpiredCookie() throws Exception {
		signInWith();
		assertEquals(200, connection.getDataWithCookie(DATA, "GET").responseId);

		String expired = AuthUtils.getAuth(app).cookie;
		// Zeroing Cookie_expires makes getDataWithCookie renew the cookie before the call.
		expire("Cookie_expires");
		EntityDataResponse data = connection.getDataWithCookie(DATA, "GET");
		assertEquals(200, data.responseId);
		String renewed = AuthUtils.getAuth(app).cookie;
		assertNotEquals(expired, renewed);

		expire("Cookie_expires");
		// refreshCookieUsingExistingCookie both returns the new cookie and stores it.
		String again = connection.refreshCookieUsingExistingCookie();
		assertNotEquals(renewed, again);
		assertEquals(again, AuthUtils.getAuth(app).cookie);
	}

	@Test
	public void expiredCookieIsExchangedForTheToken() throws Exception {
		// With enable.cookie on, getUserCookie replaces the expired stored cookie with a new one,
		// which is then stored and no longer counts as expired.
		signInWith("enable.cookie=true");
		String expired = AuthUtils.getAuth(app).cookie;
		expire("Cookie_expires");
		String cookie = connection.getUserCookie();
		assertNotEquals(expired, cookie);
		// The result must be a real cookie, not the SHOW LOGIN value.
		assertNotEquals("SHOW LOGIN", cookie);
		assertEquals(cookie, AuthUtils.getAuth(app).cookie);
		assertFalse(AuthUtils.isUserCookieExpired(AuthUtils.getAuth(app)));
	}
}

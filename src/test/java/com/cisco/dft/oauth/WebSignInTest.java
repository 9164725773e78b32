/*
 * Drives LoginActivity under Robolectric through web sign-ins against the local SignInServer:
 * authorization code, implicit grant, an error redirect, OAM web login and single sign-on. Each
 * test writes its configuration, starts the activity, passes the loaded page to webSignIn, and
 * hands the resulting address to the web view's client as if the page had loaded. It then checks
 * the stored auth entity, the preferences, the database or the next started activity. Results of
 * background work are read only after finishBackgroundRequests.
 */
package com.cisco.dft.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.dft.oauth.activities.LoginActivity;
import com.cisco.dft.oauth.database.DataHelper;
import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.utils.AuthConstants;
import com.cisco.dft.oauth.utils.AuthPreferences;
import com.cisco.dft.oauth.utils.AuthUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import signin.SignInServer;

public class WebSignInTest extends AppTestBase {
	static final String REDIRECT = SignInServer.BASE + "/callback";
	/**
	 * Applied before each test's own settings, so a test only adds its grant type and extra
	 * switches.
	 */
	static final String[] WEB_GRANT = { "oauth.authorization.server.url=" + SignInServer.BASE + "/authorize",
			"oauth.redirect.uri=" + REDIRECT, "oauth.scope=openid" };

	private Activity login;
	private WebView web;

	/** Starts the sign-in, as an app that names its error screen, and waits until the web view is
	 * told to load the sign-in page. */
	private String startWebSignIn(String... config) throws Exception {
		config(WEB_GRANT);
		config(config);
		// The errorActivity extra names LauncherActivity, which the missing-token test expects to
		// receive the error.
		login = Robolectric.buildActivity(LoginActivity.class,
				loginIntent(NextActivity.class).putExtra("errorActivity", LauncherActivity.class)).setup().get();
		web = view(login, "webViewLogin");
		// Polls because the load may not yet be recorded when setup returns.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The web view reaches a page: the client is asked first, then told it finished. */
	private void reach(String url) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// This follows WebView's order: a true result means the app took the URL over, so no page
		// finish is reported.
		if (!client.shouldOverrideUrlLoading(web, url)) {
			client.onPageFinished(web, url);
		}
		// Runs posted main-thread work, such as activity starts and finish calls, before the test
		// asserts on it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void assertNextActivityStarted() {
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(NextActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void authorizationCodeIsExchangedForTokens() throws Exception {
		String page = startWebSignIn("oauth.grant.type=authorization_code");
		// startsWith pins response_type=code as the first query parameter, not just present
		// somewhere.
		assertTrue(page.startsWith(SignInServer.BASE + "/authorize?response_type=code"));
		String redirect = webSignIn(page);
		assertTrue(redirect.startsWith(REDIRECT + "?code="));
		// Unlike reach, this skips shouldOverrideUrlLoading and reports the finished page
		// directly.
		shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
		// The code is exchanged off the main thread, which goes on meanwhile
		assertNull(shadowOf(login).peekNextStartedActivity());
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		finishBackgroundRequests();
		EntityAuth auth = AuthUtils.getAuth(app);
		assertFalse(auth.accessToken.isEmpty());
		assertFalse(auth.refreshToken.isEmpty());
		assertNextActivityStarted();
	}

	@Test
	public void errorRedirectLogsOutAndRestartsSignIn() throws Exception {
		startWebSignIn("oauth.grant.type=authorization_code");
		reach(REDIRECT + "?error=access_denied");
		// The error redirect must leave the ISLOGGEDOUT flag set in the app's preferences.
		assertTrue(AuthPreferences.getInstance(app).getBoolean("ISLOGGEDOUT", false));
		assertEquals(LoginActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void implicitGrantKeepsTheFragmentToken() throws Exception {
		String page = startWebSignIn("oauth.grant.type=implicit");
		assertTrue(page.contains("response_type=token"));
		String redirect = webSignIn(page);
		// Given ".../callback#access_token=ab12&expires_in=3600&token_type=bearer" this yields
		// "ab12"; without access_token the whole address comes back unchanged.
		String token = redirect.replaceAll(".*access_token=([^&]*).*", "$1");
		reach(redirect);
		finishBackgroundRequests();
		assertEquals(token, AuthUtils.getAuth(app).accessToken);
		assertEquals(AuthConstants.REQUEST_LOGIN_IMPLICIT, AuthUtils.getAuth(app).granttype);
		try (SQLiteDatabase db = app.openOrCreateDatabase("auth.db", 0, null);
				Cursor c = db.rawQuery("select token_expiration_time from auth_info", null)) {
			assertTrue(c.moveToFirst());
			// The stored expiry is in seconds: now/1000 plus the server's expires_in of 3600,
			// within 5 seconds. For example, 1000000 s now gives 1003600.
			assertEquals(System.currentTimeMillis() / 1000 + 3600, c.getLong(0), 5);
		}
		assertNextActivityStarted();
	}

	@Test
	public void implicitRedirectWithoutATokenReportsItsError() throws Exception {
		startWebSignIn("oauth.grant.type=implicit");
		// A fragment with no access_token must send the error screen the RESULT_HOST_NOT_REACHABLE
		// code.
		reach(REDIRECT + "#state=none");
		Intent error = shadowOf(login).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(AuthConstants.RESULT_HOST_NOT_REACHABLE, error.getIntExtra("ResultCode", 0));
	}

	@Test
	public void oamWebSignInKeepsTheCookieAndCloses() throws Exception {
		// OAM uses startLogin, so WEB_GRANT is not applied and the view loads the OAM login page
		// itself.
		config("login.authentication.type=oam", "oam.loginview.type=web");
		login = startLogin();
		web = view(login, "webViewLogin");
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(SignInServer.BASE + "/oam/login", page);
		webSignIn(page);
		// The ObSSOCookie value is taken from the cookie jar after the form post and before the
		// page is reached.
		String cookie = CookieManager.getInstance().getCookie(page).replaceAll(".*ObSSOCookie=([^;]*).*", "$1");
		reach(page);
		assertEquals(cookie, AuthUtils.getAuth(app).cookie);
		assertTrue(login.isFinishing());
	}

	@Test
	public void singleSignOnCookieIsReadBackFromExternalStorage() throws Exception {
		String redirect = webSignIn(startWebSignIn("oauth.grant.type=authorization_code", "enable.single.sign.on=true"));
		reach(redirect);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		finishBackgroundRequests();
		String cookie = AuthUtils.getAuth(app).cookie;
		assertFalse(cookie.isEmpty());
		DataHelper helper = new DataHelper(app);
		// The cookie must still be readable by a new helper after cleanup().
		helper.cleanup();
		assertEquals(cookie, new DataHelper(app).getToken().cookie);
	}
}

/*
 * Covers the default password sign-in on LoginActivity against SignInServer. An empty username is
 * caught on the form. The right credentials store tokens, cookie, access level and user, then open
 * the next activity. A wrong password stores nothing, and the forgot link opens the configured URL
 * in a browser.
 */
package com.cisco.dft.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.utils.AuthConstants;
import com.cisco.dft.oauth.utils.AuthPreferences;
import com.cisco.dft.oauth.utils.AuthUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import signin.SignInServer;

public class PasswordSignInTest extends AppTestBase {

	@Test
	public void passwordSignInKeepsTokensCookieAndOpensNextActivity() throws Exception {
		Activity login = startLogin();
		signInWith(login, "", SignInServer.PASSWORD, true);
		// The empty username is refused with an error on the field itself, and nothing is stored.
		assertEquals("Enter UserName", ((EditText) view(login, "et_username")).getError().toString());
		assertFalse(AuthUtils.isSignedIn(app));

		// The same screen is reused after the error, which shows the form still works once the
		// username is filled in.
		signInWith(login, SignInServer.USER, SignInServer.PASSWORD, true);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
				&& !AuthUtils.getAuth(app).accesslevel.isEmpty());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(NextActivity.class.getName(), next.getComponent().getClassName());
		EntityAuth auth = AuthUtils.getAuth(app);
		assertFalse(auth.accessToken.isEmpty());
		assertFalse(auth.refreshToken.isEmpty());
		assertFalse(auth.cookie.isEmpty());
		// The stored access level must equal the one the server handed out.
		assertEquals(server.accessLevel, auth.accesslevel);
		assertEquals(SignInServer.USER, auth.username);
		assertTrue(AuthUtils.isSignedIn(app));
		// Remember was on, so the username is also kept for the next login screen.
		assertEquals(SignInServer.USER, AuthPreferences.getRememberUser(app));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordKeepsNothing() throws Exception {
		Activity login = startLogin();
		signInWith(login, SignInServer.USER, "Wrong1234", false);
		// Waiting for this exact text rather than for any toast keeps the test from passing on
		// some other toast.
		waitFor(() -> "Username & Password does not match".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AuthUtils.isSignedIn(app));
		assertEquals("", AuthUtils.getAuth(app).cookie);
		assertEquals(null, shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void forgotPasswordOpensTheBrowser() {
		Activity login = startLogin();
		((TextView) view(login, "tv_forgot_password")).performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(AuthConstants.AUTH_FORGOT_PASSWORD_URL, browser.getDataString());
		// The login screen finishes once it has handed off to the browser.
		assertTrue(login.isFinishing());
	}
}

/*
 * Drives LoginActivity against the local SignInServer under two configurations shipped through
 * config. With the client-credentials grant, the login screen gets a token with no user input.
 * With the OAM native form, the username and password fields yield a session cookie. Each test
 * ships its lines before starting the login screen, waits for either the next activity or a toast,
 * and then checks what AuthUtils reads back from storage.
 */
package com.cisco.dft.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Switch;

import com.cisco.dft.oauth.database.DataHelper;
import com.cisco.dft.oauth.utils.AuthUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import signin.SignInServer;

public class ClientAndOamSignInTest extends AppTestBase {

	@Test
	public void clientCredentialsKeepTheTokenWithoutAScreen() throws Exception {
		// The grant line has to be shipped before startLogin, because the request here starts from
		// the screen's own setup with no tap at all.
		config("oauth.grant.type=client_credentials");
		Activity login = startLogin();
		// Waiting on the stored access level as well as on the started activity means the row has
		// been filled before the token is read from it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
				&& !AuthUtils.getAuth(app).accesslevel.isEmpty());
		assertFalse(AuthUtils.getAuth(app).accessToken.isEmpty());
		assertEquals(NextActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongClientSecretKeepsNothing() throws Exception {
		// Both lines go into the same shipped config, so this is the client-credentials path again
		// but with a secret the server refuses.
		config("oauth.grant.type=client_credentials", "oauth.client.secret=wrong-secret");
		Activity login = startLogin();
		// A refused grant is reported only as a toast, so that is the signal to wait for; it
		// carries the same text as a wrong password.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Username & Password does not match", ShadowToast.getTextOfLatestToast());
		assertFalse(AuthUtils.isSignedIn(app));
		assertEquals(null, shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void oamNativeSignInKeepsTheCookieAndRemembersTheUser() throws Exception {
		config("login.authentication.type=oam", "oam.loginview.type=native");
		Activity login = startLogin();
		signInWith(login, SignInServer.USER, SignInServer.PASSWORD, true);
		// This path is checked by its cookie rather than by an access level, so only the started
		// activity is awaited.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertFalse(AuthUtils.getAuth(app).cookie.isEmpty());
		assertEquals(NextActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// A second login screen shows what the remember switch kept: the username field is
		// prefilled and the switch is on.
		Activity again = startLogin();
		assertEquals(SignInServer.USER, ((EditText) view(again, "et_username")).getText().toString());
		assertTrue(((Switch) view(again, "switchremember")).isChecked());

		// DataHelper is opened directly to check that setCookie overwrites the stored cookie that
		// getToken reads back; it is closed afterwards.
		DataHelper helper = new DataHelper(app);
		helper.setCookie("renewed");
		assertEquals("renewed", helper.getToken().cookie);
		helper.close();
	}

	@Test
	public void oamNativePasswordOutsideTheRulesSendsNoRequest() throws Exception {
		config("login.authentication.type=oam", "oam.loginview.type=native");
		Activity login = startLogin();
		// The request count is taken after the screen has started, so only requests caused by the
		// tap could change it.
		int requests = server.requests.get();
		// The five-letter password is expected to fail the form's own check, so the count must not
		// move and no cookie is stored.
		signInWith(login, SignInServer.USER, "short", false);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Check User name and Passsword", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, server.requests.get());
		assertEquals("", AuthUtils.getAuth(app).cookie);
	}
}

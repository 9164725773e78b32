/*
 * Covers the fingerprint opt-in that follows a password sign-in when the config enables it. optIn
 * ships the config, marks the fake sensor as present and signs in. It then builds
 * FingerPrintActivity from the intent the login screen started and answers it. The first two tests
 * read the stored fp flag and the passcode state. The other two cover a device without the
 * fingerprint service, where the login goes straight to the next activity, and a login started for
 * a result, where the choice is a dialog and the result goes back to the caller.
 */
package com.cisco.dft.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckBox;

import com.cisco.dft.oauth.activities.FingerPrintActivity;
import com.cisco.dft.oauth.activities.LoginActivity;
import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.utils.AuthPreferences;
import com.cisco.dft.oauth.utils.AuthUtils;
import com.cisco.dft.oauth.utils.GetIds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;

import signin.SignInServer;

public class FingerprintOptInTest extends AppTestBase {

	/** Signs in on a device with a sensor and answers the opt-in screen that follows. */
	private Activity optIn(boolean useFingerprint) throws Exception {
		// The passcode is enabled alongside the fingerprint, so the two answers can be told apart
		// by whether the passcode stays on.
		config("enable.fingerprint=true", "enable.passcode=true");
		((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
		// signIn returns the login screen, and its next started intent is the opt-in screen rather
		// than NextActivity.
		Intent optIn = shadowOf(signIn()).getNextStartedActivity();
		assertEquals(FingerPrintActivity.class.getName(), optIn.getComponent().getClassName());
		// The opt-in intent carries the app's next activity through, so the opt-in screen can open
		// it after the choice.
		assertEquals(NextActivity.class, optIn.getSerializableExtra("nextActivity"));
		Activity screen = Robolectric.buildActivity(FingerPrintActivity.class, optIn).setup().get();
		((CheckBox) view(screen, "id_switch_fp")).setChecked(useFingerprint);
		// Tapping OK must open NextActivity whichever way the checkbox was set.
		view(screen, "id_btn_ok").performClick();
		assertEquals(NextActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		return screen;
	}

	@Test
	public void choosingTheFingerprintTurnsThePasscodeOff() throws Exception {
		optIn(true);
		assertTrue(AuthPreferences.getKeyInfo(app, "fp"));
		assertFalse(PassCodeUtils.isPasscodeEnabled(app));
	}

	@Test
	public void decliningTheFingerprintKeepsThePasscodeOn() throws Exception {
		optIn(false);
		assertFalse(AuthPreferences.getKeyInfo(app, "fp"));
		assertTrue(PassCodeUtils.isPasscodeEnabled(app));
	}

	@Test
	public void withoutAFingerprintServiceTheNextActivityOpens() throws Exception {
		config("enable.fingerprint=true");
		// Here the service itself is made unavailable rather than the hardware left undetected,
		// and the login screen skips the opt-in even though the config enables it.
		ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
		assertEquals(NextActivity.class.getName(),
				shadowOf(signIn()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startedForAResultTheChoiceIsADialog() throws Exception {
		config("enable.fingerprint=true");
		((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
		// loginIntent(null) adds no nextActivity extra. The calling activity is set before setup,
		// so the screen counts as started for a result from its first lifecycle call.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, loginIntent(null));
		Activity login = controller.get();
		shadowOf(login).setCallingActivity(new ComponentName(app, NextActivity.class));
		controller.setup();
		signInWith(login, SignInServer.USER, SignInServer.PASSWORD, false);
		// In this mode no activity starts, so the wait is on the latest dialog together with the
		// stored access level.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !AuthUtils.getAuth(app).accesslevel.isEmpty());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(GetIds.getResourseIdByName(app.getPackageName(), "id", "id_switch_fp"))).setChecked(true);
		dialog.findViewById(GetIds.getResourseIdByName(app.getPackageName(), "id", "id_btn_ok")).performClick();
		assertTrue(AuthPreferences.getKeyInfo(app, "fp"));
		// After OK the login screen hands RESULT_OK back to its caller and finishes instead of
		// starting another screen.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
	}
}

/*
 * Tests the fingerprint prompt shown when the app comes back from the background after the user
 * opted in. returnToTheApp sets up the fake sensor, the key store provider and the lock screen
 * state, then signs in and opts in. It next cycles an AppScreen through stop and restart, with
 * sendToBackground marking the stop as a trip to the background. That makes the screen ask for
 * FingerPrintAuthentication with request code 1, which is then built from that intent and granted
 * the permission. Each test drives the sensor or a dialog button and checks the result handed
 * back, the toast shown or the relaunch.
 */
package com.cisco.dft.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cisco.dft.oauth.activities.FingerPrintActivity;
import com.cisco.dft.oauth.fingerprint.Constants;
import com.cisco.dft.oauth.fingerprint.FingerPrintAuthentication;
import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.passcode.Passcode;
import com.cisco.dft.oauth.utils.AuthPreferences;
import com.cisco.dft.oauth.utils.GetIds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import keystore.AndroidKeyStoreProvider;

public class FingerprintUnlockTest extends AppTestBase {
	private ShadowFingerprintManager sensor;
	private AppScreen screen;
	/**
	 * The request AppScreen made on return; its intent is passed back to the screen along with the
	 * unlock screen's result.
	 */
	private ShadowActivity.IntentForResult asked;
	/**
	 * Kept so the cancel test can take the unlock screen through the rest of its lifecycle.
	 */
	private ActivityController<FingerPrintAuthentication> unlocking;
	private FingerPrintAuthentication unlock;

	/**
	 * The device's part, then a sign-in that opts in to the fingerprint, and a return of the app
	 * from the background: the app asks for the fingerprint screen, which is started.
	 */
	private void returnToTheApp(boolean secureLockScreen, String... config) throws Exception {
		config(config);
		// The key store provider is installed before any of the screens below are built.
		AndroidKeyStoreProvider.install();
		sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		// One enrolled fingerprint together with detected hardware makes the device look ready for
		// fingerprint use.
		sensor.setDefaultFingerprints(1);
		// secureLockScreen comes from each test; false drives the case where the unlock screen
		// refuses to listen.
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLockScreen);

		// Clearing the app's started activities first keeps earlier starts from being mistaken for
		// the ones this setup reads.
		shadowOf(app).clearNextStartedActivities();
		Activity optIn = Robolectric.buildActivity(FingerPrintActivity.class,
				shadowOf(signIn()).getNextStartedActivity()).setup().get();
		((CheckBox) view(optIn, "id_switch_fp")).setChecked(true);
		view(optIn, "id_btn_ok").performClick();

		// AppScreen is a SecurityActivity, so its own lifecycle is what asks for the lock when the
		// app returns.
		ActivityController<AppScreen> controller = Robolectric.buildActivity(AppScreen.class).setup();
		screen = controller.get();
		shadowOf(app).clearNextStartedActivities();
		// The task list shows another app on top while the screen stops, then this app again
		// before it restarts; that pair is what makes the restart count as a return from the
		// background.
		sendToBackground(true);
		controller.pause().stop();
		sendToBackground(false);
		controller.restart().start().resume();
		asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(1, asked.requestCode);
		assertEquals(FingerPrintAuthentication.class.getName(), asked.intent.getComponent().getClassName());

		unlocking = Robolectric.buildActivity(FingerPrintAuthentication.class, asked.intent).setup();
		unlock = unlocking.get();
		// The fingerprint permission is granted by calling the callback directly, as a user
		// answering the system dialog would.
		unlock.onRequestPermissionsResult(0, new String[] { "android.permission.USE_FINGERPRINT" },
				new int[] { PackageManager.PERMISSION_GRANTED });
	}

	@Test
	public void recognisedFingerLetsTheUserIn() throws Exception {
		returnToTheApp(true, "enable.fingerprint=true");
		// The callback runs within this call, so the result can be read straight after it.
		sensor.authenticationSucceeds();
		ShadowActivity result = shadowOf(unlock);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertTrue(result.getResultIntent().getBooleanExtra("Passcode Match Flag", false));
		// Passing the unlock result back to AppScreen is what lets it act on it: a match leaves
		// the passcode reported off and the task in front.
		shadowOf(screen).receiveResult(asked.intent, result.getResultCode(), result.getResultIntent());
		assertFalse(PassCodeUtils.isPasscodeEnabled(app));
		assertFalse(shadowOf(screen).isTaskMovedToBack());
	}

	@Test
	public void unrecognisedFingerShowsTheFailure() throws Exception {
		returnToTheApp(true, "enable.fingerprint=true");
		sensor.authenticationFails();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The failure text appears in the dialog's status view, and the unlock screen stays open
		// for another try.
		TextView status = dialog.findViewById(GetIds.getResourseIdByName(app.getPackageName(), "id", "fingerprint_status"));
		assertEquals("Authentication failed", status.getText().toString());
		assertFalse(unlock.isFinishing());
	}

	@Test
	public void withoutASecureLockScreenNothingListens() throws Exception {
		returnToTheApp(false, "enable.fingerprint=true");
		// With no secure lock screen the unlock screen shows MSG_LOC_NOT_SETUP and never starts
		// listening, so the sensor has no listener to report to and throws.
		assertEquals(Constants.MSG_LOC_NOT_SETUP, ShadowToast.getTextOfLatestToast());
		assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
	}

	@Test
	public void usePasscodeAsksForThePasscode() throws Exception {
		returnToTheApp(true, "enable.fingerprint=true", "enable.passcode=true");
		// The positive button is the passcode choice; the main looper is idled so that anything
		// the click posted runs before the result is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity result = shadowOf(unlock);
		shadowOf(screen).receiveResult(asked.intent, result.getResultCode(), result.getResultIntent());
		// AppScreen answers that result by asking for the Passcode screen.
		ShadowActivity.IntentForResult passcode = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Passcode.class.getName(), passcode.intent.getComponent().getClassName());
	}

	@Test
	public void cancelLogsOutAndRelaunchesTheApp() throws Exception {
		returnToTheApp(true, "enable.fingerprint=true");
		// The negative button logs out and relaunches the app, and the relaunch is read from the
		// app-wide list of started activities.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AuthPreferences.getInstance(app).getBoolean("ISLOGGEDOUT", false));
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), relaunch.getComponent().getClassName());
		// The relaunch clears the task: the screen is gone and the sensor no longer listens
		unlocking.pause().stop().destroy();
		assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
	}
}

/*
 * Exercises the passcode screens by typing digits into their entry field and reading the header
 * text. setPasscode walks Passcode through a mismatched pair of entries and then a matching pair.
 * The tests then check entry of a stored code, the forgot link, and ChangePasscode with its cancel
 * and back paths. The last test checks the lock that AppScreen applies after sign-in and after the
 * inactive time. matched reads the result an activity has set, so it still works on screens that
 * have already finished.
 */
package com.cisco.dft.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.dft.oauth.passcode.ChangePasscode;
import com.cisco.dft.oauth.passcode.Passcode;
import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.utils.AuthPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PasscodeTest extends AppTestBase {
	/** ChangePasscode as the platform runs it: the result goes to the caller when it finishes. */
	public static class ChangeScreen extends ChangePasscode {
		/**
		 * Set only by the first finish call, so a later call to finish cannot replace the result
		 * caught here.
		 */
		Intent handedOver;

		@Override
		public void finish() {
			// The result intent is read before super.finish runs, while the shadow still holds
			// what the screen set.
			if (!isFinishing()) {
				handedOver = shadowOf(this).getResultIntent();
			}
			super.finish();
		}
	}

	/** Types the digits one by one into the field that takes them. */
	private static void type(Activity screen, String digits) {
		EditText field = view(screen, "id_edittext_focus");
		// Each digit is appended on its own, so the screen sees the code grow one digit at a time,
		// as from a keypad.
		for (char digit : digits.toCharArray()) {
			field.append(String.valueOf(digit));
		}
	}

	private static String header(Activity screen) {
		return ((TextView) view(screen, "id_textview_head")).getText().toString();
	}

	private static boolean matched(Activity screen) {
		ShadowActivity shadow = shadowOf(screen);
		// A screen that set RESULT_OK but a false or missing flag does not count as matched.
		return shadow.getResultCode() == Activity.RESULT_OK
				&& shadow.getResultIntent().getBooleanExtra("Passcode Match Flag", false);
	}

	private void setPasscode(String code) {
		Activity first = Robolectric.buildActivity(Passcode.class).setup().get();
		assertEquals("For security purposes, set your passcode", header(first));
		// The first four digits are taken as the new code and the next four as its confirmation;
		// 1111 and then 2222 do not match, so the screen starts over.
		type(first, "1111");
		type(first, "2222");
		assertEquals("Passcode did not match. Please try again.", header(first));
		// After the mismatch the cycle repeats: the code is entered, the header asks for it again,
		// and the second entry finishes the screen.
		type(first, code);
		assertEquals("Re-enter your passcode", header(first));
		type(first, code);
		assertTrue(matched(first));
		assertTrue(first.isFinishing());
	}

	@Test
	public void passcodeIsSetThenChecked() {
		setPasscode("1234");
		// A new Passcode screen opened after one was set asks to enter the code rather than set
		// it, so the stored code outlives the screen that set it.
		Activity later = Robolectric.buildActivity(Passcode.class).setup().get();
		assertEquals("Enter your passcode", header(later));
		type(later, "9999");
		// A wrong code keeps the screen open with a retry message; the right code then sets the
		// match result.
		assertEquals("Invalid Passcode. Please try again.", header(later));
		assertFalse(later.isFinishing());
		type(later, "1234");
		assertTrue(matched(later));
	}

	@Test
	public void forgotPasscodeLogsOutAndRelaunchesTheApp() {
		setPasscode("1234");
		Activity later = Robolectric.buildActivity(Passcode.class).setup().get();
		// The forgot link logs out and relaunches the launcher activity; the stored code is
		// dropped too, since a fresh Passcode screen asks to set one again.
		view(later, "id_textview_forgot_passcode").performClick();
		assertTrue(AuthPreferences.getInstance(app).getBoolean("ISLOGGEDOUT", false));
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("For security purposes, set your passcode",
				header(Robolectric.buildActivity(Passcode.class).setup().get()));
	}

	@Test
	public void passcodeIsChangedAfterTheCurrentOne() {
		setPasscode("1234");
		Activity change = Robolectric.buildActivity(ChangePasscode.class).setup().get();
		// ChangePasscode first checks the current code and then takes the new one twice; unlike
		// Passcode it shows a cancel row.
		assertEquals(View.VISIBLE, view(change, "id_relative_layout_cancel").getVisibility());
		type(change, "9999");
		assertEquals("Invalid Passcode. Please try again.", header(change));
		type(change, "1234");
		assertEquals("Set your new passcode", header(change));
		type(change, "5678");
		type(change, "5678");
		assertTrue(change.isFinishing());
		// The new code 5678 now unlocks a Passcode screen.
		Activity later = Robolectric.buildActivity(Passcode.class).setup().get();
		type(later, "5678");
		assertTrue(matched(later));

		Activity cancelled = Robolectric.buildActivity(ChangePasscode.class).setup().get();
		view(cancelled, "id_button_cancel").performClick();
		assertTrue(cancelled.isFinishing());

		// ChangeScreen catches the result at finish. Reading the flag with true as the default
		// means a missing extra would fail; only an explicit false passes.
		ChangeScreen back = Robolectric.buildActivity(ChangeScreen.class).setup().get();
		back.onBackPressed();
		assertFalse(back.handedOver.getBooleanExtra("Passcode Match Flag", true));
	}

	/** The Passcode screen the app asked for with request code 1, or null. */
	private static ShadowActivity.IntentForResult passcodeAsked(Activity screen) {
		// Each call takes the next request off the list, so a request already read is not seen
		// again.
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		if (asked != null) {
			assertEquals(1, asked.requestCode);
			assertEquals(Passcode.class.getName(), asked.intent.getComponent().getClassName());
		}
		return asked;
	}

	@Test
	public void appIsLockedAfterSignInAndAfterTheInactiveTime() throws Exception {
		// The inactive time is 1 second; the 2100 ms sleep below exceeds it, while the quick
		// return before the sleep does not.
		config("enable.passcode=true", "passcode.inactive.time.seconds=1");
		signIn();
		shadowOf(app).clearNextStartedActivities();
		// A fresh AppScreen opened right after sign-in asks for the passcode at once.
		ActivityController<AppScreen> controller = Robolectric.buildActivity(AppScreen.class).setup();
		AppScreen screen = controller.get();
		ShadowActivity.IntentForResult asked = passcodeAsked(screen);
		// After a matched result isPasscodeEnabled reads false.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("Passcode Match Flag", true));
		assertFalse(PassCodeUtils.isPasscodeEnabled(app));

		sendToBackground(true);
		controller.pause().stop();
		sendToBackground(false);
		controller.restart().start().resume();
		// An immediate return, within the inactive time, asks for nothing.
		assertNull(passcodeAsked(screen));

		sendToBackground(true);
		controller.pause().stop();
		Thread.sleep(2100);
		sendToBackground(false);
		controller.restart().start().resume();
		asked = passcodeAsked(screen);
		// A failed match sends the task to the back.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("Passcode Match Flag", false));
		assertTrue(shadowOf(screen).isTaskMovedToBack());
	}
}

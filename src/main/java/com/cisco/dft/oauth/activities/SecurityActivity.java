/*
 * Base activity that locks the app behind a fingerprint or passcode screen. onPause and onStop use
 * PassCodeUtils to detect that the app went to the background, turn the passcode on again, and
 * record the background time. onResume asks whether a lock screen is needed and opens the
 * fingerprint or passcode activity for a result. onActivityResult then reopens the passcode
 * screen, sends the task to the back, or turns the passcode off. The static isRelaunch flag links
 * these callbacks across all instances.
 */
package com.cisco.dft.oauth.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cisco.dft.oauth.fingerprint.FingerPrintAuthentication;
import com.cisco.dft.oauth.fingerprint.FingerPrintUtils;
import com.cisco.dft.oauth.passcode.PassCodeConstants;
import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.passcode.Passcode;
import com.cisco.dft.oauth.utils.GetIds;

public class SecurityActivity extends Activity {

	private Context mCtx;
	/**
	 * This flag is static, so every instance shares it. It is set from the lock screen's result,
	 * read in onResume, and cleared in onStop.
	 */
	static boolean isRelaunch = false;
	private int mEnterAnimation;
	private int mExitAnimation;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = getApplicationContext();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (PassCodeUtils.isApplicationSentToBackground(this)){
			
			PassCodeUtils.enablePasscode(this, true, "OnPause");
		
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// While a relaunched passcode screen is pending, onResume skips its check, so it does not
		// start a second lock screen on top of the one onActivityResult just opened.
		if (!isRelaunch){
		
		if (PassCodeUtils.requiresPassCodeScreen(mCtx)) {
			showPasscodeScreen("onresume");
			// The shared showPasscode field is cleared only after a lock screen has been
			// requested.
			PassCodeUtils.showPasscode = false;
		} else {
			PassCodeUtils.enablePasscode(this, false, "OnResume");
		}
		}
	}

	@Override
	protected void onStop() {
		boolean wasInBackground = PassCodeUtils
				.isApplicationSentToBackground(mCtx);

		// The time is recorded on every stop; the wasInBackground flag tells PassCodeUtils whether
		// the app actually left the foreground.
		PassCodeUtils.setBackgroundTime(mCtx, wasInBackground);

		if (wasInBackground) {
			PassCodeUtils.enablePasscode(this, true, "OnResume");
		}
		// The flag is reset here, so the next resume after a stop runs the lock check again.
		isRelaunch = false;
		super.onStop();
	}

	private void showPasscodeScreen(String source) {
		boolean passcodeStatus = PassCodeUtils.isPasscodeEnabled(this);
		boolean isPasscodeConfigured = PassCodeUtils.isPassCodeConfigured(mCtx);

		// A pending first-time multi-user login shows the passcode screen even when the passcode
		// flag is off, in place of the other lock; the flag is cleared so this happens only once.
		if (PassCodeUtils.isMultiSecurityEnabled(mCtx)) {
			// Multi users and first Time Login
			if (PassCodeUtils.getFirstTimeMultiUserFlag(mCtx)) {
				showPassCodeActivity();
				PassCodeUtils.setFirstTimeMultiUserFlag(mCtx, false);
				return;
			}
		}
		
		// Past the multi-user case, a lock is shown only when the passcode flag is on. The
		// fingerprint screen is preferred, and the passcode screen is used only if one is
		// configured. If neither applies, nothing is shown.
		if (!passcodeStatus) {
			return;
		}

		// else Show FP Or PC
		if (FingerPrintUtils.isShowFingerPrintScreen(mCtx)) {
			showFingerPrintScreen();
		} else if (isPasscodeConfigured) {
			showPassCodeActivity();
		}
	}

	private void showPassCodeActivity() {
		// The transition animations are looked up by name in the host package each time a screen
		// is shown.
		mEnterAnimation = GetIds.getResourseIdByName(getPackageName(),
				"anim", "screen_hide_to_top");
		mExitAnimation = GetIds.getResourseIdByName(getPackageName(), 
				"anim", "screen_appear_from_bottom");
		Intent passcodeIntent = new Intent(this, Passcode.class);
		// REQUEST_PASSCODE_CHECK is the code onActivityResult checks; both lock screens use it.
		startActivityForResult(passcodeIntent, PassCodeConstants.REQUEST_PASSCODE_CHECK);
		overridePendingTransition(mEnterAnimation, mExitAnimation);
	}
	
	private void showFingerPrintScreen() {
		mEnterAnimation = GetIds.getResourseIdByName(getPackageName(),
				"anim", "screen_hide_to_top");
		mExitAnimation = GetIds.getResourseIdByName(getPackageName(), 
				"anim", "screen_appear_from_bottom");
		Intent fingerPrintIntent = new Intent(this, FingerPrintAuthentication.class);
		startActivityForResult(fingerPrintIntent, PassCodeConstants.REQUEST_PASSCODE_CHECK);
		overridePendingTransition(mEnterAnimation, mExitAnimation);
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK, such as a cancelled lock screen, are ignored and leave
        // the passcode state unchanged.
        if (requestCode == PassCodeConstants.REQUEST_PASSCODE_CHECK && resultCode == Activity.RESULT_OK) {
            // A missing "Passcode Match Flag" extra defaults to false, so it counts as a mismatch
            // and sends the task to the back.
            boolean passwordMatchFlag = data.getBooleanExtra("Passcode Match Flag",false);
            isRelaunch = data.getBooleanExtra("First Time Multi User",false);
                   
            // The relaunch request is checked before the match flag, so it wins even when the
            // passcode matched.
            if (isRelaunch){
               showPassCodeActivity();
            } else if (!passwordMatchFlag) {
                moveTaskToBack(true);
            } else {
                PassCodeUtils.enablePasscode(this, false, "On Actresult");
            }
        }
    }

	@Override
	public void onBackPressed() {
		// Pressing back records the background time as if the app had been sent to the background.
		PassCodeUtils.setBackgroundTime(getApplicationContext(), true);
		super.onBackPressed();
	}
}

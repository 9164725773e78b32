/*
 * Runs a fingerprint lock screen as an Activity: onCreate requests the fingerprint permission and
 * shows a dialog that cannot be cancelled, and only a granted permission leads to
 * processAuthentication. That method checks the secure lock screen and enrolment, generates an AES
 * key in the Android keystore and starts the sensor with a cipher bound to that key. FpListener
 * callbacks update the dialog's icon and status text, and a recognised finger finishes the
 * activity with RESULT_OK. The cancel, back and passcode paths either log out and relaunch the
 * app, send the user home, or return a result asking for the passcode. The CancellationSignal
 * field is shared state that stopListening clears before each new session and on destroy.
 */
package com.cisco.dft.oauth.fingerprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.utils.AuthUtils;
import com.cisco.dft.oauth.utils.GetIds;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Started for a result; the caller reads the boolean extras "Passcode Match Flag" and "First Time
 * Multi User" put by setResult(boolean, boolean).
 */
@SuppressLint({ "TrulyRandom", "NewApi" })
public class FingerPrintAuthentication extends Activity implements DialogInterface.OnCancelListener {

	/** The m keyguard manager. */
	private KeyguardManager mKeyguardManager;
	/** The m fingerprint manager. */
	private FingerprintManager mFingerprintManager;
	/** The m key store. */
	private KeyStore mKeyStore;
	/** The m key generator. */
	private KeyGenerator mKeyGenerator;
	/** The m cipher. */
	private Cipher mCipher;

	/** The Constant KEY_NAME. */
	private static final String KEY_NAME = "my_key";

	/** The TAG. */
	private String TAG = "FingerPrint";

	/** The Constant FINGERPRINT_PERMISSION_REQUEST_CODE. */
	private static final int FINGERPRINT_PERMISSION_REQUEST_CODE = 0;

	/** The m ctx. */
	private Context mCtx;

	/** The m package name. */
	private String mPackageName;

	/** The m iv fp icon. */
	private ImageView mIvFpIcon;

	/** The m tv fp desc. */
	private TextView mTvFpDesc;

	/** The m tv status. */
	private TextView mTvStatus;

	/** The m fp listener. */
	private FpListener mFpListener;

	/** The m cancellation signal. */
	private CancellationSignal mCancellationSignal;

	/** The m self cancelled. */
	boolean mSelfCancelled;

	/** The m exit animation. */
	private int mExitAnimation, mEnterAnimation;

	/** The ic_fp_40px. */
	private int ic_fp_40px;

	/** The ic_fingerprint_success. */
	private int ic_fingerprint_error, ic_fingerprint_success;

	/** The dialog. */
	AlertDialog dialog;

	/** The text_button_positive. */
	String text_button_positive = "";

	/** The is multi security enabled. */
	private boolean isMultiSecurityEnabled = false;

	/**
	 * Stop listening.
	 */
	public void stopListening() {
		// Cancelling ends the running authenticate session; nulling the field makes a second call
		// a no-op.
		if (mCancellationSignal != null) {
			mCancellationSignal.cancel();
			mCancellationSignal = null;
		}
	}

	/** The error timeout millis. */
	static final long ERROR_TIMEOUT_MILLIS = 1600;

	/**
	 * Show dialog.
	 */
	private void showDialog() {

		// Kept in a field so the success callback and the key listener can dismiss it later.
		dialog = new AlertDialog.Builder(FingerPrintAuthentication.this, android.R.style.Theme_Material_Light_Dialog).create();

		// Layout, view ids and drawables are looked up by name in this app's package through
		// GetIds, so the host app must ship these resources.
		View v = View.inflate(getApplicationContext(), GetIds.getResourseIdByName(mPackageName, "layout",
				"layout_fingerprint_dialog"), null);

		mIvFpIcon = (ImageView) v.findViewById(GetIds.getResourseIdByName(mPackageName, "id", "fingerprint_icon"));
		mTvFpDesc = (TextView) v
				.findViewById(GetIds.getResourseIdByName(mPackageName, "id", "fingerprint_description"));
		mTvStatus = (TextView) v.findViewById(GetIds.getResourseIdByName(mPackageName, "id", "fingerprint_status"));

		mTvFpDesc.setText(Constants.FP_DESC);
		mTvStatus.setText(Constants.FP_HINT);

		mTvFpDesc.setTextColor(Color.BLACK);
		mTvStatus.setTextColor(Color.BLACK);

		// The three icon ids are cached because showError, the reset runnable and the success
		// callback switch between them later.
		ic_fp_40px = GetIds.getResourseIdByName(mPackageName, "drawable", "fingerprint");
		ic_fingerprint_error = GetIds.getResourseIdByName(mPackageName, "drawable", "ic_fingerprint_error");
		ic_fingerprint_success = GetIds.getResourseIdByName(mPackageName, "drawable", "ic_fingerprint_success");
		mIvFpIcon.setImageResource(ic_fp_40px);

		dialog.setView(v);
		// With cancelable off, the back key does not close the dialog by itself; the key listener
		// below handles back.
		dialog.setCancelable(false);

		// Cancel logs the user out and relaunches the app's launcher activity in a cleared task.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showApplicationLauncherActivity();
			}
		});

		// The passcode button exists only with multi-security on, and its label was set in
		// onCreate before this call.
		if (isMultiSecurityEnabled) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, text_button_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showError("Use Password");
					showSecurity();
				}
			});
		}

		dialog.show();

		// Attached after show(); returns true for every key, so all keys are consumed, and acts
		// only on back.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {

					// Back records the background time through PassCodeUtils, finishes this
					// activity and sends the user to the home screen.
					PassCodeUtils.setBackgroundTime(getApplicationContext());
					finish();
					showHome();
					dialog.dismiss();
				}
				return true;
			}
		});

	}

	// With multi-security on, finishes with no match and a request to show the passcode; otherwise
	// logs out and relaunches the app.
	private void showSecurity() {
		if (isMultiSecurityEnabled)
			setResult(false, true);
		else
			showApplicationLauncherActivity();
	}

	// Logs out first, then starts the package's launch intent with NEW_TASK and CLEAR_TASK so the
	// existing task's activities are removed.
	private void showApplicationLauncherActivity() {
		AuthUtils.doLogOut(mCtx);
		PackageManager pm = mCtx.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(mCtx.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mCtx.startActivity(intent);
	}

	// Order matters: initiateObjects sets mCtx, which the multi-security check reads, and the
	// button text must exist before showDialog builds the buttons.
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initiateObjects();
		mPackageName = getPackageName();
		// Replaced in startListening, which cancels the old signal through stopListening first.
		mCancellationSignal = new CancellationSignal();
		isMultiSecurityEnabled = PassCodeUtils.isMultiSecurityEnabled(mCtx);
		text_button_positive = (isMultiSecurityEnabled) ? "USE PASSCODE" : "";

		showDialog();

		setContentView(GetIds.getResourseIdByName(mPackageName, "layout", "layout_fingerprint"));

		// These ids feed overridePendingTransition when setResult finishes the activity.
		mEnterAnimation = GetIds.getResourseIdByName(mPackageName, "anim", "screen_hide_to_bottom");
		mExitAnimation = GetIds.getResourseIdByName(mPackageName, "anim", "screen_appear_from_top");

		// Created here, while sensor listening starts later from the permission callback, so the
		// listener exists before authenticate is called.
		mFpListener = new FpListener();

	}

	/**
	 * The listener class for Fingerprint.
	 */
	public class FpListener extends FingerprintManager.AuthenticationCallback {

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			// mSelfCancelled is reset to false each time listening starts; errors are shown only
			// while it is false.
			if (!mSelfCancelled) {
				showError(errString);
				mIvFpIcon.postDelayed(new Runnable() {
					@Override
					public void run() {

					}
				}, ERROR_TIMEOUT_MILLIS);
			}
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
			// Help text from the framework is shown the same way as errors and reset after
			// ERROR_TIMEOUT_MILLIS.
			showError(helpString.toString());
		}

		@Override
		public void onAuthenticationFailed() {
			// A finger was read but did not match; the session keeps running, so the user can try
			// again.
			showError("Authentication failed");
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

			// Stops the sensor and closes the dialog, then marks success; setResult finishes with
			// a match and no passcode request.
			stopListening();
			dialog.dismiss();

			// Removing the pending reset stops a queued error reset from overwriting the success
			// icon and text.
			mTvStatus.removeCallbacks(mResetErrorTextRunnable);
			mIvFpIcon.setImageResource(ic_fingerprint_success);
			mTvStatus.setTextColor(Color.GREEN);
			mTvStatus.setText(Constants.FP_SUCCESS);
			setResult(true, false);
		}
	}

	/**
	 * Show error message
	 * 
	 * @param error
	 */
	private void showError(CharSequence error) {
		// Any pending reset is removed before posting a new one, so only the latest error counts:
		// errors at 0 ms and 1000 ms reset the view at 2600 ms, not at 1600 ms.
		mIvFpIcon.setImageResource(ic_fingerprint_error);
		mTvStatus.setText(error);
		mTvStatus.setTextColor(Color.RED);
		mTvStatus.removeCallbacks(mResetErrorTextRunnable);
		mTvStatus.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
	}

	/** The m reset error text runnable. */
	Runnable mResetErrorTextRunnable = new Runnable() {
		@Override
		public void run() {
			// Restores the black hint text and the default fingerprint icon.
			mTvStatus.setTextColor(Color.BLACK);
			mTvStatus.setText(Constants.FP_HINT);
			mIvFpIcon.setImageResource(ic_fp_40px);
		}
	};

	/**
	 * Checks if is fingerprint auth available.
	 *
	 * @return true, if is fingerprint auth available
	 */
	private boolean isFingerprintAuthAvailable() {
		// Needs both sensor hardware and at least one enrolled fingerprint.
		if (!mFingerprintManager.isHardwareDetected() || !mFingerprintManager.hasEnrolledFingerprints()) {
			return false;
		}
		return true;
	}

	/**
	 * Start listening.
	 *
	 * @param cryptoObject
	 *            the crypto object
	 */
	private void startListening(FingerprintManager.CryptoObject cryptoObject) {
		// When unavailable, returns without starting a session, leaving the dialog shown.
		if (!isFingerprintAuthAvailable())
			return;
		// A session still running from an earlier start is cancelled first.
		stopListening();
		// Each session gets a new signal, since a cancelled signal stays cancelled.
		mCancellationSignal = new CancellationSignal();
		mSelfCancelled = false;
		// With a null handler, callbacks come on the main looper, so FpListener can update views
		// directly.
		mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, /* flags */
				0, mFpListener, null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// One permission was requested, so only the first grant result is checked; an empty result
		// array takes the denied branch.
		if (requestCode == FINGERPRINT_PERMISSION_REQUEST_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			processAuthentication();
		} else {
			showMsg(Constants.MSG_PERMISSION_DENIED);
		}
	}

	@Override
	public void onBackPressed() {

		// Back finishes this activity and then shows the home screen.
		finish();
		showHome();
	}

	/**
	 * Inits the cipher.
	 *
	 * @return true, if successful
	 */
	@SuppressLint("TrulyRandom")
	private boolean initCipher() {

		try {
			// The keystore is loaded before reading, and the key is fetched under KEY_NAME, which
			// createKey generated just before.
			mKeyStore.load(null);
			SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
			mCipher.init(Cipher.ENCRYPT_MODE, key);
			return true;
		} catch (KeyPermanentlyInvalidatedException e) {
			return false;
		} catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidKeyException e) {
			Log.e(TAG, "Failed to initialize Cipher :" + e.toString());
			// Other failures are wrapped in RuntimeException and not caught in this class.
			throw new RuntimeException("Failed to initialize Cipher", e);
		}
	}

	/**
	 * Inits the objects.
	 */
	private void initiateObjects() {

		// The application context is later used for toasts, PassCodeUtils and the relaunch in
		// showApplicationLauncherActivity.
		mCtx = getApplicationContext();

		// The request is asynchronous; its answer arrives in onRequestPermissionsResult, which
		// starts authentication. It is sent again every time this method runs, including from
		// onRestart.
		requestPermissions(new String[] { "android.permission.USE_FINGERPRINT" }, FINGERPRINT_PERMISSION_REQUEST_CODE);

		mFingerprintManager = getSystemService(FingerprintManager.class);
		mKeyguardManager = getSystemService(KeyguardManager.class);
		try {
			// Each lookup failure becomes a RuntimeException, so later code can count on the
			// keystore, generator and cipher all being set.
			mKeyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (KeyStoreException e) {
			Log.e(TAG, "Failed to get an instance of KeyStore " + e.toString());
			throw new RuntimeException("Failed to get an instance of KeyStore", e);
		}
		try {
			mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			Log.e(TAG, "Failed to get an instance of KeyGenerator " + e.toString());
			throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
		}
		try {
			// AES/CBC/PKCS7 matches the block mode and padding the key is generated with in
			// createKey; the cipher has to match them to be initialised with that key.
			mCipher = Cipher
					.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
							+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			Log.e(TAG, "Failed to get an instance of Cipher " + e.toString());
			throw new RuntimeException("Failed to get an instance of Cipher", e);
		}
	}

	/**
	 * Process authentication.
	 */
	private void processAuthentication() { // Fingerprint verification

		// The secure lock screen is checked before enrolment; if either is missing, a toast is
		// shown and nothing else runs.
		if (!mKeyguardManager.isKeyguardSecure()) {
			showMsg(Constants.MSG_LOC_NOT_SETUP);
			return;
		}
		if (!mFingerprintManager.hasEnrolledFingerprints()) {
			showMsg(Constants.MSG_REGISTER_FP);
			return;
		}
		// A key is generated under KEY_NAME on every run before the cipher is bound to it.
		createKey();
		if (initCipher()) {
			// Wrapping the cipher ties the sensor session to the key, which needs user
			// authentication before use.
			FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(mCipher);
			startListening(cryptoObject);
		} else {
			System.out.println("Init cipher is not initialized");
		}

	}

	/**
	 * Creates the key.
	 */
	public void createKey() {

		try {
			mKeyStore.load(null);
			// setUserAuthenticationRequired(true) makes the key usable only after the user
			// authenticates, which is why the cipher goes to the sensor with the session.
			mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
							.setUserAuthenticationRequired(true)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
			mKeyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
			Log.e(TAG, "Failed while creating key :" + e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Show msg.
	 *
	 * @param msg
	 *            the msg
	 */
	private void showMsg(String msg) {
		// Shown on the application context for the long duration.
		Toast.makeText(mCtx, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onRestart() {
		// Rebuilds the services and crypto objects and requests the permission again, which leads
		// back into processAuthentication.
		initiateObjects();
		super.onRestart();
	}

	private void showHome() {

		// Starts the home screen activity, which puts this app in the background.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void setResult(boolean isPassCodeMatched, boolean isShowPasscode) {
		// These extra keys are what the caller reads; the result is set before finish so it is
		// delivered, and the transition uses the ids from onCreate.
		Intent intent = new Intent();
		intent.putExtra("Passcode Match Flag", isPassCodeMatched);
		intent.putExtra("First Time Multi User", isShowPasscode);
		setResult(RESULT_OK, intent);
		overridePendingTransition(mEnterAnimation, mExitAnimation);
		finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Same exit as back: finish, then go to the home screen.
		finish();
		showHome();
	}

	@Override
	protected void onDestroy() {
		// Whichever way the user left, the sensor stops listening for this screen.
		stopListening();
		super.onDestroy();
	}

}

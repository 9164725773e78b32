package com.cisco.dft.oauth.fingerprint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.PowerManager;

import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.utils.AuthPreferences;

@SuppressLint("NewApi")
/**
 * The Class FingerPrintUtils give the information about fingerprint is available or not.
 */
public class FingerPrintUtils {

	/**
	 * Checks if is screen on.
	 *
	 * @param ctx the ctx
	 * @return true, if is screen on
	 */
	public static boolean isScreenOn(Context ctx) {

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * Checks if is device support fingerprint.
	 *
	 * @param ctx the ctx
	 * @return true, if is device support fingerprint
	 */
	public static boolean isDeviceSupportFingerPrint(Context ctx) {

		// App-level configuration is checked first; if fingerprint is not configured the hardware
		// is never queried.
		if (!PassCodeUtils.isFingerPrintConfigured(ctx))
			return false;

		boolean isSupport = false;
		// FingerprintManager exists from API 23, so older devices always report no support.
		if (Build.VERSION.SDK_INT >= 23) {
			FingerprintManager fm = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
			// A device without the fingerprint feature has no such service.
			if (fm == null || !fm.isHardwareDetected()) {
				isSupport = false;
			} else {
				isSupport = true;
			}
		}
		return isSupport;
	}
	
	/**
	 * Checks if is enrolled finger print.
	 *
	 * @param ctx the ctx
	 * @return true, if is enrolled finger print
	 */
	public static boolean isEnrolledFingerPrint(Context ctx){
		
		// Assumes API 23 or later; callers should check isDeviceSupportFingerPrint first.
		FingerprintManager fm = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
		return fm.hasEnrolledFingerprints();
		
	}
	
	/**
	 * Checks if is show finger print screen.
	 *
	 * @param ctx the ctx
	 * @return true, if is show finger print screen
	 */
	public static boolean isShowFingerPrintScreen(Context ctx) {

		// Both the device check and the stored "fp" preference must be true.
		return isDeviceSupportFingerPrint(ctx) && AuthPreferences.getKeyInfo(ctx, "fp");
	}

}

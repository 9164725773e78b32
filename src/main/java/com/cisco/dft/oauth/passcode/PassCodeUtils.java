/*
 * Static helpers over one private SharedPreferences file named by KEY_PREFERENCE_NAME, holding the
 * passcode, first-time flags, an enable status and a background timestamp. Configuration checks
 * return AuthConstants flags and ignore the context. requiresPassCodeScreen combines the stored
 * timestamp with a configured inactivity time and the process-wide showPasscode flag, and reading
 * the timestamp also resets the first-open flag.
 */
package com.cisco.dft.oauth.passcode;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.cisco.dft.oauth.fingerprint.FingerPrintUtils;
import com.cisco.dft.oauth.utils.AuthConstants;

import java.util.List;

public class PassCodeUtils
{
    /**
     * Process-wide and reset to true by clearPassCodeValues; while true, requiresPassCodeScreen
     * always returns true.
     */
    public static boolean showPasscode = true;

    public static boolean isPassCodeConfigured(Context context)
    {
        return AuthConstants.IS_ENABLE_PASSCODE;
    }

    public static boolean isFingerPrintConfigured(Context context){
        return AuthConstants.IS_ENABLE_FINGER_PRINT;
    }

    public static boolean isMultiSecurityEnabled(Context context){
        return isFingerPrintConfigured(context) && isPassCodeConfigured(context);
    }

    public static void clearPassCodeValues(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in the file, including the stored passcode, the flags and the
        // timestamp.
        editor.clear();
        editor.commit();
        showPasscode = true;
    }

    public static boolean isApplicationSentToBackground(final Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is inspected; an empty list yields false.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if(!tasks.isEmpty())
        {
            ComponentName topActivity = tasks.get(0).topActivity;
            // True when the top activity belongs to another package.
            if(!topActivity.getPackageName().equals(context.getPackageName()))
            {
                return true;
            }
        }
        return false;
    }

    static void savePassCode(Context context,String pin)
    {
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PassCodeConstants.KEY_PASSCODE_VALUE, pin);
        editor.commit();
    }

    static String getPassCode(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to "" when no passcode was saved.
        return preferences.getString(PassCodeConstants.KEY_PASSCODE_VALUE, "");
    }

    static void setFirstTimeUserFlag(Context context,boolean flag)
    {
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PassCodeConstants.KEY_FIRST_TIME_USER, flag);
        editor.commit();
    }

    static boolean getFirstTimeUserFlag(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Stays true until setFirstTimeUserFlag writes false.
        return preferences.getBoolean(PassCodeConstants.KEY_FIRST_TIME_USER, true);
    }

    public static void enablePasscode(Context context,boolean status, String strPrefer)
    {
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PassCodeConstants.KEY_PASSCODE_STATUS, status);
        editor.commit();
    }

    public static boolean isPasscodeEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // False until enablePasscode stores a status.
        return prefs.getBoolean(PassCodeConstants.KEY_PASSCODE_STATUS, false);
    }

    /**
     * Writes only when isClosed is true, storing the current time in whole seconds since the
     * epoch.
     */
    public static void setBackgroundTime(Context context, boolean isClosed) {
        if(isClosed) {
            SharedPreferences prefs = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PassCodeConstants.KEY_BG_TIME, System.currentTimeMillis() / 1000);
            editor.putBoolean(PassCodeConstants.KEY_IS_FIRSTOPEN, isClosed);
            editor.commit();
        }
    }

    public static long getBackgroundTime(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        long backgroundTime = prefs.getLong(PassCodeConstants.KEY_BG_TIME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Reading has a side effect: the first-open flag is cleared. The returned time is 0 if
        // none was recorded.
        editor.putBoolean(PassCodeConstants.KEY_IS_FIRSTOPEN, false);
        editor.commit();
        return backgroundTime;
    }

    public static boolean requiresPassCodeScreen(Context ctx) {
        long configurationTime = 0;
        // The fingerprint inactivity time applies when FingerPrintUtils reports that its screen is
        // shown; otherwise the passcode time applies.
        if(FingerPrintUtils.isShowFingerPrintScreen(ctx)){
            configurationTime =  AuthConstants.FINGER_PRINT_INACTIVE_TIME;
        }else {
            configurationTime =  AuthConstants.PASSCODE_INACTIVE_TIME;
        }

        // Example: background time 1000 and configured time 300 give 1300. At a current time of
        // 1200 the screen is skipped if showPasscode is false, but at 1400 it is required. A
        // cleared timestamp of 0 gives 300, far below current epoch seconds, so the screen is
        // required.
        long time = PassCodeUtils.getBackgroundTime(ctx)+configurationTime;
        long current_time=System.currentTimeMillis() / 1000;
        // A configured time of 0 always requires the screen.
        if(!showPasscode && configurationTime != 0 && time >= current_time) {
            return false;
        }
        return true;

    }



    /**
     * Resets the timestamp to 0 and sets first-open to true, so the next requiresPassCodeScreen
     * check asks for the screen.
     */
    public static void setBackgroundTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PassCodeConstants.KEY_BG_TIME, 0);
        editor.putBoolean(PassCodeConstants.KEY_IS_FIRSTOPEN, true);
        editor.commit();

    }

    public static void setFirstTimeMultiUserFlag(Context context,boolean flag){
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PassCodeConstants.KEY_FIRST_TIME_MULTI_USER, flag);
        editor.commit();
    }

    public static boolean getFirstTimeMultiUserFlag(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PassCodeConstants.KEY_FIRST_TIME_MULTI_USER, true);
    }

    /**
     * Clears the whole file like clearPassCodeValues but leaves showPasscode unchanged.
     */
    public static void clearBackgroundTime(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PassCodeConstants.KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

}

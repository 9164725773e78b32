/*
 * Wraps two SharedPreferences stores: getInstance caches the app's default preferences on its
 * first call, while the other methods open the file named by AuthConstants.KEY_AUTH_PREF in mode
 * 0, which is private. Writes use commit, which returns only once the write has finished.
 */
package com.cisco.dft.oauth.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shared preferences helpers for user data such as the remembered user name and boolean flags.
 */
public class AuthPreferences {
    /**
     * Filled lazily by the first getInstance call and reused for every later context.
     */
    private static SharedPreferences prefs;

    public static SharedPreferences getInstance(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    /**
     * Stores username based on remember me
     */

    public static void setRememberUser(Context context, String username, boolean isRemember) {
        SharedPreferences pref = context.getSharedPreferences(AuthConstants.KEY_AUTH_PREF, 0);
        SharedPreferences.Editor editor = pref.edit();
        if (isRemember) {
            editor.putString(AuthConstants.KEY_REMEMBER_USER, username);
        } else {
            // Not remembering stores an empty name, which getRememberUser also returns when
            // nothing was ever stored.
            editor.putString(AuthConstants.KEY_REMEMBER_USER, "");
        }
        editor.commit();
    }

    /**
     * Gets saved username
     */

    public static String getRememberUser(Context context) {
        SharedPreferences pref = context.getSharedPreferences(AuthConstants.KEY_AUTH_PREF, 0);
        return pref.getString(AuthConstants.KEY_REMEMBER_USER, "");
    }

    public static void saveKeyInfo(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(AuthConstants.KEY_AUTH_PREF, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getKeyInfo(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(AuthConstants.KEY_AUTH_PREF, 0);
        // An unset key reads as false, the same as a stored false.
        return pref.getBoolean(key, false);
    }

}

package br.com.dralaza.mobile.movida.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

/**
 * The push registration id and the pending push message, kept in the default preferences.
 */
public class AndroidSystemUtil {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// --- "" when no registration was ever stored
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("registration_id", "");
	}

	public static void storeRegistrationId(Context context, String regId) {
		// commit writes to disk before returning.
		prefs(context).edit().putString("registration_id", regId).commit();
	}

	// --- true while a push message waits to be shown
	public static boolean getNotify(Context context) {
		return prefs(context).getBoolean("ntf_flag", false);
	}

	public static void setNotify(Context context, boolean flag, String message, String title) {
		// There is one slot only, so a new push overwrites the message and title of one not yet
		// shown.
		prefs(context).edit().putBoolean("ntf_flag", flag).putString("ntf_message", message).putString("ntf_title", title).commit();
	}

	public static String getStringPref(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	// --- the notification id, drawn once and kept, so posting and cancelling agree
	public static synchronized int randIntNotify(Context context) {
		int id = prefs(context).getInt("ntf_id", 0);
		if (id == 0) {
			// nextInt gives 0 to MAX_VALUE-2, so the id is 1 to MAX_VALUE-1. It is never 0, the
			// value that means not drawn yet.
			id = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
			prefs(context).edit().putInt("ntf_id", id).commit();
		}
		return id;
	}
}

package br.com.dralaza.mobile.movida.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Keeps one open device id for this install in the app's preferences.
 */
public class OpenUDID_manager {

	// --- returns the id kept for this install, drawing it on the first call
	public static synchronized String sync(Context context) {
		// The method is synchronized and commits before returning, so two first calls cannot draw
		// and keep two different ids.
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		String id = prefs.getString("openudid", null);
		if (id == null) {
			// There are 64 random bits, a value from 0 to 2^64-1. %016x pads with zeros so the id
			// is always 16 hex characters.
			id = String.format("%016x", new BigInteger(64, new SecureRandom()));
			prefs.edit().putString("openudid", id).commit();
		}
		return id;
	}
}

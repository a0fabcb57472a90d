/*
 * Static helpers that the screens call with a Context. Company values come from parallel
 * string-array resources, indexed by the selCompany preference. Student and option values are read
 * from the default shared preferences, with fixed fallbacks. The rest builds HTTP clients, hashes
 * text, checks names and e-mail addresses, reports connectivity and the installed version, and
 * returns a per-install id kept by OpenUDID_manager.
 */
package br.com.dralaza.mobile.movida;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Patterns;

import br.com.dralaza.mobile.movida.openudid.OpenUDID_manager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * State shared by the screens (preferences, ads, backend paths) and the company, student and device
 * values they read.
 */
public class AppClass {

	/**
	 * Null until some caller assigns them; no method in this class reads or writes these four
	 * fields.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor prefsEditor;
	public static InterstitialAd interstitial;
	public static AdRequest adRequest;

	// --- backend paths, relative to the company domain
	public static String lnkLogin = "app/login";
	public static String lnkSendMail = "app/sendmail";
	public static String lnkCtrlGcm = "app/gcm";
	public static String lnkActivities = "app/activities";
	public static String lnkHours = "app/hours";
	public static String lnkMyTraining = "app/mytraining";
	public static String lnkMyEvaluation = "app/myevaluation";

	// --- page for messages shown in a WebView; "replace" marks where the message goes
	public static String htmlBody = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'></head><body>replace</body></html>";

	private static SharedPreferences defaults(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// --- the value of the company that the selCompany preference picks (1 = first)
	private static String company(Context context, int arrayId) {
		// selCompany counts from 1. With nothing stored it is 1 and picks index 0, and a stored 2
		// picks index 1. A stored 0, a negative value or one past the array's length throws
		// ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(arrayId)[defaults(context).getInt("selCompany", 1) - 1];
	}

	/**
	 * Each getter reads its own array at the same index, so all company arrays must list the
	 * companies in one order and at one length.
	 */
	public static String getDefDomain(Context context) { return company(context, R.array.company_domain); }
	public static String getDefToken(Context context) { return company(context, R.array.company_token); }
	public static String getDefAPI(Context context) { return company(context, R.array.company_api); }
	public static String getDefAPIMail(Context context) { return company(context, R.array.company_api_mail); }
	public static String getDefCompany(Context context) { return company(context, R.array.company_name); }
	public static String getDefCompanyFone(Context context) { return company(context, R.array.company_fone); }
	public static String getDefCompanyFoneCall(Context context) { return company(context, R.array.company_fone_call); }
	public static String getDefCompanyAddress(Context context) { return company(context, R.array.company_address); }
	/**
	 * parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws IllegalArgumentException
	 * for anything else in the array.
	 */
	public static int getColorRGB(Context context) { return Color.parseColor(company(context, R.array.company_color)); }

	private static String student(Context context, String key) {
		// A key never written falls back to the txt_unavailable text, so a missing value is not
		// empty; MyTrainingTest compares against that text.
		return defaults(context).getString(key, context.getResources().getString(R.string.txt_unavailable));
	}

	public static String getAlunoName(Context context) { return student(context, "alunoName"); }
	public static String getAlunoEmail(Context context) { return student(context, "alunoEmail"); }
	public static String getAlunoPhone(Context context) { return student(context, "alunoPhone"); }
	public static String getAlunoCode(Context context) { return student(context, "alunoCode"); }

	/**
	 * Fallbacks when unset: screen-on off, key-pass shown, install date empty.
	 */
	public static boolean getScreenOn(Context context) { return defaults(context).getBoolean("ScreenOn", false); }
	public static boolean getShowKeyPass(Context context) { return defaults(context).getBoolean("ShowKeyPass", true); }
	public static String getInstallApp(Context context) { return defaults(context).getString("dtInstall", ""); }

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getFormattedDate() {
		// A new formatter is made on each call because SimpleDateFormat is not safe to share
		// between threads. It uses the device time zone and a 24-hour clock.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getUDID(Context context) {
		return OpenUDID_manager.sync(context);
	}

	public static boolean haveNetworkConnection(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// --- a client for http and https; https goes through the platform's SSL socket factory
	@SuppressWarnings("deprecation")
	public static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe connection manager lets one client run requests from several threads.
		// Each call still builds a separate client with its own pool, on the default ports 80 and
		// 443.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	// --- lowercase hex MD5 of the lowercase hex MD5 of the text
	public static String md6(String text) {
		// Always 32 lowercase hex digits, because the outer hash runs over the inner hash's hex
		// text, not over its bytes.
		return md5(md5(text));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// BigInteger with signum 1 keeps the digest positive, and %032x restores leading
			// zeros. For example, a digest starting 0x0a prints as 0a…, where toString(16) would
			// drop the 0.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// MD5 and UTF-8 are required by the Java platform, so this is not expected; wrapping
			// it as unchecked spares callers a try block.
			throw new IllegalStateException(e);
		}
	}

	// --- a full name: two or more words of letters
	public static boolean isName(Context context, String name) {
		// The name is trimmed first, so outer spaces pass. One word such as Ana fails and two
		// words pass; digits, hyphens or apostrophes inside the name make it fail.
		return name.trim().matches("\\p{L}+(\\s+\\p{L}+)+");
	}

	public static boolean isValid(Context context, String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}

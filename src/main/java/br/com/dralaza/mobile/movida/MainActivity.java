/*
 * Main menu screen. On creation it writes default shared preferences on first run, which it
 * detects by the missing preferences file, and it refreshes the stored version and install date
 * whenever the app version changes. When Play services are present and no registration id is
 * stored, it starts push registration. It loads a banner ad and prepares an interstitial held in
 * appClass. Button handlers open the other screens, and the two web screens get a title and link
 * as extras. onResume reapplies the keep-screen-on setting and shows any pending notification
 * message once; the banner is paused in onStop and destroyed in onDestroy.
 */
package br.com.dralaza.mobile.movida;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dralaza.mobile.movida.openudid.OpenUDID_manager;
import br.com.dralaza.mobile.movida.util.AndroidSystemUtil;
import br.com.dralaza.mobile.movida.util.HttpConnectionUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Empty subclass used only to reach AppClass's static fields and helpers by a short name;
	 * prefs, prefsEditor, interstitial and adRequest are assigned through it in onCreate.
	 */
	private class appClass extends AppClass{}
	
	/**
	 * Set in onCreate only when Play services are available; the background task creates it if it
	 * is still null.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * regId first holds the stored registration id read in onCreate, then the background task
	 * overwrites it with the newly registered id.
	 */
	private String SENDER_ID = "YOUR_GCM_SENDER_ID", regId;
	
	private LinearLayout llAdView;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// --- call super class method
		super.onCreate(savedInstanceState);
		
		// --- set xml layout
		setContentView(R.layout.activity_main);

		// --- openudid ref.
		OpenUDID_manager.sync(this);
		
		// --- preferences
		appClass.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	
		// --- create prefs file and update version if not exists
		File fPrefs = new File(Environment.getDataDirectory()+"/data/"+ getApplicationContext().getPackageName() + "/shared_prefs/"+ getApplicationContext().getPackageName()+"_preferences.xml");
		// The default preferences file exists only after something has been committed, so its
		// absence means the defaults below have never been written.
		if (!fPrefs.exists()) {	
			// --- get edit preferences
			appClass.prefsEditor = appClass.prefs.edit();
			
			// --- default values/
			appClass.prefsEditor.putString("alunoName", getResources().getString(R.string.txt_unavailable));
			appClass.prefsEditor.putString("alunoEmail", getResources().getString(R.string.txt_unavailable));
			appClass.prefsEditor.putString("alunoPhone", getResources().getString(R.string.txt_unavailable));
			appClass.prefsEditor.putString("alunoCode", getResources().getString(R.string.txt_unavailable));
			appClass.prefsEditor.putString("version", appClass.getVersionName(getBaseContext()));
			appClass.prefsEditor.putString("dtInstall", appClass.getFormattedDate());
			appClass.prefsEditor.putBoolean("IntServer", false);
			appClass.prefsEditor.putBoolean("ShowKeyPass", true);
			appClass.prefsEditor.putBoolean("ScreenOn", false);
			appClass.prefsEditor.putInt("selCompany", 1);
			
			// --- apply preferences
			appClass.prefsEditor.commit();
		}
		// Runs on every start, including right after first-run seeding when versions already
		// match; after an upgrade it rewrites only version and dtInstall, leaving the aluno keys
		// and settings as they were.
		if (!appClass.prefs.getString("version", "").equals(appClass.getVersionName(getBaseContext()))) {
			// --- get edit preferences
			appClass.prefsEditor = appClass.prefs.edit();
			
			// --- default values
			appClass.prefsEditor.putString("version", appClass.getVersionName(getBaseContext()));
			appClass.prefsEditor.putString("dtInstall", appClass.getFormattedDate());
			
			// --- apply preferences
			appClass.prefsEditor.commit();
		}
		
		// --- verify if device receive push notifications
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = AndroidSystemUtil.getRegistrationId(this);

			// An empty or whitespace-only stored id triggers registration on a background thread,
			// since the register call blocks on the network.
			if (regId.trim().length() == 0)
				new registerIdInBackground().execute("");
		} 
		
		// --- admob banner
		llAdView = (LinearLayout) findViewById(R.id.llAdView);
		// The container's visibility is left to the listener below, which shows or hides it
		// depending on whether an ad loads.
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		adView.setAdSize(AdSize.SMART_BANNER);
		llAdView.addView(adView);

		appClass.interstitial = new InterstitialAd(this);
		appClass.interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

		// Stored in appClass.adRequest and used for the banner below; the emulator and the listed
		// device ids receive test ads instead of live ones.
		appClass.adRequest= new AdRequest.Builder()
		 .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		 .addTestDevice("65C4885D8B061B5E36A2A70EAC7B12F0") // ASUS ZENFONE
		 .addTestDevice("B1B6FAE2513DEC5001F440B48AFCD5E2") // ASUS ZENFONE2
		 .addTestDevice("69A8B54DC7E4C6BDA7375F79DB4C6696") // Galaxy S5 Mini
		 .addTestDevice("0CC2C37DE58259F120ABDF3C648C4508") // Galaxy S6 All
		 .addTestDevice("99246A6CE8A2A8D6CE77FE5F211A85CD") // MOTO G
		 .addTestDevice("9C807D8C7CE9299EB7B1072F9D4A11B0") // iPhone
		 .build();
		
		adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container is shown only once an ad actually arrives and hidden on failure,
                // so no empty space remains.
                llAdView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode){
            	llAdView.setVisibility(View.GONE);
            }
            @Override
            public void onAdOpened() {
            }
            @Override
            public void onAdClosed() {
            }
            @Override
            public void onAdLeftApplication() {
            }
        });

		adView.loadAd(appClass.adRequest);
	}
	
	// --- when user clicks on button
	public void ftMyTraining(View view){
		// --- open activity
		Intent it = new Intent(this,  MyTrainingActivity.class);
		startActivity(it);
	}
	public void ftActivities(View view){
		// --- open web page with: this activity and activity title
		Intent it = new Intent(this,  WebActivity.class);
		it.putExtra("tltName", getResources().getString(R.string.txt_activities));		// --- activity title
		// Extras tltName and linkOpen carry the screen title and the link taken from appClass.
		it.putExtra("linkOpen", appClass.lnkActivities);										// --- link to open
		startActivity(it);
	}
	public void ftHours(View view){
		// --- open web page with: this activity and activity title
		Intent it = new Intent(this,  WebActivity.class);
		it.putExtra("tltName", getResources().getString(R.string.txt_hours));	// --- activity title
		it.putExtra("linkOpen", appClass.lnkHours);									// --- link to open
		startActivity(it);
	}
	public void ftLocation(View view){
		// --- open activity
		Intent it = new Intent(this,  LocationActivity.class);
		startActivity(it);
	}
	public void ftContact(View view){
		// --- open activity
		Intent it = new Intent(this,  ContactActivity.class);
		startActivity(it);
	}
	public void ftAbout(View view){
		// --- open activity
		Intent it = new Intent(this,  AboutActivity.class);
		startActivity(it);
	}
	
	// --- ask before closing the app on back key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only key-down events are intercepted; key-up and other actions go to the default
		// handling.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			ret = super.onKeyDown(keyCode, event);
		} else {
			switch (keyCode) {
				// Back never closes the activity directly: ret stays false and the non-cancelable
				// dialog forces a choice, where yes calls finish and no only dismisses the dialog.
				case KeyEvent.KEYCODE_BACK: {
					// ----- attributes
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);

					// ----- set values
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setMessage(getResources().getString(R.string.txt_end)+" "+getResources().getString(R.string.app_name)+"?");
					dialog.setPositiveButton(getResources().getString(R.string.txt_yes).toUpperCase(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// --- end app
							finish();
						}
					});
					dialog.setNegativeButton(getResources().getString(R.string.txt_no).toUpperCase(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// --- cancel dialog
							dialog.cancel();
						}
					});

					// ----- show dialog
					dialog.show();
				}
				break;
				default:
					ret = super.onKeyDown(keyCode, event);
					break;
			}
		}
		return ret;
	}
	
	// --- on resume actiivty
	@Override
	public void onResume() {
		super.onResume();

		// Re-evaluated on every resume so a changed setting takes effect when returning to this
		// screen.
		if (appClass.getScreenOn(getBaseContext())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// A pending notification shows its stored message only once, because the flag is cleared
		// before the dialog is built; the system notification with the id from randIntNotify is
		// cancelled as well.
		if (AndroidSystemUtil.getNotify(this)) {
			int ntf_id = AndroidSystemUtil.randIntNotify(this);
			String ntf_message = AndroidSystemUtil.getStringPref(this, "ntf_message");
			AndroidSystemUtil.setNotify(this, false, "", "");
			
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(ntf_id);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(null);
			builder.setMessage(ntf_message);
			builder.setPositiveButton(getResources().getString(R.string.txt_ok).toUpperCase(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();

			// The message view exists only after show, so centring and padding have to be applied
			// after it.
			TextView messageText = (TextView)alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			messageText.setPadding(10, 10, 10, 10);
		}

		// Called again so the Play services error dialog can be shown when services are
		// unavailable; the result is ignored here.
		checkPlayServices();
		
		adView.resume();
	}
	
	// --- pause
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with adView.resume in onResume.
		adView.pause();
	}

	// --- destroy
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
	}
	
	// --- check if google play services is available
	public boolean checkPlayServices() {
		// Returns true only on SUCCESS; for user-recoverable errors it also shows the Play
		// services dialog with request code 9000, otherwise it just returns false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean result = true;
		
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000);
				if (errorDialog != null)
					errorDialog.show();
			}
			
			result = false;
		}
		
		return result;
	}
	
	// --- register device token (background async task)
	private class registerIdInBackground extends AsyncTask<String, String, String> {
		/**
		 * Registers with GCM and sends the id, UDID, package name, token and server URL to the
		 * backend. The id is stored locally only when the reply's feedback field is "1" or "2";
		 * any other value unregisters. The returned message is ignored by onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			// ----- attributes
			String msg = "", UDID = "", packageName = "", token = "", feedback = "", SERVER_URL = "";

			// ----- try to get register id from google server
			try {
				if (gcm == null)
					gcm = GoogleCloudMessaging.getInstance(MainActivity.this);

				regId = gcm.register(SENDER_ID);
				msg = "Register Id: "+regId;

				UDID = appClass.getUDID(getBaseContext());
				packageName = getPackageName();
				token = appClass.getDefToken(getBaseContext());
				// Server URL is the configured domain followed by the control path, with any http
				// scheme in that path switched to https.
				SERVER_URL = appClass.getDefDomain(getBaseContext())+appClass.lnkCtrlGcm.replace("http://", "https://");

				feedback = HttpConnectionUtil.sendRegistrationIdToBackend(regId, UDID, packageName, token, SERVER_URL);
				
				try{
					JSONObject feedJson = new JSONObject(feedback);
					
					// Example: {"feedback":"2"} stores the id and {"feedback":"0"} unregisters; a
					// reply that is not JSON or lacks the key throws JSONException and stores
					// nothing.
					if (!feedJson.getString("feedback").equals("1") && !feedJson.getString("feedback").equals("2"))
						gcm.unregister();
					else
						AndroidSystemUtil.storeRegistrationId(MainActivity.this, regId);
				}catch(JSONException e){
					e.printStackTrace();
				}
			} catch (IOException e) {}

			return msg;
		}

		@Override
		public void onPostExecute(String msg) { /* --- register id return */ }
	}
}

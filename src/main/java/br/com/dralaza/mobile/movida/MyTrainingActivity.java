/*
 * Lets a user unlock a training screen with a six-digit passcode, or logs in again automatically
 * from a code saved on the device. Each digit field takes one digit on a custom keyboard and moves
 * focus right; a digit in the sixth field triggers chkPass, which joins the digits, hashes them
 * with AppClass.md6 and posts them with op "1". onCreate instead posts the stored code with op "2"
 * when one is saved and the pad is not forced. Both paths go through syncAlunoNoTask, which posts
 * synchronously on old devices or through the syncAluno task otherwise. A good reply saves the
 * profile to preferences and opens WebActivity, while a bad one shows a red toast and the pad.
 */
package br.com.dralaza.mobile.movida;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class MyTrainingActivity extends ActionBarActivity {

	private ActionBar actBar;
	private ActionBarActivity act;

	/**
	 * Static and replaced on every onCreate, so both login paths and the task reach the toast view
	 * and pad container of the latest instance.
	 */
	private static View toastView;
	private static LinearLayout llMyTr;

	/**
	 * Single shared toast reused for every message; only its text, background and duration change
	 * between uses.
	 */
	private static Toast AlertToast;
	/**
	 * Guards against starting a second login while one is running; set before the request and
	 * cleared once the result is shown.
	 */
	private static Boolean isLogin = false;
	/**
	 * Holds the running task so onDestroy can dismiss its progress dialog; it stays null on the
	 * synchronous path.
	 */
	private syncAluno loginTask;

	/**
	 * Digit fields in entry order; the first gets focus after each clear and the sixth triggers
	 * the passcode check.
	 */
	private EditText input_pcode_1 = null;
	private EditText input_pcode_2 = null;
	private EditText input_pcode_3 = null;
	private EditText input_pcode_4 = null;
	private EditText input_pcode_5 = null;
	private EditText input_pcode_6 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mytraining);

		act = this;
		// Reset here because the static flag would otherwise keep its value from an earlier
		// instance of this screen.
		isLogin = false;
		int colorRGB = AppClass.getColorRGB(getBaseContext());

		actBar = getSupportActionBar();
		actBar.setDisplayShowCustomEnabled(true);
		actBar.setDisplayHomeAsUpEnabled(true);
		actBar.setBackgroundDrawable(new ColorDrawable(colorRGB));

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlViewMyTr);
		rl.setBackgroundColor(colorRGB);

		llMyTr = (LinearLayout) findViewById(R.id.llMyTr);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts dp to pixels, for example densityDpi 480 gives 3.0 pixels per dp.
		float pixelsPerOneDp = metrics.densityDpi / 160f;

		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();

		// Limits the pad to 320 dp: at 3.0 this is 960 px, so on a 1080 px wide display the width
		// is set to 960; narrower displays keep the layout width.
		float toSize = 320 * pixelsPerOneDp;
		if (displayWidth > toSize) {
			FrameLayout.LayoutParams lay = (FrameLayout.LayoutParams) llMyTr.getLayoutParams();
			lay.width = (int) toSize;
			llMyTr.setLayoutParams(lay);
		}

		// Fields must be registered with the custom keyboard so digits come from the
		// keyboard_passcode view and not the system keyboard.
		CodeKeyboard mCustomKeyboard = new CodeKeyboard(this, R.id.keyboard_passcode, R.xml.codekbd);
		mCustomKeyboard.registerEditText(R.id.input_pcode_1);
		mCustomKeyboard.registerEditText(R.id.input_pcode_2);
		mCustomKeyboard.registerEditText(R.id.input_pcode_3);
		mCustomKeyboard.registerEditText(R.id.input_pcode_4);
		mCustomKeyboard.registerEditText(R.id.input_pcode_5);
		mCustomKeyboard.registerEditText(R.id.input_pcode_6);

		input_pcode_1 = (EditText) findViewById(R.id.input_pcode_1);
		input_pcode_2 = (EditText) findViewById(R.id.input_pcode_2);
		input_pcode_3 = (EditText) findViewById(R.id.input_pcode_3);
		input_pcode_4 = (EditText) findViewById(R.id.input_pcode_4);
		input_pcode_5 = (EditText) findViewById(R.id.input_pcode_5);
		input_pcode_6 = (EditText) findViewById(R.id.input_pcode_6);

		configInput(input_pcode_1);
		configInput(input_pcode_2);
		configInput(input_pcode_3);
		configInput(input_pcode_4);
		configInput(input_pcode_5);
		configInput(input_pcode_6);
		input_pcode_1.requestFocus();

		// Builds the shared toast once with centred 20sp text, 10 dp padding (30 px at density
		// 3.0) and a position 80 dp below the top.
		AlertToast = Toast.makeText(act, "", Toast.LENGTH_LONG);
		TextView toastText = (TextView) AlertToast.getView().findViewById(android.R.id.message);
		toastView = AlertToast.getView();
		if (toastText != null) {
			toastText.setGravity(Gravity.CENTER);
			toastText.setTextSize(20);
		}
		int dp10 = (int) (10 * pixelsPerOneDp);
		if (toastView != null) {
			toastView.setPadding(dp10, dp10, dp10, dp10);
		}
		AlertToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (80 * pixelsPerOneDp));

		// The pad is shown when no student code is stored, that is when it equals the unavailable
		// text, or when ShowKeyPass is set; otherwise the saved code is sent at once with op "2".
		if (AppClass.getAlunoCode(getBaseContext()).equalsIgnoreCase(getResources().getString(R.string.txt_unavailable)) || AppClass.getShowKeyPass(getBaseContext())) {
			llMyTr.setVisibility(View.VISIBLE);
		} else {
			if (AppClass.haveNetworkConnection(getBaseContext())) {
				if (!isLogin) {
					syncAlunoNoTask("2", AppClass.getAlunoCode(getBaseContext()));
				}
			} else {
				// Without a network the pad is replaced by a single no-internet message, so no
				// digits can be entered until the screen is reopened.
				llMyTr.removeAllViews();
				TextView msg = new TextView(this);
				msg.setTextSize(22);
				msg.setTextColor(Color.BLACK);
				msg.setPadding(20, 35, 20, 35);
				msg.setGravity(Gravity.CENTER_HORIZONTAL);
				msg.setText(getResources().getString(R.string.txt_nointernet));
				llMyTr.addView(msg);
				llMyTr.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Sets up one digit field: numeric password input, masked, at most one character, cleared on
	 * focus, and chained to the next field or to chkPass.
	 */
	public void configInput(final EditText input) {

		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		input.setGravity(Gravity.CENTER);
		input.setTransformationMethod(new PasswordTransformationMethod());
		// One character per field keeps each box to a single digit, so six filled boxes make a
		// six-character code.
		int maxLength = 1;
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		// Clearing on focus lets the user go back to a box and type over its digit without
		// deleting it first.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((EditText) findViewById(v.getId())).getText().clear();
				}
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text is ignored, so clearing a field, as clearInputs does, never moves
				// focus or starts a check.
				if (!TextUtils.isEmpty(s.toString())) {
					if(TextUtils.isDigitsOnly(s.toString())){
						int result = Integer.parseInt(s.toString());
						// Anything that is not a digit from 0 to 9 is erased and focus stays put.
						if(result < 0 || result > 9){
							input.getText().clear();
						}else{
							// The sixth field ends entry; every other field passes focus to the
							// view named by its next-focus-right id.
							if (input.getId() == input_pcode_6.getId()) {
								chkPass();
							} else {
								EditText next = (EditText) findViewById(input.getNextFocusRightId());
								next.requestFocus();
							}
						}
					}else{
						input.getText().clear();
					}
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.exit, menu);
		return true;

	}

	/**
	 * Both the home arrow and the close item just finish this screen; any other item goes to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean actReturn = true;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_close) {
			finish();
		} else {
			actReturn = super.onOptionsItemSelected(item);
		}

		return actReturn;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Fecha o aviso de verificacao desta tela
		if (loginTask != null) loginTask.mProgressDialog.dismiss();
	}

	private class appClass extends AppClass {
	}

	/**
	 * Sends the passcode only when all six fields hold a digit; fields are cleared in both
	 * outcomes so the user starts over from the first box.
	 */
	private void chkPass() {
		String passcodeOn;
		passcodeOn = input_pcode_1.getText().toString() + input_pcode_2.getText().toString() + input_pcode_3.getText().toString() + input_pcode_4.getText().toString() + input_pcode_5.getText().toString() + input_pcode_6.getText().toString();
		// Example: digits 4, 0, 7, 1, 9, 2 join to "407192", length 6, so it is hashed and posted;
		// if any box is empty the length is below 6 and a retry toast is shown.
		if (passcodeOn.length() == 6) {
			clearInputs();
			if (AppClass.haveNetworkConnection(act.getBaseContext())) {
				// Skipped while a login is already running, so a fast second entry does not send a
				// second request.
				if (!isLogin) {
					syncAlunoNoTask("1", AppClass.md6(passcodeOn));
				}
			} else {
				// Same no-internet message as in onCreate, shown when the connection drops between
				// launch and entry.
				llMyTr.removeAllViews();
				TextView msg = new TextView(act);
				msg.setTextSize(22);
				msg.setTextColor(Color.BLACK);
				msg.setPadding(20, 35, 20, 35);
				msg.setGravity(Gravity.CENTER_HORIZONTAL);
				msg.setText(getResources().getString(R.string.txt_nointernet));
				llMyTr.addView(msg);
				llMyTr.setVisibility(View.VISIBLE);
			}
		} else {
			clearInputs();
			AlertToast.setText(act.getResources().getString(R.string.txt_please_try_again));
			if (toastView != null) {
				toastView.setBackgroundResource(R.drawable.toast_red);
			}
			AlertToast.setDuration(Toast.LENGTH_LONG);
			AlertToast.show();
		}

	}

	/**
	 * Clearing each field leaves empty text, which the watcher ignores; focus then returns to the
	 * first field, which also clears it.
	 */
	private void clearInputs() {
		input_pcode_6.getText().clear();
		input_pcode_5.getText().clear();
		input_pcode_4.getText().clear();
		input_pcode_3.getText().clear();
		input_pcode_2.getText().clear();
		input_pcode_1.getText().clear();
		input_pcode_1.requestFocus();
	}

	/**
	 * Posts op and code to the login endpoint and applies the reply; on newer devices the same
	 * work runs in syncAluno with a progress dialog.
	 */
	private void syncAlunoNoTask(String op, String code) {
		// Older devices run the login request synchronously on the calling thread
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			String alunoName = act.getResources().getString(R.string.txt_unavailable);
			String alunoEmail = act.getResources().getString(R.string.txt_unavailable);
			String alunoCode = act.getResources().getString(R.string.txt_unavailable);
			String msg = "";
			// Defaults used when the reply is missing or refused: unavailable profile values and
			// ShowKeyPass true, so the pad appears on the next launch.
			Boolean reciveOn = false, ShowKeyPass = true;
			isLogin = true;
			if (AlertToast != null) {
				AlertToast.cancel();
			}
			clearInputs();

			HttpClient sendHttpClient = AppClass.getNewHttpClient();
			HttpPost sendHttpPost = new HttpPost(AppClass.getDefDomain(act.getBaseContext()) + AppClass.lnkLogin);

			ResponseHandler<String> sendRetrun = new BasicResponseHandler();

			List<NameValuePair> sendPost = new ArrayList<NameValuePair>();
			// Form fields sent with each request: API key, device id, token, op and code, then
			// device type, OS release, maker and model, app version and install value.
			sendPost.add(new BasicNameValuePair("key", AppClass.getDefAPI(act.getBaseContext())));
			sendPost.add(new BasicNameValuePair("UDID", AppClass.getUDID(act.getBaseContext())));
			sendPost.add(new BasicNameValuePair("token", AppClass.getDefToken(act.getBaseContext())));
			sendPost.add(new BasicNameValuePair("op", "" + op));
			sendPost.add(new BasicNameValuePair("code", "" + code));
			sendPost.add(new BasicNameValuePair("dvType", "Android"));
			sendPost.add(new BasicNameValuePair("dvVer", Build.VERSION.RELEASE));
			sendPost.add(new BasicNameValuePair("dvModel", (Build.MANUFACTURER.toUpperCase() + "-|-" + Build.MODEL)));
			sendPost.add(new BasicNameValuePair("appVer", AppClass.getVersionName(act.getBaseContext())));
			sendPost.add(new BasicNameValuePair("appInstall", AppClass.getInstallApp(act.getBaseContext())));

			try {
				sendHttpPost.setEntity(new UrlEncodedFormEntity(sendPost, HTTP.UTF_8));
				final String sendRequest = sendHttpClient.execute(sendHttpPost, sendRetrun);
				JSONObject syncJSON = new JSONObject(sendRequest);

				// A login counts as good only when the reply echoes the configured API key,
				// ignoring case, and its login field is "1".
				if (syncJSON.getString("api").equalsIgnoreCase(AppClass.getDefAPI(act.getBaseContext())) && syncJSON.getString("login").equalsIgnoreCase("1")) {
					reciveOn = true;
					alunoName = syncJSON.getString("alunoName");
					alunoEmail = syncJSON.getString("alunoEmail");
					alunoCode = syncJSON.getString("alunoCode");
					ShowKeyPass = false;
				} else {
					reciveOn = false;
				}
				msg = syncJSON.getString("msg");

				// Preferences are written for any parsed reply: a good one stores the profile and
				// turns ShowKeyPass off, a refused one resets them to the unavailable values;
				// after an exception nothing is written.
				AppClass.prefsEditor = AppClass.prefs.edit();
				AppClass.prefsEditor.putString("alunoName", alunoName);
				AppClass.prefsEditor.putString("alunoEmail", alunoEmail);
				// The phone entry is always set to the unavailable text, whatever the reply holds.
				AppClass.prefsEditor.putString("alunoPhone", act.getResources().getString(R.string.txt_unavailable));
				AppClass.prefsEditor.putString("alunoCode", alunoCode);
				AppClass.prefsEditor.putBoolean("ShowKeyPass", ShowKeyPass);
				AppClass.prefsEditor.commit();

			} catch (Exception e) {
				e.printStackTrace();
				reciveOn = false;
				msg = act.getResources().getString(R.string.txt_errorProcessingData);
			} finally {
				// Aborting releases the connection whether the request worked, failed or threw.
				sendHttpPost.abort();
				// A reply without a message, or one with an empty message, still shows the generic
				// processing error.
				if(TextUtils.isEmpty(msg)){
					msg = act.getResources().getString(R.string.txt_errorProcessingData);
				}
				AlertToast.setText(msg);
				// On success the toast turns green and short, this screen finishes and WebActivity
				// opens the training link with caching turned off.
				if (reciveOn) {
					if (toastView != null) {
						toastView.setBackgroundResource(R.drawable.toast_green);
					}
					AlertToast.setDuration(Toast.LENGTH_SHORT);
					Intent it = new Intent(act, WebActivity.class);
					it.putExtra("tltName", getResources().getString(R.string.txt_my_training));
					it.putExtra("noCache", true);
					it.putExtra("linkOpen", AppClass.lnkMyTraining);
					act.finish();
					act.startActivity(it);
				} else {
					if (toastView != null) {
						toastView.setBackgroundResource(R.drawable.toast_red);
					}
					AlertToast.setDuration(Toast.LENGTH_LONG);
					llMyTr.setVisibility(View.VISIBLE);
				}
				AlertToast.show();
				// Cleared only after the result is shown, so entries made during the request are
				// not sent.
				isLogin = false;
			}
		} else {
			// The task receives op and code as its two parameters, read back as params[0] and
			// params[1].
			loginTask = new syncAluno();
			loginTask.execute(op, code);
		}
	}

	/**
	 * Runs the login request off the UI thread; the result decides the screen to show next, and
	 * msg carries the text from the background step to onPostExecute.
	 */
	private class syncAluno extends AsyncTask<String, String, Boolean> {
		/**
		 * Filled in doInBackground with the reply message or the generic error, then shown in
		 * onPostExecute.
		 */
		String msg = "";
		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			isLogin = true;
			if (AlertToast != null) {
				AlertToast.cancel();
			}
			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it or onDestroy does.
			mProgressDialog = new ProgressDialog(act);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(act.getResources().getString(R.string.txt_checking));
			mProgressDialog.show();
			clearInputs();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Returned as the result, so onPostExecute takes the green path only when the reply
			// passed the check below.
			Boolean reciveOn = false;
			HttpClient sendHttpClient = AppClass.getNewHttpClient();
			HttpPost sendHttpPost = new HttpPost(AppClass.getDefDomain(act.getBaseContext()) + AppClass.lnkLogin);

			ResponseHandler<String> sendRetrun = new BasicResponseHandler();

			List<NameValuePair> sendPost = new ArrayList<NameValuePair>();
			sendPost.add(new BasicNameValuePair("key", AppClass.getDefAPI(act.getBaseContext())));
			sendPost.add(new BasicNameValuePair("UDID", AppClass.getUDID(act.getBaseContext())));
			sendPost.add(new BasicNameValuePair("token", AppClass.getDefToken(act.getBaseContext())));
			sendPost.add(new BasicNameValuePair("op", "" + params[0]));
			sendPost.add(new BasicNameValuePair("code", "" + params[1]));
			sendPost.add(new BasicNameValuePair("dvType", "Android"));
			sendPost.add(new BasicNameValuePair("dvVer", Build.VERSION.RELEASE));
			sendPost.add(new BasicNameValuePair("dvModel", (Build.MANUFACTURER.toUpperCase() + "-|-" + Build.MODEL)));
			sendPost.add(new BasicNameValuePair("appVer", AppClass.getVersionName(act.getBaseContext())));
			sendPost.add(new BasicNameValuePair("appInstall", AppClass.getInstallApp(act.getBaseContext())));

			try {
				sendHttpPost.setEntity(new UrlEncodedFormEntity(sendPost, HTTP.UTF_8));
				final String sendRequest = sendHttpClient.execute(sendHttpPost, sendRetrun);

				JSONObject syncJSON = new JSONObject(sendRequest);

				// Defaults match the synchronous path: unavailable values and ShowKeyPass true
				// unless the reply is accepted.
				String alunoName = act.getResources().getString(R.string.txt_unavailable);
				String alunoEmail = act.getResources().getString(R.string.txt_unavailable);
				String alunoCode = act.getResources().getString(R.string.txt_unavailable);
				Boolean ShowKeyPass = true;

				if (syncJSON.getString("api").equalsIgnoreCase(AppClass.getDefAPI(act.getBaseContext())) && syncJSON.getString("login").equalsIgnoreCase("1")) {
					reciveOn = true;
					alunoName = syncJSON.getString("alunoName");
					alunoEmail = syncJSON.getString("alunoEmail");
					alunoCode = syncJSON.getString("alunoCode");
					ShowKeyPass = false;
				} else {
					reciveOn = false;
				}
				msg = syncJSON.getString("msg");

				// Saved from the background thread before onPostExecute runs, so a good login is
				// stored before WebActivity opens.
				AppClass.prefsEditor = AppClass.prefs.edit();
				AppClass.prefsEditor.putString("alunoName", alunoName);
				AppClass.prefsEditor.putString("alunoEmail", alunoEmail);
				AppClass.prefsEditor.putString("alunoPhone", act.getResources().getString(R.string.txt_unavailable));
				AppClass.prefsEditor.putString("alunoCode", alunoCode);
				AppClass.prefsEditor.putBoolean("ShowKeyPass", ShowKeyPass);
				AppClass.prefsEditor.commit();

			} catch (Exception e) {
				e.printStackTrace();
				reciveOn = false;
				msg = act.getResources().getString(R.string.txt_errorProcessingData);
			} finally {
				sendHttpPost.abort();
			}
			return reciveOn;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Falls back to the generic error when no message came back.
			if(TextUtils.isEmpty(msg)){
				msg = act.getResources().getString(R.string.txt_errorProcessingData);
			}
			mProgressDialog.dismiss();
			AlertToast.setText(msg);
			// Success mirrors the synchronous path: green short toast, this screen finishes and
			// WebActivity opens with the training link.
			if (result) {
				if (toastView != null) {
					toastView.setBackgroundResource(R.drawable.toast_green);
				}
				AlertToast.setDuration(Toast.LENGTH_SHORT);
				Intent it = new Intent(act, WebActivity.class);
				it.putExtra("tltName", getResources().getString(R.string.txt_my_training));
				it.putExtra("noCache", true);
				it.putExtra("linkOpen", AppClass.lnkMyTraining);
				act.finish();
				act.startActivity(it);
			} else {
				if (toastView != null) {
					toastView.setBackgroundResource(R.drawable.toast_red);
				}
				AlertToast.setDuration(Toast.LENGTH_LONG);
				llMyTr.setVisibility(View.VISIBLE);
			}
			AlertToast.show();
			isLogin = false;
			// Clears the digits once more and puts focus back on the first field for the next try.
			clearInputs();
		}
	}

}

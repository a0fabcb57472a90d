/*
 * Shows a contact screen with the company phone number and a message form (name, email, phone,
 * message), and posts a valid form to a server in the background. onCreate applies the stored
 * theme color and screen-on preference, builds one reusable top-centered toast, wires the
 * per-field checks and pre-fills the form through clearInputs. fntSendmail checks the network,
 * validates the fields in order and starts the sendMail task, which shows a progress dialog, posts
 * the form plus device and app data, parses a JSON reply and reports it in a green or red toast.
 * The static views, toast and isSend flag are shared between the activity, its listeners and the
 * task, so onCreate must run before any send.
 */
package br.com.dralaza.mobile.movida;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class ContactActivity extends ActionBarActivity {

    // Inicia classe Global
    class appClass extends AppClass {}

    /**
     * Holds this activity as a Context; the key listeners and the inner task reach resources and
     * system services through it.
     */
    private ActionBarActivity act;
    private ActionBar actBar;

    /**
     * These static views are assigned in onCreate and read by the listeners, fntSendmail and
     * sendMail, so they point at the views of the most recently created instance.
     */
    private static Button btnSendmail;
    private static EditText inputCtName;
    private static EditText inputCtMail;
    private static EditText inputCtPhone;
    private static EditText inputCtBody;

    /**
     * One Toast is reused for every message, with its text and background swapped each time;
     * toastView is its root view and may be null, so every background change checks it first.
     */
    private static Toast AlertToast;
    private static View toastView;
    /**
     * True from onPreExecute until the end of onPostExecute; fntSendmail starts a new task only
     * while it is false, so repeated taps do not post twice.
     */
    private static Boolean isSend=false;
    /**
     * Keeps the latest task so onDestroy can dismiss its progress dialog.
     */
    private sendMail sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // Mantem aceso a tela
        if (appClass.getScreenOn(getBaseContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The same stored color is applied to both the action bar and the layout background.
        int colorRGB = appClass.getColorRGB(getBaseContext());

        act = ContactActivity.this;

        // Pega Actionbar pra trabalhar
        actBar = getSupportActionBar();

        // Habilita botao pra voltar na Action Bar
        actBar.setDisplayShowCustomEnabled(true);
        actBar.setDisplayHomeAsUpEnabled(true);

        actBar.setBackgroundDrawable(new ColorDrawable(colorRGB));

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlViewContact);
        rl.setBackgroundColor(colorRGB);

        // Resolucao
        float pixelsPerOneDp = getResources().getDisplayMetrics().densityDpi / 160f;

        // ------------------------------------------------------------------------
        AlertToast = Toast.makeText(act, "", Toast.LENGTH_LONG);
        // The message TextView is found through android.R.id.message in the toast's default view;
        // it can be null, hence the check before styling.
        TextView toastText = (TextView) AlertToast.getView().findViewById(android.R.id.message);
        // Pega view do Toast
        toastView = AlertToast.getView();
        if(toastText != null) {
            // Define alinhamento de texto no centro
            toastText.setGravity(Gravity.CENTER);
            // Define tamanho da fonte
            toastText.setTextSize(20);
        }
        // Define padding
        int paddingToDp = (int)(10 * pixelsPerOneDp);
        if(toastView != null) toastView.setPadding(paddingToDp, paddingToDp, paddingToDp, paddingToDp);
        // Define posicao que vai aparecer
        int yOffset = (int)(80 * pixelsPerOneDp);
        AlertToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        // ------------------------------------------------------------------------

        ImageButton ctBtnPhone = (ImageButton) findViewById(R.id.ctBtnPhone);
        // The number to dial is stored as the button's tag and read back by callPhone; the text
        // shown below comes from getDefCompanyFone, a separate value from the dialled one.
        ctBtnPhone.setTag(appClass.getDefCompanyFoneCall(getBaseContext()));

        // Telefone da empresa
        TextView ctTxtPhone = (TextView) findViewById(R.id.ctTxtPhone);
        ctTxtPhone.setText(appClass.getDefCompanyFone(getBaseContext()));

        TextView txtCtFormTlt = (TextView) findViewById(R.id.txtCtFormTlt);
        txtCtFormTlt.setText(getResources().getString(R.string.txt_send_mail_form)+" "+appClass.getDefCompany(getBaseContext()));

        // Carrega botao
        btnSendmail = (Button) findViewById(R.id.btnSendmail);

        // Campos de input
        inputCtName = (EditText) findViewById(R.id.inputCtName);
        // Valida nome
        inputCtName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                // Only TAB or ENTER trigger the check, and the key action is not tested, so both
                // the down and up events run it. Returning true consumes the key and keeps focus
                // on the invalid field; a valid name returns false and lets the default key
                // handling go on.
                if (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER ) {
                    String thisName = inputCtName.getText().toString();
                    // teste de campo nome mal preenchido
                    if ((appClass.isName(act.getBaseContext(), thisName) == false) || (TextUtils.isEmpty(thisName))) {
                        String txtError = getResources().getString(R.string.err_invalid)+" "+getResources().getString(R.string.txt_enter_fullname_correctly);
                        // Below API 11 the error text is wrapped in black HTML font; from API 11
                        // the plain string is used.
                        if (Build.VERSION.SDK_INT < 11) {
                            inputCtName.setError(Html.fromHtml("<font color='black'>" + txtError + "</font>"));
                        } else {
                            inputCtName.setError(txtError);
                        }
                        inputCtName.requestFocus();
                        res = true;
                    }
                }
                return res;
            }
        });

        inputCtMail = (EditText) findViewById(R.id.inputCtMail);
        // Valida mail
        inputCtMail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                // Same rule as the name listener, using isValid on the email text.
                if (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER) {
                    String thisMail = inputCtMail.getText().toString();
                    // teste de campo e-mail mal preenchido
                    if ((appClass.isValid(act.getBaseContext(), thisMail) == false) || (TextUtils.isEmpty(thisMail))) {
                        String txtError = getResources().getString(R.string.err_invalid)+" "+getResources().getString(R.string.txt_enter_email_correctly);
                        if (Build.VERSION.SDK_INT < 11) {
                            inputCtMail.setError(Html.fromHtml("<font color='black'>" + txtError + "</font>"));
                        } else {
                            inputCtMail.setError(txtError);
                        }
                        inputCtMail.requestFocus();
                        res = true;
                    }
                }
                return res;
            }
        });

        inputCtPhone = (EditText) findViewById(R.id.inputCtPhone);
        // Mascara para telefones
        inputCtPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        inputCtBody = (EditText) findViewById(R.id.inputCtBody);

        // Limpa campos
        clearInputs();

    }

    /**
     * Disables the button at once; every path that does not start the task re-enables it, and the
     * task path leaves it to onPostExecute. Checks run in the order name, email, message; the
     * phone is never validated, and the first failing field gets the error and focus while later
     * checks are skipped.
     */
    public void fntSendmail(View view) {

        // Desativa botao de envio enquanto envia
        btnSendmail.setEnabled(false);

        // Without a connection no field is validated; only the red no-internet toast is shown.
        if (appClass.haveNetworkConnection(getBaseContext())) {

            String thisName = inputCtName.getText().toString();
            String thisMail = inputCtMail.getText().toString();
            String thisPhone = inputCtPhone.getText().toString();
            String thisMsg = inputCtBody.getText().toString();

            // Verifica nome
            if ((appClass.isName(act.getBaseContext(), thisName) == false) || (TextUtils.isEmpty(thisName))) {
                String txtError = getResources().getString(R.string.err_invalid)+" "+getResources().getString(R.string.txt_enter_fullname_correctly);
                if(Build.VERSION.SDK_INT < 11) {
                    inputCtName.setError(Html.fromHtml("<font color='black'>" + txtError + "</font>"));
                } else {
                    inputCtName.setError(txtError);
                }
                inputCtName.requestFocus();
                btnSendmail.setEnabled(true);
            } else {

                if ((appClass.isValid(act.getBaseContext(), thisMail) == false) || (TextUtils.isEmpty(thisMail))) {
                    String txtError = getResources().getString(R.string.err_invalid)+" "+getResources().getString(R.string.txt_enter_email_correctly);
                    if(Build.VERSION.SDK_INT < 11) {
                        inputCtMail.setError(Html.fromHtml("<font color='black'>" + txtError + "</font>"));
                    } else {
                        inputCtMail.setError(txtError);
                    }
                    inputCtMail.requestFocus();
                    btnSendmail.setEnabled(true);
                } else {
                    if (TextUtils.isEmpty(thisMsg)) {
                        String txtError = getResources().getString(R.string.txt_enter_message_correctly);
                        if(Build.VERSION.SDK_INT < 11) {
                            inputCtBody.setError(Html.fromHtml("<font color='black'>" + txtError + "</font>"));
                        } else {
                            inputCtBody.setError(txtError);
                        }
                        inputCtBody.requestFocus();
                        btnSendmail.setEnabled(true);
                    } else {
                        // esconde keyboard
                        KeyBoardHide();
                        // Se nao esta enviando
                        if(isSend == false) {
                            sendTask = new sendMail();
                            // Argument order name, email, phone, message must match params[0] to
                            // params[3] in doInBackground.
                            sendTask.execute(thisName, thisMail, thisPhone, thisMsg);
                        }
                    }
                }
            }
        } else {
            // esconde keyboard
            KeyBoardHide();
            // The shared toast is reused with a red background for the error.
            AlertToast.setText(act.getResources().getString(R.string.txt_nointernet) );
            if(toastView != null) {
                // Pega view do Toast
                toastView.setBackgroundResource(R.drawable.toast_red);
            }
            AlertToast.setDuration(Toast.LENGTH_LONG);
            AlertToast.show();
            btnSendmail.setEnabled(true);
        }
    }

    public void callPhone(View view) {
        // The tag set in onCreate is trimmed and put in a tel: URI; ACTION_DIAL opens the dialer
        // with the number filled in but does not place the call.
        String mobileNo = view.getTag().toString();

        String uri = "tel:" + mobileNo.trim() ;
        Intent it = new Intent(Intent.ACTION_DIAL);
        it.setData(Uri.parse(uri));
        startActivity(it);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean res = true;
        int id = item.getItemId();

        // The home id belongs to the up arrow enabled in onCreate; finishing the activity returns
        // to the previous screen.
        if (id == android.R.id.home) {
            // Volta pra activity
            finish();
        } else if (id == R.id.action_ct_place) {
            Intent it = new Intent(this,LocationActivity.class);
            startActivity(it);
        } else if (id == R.id.action_ct_call_phone) {
            // Same number as the phone button's tag, dialled the same way as callPhone.
            String mobileNo = appClass.getDefCompanyFoneCall(getBaseContext());

            String uri = "tel:" + mobileNo.trim() ;
            Intent it = new Intent(Intent.ACTION_DIAL);
            it.setData(Uri.parse(uri));
            startActivity(it);
        } else res = super.onOptionsItemSelected(item);

        return res;
    }

    /**
     * Pre-fills name, email and phone from the stored student data, turning the txt_unavailable
     * placeholder (and txt_not_set for email) into an empty field, and always clears the message.
     * It runs after a successful send too, so the form returns to the profile data rather than
     * going blank.
     */
    private void clearInputs() {

        String thisName = appClass.getAlunoName(act.getBaseContext());
        inputCtName.setText((thisName.equalsIgnoreCase(act.getResources().getString(R.string.txt_unavailable)))?"":thisName);

        String thisEmail = appClass.getAlunoEmail(act.getBaseContext());
        inputCtMail.setText((thisEmail.equalsIgnoreCase(act.getResources().getString(R.string.txt_unavailable)) || thisEmail.equalsIgnoreCase(act.getResources().getString(R.string.txt_not_set)))?"":thisEmail);

        String thisPhone = appClass.getAlunoPhone(act.getBaseContext());
        inputCtPhone.setText((thisPhone.equalsIgnoreCase(act.getResources().getString(R.string.txt_unavailable)))?"":thisPhone);

        inputCtBody.getText().clear();

        // Direciona user
        if((!TextUtils.isEmpty(inputCtName.getText().toString()))
                && (TextUtils.isEmpty(inputCtMail.getText().toString()))) {
            inputCtMail.requestFocus();
        }

        if((!TextUtils.isEmpty(inputCtName.getText().toString()))
                && (!TextUtils.isEmpty(inputCtMail.getText().toString())) && (TextUtils.isEmpty(inputCtPhone.getText().toString()))) {
            inputCtPhone.requestFocus();
        }

        if((!TextUtils.isEmpty(inputCtName.getText().toString()))
                && (!TextUtils.isEmpty(inputCtMail.getText().toString())) && (!TextUtils.isEmpty(inputCtPhone.getText().toString()))) {
            inputCtBody.requestFocus();
        }

    }

    // Esconde teclado
    private void KeyBoardHide() {
        // Uses the name field's window token to hide the soft keyboard for this window.
        InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputCtName.getWindowToken(), 0);
    }

    /**
     * Runs the post with String inputs and a Boolean result; onPreExecute and onPostExecute run on
     * the UI thread and doInBackground on a worker thread, which writes msg for onPostExecute to
     * read.
     */
    private class sendMail extends AsyncTask<String, String, Boolean> {

        ProgressDialog mProgressDialog;
        String msg = "";

        @Override
        protected void onPreExecute() {

            // Esta enviando
            isSend = true;
            // Reseta Toast
            if (AlertToast != null) {
                // Cancels any toast still showing so it does not sit over the progress dialog.
                AlertToast.cancel();
            }

            mProgressDialog = new ProgressDialog(ContactActivity.this.act);
            // Not cancelable, so the user cannot close it while the request runs; it is dismissed
            // in onPostExecute or onDestroy.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(act.getResources().getString(R.string.txt_sending_mail));
            mProgressDialog.show();

        }

        @Override
        protected Boolean doInBackground(String... params) {

            HttpClient sendHttpClient = appClass.getNewHttpClient();
            HttpPost sendHttpPost = new HttpPost(appClass.getDefDomain(ContactActivity.this.act.getBaseContext()).replace("http://", "https://")+appClass.lnkSendMail);
            ResponseHandler<String> sendRetrun = new BasicResponseHandler();
            List<NameValuePair> sendPost = new ArrayList<NameValuePair>();

            // Besides the four form values, the post carries a key, device id, token, platform
            // name, app version and install value, all as form fields.
            sendPost.add(new BasicNameValuePair("key", appClass.getDefAPIMail(ContactActivity.this.act.getBaseContext())));

            // enviando UDID
            sendPost.add(new BasicNameValuePair("UDID",appClass.getUDID(ContactActivity.this.act.getBaseContext())));

            // enviando token
            sendPost.add(new BasicNameValuePair("token",appClass.getDefToken(ContactActivity.this.act.getBaseContext())));

            // enviando inputName
            sendPost.add(new BasicNameValuePair("inputName", params[0]));

            // enviando inputEmail
            sendPost.add(new BasicNameValuePair("inputEmail", params[1]));

            // enviando inputPhone
            sendPost.add(new BasicNameValuePair("inputPhone", params[2]));

            // enviando inputMsg
            sendPost.add(new BasicNameValuePair("inputMsg", params[3]));

            // enviando dvType=Android
            sendPost.add(new BasicNameValuePair("dvType","Android"));

            // enviando appVer
            sendPost.add(new BasicNameValuePair("appVer",appClass.getVersionName(ContactActivity.this.act.getBaseContext())));

            // enviando appInstall
            sendPost.add(new BasicNameValuePair("appInstall",appClass.getInstallApp(ContactActivity.this.act.getBaseContext())));

            String sendRequest;
            Boolean ret = false;
            try {
                // Encodes the fields as a UTF-8 URL-encoded form body.
                sendHttpPost.setEntity(new UrlEncodedFormEntity(sendPost, HTTP.UTF_8));
                // BasicResponseHandler returns the body as a String and throws for a status of 300
                // or more, which ends in the catch block.
                sendRequest = sendHttpClient.execute(sendHttpPost, sendRetrun);

                JSONObject syncJSON = new JSONObject(sendRequest);

                // Only a "send" value of "1" (any case) counts as success; any other value gives
                // false but msg is still read.
                if(syncJSON.getString("send").equalsIgnoreCase("1"))
                    ret=true;

                // A missing "msg" key throws, so even a successful send then reports failure with
                // the generic error.
                msg = syncJSON.getString("msg");

                // Se encontra aparelho cadastrado atualiza o celular
                appClass.prefsEditor = appClass.prefs.edit();
                // After a parsed reply, whatever its result, the typed phone is stored as
                // alunoPhone, unless the stored name is the unavailable placeholder, in which case
                // the placeholder is stored.
                appClass.prefsEditor.putString("alunoPhone", (appClass.getAlunoName(act.getBaseContext()).equalsIgnoreCase(act.getResources().getString(R.string.txt_unavailable)))?act.getResources().getString(R.string.txt_unavailable):params[2]);
                appClass.prefsEditor.commit();

            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
                msg = ContactActivity.this.act.getResources().getString(R.string.txt_errorProcessingData);
            } finally {
                // Runs on both paths and releases the request's connection.
                sendHttpPost.abort();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // An empty server message is replaced by the generic error so the toast is never
            // blank.
            if (TextUtils.isEmpty(msg)) {
                msg = ContactActivity.this.act.getResources().getString(R.string.txt_errorProcessingData);
            }
            AlertToast.setText(msg);

            // Success turns the toast green and resets the form; failure turns it red and leaves
            // the inputs so the user can retry.
            if(result==true) {
                if(toastView != null) {
                    // Pega view do Toast
                    toastView.setBackgroundResource(R.drawable.toast_green);
                }
                // Limpa campo
                ContactActivity.this.clearInputs();
            } else {
                if(toastView != null) {
                    // Pega view do Toast
                    toastView.setBackgroundResource(R.drawable.toast_red);
                }
            }

            mProgressDialog.dismiss();
            AlertToast.setDuration(Toast.LENGTH_LONG);
            AlertToast.show();
            // The button is re-enabled and isSend cleared only after the result is shown, allowing
            // the next send.
            btnSendmail.setEnabled(true);
            // Ja enviou
            isSend = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Carrega propaganda
        appClass.interstitial.loadAd(appClass.adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fecha o aviso de envio desta tela
        if (sendTask != null) sendTask.mProgressDialog.dismiss();
        // Exibe propaganda
        if(appClass.interstitial.isLoaded()) {
            appClass.interstitial.show();
        }

    }

}

/*
 * Covers the student login on the on-screen keypad and the training pages it leads to. The tests
 * tap the real KeyboardView, run AsyncTasks in place and idle the main looper, then read toasts,
 * stored student values and started intents. The web screen's shadow records each POST, and fetch
 * replays one over HTTPS to check the page's content. Other tests cover a stored code logging in
 * alone, closing during the check, no network, SSL failures, back navigation and a page opened
 * with no code.
 */
package br.com.dralaza.mobile.movida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTrainingTest {
    /**
     * The URL the training page is expected to be posted to: company domain, training path, and
     * the company token as tk.
     */
    private static final String TRAINING = "https://localhost:8443/app/mytraining?tk=mvd-token-01";

    @Before
    public void startAsMainActivityDoes() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Gives AppClass.prefs the default store, so tests that open a screen without MainActivity
        // still have it set.
        AppClass.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps each digit on the keypad's KeyboardView, as a finger would. */
    static void type(Activity activity, String digits) {
        KeyboardView keypad = (KeyboardView) activity.findViewById(R.id.keyboard_passcode);
        for (char digit : digits.toCharArray())
            for (Keyboard.Key key : keypad.getKeyboard().getKeys())
                if (key.codes[0] == digit) {
                    long now = SystemClock.uptimeMillis();
                    // Touching the key's centre keeps the press inside its bounds.
                    int x = key.x + key.width / 2, y = key.y + key.height / 2;
                    keypad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    // A down and an up at the same point form one tap.
                    keypad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
                }
        // Idling once after all digits lets the screen's posted work, such as the login result,
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowPostingWebView web(Activity activity) {
        // The WebView's shadow is the recording kind, whose lastPostUrl and lastPostData the tests
        // read.
        return Shadow.extract(activity.findViewById(R.id.webView));
    }

    static void storeStudent(String code) {
        // A stored code with the key-pass hidden lets the login run without the keypad.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("alunoCode", code).putBoolean("ShowKeyPass", false).commit();
    }

    /** What the backend stand-in answers at url, as a WebView would ask: a GET, or a POST of postData. */
    static String fetch(String url, String postData) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        if (postData != null) {
            // setDoOutput turns the request into a POST that carries postData; without it the
            // request stays a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status makes getInputStream throw, which fails the test with the IO error.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The training page as MyTraining opens it for a stored student code. */
    static WebActivity openTrainingPage(String code) {
        storeStudent(code);
        // These are the same extras as on the intent the login starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("noCache", true).putExtra("linkOpen", AppClass.lnkMyTraining);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    static int toastBackground() {
        // The resource id the toast's background drawable was created from, which is either green
        // or red.
        return shadowOf(ShadowToast.getLatestToast().getView().getBackground()).getCreatedFromResId();
    }

    @Test
    public void passcodeFromMainMenuOpensTheStudentsTrainingPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyTrainingActivity login = Robolectric.buildActivity(MyTrainingActivity.class, MainActivityTest.click(main, 0)).setup().get();

        // Six digits are typed; the backend accepts this code, while 111111 below is refused.
        type(login, "123456");

        assertEquals("Bem-vindo(a), Ana Souza!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.toast_green, toastBackground());
        assertEquals("Ana Souza", AppClass.getAlunoName(login));
        assertEquals("A1001", AppClass.getAlunoCode(login));
        // The login screen closes itself once the training page is started.
        assertTrue(login.isFinishing());
        WebActivity training = Robolectric.buildActivity(WebActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ShadowPostingWebView page = web(training);
        assertEquals(TRAINING, page.lastPostUrl);
        // The POST body starts with the API key, the student code, this install's id and the app
        // version, in that order.
        assertTrue(page.lastPostData, page.lastPostData.startsWith("key=mvd-api-01&code=A1001&UDID=" + AppClass.getUDID(login) + "&appVer=1.0"));

        // Replays the exact recorded request, checking that what was posted brings back the
        // student's training.
        String html = fetch(page.lastPostUrl, page.lastPostData);
        assertTrue(html, html.contains("Treino A: supino 3x12"));
    }

    @Test
    public void wrongPasscodeShowsTheBackendsMessageInRedAndKeepsTheKeypad() {
        MyTrainingActivity login = Robolectric.buildActivity(MyTrainingActivity.class).setup().get();
        type(login, "111111");

        assertEquals("Código de acesso inválido.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.toast_red, toastBackground());
        // The keypad panel stays visible for another try.
        assertEquals(View.VISIBLE, login.findViewById(R.id.llMyTr).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused code is not stored.
        assertEquals("Indisponível", AppClass.getAlunoCode(login));
    }

    @Test
    public void storedCodeLogsInByItselfWithOp2() {
        storeStudent("A1002");
        MyTrainingActivity login = Robolectric.buildActivity(MyTrainingActivity.class).setup().get();
        // Idling lets the automatic login's result arrive.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bruno Lima", AppClass.getAlunoName(login));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The automatic login also asks for the page without cache.
        assertTrue(next.getBooleanExtra("noCache", false));
    }

    @Test
    public void loginScreenClosedWhileCheckingReleasesItsDialog() {
        storeStudent("A1002");
        // The screen is only created, so the checking dialog is still showing.
        ActivityController<MyTrainingActivity> screen = Robolectric.buildActivity(MyTrainingActivity.class).create();
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());

        screen.destroy();
        // Destroying the screen must dismiss the dialog.
        assertFalse(checking.isShowing());
        // The result that arrives after destruction must not crash.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedCodeWithoutNetworkShowsNoInternet() {
        storeStudent("A1002");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MyTrainingActivity login = Robolectric.buildActivity(MyTrainingActivity.class).setup().get();

        LinearLayout panel = (LinearLayout) login.findViewById(R.id.llMyTr);
        // Without a network the panel holds only the message text, and no page is started.
        assertEquals(1, panel.getChildCount());
        assertEquals("Sem conexão com a internet.", ((TextView) panel.getChildAt(0)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void trainingPageOpensEvaluationAndAsksBeforeLeaving() {
        WebActivity training = openTrainingPage("A1001");

        shadowOf(training).clickMenuItem(R.id.action_evaluation);
        assertEquals("https://localhost:8443/app/myevaluation?tk=mvd-token-01", web(training).lastPostUrl);
        // The first back moves back in the page history to the training POST.
        training.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(TRAINING, web(training).lastPostUrl);

        training.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With no history left, back asks before leaving.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sair do seu treino?", shadowOf(ask).getMessage().toString());
        assertFalse(training.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(training.isFinishing());
    }

    @Test
    public void trainingPageWhoseCertificateKeepsFailingShowsTheOfflinePage() {
        WebActivity training = openTrainingPage("A1001");
        ShadowPostingWebView page = web(training);
        WebView view = (WebView) training.findViewById(R.id.webView);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, TRAINING);

        page.lastPostUrl = null;
        // The first SSL error retries the training POST.
        page.getWebViewClient().onReceivedSslError(view, new SslErrorHandler(), error);
        assertEquals(TRAINING, page.lastPostUrl);

        page.lastPostUrl = null;
        page.getWebViewClient().onReceivedSslError(view, new SslErrorHandler(), error);
        // A second error stops retrying and loads the offline page instead.
        assertNull(page.lastPostUrl);
        // loadData receives the page URL-encoded, so it is decoded before the search.
        assertTrue(Uri.decode(page.getLastLoadData().data).contains("Sem conexão com a internet."));
    }

    @Test
    public void trainingPageWithoutStoredCodeGoesToMyTraining() {
        // The intent has no linkOpen, and no student code is stored.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("noCache", true);
        WebActivity training = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        // The web screen closes itself and starts the login screen instead.
        assertTrue(training.isFinishing());
        assertEquals(MyTrainingActivity.class.getName(), shadowOf(training).getNextStartedActivity().getComponent().getClassName());
    }
}

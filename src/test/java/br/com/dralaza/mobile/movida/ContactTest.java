/*
 * Drives the contact screen opened from the main menu, with AsyncTasks run in place so that sends
 * finish inside the test. The tests cover a successful send that lands in the backend's outbox
 * file, the local validation errors and a refusal from the backend. They also cover closing the
 * screen mid-send, a missing network, and the dial and location actions.
 */
package br.com.dralaza.mobile.movida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private MainActivity main;

    @Before
    public void startFromMainMenu() {
        // Runs each AsyncTask on the calling thread, so background work is done when execute
        // returns and only main-looper posts remain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ContactActivity openContact() {
        // Index 4 of the main menu is the contact button; the intent it starts opens this screen.
        return Robolectric.buildActivity(ContactActivity.class, MainActivityTest.click(main, 4)).setup().get();
    }

    private static EditText field(ContactActivity contact, int id, String text) {
        EditText field = (EditText) contact.findViewById(id);
        // A null text only reads the field.
        if (text != null)
            field.setText(text);
        return field;
    }

    private static void send(ContactActivity contact) {
        contact.findViewById(R.id.btnSendmail).performClick();
        // Idling runs whatever the click posted to the main looper, such as a task's result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedStudentsMessageReachesTheOutbox() throws Exception {
        // The stored student name and e-mail are what the form should start with.
        AppClass.prefs.edit().putString("alunoName", "Ana Souza").putString("alunoEmail", "ana.souza@example.com").commit();
        ContactActivity contact = openContact();
        assertEquals("(11) 5555-0100", ((TextView) contact.findViewById(R.id.ctTxtPhone)).getText().toString());
        assertEquals("Ana Souza", field(contact, R.id.inputCtName, null).getText().toString());
        // nanoTime makes the text unique, so the outbox match cannot come from an earlier run.
        String message = "Quero trancar a matrícula " + System.nanoTime();
        field(contact, R.id.inputCtPhone, "11987654321");
        field(contact, R.id.inputCtBody, message);

        send(contact);

        assertEquals("Mensagem enviada. Obrigado, Ana Souza!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.toast_green, MyTrainingTest.toastBackground());
        // The path is resolved against the directory the tests run in.
        String outbox = new String(Files.readAllBytes(Path.of("stubs/backend/outbox.txt")), StandardCharsets.UTF_8);
        assertTrue(outbox.contains("<ana.souza@example.com> 11987654321\n" + message + "\n"));
        assertEquals("", field(contact, R.id.inputCtBody, null).getText().toString());
        // Only the digits are compared, since the field may show the phone formatted.
        assertEquals("11987654321", field(contact, R.id.inputCtPhone, null).getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void eachInvalidFieldGetsItsErrorAndNothingIsSent() {
        ContactActivity contact = openContact();
        field(contact, R.id.inputCtName, "Ana");
        send(contact);
        // The helper also enters a valid value, so the next send reports the following field.
        assertEquals("Inválido: informe seu nome completo.", field(contact, R.id.inputCtName, "Ana Souza").getError().toString());

        field(contact, R.id.inputCtMail, "ana@");
        send(contact);
        assertEquals("Inválido: informe um e-mail válido.", field(contact, R.id.inputCtMail, "ana@example.com").getError().toString());

        send(contact);
        assertEquals("Escreva sua mensagem.", field(contact, R.id.inputCtBody, null).getError().toString());
        // No toast appeared, since no send result was shown.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void messageTheBackendRefusesShowsItsReasonInRed() {
        ContactActivity contact = openContact();
        field(contact, R.id.inputCtName, "Ana Souza");
        field(contact, R.id.inputCtMail, "ana@example.com");
        // Spaces pass the screen's own checks; the red toast comes from the backend's answer.
        field(contact, R.id.inputCtBody, "   ");
        send(contact);

        assertEquals("Preencha nome, e-mail e mensagem.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.toast_red, MyTrainingTest.toastBackground());
    }

    @Test
    public void screenClosedWhileSendingReleasesItsDialog() {
        ActivityController<ContactActivity> screen = Robolectric.buildActivity(ContactActivity.class, MainActivityTest.click(main, 4)).setup();
        field(screen.get(), R.id.inputCtName, "Ana Souza");
        field(screen.get(), R.id.inputCtMail, "ana@example.com");
        field(screen.get(), R.id.inputCtBody, "   ");
        // Clicked without idling, so the sending dialog is still up.
        screen.get().findViewById(R.id.btnSendmail).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending.isShowing());

        screen.pause().stop().destroy();
        // Destroying the screen must dismiss the dialog, or its window would leak.
        assertFalse(sending.isShowing());
        // Delivers the pending result after destruction, which must not crash.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutNetworkARedToastSaysSo() {
        ContactActivity contact = openContact();
        // With no active network the screen reports it instead of sending.
        shadowOf((ConnectivityManager) contact.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(contact);

        assertEquals("Sem conexão com a internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.toast_red, MyTrainingTest.toastBackground());
    }

    @Test
    public void phoneButtonAndMenusDialTheCompanyAndOpenLocation() {
        ContactActivity contact = openContact();
        contact.findViewById(R.id.ctBtnPhone).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialed number is the company's call value, digits only.
        assertEquals("tel:1155550100", dial.getDataString());

        shadowOf(contact).clickMenuItem(R.id.action_ct_call_phone);
        assertEquals("tel:1155550100", shadowOf(contact).getNextStartedActivity().getDataString());

        shadowOf(contact).clickMenuItem(R.id.action_ct_place);
        assertEquals(LocationActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
    }
}

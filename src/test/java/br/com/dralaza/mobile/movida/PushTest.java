/*
 * Robolectric tests of MainActivity's push handling: startup registers the device with the
 * backend, a refused registration stores no id, and a push message becomes a status-bar
 * notification and then a one-time dialog on the next resume. AsyncTask work runs inline, so
 * registration has finished by the time setup() returns.
 */
package br.com.dralaza.mobile.movida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import br.com.dralaza.mobile.movida.util.AndroidSystemUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void runTasksInPlace() {
        // Runs each AsyncTask's background work synchronously on the calling thread, so its
        // results are in place before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void startRegistersTheDeviceWithTheBackend() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        String regId = AndroidSystemUtil.getRegistrationId(main);
        assertFalse(regId.isEmpty());
        // This is the same "UDID regId packageName" line that Backend.registerDevice appends to
        // devices.txt, and the path below is relative to the working directory.
        String device = AppClass.getUDID(main) + " " + regId + " br.com.dralaza.mobile.movida";
        assertTrue(Files.readAllLines(Path.of("stubs/backend/devices.txt")).contains(device));
    }

    @Test
    public void refusedRegistrationStoresNothing() {
        String link = AppClass.lnkCtrlGcm;
        // Backend.form reads the query before the body and keeps the first value of a name, so
        // this token=revoked wins over any token sent in the body.
        AppClass.lnkCtrlGcm = link + "?token=revoked";
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("", AndroidSystemUtil.getRegistrationId(main));
        } finally {
            AppClass.lnkCtrlGcm = link;
        }
    }

    @Test
    public void pushMessageShowsOnceOnNextResumeAndLeavesTheStatusBar() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Package and category limit the broadcast to this app's receivers, and idling the main
        // looper then delivers it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", "Aula de spinning cancelada hoje."));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        main.pause().resume();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aula de spinning cancelada hoje.", shadowOf(shown).getMessage().toString());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        shown.dismiss();
        main.pause().resume();
        // Getting back the same dialog instance shows that the second resume opened nothing new,
        // so the message is shown only once.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }
}

/*
 * Checks the main menu screen: the defaults written on first start, the order of the buttons and
 * the intents each one starts. It also checks the question asked before back ends the app, and
 * that the ScreenOn preference is applied on resume. The click helper is shared with the other
 * test classes so they reach each screen as a user would.
 */
package br.com.dralaza.mobile.movida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void runTasksInPlace() {
        // AsyncTasks run in place, as in the other test classes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void firstStartWritesDefaultsAndAboutButtonOpensAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // On first start the student values hold the unavailable text and the version is 1.0. The
        // key-pass is shown and company 1 is selected.
        assertEquals("Indisponível", prefs.getString("alunoCode", null));
        assertEquals("1.0", prefs.getString("version", null));
        assertTrue(prefs.getBoolean("ShowKeyPass", false));
        assertEquals(1, prefs.getInt("selCompany", 0));
        // The ad area starts hidden.
        assertEquals(View.GONE, main.findViewById(R.id.llAdView).getVisibility());

        Intent next = click(main, 5);
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Movida Versão 1.0", ((TextView) about.findViewById(R.id.txtAboutApp)).getText().toString());
    }

    /** Clicks the main menu's button at that index and returns the screen it starts. */
    static Intent click(MainActivity main, int button) {
        ((ViewGroup) main.findViewById(R.id.llAdView).getParent()).getChildAt(button).performClick();
        // The buttons are children of llAdView's parent, so the index counts every child there.
        // Returns the next started intent, or null if the click started none.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MyTrainingActivity.class.getName(), click(main, 0).getComponent().getClassName());
        Intent activities = click(main, 1);
        assertEquals(WebActivity.class.getName(), activities.getComponent().getClassName());
        // Buttons 1 and 2 both open WebActivity and are told apart by the linkOpen extra.
        assertEquals("Atividades", activities.getStringExtra("tltName"));
        assertEquals(AppClass.lnkActivities, activities.getStringExtra("linkOpen"));
        assertEquals(AppClass.lnkHours, click(main, 2).getStringExtra("linkOpen"));
        assertEquals(ContactActivity.class.getName(), click(main, 4).getComponent().getClassName());

        Intent location = click(main, 3);
        assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
        LocationActivity place = Robolectric.buildActivity(LocationActivity.class, location).setup().get();
        assertEquals("Rua das Flores, 100 - São Paulo - SP", ((TextView) place.findViewById(R.id.txtLocAddress)).getText().toString());
        place.openMap(null);
        // Uri.encode turns spaces into %20, the comma into %2C and the ã into its UTF-8 bytes
        // %C3%A3.
        assertEquals("geo:0,0?q=Academia%20Movida%2C%20Rua%20das%20Flores%2C%20100%20-%20S%C3%A3o%20Paulo%20-%20SP",
                shadowOf(place).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAsksBeforeEndingTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Encerrar o Movida?", shadowOf(ask).getMessage().toString());
        // Negative dismisses the dialog and the app stays; idling runs the click's posted work
        // before the check.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Positive finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void screenOnKeepsTheScreenOn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        int flags = main.get().getWindow().getAttributes().flags;
        // The keep-screen-on flag is clear while ScreenOn is unset.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppClass.prefs.edit().putBoolean("ScreenOn", true).commit();
        // Pausing and resuming makes the activity read the preference again.
        main.pause().resume();
        flags = main.get().getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

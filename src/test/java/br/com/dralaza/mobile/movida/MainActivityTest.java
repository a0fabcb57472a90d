package br.com.dralaza.mobile.movida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void firstStartWritesDefaultsAndAboutButtonOpensAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("Indisponível", prefs.getString("alunoCode", null));
        assertEquals("1.0", prefs.getString("version", null));
        assertTrue(prefs.getBoolean("ShowKeyPass", false));
        assertEquals(1, prefs.getInt("selCompany", 0));

        ViewGroup menu = (ViewGroup) main.findViewById(R.id.llAdView).getParent();
        menu.getChildAt(5).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Movida Versão 1.0", ((TextView) about.findViewById(R.id.txtAboutApp)).getText().toString());
    }
}

/*
 * Stand-in for appcompat's ActionBarActivity (appcompat is not on Maven Central): an Activity whose
 * support action bar hands each call on to the platform action bar of the window.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
    public ActionBar getSupportActionBar() {
        // If the window has no action bar, this gives a wrapper whose calls throw, unlike
        // appcompat, which returns null.
        return new ActionBar(getActionBar());
    }
}

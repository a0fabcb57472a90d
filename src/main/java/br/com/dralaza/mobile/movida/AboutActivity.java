/*
 * Sets up the about screen from the selected company's settings in AppClass. The action bar and
 * the llAbout layout take the company color. One text shows the app name, the version label and
 * the installed version name, and another shows the company name.
 */
package br.com.dralaza.mobile.movida;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and version and the company.
 */
public class AboutActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Read once and used for both the action bar and the layout, so the two match.
		int colorRGB = AppClass.getColorRGB(getBaseContext());
		ActionBar actBar = getSupportActionBar();
		actBar.setDisplayHomeAsUpEnabled(true);
		actBar.setBackgroundDrawable(new ColorDrawable(colorRGB));
		findViewById(R.id.llAbout).setBackgroundColor(colorRGB);

		((TextView) findViewById(R.id.txtAboutApp)).setText(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.txt_version) + " " + AppClass.getVersionName(getBaseContext()));
		((TextView) findViewById(R.id.txtAboutCompany)).setText(AppClass.getDefCompany(getBaseContext()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.exit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow and the exit menu's close item both only finish this screen; any other item
		// falls through to the superclass.
		if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_close) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

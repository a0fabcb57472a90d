/*
 * Shows the selected company's name and address on a screen tinted with the company color. openMap
 * sends both as one search query to whatever app handles geo URIs. The up arrow and the close item
 * finish the screen.
 */
package br.com.dralaza.mobile.movida;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the company's name and address and opens them in the maps app.
 */
public class LocationActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		int colorRGB = AppClass.getColorRGB(getBaseContext());
		ActionBar actBar = getSupportActionBar();
		actBar.setDisplayHomeAsUpEnabled(true);
		actBar.setBackgroundDrawable(new ColorDrawable(colorRGB));
		findViewById(R.id.llLocation).setBackgroundColor(colorRGB);

		((TextView) findViewById(R.id.txtLocName)).setText(AppClass.getDefCompany(getBaseContext()));
		((TextView) findViewById(R.id.txtLocAddress)).setText(AppClass.getDefCompanyAddress(getBaseContext()));
	}

	public void openMap(View view) {
		// The name and address are joined by a comma and a space; this is the text the maps search
		// receives.
		String place = AppClass.getDefCompany(getBaseContext()) + ", " + AppClass.getDefCompanyAddress(getBaseContext());
		// 0,0 fixes no point, so only the query counts. Uri.encode escapes it: a space becomes
		// %20, a comma %2C and ã %C3%A3.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(place))));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.exit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both items only finish the screen; other items go to the superclass.
		if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_close) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

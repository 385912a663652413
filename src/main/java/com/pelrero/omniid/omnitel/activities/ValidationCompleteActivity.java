/*
 * Shows the final activation screen. On creation it records in the shared preferences that first
 * boot is done and reads the config row through DB. It then fills the notice from an HTML string
 * resource and makes the continue button open MainAppActivity.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.MainAppActivity;
import com.pelrero.omniid.omnitel.R;

public class ValidationCompleteActivity extends AppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_complete_activity);

		// Saugoti, kad buvo atliktas pirmas paleidimas
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("firstBoot", false);
		// commit writes synchronously, so the flag is stored before the rest of onCreate runs.
		editor.commit();

		// The cursor is read without moving it, so getConfig must return it already positioned on
		// the config row.
		Cursor configRow = DB.getInstance().getConfig();
		int loyaltyId = configRow.getInt(configRow.getColumnIndex("loyalty_id"));
		configRow.close();

		((TextView) findViewById(R.id.notice)).setText(Html.fromHtml(getString(R.string.notice_card_is_activated)));

		((Button) findViewById(R.id.btnContinue)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish is never called, so this screen stays on the back stack beneath
				// MainAppActivity.
				startActivity(new Intent(getBaseContext(), MainAppActivity.class));
			}
		});
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void setupToolbar() {

	}
}

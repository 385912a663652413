/*
 * Shows a no-network screen and, whenever it resumes with a working connection, reopens
 * MainActivity and closes itself.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.R;

public class NoNetworkActivity extends AppActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_network_activity);
	}

	@Override
	public void onResume() {
		super.onResume();

		// try to proceed
		if(validateNetworkConnection()) {
			// MainActivity's onResume starts the validation task again, which picks the next
			// screen.
			startActivity(new Intent(getBaseContext(), MainActivity.class));
			// Finishing removes this screen from the back stack.
			finish();
		}
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void setupToolbar() { }
}

/*
 * Shows a static wrong-operator screen from its layout, with no toolbar setup and no actions of
 * its own.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.os.Bundle;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.R;

public class WrongOperatorActivity extends AppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wrong_operator_activity);
	}

	@Override
	protected void setupToolbar() {

	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}

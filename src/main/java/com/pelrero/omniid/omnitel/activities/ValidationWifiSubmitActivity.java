/*
 * Takes the activation code sent to the number stored by ValidationWifiActivity and confirms it
 * with the web service. onCreate reads that number from config, shows it in the instructions and
 * limits the code field to six digits. Continue runs ValidationTask, which confirms the code and
 * then checks the identity through the inherited validateIdentity. The task maps the outcome to
 * its own result codes, and onValidationTaskComplete routes each code to an alert or to another
 * screen. Back always returns to the phone entry screen.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.WS;
import com.pelrero.omniid.omnitel.activities.todo.ActivationActivity;

import org.json.JSONObject;

public class ValidationWifiSubmitActivity extends AppActivity {

	/**
	 * Local number without prefix, loaded from config in onCreate; it is used both for display and
	 * for the service call.
	 */
	private String mPhoneNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_wifi_submit_activity);

		((Button) findViewById(R.id.btnContinue)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onContinueClicked();
			}
		});

		// Relies on getConfig returning a cursor already on the config row, since it is read
		// without moving.
		Cursor configRow = DB.getInstance().getConfig();
		mPhoneNumber = configRow.getString(configRow.getColumnIndex("phone"));
		configRow.close();

		TextView instr = (TextView) findViewById(R.id.txtActivationCode);
		// Splits the number after three digits, so "61234567" shows as "612 34567". The previous
		// screen only stores numbers of at least 4 digits, so substring(0, 3) has enough
		// characters.
		instr.setText(instr.getText().toString()
				.replace("#phone#", mPhoneNumber.substring(0, 3) + " " + mPhoneNumber.substring(3)));

		((EditText) findViewById(R.id.editPhoneCode)).setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(6),
				DigitsKeyListener.getInstance()
		});
	}

	@Override
	protected void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.title_activation));
		addHomeArrow(toolbar);
	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	public void onContinueClicked() {
		Editable activationCode = ((EditText) findViewById(R.id.editPhoneCode)).getText();

		// The filter caps input at six digits, so only a shorter code is rejected here.
		if (activationCode.length() < 6) {
			showAlert(getString(R.string.validation_wrong_code));
		} else {
			showProgress(getString(R.string.progress_loading));
			new ValidationTask().execute(mPhoneNumber, activationCode.toString());
		}
	}

	@Override
	public void onBackPressed() {
		// No super call, so the default back handling is replaced by opening the phone entry
		// screen again.
		startActivity(new Intent(getBaseContext(), ValidationWifiActivity.class));
	}

	/**
	 * Result codes passed from doInBackground to onValidationTaskComplete; their values only need
	 * to be distinct.
	 */
	private class ValidationTask extends AsyncTask<String, Void, Integer> {
		public static final int RESULT_OK = 1;
		public static final int RESULT_ERROR = 0;
		public static final int RESULT_BLOCKED = 2;
		public static final int RESULT_VALIDATION_WRONG_CODE = 6;
		public static final int RESULT_NOT_ACTIVATED = 3;
		public static final int RESULT_INCOMPLETE = 4;
		public static final int RESULT_UPGRADE = 5;

		@Override
		protected void onCancelled() {
			// A cancelled task is reported as a generic error.
			onValidationTaskComplete(RESULT_ERROR);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onValidationTaskComplete(result);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				JSONObject response = WS.getInstance(ValidationWifiSubmitActivity.this)
						.confirmActivationCode(params[0], params[1]);

				if (response.getInt("success") == 1) {
					ContentValues settings = new ContentValues();
					settings.put("phone", params[0]);
					// The confirmed number is written back to phone before the identity check
					// reads it from config again.
					DB.getInstance().updateConfig(settings);
				} else {
					return RESULT_ERROR;
				}

				Cursor configRow = DB.getInstance().getConfig();
				// validateIdentity runs on this background thread, which keeps its work off the UI
				// thread.
				int wsResult = validateIdentity(configRow.getString(configRow.getColumnIndex("phone")), 0);
				configRow.close();
				// Map the identity check result to this task's result codes
				switch (wsResult){
					case IDENTITY_VALIDATION_ERROR:
						return RESULT_ERROR;
					case IDENTITY_VALIDATION_BLOCKED:
						return RESULT_BLOCKED;
					case IDENTITY_VALIDATION_NOT_ACTIVATED:
						return RESULT_NOT_ACTIVATED;
					case PROFILE_VALIDATION_ERROR:
						return RESULT_ERROR;
					case PROFILE_VALIDATION_INCOMPLETE:
						return RESULT_INCOMPLETE;
					case PROFILE_VALIDATION_UPGRADE:
						return RESULT_UPGRADE;
					// Any value not listed above counts as success.
					default:
						return RESULT_OK;
				}


			} catch (Exception e) {
				// Network, JSON or database failures all end as RESULT_ERROR.
				return RESULT_ERROR;
			}
		}
	}

	/**
	 * There is no default branch, so an unknown code only hides the progress.
	 */
	public void onValidationTaskComplete(int result) {
		hideProgress();

		switch (result) {
			case ValidationTask.RESULT_BLOCKED:
				startActivity(new Intent(getBaseContext(), BlockedActivity.class));
				break;
			case ValidationTask.RESULT_ERROR:
				showAlert(getString(R.string.error_data_submit));
				break;
			case ValidationTask.RESULT_NOT_ACTIVATED:
				startActivity(new Intent(getBaseContext(), ActivationActivity.class));
				break;
			case ValidationTask.RESULT_INCOMPLETE:
				startActivity(new Intent(getBaseContext(), ValidationCompleteActivity.class));
				// Only the incomplete path sets a custom transition animation.
				overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right);
				break;
			case ValidationTask.RESULT_OK:
				// Atnaujinti validavimo aktyvacijos busena
				ContentValues settings = new ContentValues();
				// Clearing activate replaces the number ValidationWifiActivity stored there once
				// the identity checks pass.
				settings.put("activate", "");
				DB.getInstance().updateConfig(settings);
				startActivity(new Intent(getBaseContext(), ValidationCompleteActivity.class));
				break;
			case ValidationTask.RESULT_UPGRADE:
				startActivity(new Intent(getBaseContext(), LoyaltyUpgradeActivity.class));
				break;
			case ValidationTask.RESULT_VALIDATION_WRONG_CODE:
				showAlert(getString(R.string.validation_wrong_code));
				break;
		}
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}

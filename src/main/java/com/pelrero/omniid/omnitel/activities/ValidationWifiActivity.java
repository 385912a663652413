/*
 * Asks for a phone number and sends its local part to the web service to request an activation
 * code. The field starts with a fixed "+370" prefix, and a text watcher puts the prefix back
 * whenever it is deleted. Continue checks the length, shows progress and runs ValidationTask off
 * the UI thread. The task stores the number in the config row. onValidationTaskComplete then
 * either shows the error or opens ValidationWifiSubmitActivity.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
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

import org.json.JSONObject;

public class ValidationWifiActivity extends AppActivity {
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Caps the whole field including the prefix: "+370" takes 4 characters, which leaves 8 for the
	 * local number.
	 */
	public static final int INPUT_LENGTH = 12;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_wifi_activity);

		((Button) findViewById(R.id.btnContinue)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onContinueClicked();
			}
		});

		final EditText editPhoneCode = (EditText) findViewById(R.id.editPhoneCode);
		editPhoneCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(INPUT_LENGTH) });

		editPhoneCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keep the country prefix in place
				if (s.length() <= 3) {
					// Deleting into the prefix, such as leaving "+37" (3 characters), resets the
					// field. The setText call fires this watcher again, but the length is then 4,
					// so it does not loop.
					editPhoneCode.setText("+370");
					editPhoneCode.setSelection(editPhoneCode.length());
				}
			}
		});
		// This also triggers the watcher, which leaves the 4-character prefix as it is.
		editPhoneCode.setText("+370");
		editPhoneCode.setSelection(editPhoneCode.length());
	}

	@Override
	protected void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		title.setText(getString(R.string.title_activation));
	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggling the soft keyboard on resume brings it up for typing without a tap on the field.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	public void onContinueClicked() {
		Editable phoneCode = ((EditText) findViewById(R.id.editPhoneCode)).getText();

		// The length includes the prefix, so "+3701234" (8 characters) is the shortest input
		// accepted.
		if (phoneCode.length() < 8) {
			showAlert(getString(R.string.validation_phone_length));
		} else {
			showProgress(getString(R.string.progress_loading));
			// substring(4) drops "+370", so "+37061234567" sends "61234567" to the task.
			new ValidationTask().execute(phoneCode.toString().substring(4));
		}
	}

	/**
	 * Returns null on success or an error message otherwise. Both onPostExecute and onCancelled
	 * run on the UI thread and report through onValidationTaskComplete.
	 */
	private class ValidationTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onCancelled() {
			onValidationTaskComplete(getString(R.string.error_data_submit));
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			onValidationTaskComplete(errorMessage);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject response = WS.getInstance(ValidationWifiActivity.this).generateCode(params[0]);

				// Any other success value, or any exception such as a missing key, becomes the
				// same generic submit error.
				if (response.getInt("success") == 1) {
					ContentValues settings = new ContentValues();
					settings.put("phone", params[0]);
					// The local number is stored as both phone and activate. The submit screen
					// later reads phone back, and it clears activate on success.
					settings.put("activate", params[0]);
					DB.getInstance().updateConfig(settings);
				} else {
					return getString(R.string.error_data_submit);
				}
			} catch (Exception e) {
				return getString(R.string.error_data_submit);
			}
			return null;
		}
	}

	/**
	 * Progress is hidden first, so it disappears on every outcome, including cancellation.
	 */
	public void onValidationTaskComplete(String errorMessage) {
		hideProgress();

		if (errorMessage != null) {
			showAlert(errorMessage);
		} else {
			startActivity(new Intent(getBaseContext(), ValidationWifiSubmitActivity.class));
		}
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}

package com.pelrero.omniid.omnitel.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.c2dm.C2DMessaging;
import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.MainAppActivity;
import com.pelrero.omniid.omnitel.Network;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.todo.ActivationActivity;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppActivity {

	public static final String TAG = "MainActivity";

	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes. It serves both as the minimum time between provider
	 * updates and as the age gap in isBetterLocation beyond which timing alone decides.
	 */
	public static final int LOCATION_UPDATE_FREQUENCY = 1000 * 60 * 5;

	/**
	 * Shared by every instance. latitude and longitude keep these defaults until updateLocation
	 * accepts its first fix, then change only together with location.
	 */
	public static Location location;
	public static double latitude = 54.687554;
	public static double longitude = 25.280612;

	private LocationManager locationManager;
	private List<String> locationProviders;
	private LocationListener locationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If any of the three permissions is missing, onCreate stops before setContentView and
		// before locationManager is assigned. onStop relies on that null.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.main_activity);

		// location updates
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With false, disabled providers are listed too, and each one is registered below.
		locationProviders = locationManager.getProviders(false);

		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				updateLocation(location);
			}

			@Override
			public void onProviderDisabled(final String provider) {
				// not used
			}

			@Override
			public void onProviderEnabled(final String provider) {
				// not used
			}

			@Override
			public void onStatusChanged(final String provider, final int status, final Bundle extras) {
				// not used
			}
		};

		// Seeding from the last known fix gives a value before the first callback. A minimum
		// distance of 0 means only time throttles updates.
		for (final String locationProvider : locationProviders) {
			final Location loc = locationManager.getLastKnownLocation(locationProvider);
			if(loc != null)
				updateLocation(loc);

			locationManager.requestLocationUpdates(locationProvider, LOCATION_UPDATE_FREQUENCY, 0, locationListener);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if(locationManager != null)
			locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// onStop removed the updates: each provider is registered again.
		if(locationManager != null)
			for (final String locationProvider : locationProviders)
				locationManager.requestLocationUpdates(locationProvider, LOCATION_UPDATE_FREQUENCY, 0, locationListener);
	}

	public static void updateLocation(final Location loc) {
		if (isBetterLocation(loc, location)) {
			location  = loc;
			latitude  = loc.getLatitude();
			longitude = loc.getLongitude();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from any screen started below validates again.
		new ValidationTask().execute();
	}

	public void onValidationTaskFinished(final Integer result) {
		Log.d(TAG, "validation result: " + result);

		// register to c2dm if needed
		final Cursor config = DB.getInstance().getConfig();
		if(Utils.getCursorString(config, "device_token").equalsIgnoreCase(""))
			C2DMessaging.register(getBaseContext(), "push-sender@example.com");
		config.close();

		// Push registration happens before this check, so it is attempted even when no screen is
		// started.
		if (!isRunning)
			return;

		// start proper activity
		switch (result) {
			case ValidationTask.VALIDATION_RESULT_ERROR:
				startActivity(new Intent(getBaseContext(), ErrorActivity.class));
				break;

			case ValidationTask.VALIDATION_RESULT_NOT_ACTIVATED:
				startActivity(new Intent(getBaseContext(), ActivationActivity.class));
				break;

			case ValidationTask.VALIDATION_RESULT_WIFI_ACTIVATION:
				startActivity(new Intent(getBaseContext(), ValidationWifiActivity.class));
				break;

			case ValidationTask.VALIDATION_RESULT_WIFI_ACTIVATION_SUBMIT:
				startActivity(new Intent(getBaseContext(), ValidationWifiSubmitActivity.class));
				break;

			case ValidationTask.VALIDATION_RESULT_NO_NETWORK:
				startActivity(new Intent(getBaseContext(), NoNetworkActivity.class));
				break;

			case ValidationTask.VALIDATION_RESULT_NO_OFFERS:
				startActivity(new Intent(getBaseContext(), BlockedActivity.class));
				break;

			case ValidationTask.VALIDATION_RESULT_WRONG_OPERATOR:
				startActivity(new Intent(getBaseContext(), WrongOperatorActivity.class));
				break;

			case ValidationTask.VALIDATION_RESULT_PROFILE_INCOMPLETE:
				startActivity(new Intent(getBaseContext(), ValidationCompleteActivity.class));
				overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right);
				break;

			case ValidationTask.VALIDATION_RESULT_LOYALTY_UPGRADE:
				startActivity(new Intent(getBaseContext(), LoyaltyUpgradeActivity.class));
				break;

			case ValidationTask.VALIDATION_RESULT_LICENCE_AGREEMENT:
				startActivity(new Intent(getBaseContext(), LicenceAgreementActivity.class));
				break;

			// Preference names are case-sensitive, so "OmniID" and the "omniid" file read in
			// freshSetup are separate files.
			case ValidationTask.VALIDATION_RESULT_OK:
				// 1. first offers screen
				if(getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE).getBoolean("firstBoot", true))
					startActivity(new Intent(getBaseContext(), ValidationCompleteActivity.class));
				else
				{
					// 2. main app flow
					final Intent i = new Intent(getBaseContext(), MainAppActivity.class);

					// check for incoming promotions
					if(getIntent().hasExtra("promotion_id"))
						i.putExtra("promotion_id", getIntent().getIntExtra("promotion_id", 0));

					startActivity(i);
				}
				break;
		}
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void setupToolbar() { }

	/**
	 * determines whether one Location reading is better than the current Location fix
	 *
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected static boolean isBetterLocation(final Location location, final Location currentBestLocation) {
		// With no current fix, any reading is accepted.
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		final long timeDelta = location.getTime() - currentBestLocation.getTime();

		// A fix 6 minutes newer (timeDelta 360000) wins whatever its accuracy. One 6 minutes older
		// always loses.
		final boolean isSignificantlyNewer = timeDelta > LOCATION_UPDATE_FREQUENCY;
		final boolean isSignificantlyOlder = timeDelta < -LOCATION_UPDATE_FREQUENCY;
		final boolean isNewer = timeDelta > 0;

		// If it's been more than five minutes since the current location, use
		// the new location
		if (isSignificantlyNewer) {
			return true;
		}
		// If the new location is more than five minutes older, it must be worse
		else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		// Worse by more than 200 (in the units of getAccuracy) blocks even a newer fix from the
		// same provider.
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		}

		else if (isNewer && !isLessAccurate) {
			return true;
		}

		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}

		return false;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(final String provider1, final String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Background task for user's validation. Checks network connectivity and
	 * the web service response.
	 */
	private class ValidationTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * onValidationTaskFinished switches on these codes. A value it does not list starts no
		 * screen.
		 */
		public static final int VALIDATION_RESULT_ERROR					= 0;
		public static final int VALIDATION_RESULT_OK 					= 1;
		public static final int VALIDATION_RESULT_WRONG_OPERATOR 		= 2;
		public static final int VALIDATION_RESULT_NO_NETWORK 			= 3;
		public static final int VALIDATION_RESULT_WIFI_ACTIVATION 		= 4;
		public static final int VALIDATION_RESULT_WIFI_ACTIVATION_SUBMIT= 5;
		public static final int VALIDATION_RESULT_NO_OFFERS 			= 6;
		public static final int VALIDATION_RESULT_NOT_ACTIVATED 		= 7;
		public static final int VALIDATION_RESULT_LOYALTY_UPGRADE 		= 8;
		public static final int VALIDATION_RESULT_PROFILE_INCOMPLETE 	= 9;
		public static final int VALIDATION_RESULT_LICENCE_AGREEMENT 	= 10;

		@Override
		protected Integer doInBackground(final Void ... params) {

			// check if operator is correct
			if(!validateOperator())
				return VALIDATION_RESULT_WRONG_OPERATOR;

			final Cursor c = DB.getInstance().getConfig();
			startManagingCursor(c);

			// Any exception not caught by the inner blocks becomes VALIDATION_RESULT_ERROR, while
			// web-service failures inside them become VALIDATION_RESULT_OK.
			try {
				// check for omni identifier
				if(c == null || c.getCount() <= 0 || c.isNull(c.getColumnIndex("omniid"))) {
					// fresh install
					return freshSetup();
				}

				// check network connection
				if(!validateNetworkConnection())
					return VALIDATION_RESULT_OK;

				// activation is pending submission
				if(c != null && c.getCount() > 0 && !c.isNull(c.getColumnIndex("activate")) && c.getString(c.getColumnIndex("activate")).length() > 0)
					return VALIDATION_RESULT_WIFI_ACTIVATION_SUBMIT;

				// On WiFi this stays 0, and validateIdentity receives 0.
				long ots = 0;

				// on WiFi the identifier lookup is skipped
				if(!Network.isWifi(MainActivity.this)) { // GPRS / 2G / 3G / 4G / other
					String msisdn = null;
					try {
						// A failed or throwing msisdn lookup lets an already set-up device
						// continue as OK.
						final JSONObject msisdnRequest = getWebService().getMsisdn();
						if(msisdnRequest.getInt("success") == 1)
							msisdn = msisdnRequest.getString("msisdn");
						else { // msisdn lookup failed
							return VALIDATION_RESULT_OK;
						}
					}
					catch (Exception ex) {
						// msisdn lookup failed for some reason
						return VALIDATION_RESULT_OK;
					}

					try {
						// get identifier from web service
						final JSONObject otsRequest = getWebService().getIdentifier(msisdn);
						if(otsRequest.getInt("success") == 1) {
							// Only a success response replaces the 0 default.
							ots = otsRequest.getLong("identifier");
						}
						else {
							// error code 3: device is not activated
							if(otsRequest.getInt("error_code") == 3) {
								// save new device and go to activation screen
								DB.getInstance().create();

								// store msisdn
								final ContentValues values = new ContentValues();
								values.put("phone", msisdn);
								DB.getInstance().updateConfig(values);

								// show activation screen
								return VALIDATION_RESULT_NOT_ACTIVATED;
							}

							// something else happened. next validation step depends on the presence of identifier in DB.
							else {
								// id exists, go to main app / id not exists, go to error activity
								if(!Utils.getCursorString(c, "omniid").equalsIgnoreCase("")) {
									// On other error codes, a stored identifier keeps the user in
									// the app.
									return VALIDATION_RESULT_OK;
								}
								else
									return VALIDATION_RESULT_ERROR;
							}
						}
					}
					catch (Exception ex) {
						Log.d(TAG, "Validation Exception: " + ex.toString());
						return VALIDATION_RESULT_OK;
					}

					// compare stored identifier with the one from web service
					if(c.getLong(c.getColumnIndex("omniid")) != ots) {
						// The stored and returned identifiers differ, so the config is recreated
						// and the fresh-install flow runs.
						Log.d(TAG, "identity mismatch restart process config: " + String.valueOf(c.getLong(c.getColumnIndex("loyalty_id"))) +" WS: " + String.valueOf(ots));
						// something went wrong with identifiers
						DB.getInstance().create();
						return freshSetup();
					}
				}

				// map identity validation codes to validation results
				switch(validateIdentity(c.getString(c.getColumnIndex("phone")), ots)) {
					// Here an identity error and a blocked identity both mean no offers, while
					// freshSetup maps an identity error to an error. Unlisted codes fall to OK.
					case IDENTITY_VALIDATION_ERROR:
					case IDENTITY_VALIDATION_BLOCKED:
						return VALIDATION_RESULT_NO_OFFERS;
					case IDENTITY_VALIDATION_NOT_ACTIVATED:
						return VALIDATION_RESULT_NOT_ACTIVATED;
					case PROFILE_VALIDATION_ERROR:
						return VALIDATION_RESULT_ERROR;
					case PROFILE_VALIDATION_INCOMPLETE:
						return VALIDATION_RESULT_PROFILE_INCOMPLETE;
					case PROFILE_VALIDATION_UPGRADE:
						return VALIDATION_RESULT_LOYALTY_UPGRADE;
					default:
						return VALIDATION_RESULT_OK;
				}
			}
			catch (Exception ex) {
				return VALIDATION_RESULT_ERROR;
			}
			finally {
				stopManagingCursor(c);
				c.close();
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task is reported as an error, so the error screen still opens.
			onValidationTaskFinished(VALIDATION_RESULT_ERROR);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			onValidationTaskFinished(result);
		}

		/**
		 * validation flow for fresh install
		 * @return result
		 */
		protected int freshSetup() {
			// Queries the config again, because the caller's cursor may come from before
			// DB.getInstance().create().
			final Cursor c = DB.getInstance().getConfig();
			startManagingCursor(c);

			final ContentValues values = new ContentValues();

			// check network connection
			if(!validateNetworkConnection())
				return VALIDATION_RESULT_NO_NETWORK;

			// 1. Licence Agreement Screen
			if(!getSharedPreferences("omniid", MODE_PRIVATE).getBoolean("licence_agreement", false))
				return VALIDATION_RESULT_LICENCE_AGREEMENT;

			// 2. activation is pending submission
			if(c != null && c.getCount() > 0 && !c.isNull(c.getColumnIndex("activate")) && c.getString(c.getColumnIndex("activate")).length() > 0)
				return VALIDATION_RESULT_WIFI_ACTIVATION_SUBMIT;

			// 3. handling WiFi data connection
			if(Network.isWifi(MainActivity.this))
				return VALIDATION_RESULT_WIFI_ACTIVATION;

			// 4. GPRS / 2G / 3G / 4G / other
			String msisdn = null;
			// Checks in order: network, licence, pending activation, WiFi, then msisdn lookup. The
			// first match decides.
			try {
				final JSONObject msisdnRequest = getWebService().getMsisdn();
				if(msisdnRequest.getInt("success") == 1)
					msisdn = msisdnRequest.getString("msisdn");
				else { // msisdn lookup failed
					// Wifi Activation Screen
					return VALIDATION_RESULT_WIFI_ACTIVATION;
				}
			}
			catch (Exception ex) {
				// msisdn lookup failed for some reason. Wifi Activation Screen
				Log.e(TAG, "msisdn exception: " + ex.toString());
				return VALIDATION_RESULT_WIFI_ACTIVATION;
			}

			// An empty or missing msisdn is handled like a failed lookup.
			if(msisdn == null || msisdn.length() == 0)
				return VALIDATION_RESULT_WIFI_ACTIVATION;

			// store msisdn
			values.put("phone", msisdn);
			// The phone is stored before validateIdentity, so it stays saved whatever the result.
			DB.getInstance().updateConfig(values);

			// validate identity with the web service
			switch(validateIdentity(msisdn, 0)) {
				// Unlike doInBackground, an identity error here is an error.
				case IDENTITY_VALIDATION_ERROR:
					return VALIDATION_RESULT_ERROR;
				case IDENTITY_VALIDATION_BLOCKED:
					return VALIDATION_RESULT_NO_OFFERS;
				case IDENTITY_VALIDATION_NOT_ACTIVATED:
					return VALIDATION_RESULT_NOT_ACTIVATED;
				case PROFILE_VALIDATION_ERROR:
					return VALIDATION_RESULT_ERROR;
				case PROFILE_VALIDATION_INCOMPLETE:
					return VALIDATION_RESULT_PROFILE_INCOMPLETE;
				case PROFILE_VALIDATION_UPGRADE:
					return VALIDATION_RESULT_LOYALTY_UPGRADE;
				default:
					return VALIDATION_RESULT_OK;
			}
		}
	}
}

/*
 * Base activity for the app's screens. It holds the shared result and status codes, checks the SIM
 * operator and network, and validates the user's identity and profile against the web service,
 * saving results to the local config table. Location tracking starts only once all three
 * permissions are granted, either in onCreate or in onRequestPermissionsResult. Fixes from every
 * provider go to MainActivity, registration stops in onStop and resumes in onRestart. Dialogs and
 * toasts show only while the static isRunning flag, set in onResume and cleared in onPause, is
 * true.
 */
package com.pelrero.omniid.omnitel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelrero.omniid.omnitel.activities.MainActivity;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("Registered")
abstract public class AppActivity extends AppCompatActivity {
	public static final String TAG                       = AppActivity.class.getSimpleName();
	public static final String SHARED_PREFERENCE_NAME    = "OmniID";
	public static final int    C2DM_MIN_SDK              = 8;
	public static final String C2DM_ACCOUNT              = "sender@example.com";
	public static final String GOOGLE_ANALYTICS_TRACKING_ID = "UA-00000000-0";

	/**
	 * Results of validateIdentity. Its profile branch returns validateProfile's codes, so the two
	 * groups use different numbers (0 to 3 and 4 to 7) and a caller can tell every outcome apart
	 * with one switch.
	 */
	public static final int IDENTITY_VALIDATION_OK = 1, IDENTITY_VALIDATION_ERROR = 0, IDENTITY_VALIDATION_BLOCKED = 2, IDENTITY_VALIDATION_NOT_ACTIVATED = 3;
	public static final int PROFILE_VALIDATION_ERROR = 4, PROFILE_VALIDATION_OK = 5, PROFILE_VALIDATION_INCOMPLETE = 6, PROFILE_VALIDATION_UPGRADE = 7;

	protected static final String OPERATOR_TELE2_CODE = "24603"; // Tele2
	protected static final String OPERATOR_BITE_CODE  = "24602"; // Bitė

	public static final int BEHAVIOR_RECOMMEND = 0, BEHAVIOR_LIKE = 1, BEHAVIOR_DISLIKE = 2, BEHAVIOR_UNLIKE = 3;

	public static final int IDENTITY_TYPE_CLASSIC = 0, IDENTITY_TYPE_SILVER = 1, IDENTITY_TYPE_GOLD = 2;

	/**
	 * Compared against the "status" field of the getUserInfo response in validateIdentity.
	 */
	public static final int IDENTITY_STATUS_ACTIVE = 1, IDENTITY_STATUS_NOT_ACTIVATED = 2, IDENTITY_STATUS_BLOCKED_ACTIVE = 4, IDENTITY_STATUS_BLOCKED_NOT_ACTIVATED = 5;

	public static final int OMNIID_STATUS_VALID            = 1;
	public static final int OMNIID_STATUS_INVALID          = 2;
	public static final int OMNIID_STATUS_NOT_ACTIVATED    = 3;
	public static final int OMNIID_STATUS_NOT_DISABLED     = 4;

	/**
	 * A single static flag shared by every subclass. When one screen opens another, the old
	 * screen's onPause runs before the new screen's onResume, so the flag ends up true.
	 */
	public static boolean isRunning = false;

	/**
	 * These three fields stay null until inicialize runs. onRestart and onStop check
	 * locationManager for this reason.
	 */
	private LocationManager locationManager;
	private LocationListener locationListener;
	private List<String> locationProviders;

    /**
     * All three are requested together with request code 999, and every one must be granted before
     * location tracking starts.
     */
    public static String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
                                           Manifest.permission.ACCESS_COARSE_LOCATION,
                                           Manifest.permission.WRITE_EXTERNAL_STORAGE };


	abstract protected void setupToolbar();

	abstract protected Activity getActivity();

	/**
	 * Returns false when the SIM is not ready. Otherwise it returns true only when the SIM's
	 * MCC+MNC operator string matches neither of the two codes above.
	 */
	protected boolean validateOperator () {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
			return false;

		String operatorName = telephonyManager.getSimOperator();
		return !operatorName.equalsIgnoreCase(OPERATOR_BITE_CODE) && !operatorName.equalsIgnoreCase(OPERATOR_TELE2_CODE);
	}


	protected boolean validateNetworkConnection () {
		return Network.isNetworkAvailable(this);
	}


	//	**
	//	* This method validates an "Omni Identifier" or checks if it is possible to get it by
	//	* the given phone number.
	//	*/
	public int validateIdentity(String phone, long identifier) {
		ContentValues data = new ContentValues();
		// The stored omniid is read before anything is written, and the cursor is closed at once,
		// so only that string is kept for the fallback further down.
		Cursor c           = DB.getInstance().getConfig();
		String storedOmniid = Utils.getCursorString(c, "omniid");
		c.close();

		try {
			// A zero identifier means "look it up by phone number". A nonzero one skips the lookup
			// and goes straight to the user info request.
			if (identifier == 0) {
				// Get the "Omni Identifier" registered on the user's phone number from the webService.
				JSONObject result = getWebService().getIdentifier(phone);

				// Check for errors.
				if (result.getInt("success") != 1) {
					if (result.getInt("error_code") == 3) {
						// For this error code the config is recreated, only the phone number is
						// stored, and the caller is told the identity is not activated.
						DB.getInstance().create();
						data.put("phone", phone);
						DB.getInstance().updateConfig(data);
						return IDENTITY_VALIDATION_NOT_ACTIVATED;
					}
					return IDENTITY_VALIDATION_ERROR;
				}
				// If "identifier" is missing, getLong throws, and the catch below turns that into
				// IDENTITY_VALIDATION_ERROR.
				identifier = result.getLong("identifier");
			}
		} catch (Exception e) {
			Log.d(TAG, "validateIdentity Exception: " + e.toString());
			return IDENTITY_VALIDATION_ERROR;
		}

		// A lookup that returns 0 also ends as an error. A nonzero identifier is saved before user
		// info is fetched, so it stays in the config even if the later steps fail.
		if (identifier == 0) {
			return IDENTITY_VALIDATION_ERROR;
		} else {
			data.put("omniid", identifier);
			DB.getInstance().updateConfig(data);
		}

		try {
			JSONObject result = getWebService().getUserInfo(identifier);
			if (result.getInt("success") != 1) {
				if (result.getInt("error_code") == 3) {
					ContentValues configData = new ContentValues();

					DB.getInstance().create();
					configData.put("phone", phone);
					DB.getInstance().updateConfig(configData);
					return IDENTITY_VALIDATION_NOT_ACTIVATED;
				} else {
					// On other errors the result falls back on the omniid read from the config before
					// the new one was written. It gives OK if that omniid was non-empty.
					return !storedOmniid.equalsIgnoreCase("") ? IDENTITY_VALIDATION_OK : IDENTITY_VALIDATION_ERROR;
				}
			}

			// If "status" or "days_left" is missing, getInt throws and the method returns
			// IDENTITY_VALIDATION_ERROR.
			int status = result.getInt("status");
			ContentValues configData = new ContentValues();
			// days_left is stored for every successful response, whatever its status.
			configData.put("loyalty_upgrade_at", result.getInt("days_left"));
			DB.getInstance().updateConfig(configData);

			if (status == IDENTITY_STATUS_ACTIVE) {
				return validateProfile(result);
			}
			else if (status == IDENTITY_STATUS_NOT_ACTIVATED) {
				return IDENTITY_VALIDATION_NOT_ACTIVATED;
			}
			else if (status == IDENTITY_STATUS_BLOCKED_ACTIVE || status == IDENTITY_STATUS_BLOCKED_NOT_ACTIVATED) {
				return IDENTITY_VALIDATION_BLOCKED;
			}

			// Any status outside the listed values is handled like an active one. For example,
			// status 3 reaches validateProfile.
			return validateProfile(result);
		} catch (Exception e) {
			Log.d(TAG, "validateIdentity exception: " + e.toString());
			return IDENTITY_VALIDATION_ERROR;
		}
	}


	/**
	 * Refreshes core data and personal promotions for the stored omniid, then compares the
	 * response's "type" with the stored loyalty_id. A null result is first replaced by a fresh
	 * getUserInfo call. The first time (loyalty_id null), type and days_left are stored but the
	 * result is still OK. PROFILE_VALIDATION_UPGRADE comes back only when type is higher, e.g.
	 * stored 1 and type 2. When the types are equal or lower, nothing is written. Every exception
	 * is logged and also yields PROFILE_VALIDATION_OK.
	 */
	public int validateProfile (JSONObject result) {
		ContentValues config = new ContentValues();
		// A fresh cursor, so it already holds the omniid that validateIdentity has just written.
		Cursor userData = DB.getInstance().getConfig();

		try {

			if (result == null) {
				result = getWebService().getUserInfo(userData.getLong(userData.getColumnIndex("omniid")));
			}

			JSONObject coreDataResult = getWebService().getCoreData (
						userData.getLong(userData.getColumnIndex("data_timestamp")),
						userData.getLong(userData.getColumnIndex("omniid")),
						userData.getInt(userData.getColumnIndex("loyalty_id"))
			);

			DB.getInstance().setCoreData(coreDataResult);

			JSONObject promotionsResult = getWebService().getPersonalPromotions(userData.getLong(userData.getColumnIndex("omniid")));
			DB.getInstance().setPersonalPromotions(promotionsResult);

			// The null check comes first because getInt on a null column can't tell null apart
			// from a stored value.
			if (userData.isNull(userData.getColumnIndex("loyalty_id"))) {
				config.put("loyalty_upgrade_at", result.getInt("days_left"));
				config.put("loyalty_id", result.getInt("type"));
				DB.getInstance().updateConfig(config);
			} else if (result.getInt("type") > userData.getInt(userData.getColumnIndex("loyalty_id"))) {
				config.put("loyalty_upgrade_at", result.getInt("days_left"));
				config.put("loyalty_id", result.getInt("type"));
				DB.getInstance().updateConfig(config);

				return PROFILE_VALIDATION_UPGRADE;
			}

		} catch (Exception e) {
			Log.e(TAG, "Check profile Exception: " + e.toString());
		} finally {
			// Runs on every path, including the early upgrade return, so the config cursor is
			// always closed.
			userData.close();
		}

		return PROFILE_VALIDATION_OK;
	}


	protected WS getWebService() {
		return WS.getInstance(this);
	}


	/**
	 * When isRunning is false, the message is dropped, not queued.
	 */
	protected void showAlert (String content) {
		if (isRunning) {
			// Show the alert dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setMessage(content);
			builder.setPositiveButton(getResources().getString(R.string.dialog_close),
					null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}


	protected void showToast (String content) {
		if (isRunning) {
			Toast.makeText(getBaseContext(), content, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Created once per activity and reused, so repeated showProgress calls only change the
	 * message. Because it is cancelable, the user can dismiss it with back.
	 */
	private ProgressDialog progress;
	protected void showProgress (String content) {
		if (isRunning) {
			if (progress == null) {
				progress = new ProgressDialog(this);
				progress.setCancelable(true);
			}
			progress.setMessage(content);
			progress.show();
		}
	}

	protected void hideProgress () {
		// Cancelled while paused too, so the dialog is gone when the screen comes back.
		if (progress != null) {
			progress.cancel();
		}
	}


	@Override
	@SuppressLint("MissingPermission")
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // All three must already be granted. If any one is missing, all three are requested with
        // code 999, and onRequestPermissionsResult picks up from there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			inicialize();
		} else {
			ActivityCompat.requestPermissions(this, PERMISSIONS, 999);
        }
	}

	@SuppressLint("MissingPermission")
	private void inicialize() {
		locationManager   = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Passing false returns every provider, disabled ones included, so an update is registered
		// for each of them.
		locationProviders = locationManager.getProviders(false);

		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				MainActivity.updateLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		for (String provider : locationProviders) {
			// The last known fix from each provider is sent first, so MainActivity has a position
			// before any new update arrives.
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null)
				MainActivity.updateLocation (location);

			// Updates come at most every five minutes, with a minimum distance of 0 m.
			locationManager.requestLocationUpdates(provider, MainActivity.LOCATION_UPDATE_FREQUENCY, 0, locationListener);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
				String permissions[], int[] grantResults) {
			// Only code 999, the one used in onCreate, is handled; any other request code is
			// ignored.
			switch (requestCode) {
				case 999: {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && allPermissionsAllowed(grantResults)) {
						// Permissions were granted.
						inicialize();
					} else {
						// Permissions denied: the app cannot work without them.
						System.exit(1);
					}
				}
			}

	}

	/**
	 * Returns false at the first result that is not granted, e.g. [GRANTED, DENIED] stops at the
	 * second entry. An empty array returns true.
	 */
	public static boolean allPermissionsAllowed(int[] perm_res) {
	   for (int r : perm_res) {
		  if (r != PackageManager.PERMISSION_GRANTED) {
			 return false;
		  }
	   }
	   return true;
	}

	/**
	 * onPostCreate runs after onCreate and onStart, so views set up in a subclass's onCreate exist
	 * by the time setupToolbar runs.
	 */
	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupToolbar();
	}


	/**
	 * The navigation arrow finishes this activity, returning to whatever lies below it on the back
	 * stack.
	 */
	protected void addHomeArrow (Toolbar toolbar) {
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	@Override
	public void onResume () {
		super.onResume();
		isRunning = true;
	}


	@Override
	public void onPause () {
		super.onPause();
		isRunning = false;
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	@SuppressLint("MissingPermission")
	public void onRestart() {
		super.onRestart();

		// Registers the updates again that onStop removed. Null when inicialize never ran.
		if (locationManager != null) {
			// The same listener object is registered again, so the single removeUpdates call in
			// onStop removes every provider at once.
			for (String provider : locationProviders)
				locationManager.requestLocationUpdates(provider, MainActivity.LOCATION_UPDATE_FREQUENCY, 0, locationListener);
		}
	}


	@Override
	public void onStop() {
		super.onStop();

		// locationManager is null when permissions were never granted, and then there is nothing
		// to remove.
		if (locationManager != null) {
			//noinspection MissingPermission
			locationManager.removeUpdates(locationListener);
		}
	}

}

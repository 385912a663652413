package com.pelrero.omniid.omnitel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.pelrero.omniid.omnitel.activities.list.CategoriesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import omniid.server.OmniIdServer;

/**
 * What every test and the start share: the web service replacement on its port, a fresh DB in
 * the app's folder, a SIM of an accepted operator, the permissions granted, and ways to wait for
 * the app's background work and to read a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {
	public static final int PORT = 18089;
	public static final String DB_FOLDER = "/data/data/com.pelrero.omniid.omnitel/";

	protected OmniIdServer server;
	protected Application app;

	/** A user whom the server knows: classic card, personal promotions 1, 4 and 5. */
	public static final String KNOWN_PHONE = "60000001";
	public static final long KNOWN_OMNIID = 81000000001L;

	/** The msisdn the operator's network tells the server, or null as on WiFi. */
	protected String msisdn() {
		return null;
	}

	@Before
	public void setUpApp() {
		prepare(msisdn());
	}

	/** Starts the server anew (after tearDownApp, to give it another msisdn) on a fresh DB. */
	public void prepare(String msisdn) {
		try {
			server = OmniIdServer.start(PORT, msisdn);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		new File(DB_FOLDER).mkdirs();
		new File(DB_FOLDER + "db.db").delete();
		ReflectionHelpers.setStaticField(DB.class, "mInstance", null);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setOperator("24601");
	}

	@After
	public void tearDownApp() {
		if (server != null)
			server.stop();
	}

	/** Stores a user in the config as a validation would. */
	protected static void storeUser(String phone, long omniid, int loyaltyId) {
		ContentValues config = new ContentValues();
		config.put("phone", phone);
		config.put("omniid", omniid);
		config.put("loyalty_id", loyaltyId);
		DB.getInstance().updateConfig(config);
	}

	/** Stores the known user and syncs core data and personal promotions as a screen of the app does. */
	protected void syncKnownUser() {
		storeUser(KNOWN_PHONE, KNOWN_OMNIID, 0);
		launch(CategoriesActivity.class, null).validateProfile(null);
	}

	/** Changes one column of a synced promotion, as another sync could. */
	protected static void setPromotion(int id, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		((SQLiteDatabase) ReflectionHelpers.getField(DB.getInstance(), "mDB")).update("promotion", values, "id = ?", new String[] { String.valueOf(id) });
	}

	protected void setOperator(String code) {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSimOperator(code);
	}

	/** type is ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for no network. */
	protected void setNetwork(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent == null ? new Intent(app, activity) : intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** The next screen the app starts, waited for. */
	protected Intent nextStarted() {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The visible texts of a view tree, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}

/*
 * Runs the start-up validation from MainActivity against the stub server and checks which screen
 * it leads to. The cases are a fresh install on WiFi, a known msisdn, a blocked user, a raised
 * loyalty tier, a refused operator and no network. The base class prepares a server with no
 * msisdn, operator 24601 and a fresh DB. Tests that need a number from the network restart the
 * server with tearDownApp and prepare. The input screens are also launched on their own, to check
 * the alerts for short or refused numbers, codes and card codes.
 */
package com.pelrero.omniid.omnitel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.MainAppActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.RobolectricBase;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.todo.ActivationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** J1 to J8: the start-up validation and the screens it leads to, against the stub server. */
public class StartupFlowTest extends RobolectricBase {

	/** Starts MainActivity as the launcher does and gives the screen it opens. */
	private Intent validate() {
		launch(MainActivity.class, null);
		return nextStarted();
	}

	private <T extends Activity> T open(Intent intent, Class<T> expected) {
		// Checking the target class first makes a wrong turn in the flow fail with the class
		// names, instead of launching the wrong screen.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return launch(expected, intent);
	}

	private void acceptLicence() {
		app.getSharedPreferences("omniid", 0).edit().putBoolean("licence_agreement", true).commit();
	}

	private String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown, so callers can poll until one appears.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void freshInstallOnWifiRunsLicenceNumberCodeAndCardIntoTheMainApp() {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		LicenceAgreementActivity licence = open(validate(), LicenceAgreementActivity.class);
		TextView text = licence.findViewById(R.id.txtLicenceAgreement);
		waitFor(() -> text.getText().length() > 0);
		licence.findViewById(R.id.btnContinue).performClick();
		// After acceptance the flow returns to MainActivity. That screen validates again and, on
		// WiFi with no msisdn, asks for the phone number.
		open(nextStarted(), MainActivity.class);

		ValidationWifiActivity number = open(nextStarted(), ValidationWifiActivity.class);
		EditText phone = number.findViewById(R.id.editPhoneCode);
		assertEquals("+370", phone.getText().toString());
		phone.append("61234567");
		number.findViewById(R.id.btnContinue).performClick();

		ValidationWifiSubmitActivity submit = open(nextStarted(), ValidationWifiSubmitActivity.class);
		assertTrue(((TextView) submit.findViewById(R.id.txtActivationCode)).getText().toString().contains("612 34567"));
		((EditText) submit.findViewById(R.id.editPhoneCode)).setText(server.lastCode("61234567"));
		submit.findViewById(R.id.btnContinue).performClick();

		ActivationActivity activation = open(nextStarted(), ActivationActivity.class);
		EditText card = activation.findViewById(R.id.editPhoneCode);
		card.append("02000000001");
		// The card field formats as it is typed: the prefix string, then digit groups of 4, 4 and
		// 3.
		assertEquals(app.getString(R.string.text_card_code_prefix) + " 0200 0000 001", card.getText().toString());
		activation.findViewById(R.id.btnActivate).performClick();

		ValidationCompleteActivity complete = open(nextStarted(), ValidationCompleteActivity.class);
		// A successful activation stores the omniid the server gives for this card, 82000000001.
		assertEquals("82000000001", Utils.getCursorString(DB.getInstance().getConfig(), "omniid"));
		complete.findViewById(R.id.btnContinue).performClick();
		open(nextStarted(), MainAppActivity.class);
	}

	@Test
	public void knownNumberOnMobileDataSyncsDataAndOpensTheMainAppOnTheSecondStart() {
		tearDownApp();
		prepare("+37060000001");
		acceptLicence();
		open(validate(), ValidationCompleteActivity.class);
		assertEquals(81000000001L, Utils.getCursorLong(DB.getInstance().getConfig(), "omniid"));
		assertTrue(DB.getInstance().getCategories().getCount() > 0);
		// The sync has filled categories and exactly three personal promotions for the known user.
		assertEquals(3, DB.getInstance().getPromotions(personal(), true, DB.PROMOTION_SORT_DATE).getCount());

		// The activity is built through a controller instead of launch, so the test can later
		// pause, stop and restart this same instance.
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		open(nextStarted(), MainAppActivity.class);
		// Back from the main app, the start registers again the location updates its onStop removed.
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		int listeners = location.getLocationUpdateListeners().size();
		start.pause().stop();
		// Stopping must remove at least one listener, and restarting must bring the count back to
		// exactly what it was.
		assertTrue(location.getLocationUpdateListeners().size() < listeners);
		start.restart();
		assertEquals(listeners, location.getLocationUpdateListeners().size());
	}

	@Test
	public void blockedUserGetsTheBlockedScreen() {
		tearDownApp();
		prepare("+37060000004");
		acceptLicence();
		open(validate(), BlockedActivity.class);
	}

	@Test
	public void higherLoyaltyTypeShowsTheUpgrade() {
		tearDownApp();
		prepare("+37060000002");
		// The stored loyalty_id 0 is below what the server reports for this user. Validation
		// therefore shows the upgrade with the silver notice and stores loyalty_id 1.
		storeUser("60000002", 81000000002L, 0);
		LoyaltyUpgradeActivity upgrade = open(validate(), LoyaltyUpgradeActivity.class);
		assertTrue(((TextView) upgrade.findViewById(R.id.notice)).getText().toString().startsWith(app.getString(R.string.notice_card_is_upgraded_silver)));
		assertEquals(1, Utils.getCursorInt(DB.getInstance().getConfig(), "loyalty_id"));
	}

	@Test
	public void refusedOperatorGetsTheWrongOperatorScreen() {
		// 24602 replaces the base class's operator 24601.
		setOperator("24602");
		open(validate(), WrongOperatorActivity.class);
	}

	@Test
	public void noNetworkWaitsUntilTheNetworkIsBack() {
		setNetwork(-1);
		Intent intent = validate();
		assertEquals(NoNetworkActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<NoNetworkActivity> noNetwork = Robolectric.buildActivity(NoNetworkActivity.class, intent).setup();
		// No screen may start while the network is missing. Once WiFi returns, a pause and resume
		// make NoNetworkActivity start MainActivity and finish itself.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		noNetwork.pause().resume();
		open(nextStarted(), MainActivity.class);
		assertTrue(noNetwork.get().isFinishing());
	}

	@Test
	public void shortNumberIsRefused() {
		ValidationWifiActivity number = launch(ValidationWifiActivity.class, null);
		((EditText) number.findViewById(R.id.editPhoneCode)).append("123");
		number.findViewById(R.id.btnContinue).performClick();
		assertEquals(app.getString(R.string.validation_phone_length), alert());
		// The short number is refused before any request, so the server never issued a code for
		// it.
		assertEquals(null, server.lastCode("123"));
	}

	@Test
	public void shortOrWrongCodeAlerts() {
		storeUser("61234567", 0, 0);
		ValidationWifiSubmitActivity submit = launch(ValidationWifiSubmitActivity.class, null);
		EditText code = submit.findViewById(R.id.editPhoneCode);
		code.setText("123");
		submit.findViewById(R.id.btnContinue).performClick();
		// Three digits fail the local check with validation_wrong_code. Six zeros pass that check
		// but are refused by the server, which leads to error_data_submit asynchronously.
		assertEquals(app.getString(R.string.validation_wrong_code), alert());

		code.setText("000000");
		submit.findViewById(R.id.btnContinue).performClick();
		waitFor(() -> app.getString(R.string.error_data_submit).equals(alert()));
	}

	@Test
	public void shortCardCodeAndRefusedCardAlert() {
		storeUser("61234567", 0, 0);
		ActivationActivity activation = launch(ActivationActivity.class, null);
		EditText card = activation.findViewById(R.id.editPhoneCode);
		card.append("0200");
		activation.findViewById(R.id.btnActivate).performClick();
		assertEquals(app.getString(R.string.validation_code), alert());

		card.append("9999999");
		activation.findViewById(R.id.btnActivate).performClick();
		// The refused card brings a second alert, different from both the length alert and the
		// generic submit error, and no omniid is stored.
		waitFor(() -> alert() != null && !alert().equals(app.getString(R.string.validation_code)));
		assertTrue(!alert().equals(app.getString(R.string.error_data_submit)));
		assertEquals(0, Utils.getCursorLong(DB.getInstance().getConfig(), "omniid"));
	}

	private static java.util.HashMap<String, String> personal() {
		java.util.HashMap<String, String> filter = new java.util.HashMap<>();
		filter.put("personal", "1");
		return filter;
	}
}

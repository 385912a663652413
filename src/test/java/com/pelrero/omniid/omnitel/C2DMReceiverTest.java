/*
 * Tests push handling by handing intents to the app's push service and checking the stored device
 * token, the notification posted and where its tap leads. deliver checks that the manifest routes
 * the intent to C2DMReceiver, then runs one start command and polls for the expected result. One
 * test shows a launch without a token starts registration and a later launch does not. The other
 * checks the counted and single-offer texts and follows a tap through MainActivity and
 * MainAppActivity to the promotion.
 */
package com.pelrero.omniid.omnitel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelrero.omniid.omnitel.activities.MainActivity;
import com.pelrero.omniid.omnitel.activities.PromotionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** J20: push registration and messages through the C2DM stand-in. */
public class C2DMReceiverTest extends RobolectricBase {

	/** Runs the service the manifest picks for the intent, and waits for its worker thread. */
	private void deliver(Intent intent, java.util.function.BooleanSupplier done) {
		assertEquals(C2DMReceiver.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		// Start id 1 with no flags, as for a single fresh start of the service.
		Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
		waitFor(done);
	}

	private List<Notification> notifications() {
		// Holds every notification posted since the last cancelAll, so earlier pushes would still
		// be counted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Hands a message to the receiver as the push service would, and gives its notification. */
	private Notification push(String count, String promotionId) {
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// cancelAll just above empties the list, so waiting for exactly one notification matches
		// this push's own.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		message.putExtra("promotion_count", count);
		message.putExtra("promotion_id", promotionId);
		deliver(message, () -> notifications().size() == 1);
		return notifications().get(0);
	}

	private String token() {
		// Stays "" until a token is stored, since getCursorString gives "" for a missing row,
		// column or null value.
		return Utils.getCursorString(DB.getInstance().getConfig(), "device_token");
	}

	@Test
	public void startWithoutTokenRegistersAndStoresItOnce() {
		launch(MainActivity.class, null);
		nextStarted();
		// The started service intent carries the issued registration_id, and delivering it to the
		// receiver must store exactly that id.
		Intent registration = shadowOf(app).getNextStartedService();
		String issued = registration.getStringExtra("registration_id");
		assertFalse(issued.isEmpty());
		deliver(registration, () -> !token().isEmpty());
		assertEquals(issued, token());

		// With the token now stored, a second launch must start no registration service.
		launch(MainActivity.class, null);
		nextStarted();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void countedAndSinglePushesGiveTheirTextsAndTheTapOpensThePromotion() throws Exception {
		// Starts from a fresh app for this number, with both preference flags set before any push
		// arrives.
		tearDownApp();
		prepare("+37060000001");
		app.getSharedPreferences("omniid", 0).edit().putBoolean("licence_agreement", true).commit();
		app.getSharedPreferences("OmniID", 0).edit().putBoolean("firstBoot", false).commit();

		// Counts and ids arrive as strings. A count of 3 takes the plural ending "ai" (3 % 10 is
		// between 2 and 9), and an empty id gives a tap without promotion_id.
		Notification counted = push("3", "");
		assertEquals("Jūsų laukia 3 pasiūlymai.", counted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent countedTap = shadowOf(counted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), countedTap.getComponent().getClassName());
		assertFalse(countedTap.hasExtra("promotion_id"));

		Notification single = push("1", "2");
		assertEquals("Jūsų laukia naujas pasiūlymas.", single.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Fires the tap's pending intent so that the activity it starts can be taken from the
		// queue.
		single.contentIntent.send();
		Intent tap = nextStarted();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// The promotion id travels through each launched screen until PromotionActivity receives
		// promotion_id 2.
		launch(MainActivity.class, tap);
		Intent main = nextStarted();
		assertEquals(MainAppActivity.class.getName(), main.getComponent().getClassName());
		launch(MainAppActivity.class, main);
		Intent promotion = nextStarted();
		assertEquals(PromotionActivity.class.getName(), promotion.getComponent().getClassName());
		assertEquals(2, promotion.getIntExtra("promotion_id", 0));
	}
}

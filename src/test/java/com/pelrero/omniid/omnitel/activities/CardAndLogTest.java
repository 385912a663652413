/*
 * Exercises the card screen and the web-service log through Robolectric against the stub server
 * the base class starts. The first test stores the known user at each loyalty tier and checks the
 * card's texts and image, then decodes the drawn barcode. The second runs a real start-up
 * validation from a network msisdn, turns the log flag on, and follows the card's shortcut through
 * settings to the log. The static flag is cleared after each test so that a test which turned it
 * on does not leave it on.
 */
package com.pelrero.omniid.omnitel.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.MainAppActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.RobolectricBase;

import org.junit.After;
import org.junit.Test;

/** J18 and J19: the loyalty card of each tier, and the web-service log behind its shortcut. */
public class CardAndLogTest extends RobolectricBase {

	@After
	public void hideLog() {
		SettingsActivity.SHOW_WS_LOG = false;
	}

	/**
	 * Overloads the base storeUser so that loyalty_upgrade_at is also set; the card shows it as
	 * its day counter, so passing 5 must give "5 dienos".
	 */
	private void storeUser(int loyaltyId, int days) {
		storeUser(KNOWN_PHONE, KNOWN_OMNIID, loyaltyId);
		ContentValues config = new ContentValues();
		config.put("loyalty_upgrade_at", days);
		DB.getInstance().updateConfig(config);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void eachTierShowsItsCardNumberBarcodeAndDaysWithoutTheSettingsShortcut() throws Exception {
		String[][] tiers = { { "Klasikinė kortelė", "Klasikinė" }, { "Sidabrinė kortelė", "Sidabrinė" }, { "Auksinė kortelė", null } };
		int[] images = { R.drawable.card_classic, R.drawable.card_silver, R.drawable.card_gold };
		// The tier index is also the stored loyalty_id: 0 classic, 1 silver, 2 gold. Gold has no
		// next level, so its upgrade text is null and its upgradeHolder must be GONE.
		for (int tier = 0; tier < 3; tier++) {
			storeUser(tier, 5);
			View card = launch(CardActivity.class, null).getWindow().getDecorView();
			assertEquals(tiers[tier][0], text(card, R.id.card_title));
			assertEquals(images[tier], shadowOf(((ImageView) card.findViewById(R.id.imgCard)).getDrawable()).getCreatedFromResId());
			boolean holder = tiers[tier][1] != null;
			assertEquals(holder ? View.VISIBLE : View.GONE, card.findViewById(R.id.upgradeHolder).getVisibility());
			if (holder)
				assertEquals(tiers[tier][1], text(card, R.id.txtUpgradeLevel));
			assertEquals("9440 3800 0100 0000 001", text(card, R.id.txtCardNumber));
			assertEquals("5 dienos", text(card, R.id.txtLoyaltyCounter));
			// The settings shortcut stays hidden because SHOW_WS_LOG is false in this test.
			assertEquals(View.GONE, card.findViewById(R.id.action_menu_more).getVisibility());
		}

		ImageView barcode = launch(CardActivity.class, null).findViewById(R.id.imageCardBarCode);
		// The barcode view becomes visible only after asynchronous work, so it is polled before
		// its bitmap is read.
		waitFor(() -> barcode.getVisibility() == View.VISIBLE);
		Bitmap bitmap = ((BitmapDrawable) barcode.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The pixels are decoded with ZXing's Code 128 reader. The result must equal KNOWN_OMNIID,
		// so the barcode carries the omniid and not the spaced card number.
		Result read = new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
		assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
		assertEquals("81000000001", read.getText());
	}

	@Test
	public void cardShortcutLeadsThroughSettingsToTheLogOfEveryCall() {
		tearDownApp();
		// Restarting the server with this msisdn lets the start-up validation identify the known
		// user on its own, with no number typed in.
		prepare("+37060000001");
		app.getSharedPreferences("omniid", 0).edit().putBoolean("licence_agreement", true).commit();
		launch(MainActivity.class, null);
		nextStarted();
		// The flag is set before MainAppActivity is launched, so the card it hosts shows the
		// shortcut.
		SettingsActivity.SHOW_WS_LOG = true;

		MainAppActivity main = launch(MainAppActivity.class, null);
		((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_card);
		// The card runs as a child of MainAppActivity's LocalActivityManager under the id
		// "CardActivity", so its views are looked up there and not on main.
		View shortcut = main.getLocalActivityManager().getActivity("CardActivity").findViewById(R.id.action_menu_more);
		assertEquals(View.VISIBLE, shortcut.getVisibility());
		shortcut.performClick();
		Intent settings = nextStarted();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		launch(SettingsActivity.class, settings).findViewById(R.id.txtWsLog).performClick();
		Intent log = nextStarted();
		assertEquals(WSLogActivity.class.getName(), log.getComponent().getClassName());

		ListView list = launch(WSLogActivity.class, log).findViewById(R.id.lstLog);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.append(text(list.getAdapter().getView(i, null, list), R.id.ws_service)).append('\n');
		// The calls the start-up validation made, newest first.
		assertEquals("WebService: getPersonalPromotions\nWebService: getCoreData\nWebService: getUserInfo\nWebService: getIdentifier\nWebService: getMsisdn\n", shown.toString());
	}
}

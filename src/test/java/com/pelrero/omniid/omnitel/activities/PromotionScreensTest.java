/*
 * Tests the promotion details, filials and partner-offers screens on data synced for the known
 * user before each test. Helpers launch details by promotion_id, click a view and return the
 * intent it starts, read one column of a promotion row back from DB, and count the personal
 * promotions. Read, like, unlike, share and remove actions are checked in two places: in the local
 * promotion table, and in the per-omniid records the stub server keeps. The server side is polled
 * with waitFor, because the requests finish asynchronously.
 */
package com.pelrero.omniid.omnitel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.MapsActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.RobolectricBase;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.todo.PartnerPromotionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;

/** J13 to J15: promotion details, its filials and the partner's other offers, on synced data. */
public class PromotionScreensTest extends RobolectricBase {
	@Before
	public void syncUser() {
		// syncKnownUser stores the known user and validates through CategoriesActivity. This
		// leaves three personal promotions, which the first test relies on.
		syncKnownUser();
	}

	private PromotionActivity details(int promotionId) {
		return launch(PromotionActivity.class, new Intent(app, PromotionActivity.class).putExtra("promotion_id", promotionId));
	}

	/** Clicks the view and gives the screen it starts. */
	private Intent tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// nextStarted polls for up to 400 rounds of 25 ms, so a click whose work starts a screen
		// asynchronously is still caught. If no screen starts in that time, the test fails.
		return nextStarted();
	}

	private static int column(int promotionId, String column) {
		return Utils.getCursorInt(DB.getInstance().getPromotion(promotionId, 0), column);
	}

	private static int personalCount() {
		HashMap<String, String> filter = new HashMap<>();
		filter.put("personal", "1");
		return DB.getInstance().getPromotions(filter, true, 0).getCount();
	}

	private void remove(PromotionActivity details, int button) {
		details.findViewById(R.id.btnRemove).performClick();
		// Removal asks for confirmation; button selects the dialog choice, either the promotion
		// alone or its whole partner. Either way the details screen must be finishing afterwards.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void detailsRendersTheTemplateMarksReadAndLikeUnlikeRemoveReachDbAndServer() {
		assertEquals(3, personalCount());
		PromotionActivity details = details(1);
		// The template is checked through the HTML last loaded into the web view. Each expected
		// value sits between tags, and the HTML must not contain "||".
		String html = shadowOf(details.webTemplate).getLastLoadDataWithBaseURL().data;
		for (String value : new String[] { ">1+1<", ">kavai<", ">Antras kavos puodelis nemokamai<", ">Kavinė „Saulėgrąža“<", "Galioja iki 2099-12-31<" })
			assertTrue(value, html.contains(value));
		assertFalse(html.contains("||"));
		// Opening the details counts as a read: the server must record promotion 1, and the
		// is_read column must become 1.
		waitFor(() -> server.reads(KNOWN_OMNIID).contains(1));
		assertEquals(1, column(1, "is_read"));

		details.findViewById(R.id.lnrLike).performClick();
		waitFor(() -> server.likes(KNOWN_OMNIID).contains(1));
		assertEquals(1, column(1, "is_liked"));
		// A second tap on the same like view toggles it back: the server records an unlike, and
		// is_liked returns to 0.
		details.findViewById(R.id.lnrLike).performClick();
		waitFor(() -> server.unlikes(KNOWN_OMNIID).contains(1));
		assertEquals(0, column(1, "is_liked"));

		remove(details, R.id.btnRemovePromotion);
		waitFor(() -> server.removals(KNOWN_OMNIID).contains(1));
		// Removing promotion 1 lowers the personal count from 3 to 2.
		assertEquals(2, personalCount());

		// Promotion 5 of partner 3 is liked and personal: removing the partner drops it.
		remove(details(5), R.id.btnRemovePartner);
		waitFor(() -> server.removedPartners(KNOWN_OMNIID).contains(3));
		assertEquals(1, personalCount());
		assertEquals(0, column(5, "is_liked"));
	}

	@Test
	public void detailsButtonsShareBuyCallMailAndOpenMapFilialsAndPartnerOffers() {
		PromotionActivity details = details(5);
		// Share and mail taps start a wrapping intent, so the real intent is read from its
		// EXTRA_INTENT.
		Intent share = tap(details, R.id.btnShare).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Kino bilietai 25 % pigiau -25% bilietams", share.getStringExtra(Intent.EXTRA_SUBJECT));
		waitFor(() -> server.shares(KNOWN_OMNIID).contains(5));
		// The buy link is the stub server's base address followed by the promotion's path.
		assertEquals(server.getBase() + "pasiulymai/5/pirkti", tap(details, R.id.btnBuy).getDataString());
		assertEquals("tel:+37052000003", tap(details, R.id.call).getDataString());
		Intent mail = tap(details, R.id.email).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "kasa@zvaigzde.pavyzdys.lt" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// The nearest filial (4, Vilnius) is the one shown and put on the map.
		assertEquals("Konstitucijos pr. 7A, Vilnius", details.txtAddress.getText().toString());
		Intent map = tap(details, R.id.address);
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		// Mode 5 with a filial id puts that one filial on the map. The filials list below uses the
		// same mode, while its map button sends mode 3 with only the promotion.
		assertEquals(5, map.getIntExtra("map_mode", 0));
		assertEquals(4, map.getIntExtra("filial", 0));

		// Partner 3 has one other offer and promotion 5 has two filials; these counts are what the
		// two buttons show.
		assertEquals("1", ((TextView) details.findViewById(R.id.txtOfferCount)).getText().toString());
		Intent offers = tap(details, R.id.offers);
		assertEquals(PartnerPromotionsActivity.class.getName(), offers.getComponent().getClassName());
		assertEquals(3, offers.getIntExtra("partner_id", 0));

		assertEquals("2", ((TextView) details.findViewById(R.id.txtFilialCount)).getText().toString());
		Intent filials = tap(details, R.id.filials);
		assertEquals(FilialsActivity.class.getName(), filials.getComponent().getClassName());
		assertEquals(5, filials.getIntExtra("promotion_id", 0));
	}

	@Test
	public void otherPromotionHidesWhatItLacksAndCanBeRemovedOnlyOnceLiked() {
		// Promotion 8: not personal, one filial, no buy link, its partner's only offer, and an end
		// date given without its day.
		setPromotion(8, "valid_to", "2099");
		PromotionActivity details = details(8);
		assertTrue(shadowOf(details.webTemplate).getLastLoadDataWithBaseURL().data.contains("Galioja iki 2099<"));
		for (int id : new int[] { R.id.btnRemove, R.id.btnBuy, R.id.filials, R.id.offers })
			assertEquals(View.GONE, details.findViewById(id).getVisibility());
		details.findViewById(R.id.lnrLike).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.btnRemove).getVisibility());
		// Liking this non-personal promotion shows the notice_like toast and makes the remove
		// button visible.
		assertEquals(app.getString(R.string.notice_like), ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.likes(KNOWN_OMNIID).contains(8));
		// Opening promotion 8 sends no read to the server, unlike promotion 1 above.
		assertEquals(Collections.emptyList(), server.reads(KNOWN_OMNIID));
	}

	@Test
	public void filialsListAddressAndDistanceAndOpenTheMap() {
		FilialsActivity filials = launch(FilialsActivity.class, new Intent(app, FilialsActivity.class).putExtra("promotion_id", 5));
		assertTrue(texts(filials.findViewById(R.id.toolbar)).contains("Kino bilietai 25 % pigiau"));
		ListView list = filials.findViewById(R.id.lstFilials);
		String rows = texts(list);
		// Rows are address and distance pairs, nearest first. Vilnius is below a kilometre and
		// shows 997 m; Kaunas shows 89,8 km with a decimal comma, as Utils.getDistance formats it.
		assertTrue(rows, rows.matches("Konstitucijos pr. 7A, Vilnius\\s+997 m\nKaraliaus Mindaugo pr. 49, Kaunas\\s+89,8 km\n"));

		// Row 1 is the Kaunas filial, id 5, and that id is what the map intent carries.
		shadowOf(list).performItemClick(1);
		Intent map = nextStarted();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(5, map.getIntExtra("map_mode", 0));
		assertEquals(5, map.getIntExtra("promotion", 0));
		assertEquals(5, map.getIntExtra("filial", 0));

		map = tap(filials, R.id.btnMap);
		assertEquals(3, map.getIntExtra("map_mode", 0));
		assertEquals(5, map.getIntExtra("promotion", 0));
	}

	@Test
	public void partnerOffersLeaveOutTheCurrentOneStarAndOpenDetails() {
		Intent intent = tap(details(1), R.id.offers);
		PartnerPromotionsActivity offers = launch(PartnerPromotionsActivity.class, intent);
		assertEquals("Kavinė „Saulėgrąža“", ((TextView) offers.findViewById(R.id.txtTitle)).getText().toString());
		ListView list = offers.findViewById(R.id.lstPromotions);
		// Two rows remain because the current promotion, promotion 1, is left out of its partner's
		// offers.
		assertEquals(2, list.getChildCount());
		String rows = texts(list);
		assertTrue(rows, rows.contains("Dienos pietūs pigiau") && rows.contains("Gimtadienio tortas su nuolaida") && !rows.contains("Antras kavos"));

		int row = shadowOf(list).findIndexOfItemContainingText("Dienos pietūs pigiau");
		// Tapping the star inside a row likes that promotion (2) without opening it. The later tap
		// on the row itself opens its details.
		list.getChildAt(row).findViewById(R.id.lnrStar).performClick();
		waitFor(() -> server.likes(KNOWN_OMNIID).contains(2));
		assertEquals(1, column(2, "is_liked"));

		shadowOf(list).performItemClick(row);
		Intent opened = nextStarted();
		assertEquals(PromotionActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra("promotion_id", 0));
	}
}

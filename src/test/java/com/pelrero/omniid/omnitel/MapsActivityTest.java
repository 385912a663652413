/*
 * Checks the map screen against the synced test data. For each map_mode, the sorted marker places
 * must equal the DB places of the expected filials; in modes 3 and 5 the centre must lie within 50
 * metres of the expected filial. The second test taps a marker, opens the promotions list it
 * starts and then a promotion's details. It then checks that a recycled row clears its image for
 * an offer without one.
 */
package com.pelrero.omniid.omnitel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelrero.omniid.omnitel.activities.PromotionActivity;
import com.pelrero.omniid.omnitel.activities.PromotionScreensTest;
import com.pelrero.omniid.omnitel.activities.list.PromotionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** J16 and J17: the map's markers in each mode, and the offers listed at a tapped marker. */
public class MapsActivityTest extends RobolectricBase {

	@Before
	public void syncUser() {
		// The expected filial ids below depend on this user's synced promotions and places.
		syncKnownUser();
	}

	private MapView map(Intent extras) {
		// setClass aims the caller's extras at MapsActivity, so tests pass only the extras.
		return launch(MapsActivity.class, extras.setClass(app, MapsActivity.class)).findViewById(R.id.map);
	}

	private static List<Marker> markers(MapView map) {
		List<Marker> markers = new ArrayList<>();
		// MapsActivity adds overlays only through addMarker, so every overlay is expected to be a
		// Marker.
		for (Overlay overlay : map.getOverlays())
			markers.add((Marker) overlay);
		return markers;
	}

	/** The places of the map's markers, sorted. */
	private static String places(MapView map) {
		// Sorting makes the comparison independent of the order markers were added in; two markers
		// on one place would count once.
		TreeSet<String> places = new TreeSet<>();
		for (Marker marker : markers(map))
			places.add(marker.getPosition().toString());
		return places.toString();
	}

	/** A filial's place as the synced DB holds it. */
	private static GeoPoint filial(int id) {
		Cursor filial = DB.getInstance().getMapFilial(id);
		// Read with the same cursor helper MapsActivity uses, so expected and drawn places come
		// from the same values.
		return new GeoPoint(Utils.getCursorDouble(filial, "lat"), Utils.getCursorDouble(filial, "lng"));
	}

	/** The places of the filials with these ids, sorted. */
	private static String filials(int... ids) {
		TreeSet<String> places = new TreeSet<>();
		for (int id : ids)
			places.add(filial(id).toString());
		return places.toString();
	}

	private static void assertCenteredAt(int filialId, MapView map) {
		// Compares by distance rather than equality, since the centre is read back from the map
		// view.
		assertTrue(filial(filialId).distanceToAsDouble(map.getMapCenter()) < 50);
	}

	@Test
	public void eachMapModePlacesTheFilialsOfItsPromotions() {
		// Mode 1 maps the user's own promotions, which lie at filials 1 to 5.
		assertEquals(filials(1, 2, 3, 4, 5), places(map(new Intent().putExtra("map_mode", 1))));
		assertEquals(filials(4, 5, 8), places(map(new Intent().putExtra("map_mode", 2).putExtra("category", 3))));
		// One promotion's map starts at its nearest filial.
		MapView map = map(new Intent().putExtra("map_mode", 3).putExtra("promotion", 7));
		assertEquals(filials(6, 7), places(map));
		assertCenteredAt(6, map);
		// "kino" matches offers at filials 4 and 5. "k" has one character, below the two-character
		// minimum, so no query runs and the map has no markers.
		assertEquals(filials(4, 5), places(map(new Intent().putExtra("map_mode", 4).putExtra("query", "kino"))));
		assertEquals(filials(), places(map(new Intent().putExtra("map_mode", 4).putExtra("query", "k"))));

		// Mode 5 shows promotion 1's filials 1 and 2 and centres on the requested filial 2.
		map = map(new Intent().putExtra("map_mode", 5).putExtra("promotion", 1).putExtra("filial", 2));
		assertEquals(filials(1, 2), places(map));
		assertCenteredAt(2, map);
	}

	@Test
	public void tappedMarkerListsTheOffersOfItsCategoryAtThatPoint() {
		MapView map = map(new Intent().putExtra("map_mode", 2).putExtra("category", 4));
		assertEquals(filials(1, 2, 6, 7), places(map));
		// The listener is read from the marker's field and called directly, as a tap on the marker
		// at filial 1 would.
		for (Marker marker : markers(map))
			if (marker.getPosition().equals(filial(1)))
				((Marker.OnMarkerClickListener) ReflectionHelpers.getField(marker, "mOnMarkerClickListener")).onMarkerClick(marker, map);

		Intent intent = nextStarted();
		assertEquals(PromotionsActivity.class.getName(), intent.getComponent().getClassName());
		// Mode 2 passes its category on, so only category 4 offers are listed at that point.
		assertEquals(4, intent.getIntExtra("category", 0));
		ListView list = launch(PromotionsActivity.class, intent).findViewById(R.id.lstPromotions);
		// Filial 1 also has promotions 1 and 2 of the same partner, in category 1 only.
		assertEquals("Gimtadienio tortas su nuolaida\n-15%\nGedimino pr. 9, Vilnius\n189 m\n", texts(list));

		shadowOf(list).performItemClick(0);
		Intent details = nextStarted();
		assertEquals(PromotionActivity.class.getName(), details.getComponent().getClassName());
		// The details intent carries both the promotion and the filial it was listed at.
		assertEquals(3, details.getIntExtra("promotion_id", 0));
		assertEquals(1, details.getIntExtra("filial_id", 0));

		// Of all the offers at filial 1, promotion 2 has no image: a row recycled from promotion 1
		// shows the placeholder for it and waits for no image.
		setPromotion(2, "image", "");
		// With category 0 the list holds all three offers at filial 1, promotions 1 to 3.
		list = launch(PromotionsActivity.class, intent.putExtra("category", 0)).findViewById(R.id.lstPromotions);
		int[] rows = new int[3];
		for (int i = 0; i < 3; i++)
			rows[Utils.getCursorInt((Cursor) list.getAdapter().getItem(i), "id") - 1] = i;
		// A freshly built row for promotion 1 tags its image with promotion 1's image address.
		View row = list.getAdapter().getView(rows[0], null, list);
		ImageView image = row.findViewById(R.id.imgImage);
		assertEquals(Utils.getCursorString(DB.getInstance().getPromotion(1, 1), "image"), image.getTag());
		// Reusing that row for promotion 2, whose image is empty, must clear the tag. A late
		// download for promotion 1 then fails DisplayImage's tag check and is never set.
		list.getAdapter().getView(rows[1], row, list);
		assertEquals(null, image.getTag());
		// The placeholder drawable stays in place of the missing image.
		assertEquals(R.drawable.tmp_offer, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}

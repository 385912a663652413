package com.pelrero.omniid.omnitel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelrero.omniid.omnitel.activities.MainActivity;
import com.pelrero.omniid.omnitel.activities.list.PromotionsActivity;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Map of the filials of the promotions chosen by "map_mode": 1 the user's own, 2 those of
 * "category", 3 those of "promotion", 4 those matching "query", 5 those of "promotion" centred on
 * "filial". A marker opens the promotions at that point.
 */
public class MapsActivity extends AppActivity {
	public static final String TAG = "MapsActivity";

	private MapView mMap;
	private int mMode;
	private int mCategory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tiles come from the address in the settings and are kept in the app's cache folder.
		Configuration.getInstance().setUserAgentValue(getPackageName());
		Configuration.getInstance().setOsmdroidBasePath(new File(getCacheDir(), "osmdroid"));
		Configuration.getInstance().setOsmdroidTileCache(new File(getCacheDir(), "osmdroid/tiles"));

		setContentView(R.layout.maps_activity);

		mMap = (MapView) findViewById(R.id.map);
		mMap.setTileSource(new XYTileSource("Tiles", 0, 18, 256, ".png",
				new String[] { getString(R.string.map_tile_url) }));
		mMap.setMultiTouchControls(true);

		Intent intent = getIntent();
		mMode = intent.getIntExtra("map_mode", 1);
		mCategory = intent.getIntExtra("category", 0);
		String query = intent.getStringExtra("query");

		// The same filters as the lists these modes come from.
		HashMap<String, String> filter = new HashMap<String, String>();
		switch (mMode) {
		case 1:
			filter.put("personal", "1");
			break;
		case 2:
			if (mCategory > 0) {
				filter.put("category", String.valueOf(mCategory));
			}
			break;
		case 3:
		case 5:
			filter.put("promotion", String.valueOf(intent.getIntExtra("promotion", 0)));
			break;
		case 4:
			filter.put("query", query == null ? "" : query);
			break;
		}

		GeoPoint center = new GeoPoint(MainActivity.latitude, MainActivity.longitude);
		double zoom = 14;

		// Search needs two characters, as on the search screen. Rows come nearest first.
		if (mMode != 4 || filter.get("query").length() > 1) {
			Cursor cursor = DB.getInstance().getPromotions(filter, false, DB.PROMOTION_SORT_DISTANCE);
			HashSet<Integer> filials = new HashSet<Integer>();
			boolean hasRow = cursor.moveToFirst();
			while (hasRow) {
				// One marker per filial; promotions of partners without filials have no place.
				if (!cursor.isNull(cursor.getColumnIndex("lat")) && filials.add(Utils.getCursorInt(cursor, "filial_id"))) {
					addMarker(Utils.getCursorDouble(cursor, "lat"), Utils.getCursorDouble(cursor, "lng"));
				}
				hasRow = cursor.moveToNext();
			}

			// One promotion's filials may all lie far away, so its map starts at the nearest.
			if (mMode == 3 && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("lat"))) {
				center = new GeoPoint(Utils.getCursorDouble(cursor, "lat"), Utils.getCursorDouble(cursor, "lng"));
			}
		}

		if (mMode == 5) {
			Cursor filial = DB.getInstance().getMapFilial(intent.getIntExtra("filial", 0));
			if (filial.getCount() > 0) {
				center = new GeoPoint(Utils.getCursorDouble(filial, "lat"), Utils.getCursorDouble(filial, "lng"));
				zoom = 16;
			}
		}

		mMap.getController().setZoom(zoom);
		mMap.getController().setCenter(center);
	}

	private void addMarker(final double lat, final double lng) {
		Marker marker = new Marker(mMap);
		marker.setPosition(new GeoPoint(lat, lng));
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker, MapView mapView) {
				Intent intent = new Intent(MapsActivity.this, PromotionsActivity.class);
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
				if (mMode == 2) {
					intent.putExtra("category", mCategory);
				}
				startActivity(intent);
				return true;
			}
		});
		mMap.getOverlays().add(marker);
	}

	@Override
	public void onResume() {
		super.onResume();
		mMap.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMap.onPause();
	}

	@Override
	protected void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.map_title));

		addHomeArrow(toolbar);
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}

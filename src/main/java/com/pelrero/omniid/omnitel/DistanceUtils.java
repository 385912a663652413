/*
 * Computes distances between points on a sphere with the spherical law of cosines. Each stored row
 * keeps the sine and cosine of its own coordinates, so an SQL expression can rate its nearness to
 * a query point using only multiplication and addition. The expression gives the cosine of the
 * angle between the two points, so larger means closer. convertFromMeters turns a radius into a
 * threshold for that expression, and convertToMeters turns the value back into meters.
 */
package com.pelrero.omniid.omnitel;

import android.content.ContentValues;

public class DistanceUtils {
	public static final int EARTH_RADIUS = 6371000; // meters

	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lng";

	public static final String SINLAT = "sinlat";
	public static final String COSLAT = "coslat";
	public static final String SINLNG = "sinlng";
	public static final String COSLNG = "coslng";

	/**
	 * Builds cosLat*coslat*cos(lng − rowLng) + sinLat*sinlat, with the cosine of the difference
	 * expanded to coslng*cosLng + sinlng*sinLng. Column names are not qualified.
	 */
	public static String buildDistanceQuery (double lat, double lng) {
		double cosLat = Math.cos (deg2rad(lat));
		double sinLat = Math.sin (deg2rad(lat));

		double cosLng = Math.cos (deg2rad(lng));
		double sinLng = Math.sin (deg2rad(lng));

		String distance = "(" + cosLat + "*" + COSLAT + "*(" + COSLNG + "*" + cosLng + "+" + SINLNG + "*" + sinLng + ")+" + sinLat + "*" + SINLAT + ")";
		return distance;
	}

	/**
	 * Same expression, with each column prefixed by tableName and a dot, for use in joins.
	 */
	public static String buildDistanceQuery (double lat, double lng, String tableName) {
		double cosLat = Math.cos (deg2rad(lat));
		double sinLat = Math.sin (deg2rad(lat));

		double cosLng = Math.cos (deg2rad(lng));
		double sinLng = Math.sin (deg2rad(lng));

		tableName += ".";
		String distance = "(" +
							cosLat + "*" + tableName + COSLAT + "*(" + tableName + COSLNG + "*" + cosLng + "+" + tableName + SINLNG + "*" + sinLng + ")+" +
							sinLat + "*" + tableName + SINLAT +
							")";
		return distance;
	}


	/**
	 * Must be called for every row that a distance query reads, or the sin/cos columns would be
	 * missing.
	 */
	public static void injectLocationValues (ContentValues values, double lat, double lng) {
		values.put (LATITUDE, lat);
		values.put (LONGITUDE, lng);

		values.put (COSLAT, Math.cos (deg2rad(lat)));
		values.put (SINLAT, Math.sin (deg2rad(lat)));

		values.put (COSLNG, Math.cos (deg2rad(lng)));
		values.put (SINLNG, Math.sin (deg2rad(lng)));
	}


	public static double convertToMeters (double distance) {
		// Angle in radians times the radius. For example, a value of 1 (same point) gives acos(1)
		// = 0 m.
		distance = Math.acos(distance) * EARTH_RADIUS;
		return distance;
	}

	public static double convertFromMeters (double distance) {
		// For example, 1000 m gives cos(1000/6371000), about 0.99999998768. Rows whose expression
		// is above that lie within 1000 m.
		distance = Math.cos (distance / EARTH_RADIUS);
		return distance;
	}


	public static double deg2rad (double degree) {
		// For example, 180 degrees gives π and 90 degrees gives π/2.
		return Math.PI * degree / 180;
	}
}

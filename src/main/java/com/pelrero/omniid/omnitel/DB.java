/*
 * Keeps the app's local SQLite store of promotions, partners, filials (branches), cities,
 * templates and categories. A single shared instance opens the database file, building the schema
 * when the file is missing. Server JSON flows in through setCoreData, which hands each present
 * array to an update method and then records the payload timestamp in the one config row. Update
 * methods upsert rows by id inside a transaction, collect ids of entries flagged as deleted and
 * remove them after the commit. Listing queries assemble SQL from a filter map with
 * getConditionSQL and getSortSQL, plus a distance expression built by DistanceUtils from
 * MainActivity's current coordinates. All methods share the one open handle in mDB.
 */
package com.pelrero.omniid.omnitel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;

import com.pelrero.omniid.omnitel.activities.MainActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB {

	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static DB mInstance;

	/**
	 * Open handle assigned by create() or update(); the query and write methods read it, so open()
	 * must have run before any of them.
	 */
	private SQLiteDatabase mDB;

	public static final String TABLE_CITY = "city";
	public static final String TABLE_CONFIG = "config";
	public static final String TABLE_USAGE_HISTORY = "usage_history";
	public static final String TABLE_HOBBY = "hobby";
	public static final String TABLE_EDUCATION = "education";
	public static final String TABLE_CATEGORY = "category";
	public static final String TABLE_PROMOTION = "promotion";
	public static final String TABLE_FILIAL = "filial";
	public static final String TABLE_PROMOTION_FILIAL = "promotion_filial";
	public static final String TABLE_PARTNER = "partner";
	public static final String TABLE_PROMOTION_TEMPLATE = "promotion_template";
	public static final String TABLE_PROMOTION_CATEGORY = "promotion_category";
	public static final String TABLE_WS_LOG = "ws_log";

	/**
	 * Sort keys accepted by getPromotions; getSortSQL turns each into an ORDER BY clause, and any
	 * other value adds no ordering.
	 */
	public static final int PROMOTION_SORT_DISTANCE = 1;
	public static final int PROMOTION_SORT_POPULARITY = 2;
	public static final int PROMOTION_SORT_DATE = 3;

	/**
	 * Absolute location of the database file; dbExists checks this exact path to choose between
	 * create() and update().
	 */
	private static String DB_PATH = "/data/data/com.pelrero.omniid.omnitel/";

	private static String DB_NAME = "db.db";

	/**
	 * Log tag taken from MainActivity's simple class name, so this class logs under the same tag
	 * as that activity.
	 */
	public final static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Lazily builds the instance, whose constructor opens the file, and reopens the handle if it
	 * has been closed since; callers therefore get an instance with an open mDB.
	 */
	public static DB getInstance() {
		if (DB.mInstance == null) {
			DB.mInstance = new DB();
		}
		// Calling open() again reruns update(), which reopens the file and repeats the column
		// check.
		if (!DB.mInstance.mDB.isOpen()) {
			DB.mInstance.open();
		}
		return DB.mInstance;
	}

	/**
	 * Opening in the constructor guarantees mDB is set before getInstance calls isOpen on it.
	 */
	protected DB() {
		open();
	}

	/**
	 * A missing file takes the create() path and an existing one the update() path; both assign
	 * mDB before the locale step below.
	 */
	public void open() {
		if (!dbExists()) {
			create();
		} else {
			update();
		}

		try {
			// The Lithuanian locale is what the LOCALIZED collation in getCities sorts by; a
			// failure here is only logged and the handle stays usable.
			mDB.setLocale(new Locale("lt", "LT"));
		} catch (SQLException mSQLException) {
			Log.e(TAG, mSQLException.toString());
		}
	}

	/**
	 * Brings an existing file up to the current promotion schema by adding title3 when it is
	 * absent, so updatePromotions can write that column on databases built before it existed.
	 */
	public void update() {
		mDB = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
		if (!existsColumn(mDB, "promotion", "title3"))
			mDB.execSQL("ALTER TABLE promotion ADD COLUMN title3 VARCHAR(45) ");
	}

	/**
	 * Selecting an unknown column makes SQLite raise an error, which lands in the catch and yields
	 * false; when the select succeeds, getColumnIndex confirms the name. Table and column names
	 * are concatenated into the SQL, so callers pass literal names.
	 */
	private boolean existsColumn(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
		try {
			Cursor mCursor = inDatabase.rawQuery("SELECT " + columnToCheck + " FROM " + inTable, null);
			mCursor.moveToFirst();
			int index = mCursor.getColumnIndex(columnToCheck);
			mCursor.close();
			return index != -1;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Drops and recreates every data table, so all cached rows are lost; hobby, education and
	 * usage_history are only dropped, and ws_log is left for logWs to create on demand.
	 */
	public void create() {
		mDB = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);

		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_CITY));
		// Besides lat and lng, the table keeps sine and cosine columns as text; updateCities fills
		// them through DistanceUtils.injectLocationValues.
		mDB.execSQL(String.format("CREATE TABLE '%s' ('id' INT NOT NULL PRIMARY KEY,'title' VARCHAR(45),'lat' TEXT,'lng' TEXT,'sinlat' TEXT,'sinlng' TEXT,'coslat' TEXT,'coslng' TEXT);", TABLE_CITY));
		mDB.execSQL(String.format("CREATE INDEX city_id ON '%s'('id');", TABLE_CITY));

		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_HOBBY));
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_EDUCATION));

		// /// TABLE_CATEGORY
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_CATEGORY));
		mDB.execSQL(String.format("CREATE TABLE '%s' ('id' INT NOT NULL PRIMARY KEY, 'title' VARCHAR(45), 'image' VARCHAR(255));", TABLE_CATEGORY));
		mDB.execSQL(String.format("CREATE INDEX category_id ON '%s'('id');", TABLE_CATEGORY));

		// ///// TABLE_PROMOTION
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_PROMOTION));
		// index_promotion and index_partner hold the normalized search text matched by the query
		// filter; is_read defaults to 1 for rows inserted without it.
		mDB.execSQL(String.format("CREATE TABLE '%s' ('id' INT NOT NULL PRIMARY KEY, 'partner_id' INT NOT NULL, 'value1' VARCHAR(45), 'value2' VARCHAR(45), 'title3' VARCHAR(45), 'type' TINYINT, 'title' VARCHAR(100), 'image' VARCHAR(255), 'description' TEXT, 'promotion_template_id' INT NOT NULL, 'valid_from' DATE, 'valid_to' DATE, 'updated' DATE, 'buy_url' VARCHAR(255), 'link' VARCHAR(255), 'popularity' DOUBLE, 'is_personal' TINYINT, 'is_liked' TINYINT, 'is_read' TINYINT DEFAULT 1, 'index_promotion' TEXT,'index_partner' TEXT);", TABLE_PROMOTION));
		mDB.execSQL(String.format("CREATE INDEX promotion_id ON '%s'('id');", TABLE_PROMOTION));
		mDB.execSQL(String.format("CREATE INDEX promotion_partner_id ON '%s'('partner_id');", TABLE_PROMOTION));
		mDB.execSQL(String.format("CREATE INDEX promotion_promotion_template_id ON '%s'('promotion_template_id');", TABLE_PROMOTION));

		// ////// TABLE_FILIAL
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_FILIAL));
		mDB.execSQL(String.format(
				"CREATE TABLE '%s' ('id' INT NOT NULL PRIMARY KEY ,'partner_id' INT NOT NULL ,'address' VARCHAR(255),'city_id' INT NOT NULL,'lat' TEXT,'lng' TEXT,'sinlat' TEXT,'sinlng' TEXT,'coslat' TEXT,'coslng' TEXT);",
				TABLE_FILIAL));
		mDB.execSQL(String.format("CREATE INDEX filial_id ON '%s'('id');", TABLE_FILIAL));
		mDB.execSQL(String.format("CREATE INDEX filial_parner_id ON '%s'('partner_id');", TABLE_FILIAL));
		mDB.execSQL(String.format("CREATE INDEX filial_city_id ON '%s'('city_id');", TABLE_FILIAL));

		// //////// TABLE_PROMOTION_FILIAL
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_PROMOTION_FILIAL));
		// Link tables have no key; setPromotionFilials and setPromotionCategories delete a
		// promotion's rows before inserting, which keeps duplicates out.
		mDB.execSQL(String.format("CREATE TABLE '%s' ('promotion_id' INT NOT NULL, 'filial_id' INT NOT NULL);", TABLE_PROMOTION_FILIAL));
		mDB.execSQL(String.format("CREATE INDEX promotion_filial_promotion_id ON '%s'('promotion_id');", TABLE_PROMOTION_FILIAL));
		mDB.execSQL(String.format("CREATE INDEX promotion_filial_filial_id ON '%s'('filial_id');", TABLE_PROMOTION_FILIAL));

		// ///////////////////// TABLE_PROMOTION_CATEGORY
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_PROMOTION_CATEGORY));
		mDB.execSQL(String.format("CREATE TABLE '%s' ('promotion_id' INT NOT NULL, 'category_id' INT NOT NULL);", TABLE_PROMOTION_CATEGORY));
		mDB.execSQL(String.format("CREATE INDEX promotion_category_promotion_id ON '%s'('promotion_id');", TABLE_PROMOTION_CATEGORY));
		mDB.execSQL(String.format("CREATE INDEX promotion_category_category_id ON '%s'('category_id');", TABLE_PROMOTION_CATEGORY));

		// ////////////// TABLE_PARTNER
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_PARTNER));
		mDB.execSQL(String.format("CREATE TABLE '%s' ('id' INT NOT NULL PRIMARY KEY, 'title' VARCHAR(100), 'email' VARCHAR(100), 'phone' VARCHAR(45));", TABLE_PARTNER));
		mDB.execSQL(String.format("CREATE INDEX partner_id ON '%s'('id');", TABLE_PARTNER));

		// //////// TABLE_PROMOTION_TEMPLATE
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_PROMOTION_TEMPLATE));
		mDB.execSQL(String.format("CREATE TABLE '%s' ('id' INT NOT NULL PRIMARY KEY, 'template' TEXT);", TABLE_PROMOTION_TEMPLATE));
		mDB.execSQL(String.format("CREATE INDEX promotion_template_id ON '%s'('id');", TABLE_PROMOTION_TEMPLATE));

		// ////////// TABLE_USAGE_HISTORY
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_USAGE_HISTORY));

		// /////////////// TABLE_CONFIG
		mDB.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_CONFIG));
		// Holds a single settings row; data_timestamp starts at 0 until setCoreData stores a
		// server timestamp.
		mDB.execSQL(String
				.format("CREATE TABLE '%s' ('id' INT(11) NOT NULL PRIMARY KEY, 'omniid' BIGINT, 'data_timestamp' INT DEFAULT 0, 'last_full_sync_at' DATETIME, 'phone' VARCHAR(20), 'history_days' INTEGER DEFAULT 30, 'distance' INTEGER, 'city_id' INT, 'loyalty_id' INT, 'loyalty_upgrade_at' INT, 'activate' VARCHAR(10), 'device_token' VARCHAR(255) DEFAULT '', 'db_version' INT);",
						TABLE_CONFIG));
		mDB.execSQL(String.format("CREATE INDEX config_omniid ON '%s'('omniid');", TABLE_CONFIG));
		mDB.execSQL(String.format("CREATE INDEX config_city_id ON '%s'('city_id');", TABLE_CONFIG));

		// /Insert empty config row
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", 1);
		contentValues.put("db_version", 1);
		mDB.insert(TABLE_CONFIG, null, contentValues);
	}

	/**
	 * Only checks that the file exists; its schema is handled by update().
	 */
	private boolean dbExists() {
		File dbFile = new File(DB_PATH + DB_NAME);
		if (!dbFile.exists()) {
			return false;
		}
		return true;
	}


	/**
	 * The returned cursor is positioned on the row when one exists and is left before the first
	 * row when the table is empty; the caller must close it.
	 */
	public Cursor getConfig() {
		Cursor mCursor = mDB.rawQuery("select * from " + TABLE_CONFIG + " as Config limit 1", null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * No WHERE clause, so the values are written to every config row, which create() makes a
	 * single row.
	 */
	public void updateConfig(ContentValues values) {
		mDB.update(TABLE_CONFIG, values, null, null);
	}

	/**
	 * Orders cities by the DistanceUtils expression for MainActivity's coordinates, descending, so
	 * the row returned first has the largest value of that expression. Returns null when the city
	 * table is empty, so callers must check for null.
	 */
	public Cursor getNearestCity() {

		String distance = DistanceUtils.buildDistanceQuery(MainActivity.latitude, MainActivity.longitude);
		String sql = "SELECT City.id AS _id, City.*, "+distance+" as distance FROM "+TABLE_CITY+" AS City ORDER BY distance DESC";

		Cursor mCursor = mDB.rawQuery(sql, null);
		if (mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			return mCursor;
		} else {
			return null;
		}
	}

	/**
	 * Nothing is stored unless success equals 1. isNull is true for absent keys too, so each array
	 * is optional. Order matters: promotions are written before partners because updatePromotions
	 * resets index_partner and updatePartners fills it again, and popularity comes after
	 * promotions so it updates the freshly written rows.
	 */
	public void setCoreData(JSONObject json) throws JSONException {
		if (json.getInt("success") == 1) {
			if (!json.isNull("promotions")) {
				Log.d("setCoreData","updatePromotions");
				updatePromotions(json.getJSONArray("promotions"));
			} if (!json.isNull("partners")){
				Log.d("setCoreData","updatePartners");
				updatePartners(json.getJSONArray("partners"));
			} if (!json.isNull("filials")){
				Log.d("setCoreData","updateFilials");
				updateFilials(json.getJSONArray("filials"));
			} if (!json.isNull("cities")){
				Log.d("setCoreData","updateCities");
				updateCities(json.getJSONArray("cities"));
			} if (!json.isNull("templates")) {
				Log.d("setCoreData","updateTemplates");
				updateTemplates(json.getJSONArray("templates"));
			} if (!json.isNull("popularity")){
				Log.d("setCoreData","updatePopularity");
				updatePopularity(json.getJSONArray("popularity"));
			} if (!json.isNull("categories")){
				Log.d("setCoreData","updateCategories");
				updateCategories(json.getJSONArray("categories"));
			}

			// A JSONException from any array propagates before this point, so data_timestamp only
			// advances after all present arrays have been processed.
			ContentValues params = new ContentValues();
			params.put("data_timestamp", json.getInt("timestamp"));
			Log.d(TAG, "update timestamp: " + String.valueOf(json.getInt("timestamp")));
			updateConfig(params);
		}

	}

	/**
	 * The comma-separated id list passes through toIdList, so every value reaching the IN clause
	 * is a parsed number.
	 */
	public Cursor getGroupedPromotions(String inList) {
		String sql = "SELECT Promotion.id AS _id, Promotion.*, Partner.title as partner_title FROM promotion AS Promotion,partner AS Partner WHERE  Promotion.partner_id = Partner.id AND Promotion.id IN ("
				+ toIdList(inList) + ") ORDER BY Promotion. title ASC";
		return mDB.rawQuery(sql, null);
	}

	/**
	 * Trims each part, skips empty ones and re-emits each as a parsed long; for example " 5, ,12"
	 * becomes "5,12". A non-numeric part throws NumberFormatException.
	 */
	private static String toIdList(String list) {
		StringBuilder ids = new StringBuilder();
		for (String part : list.split(",")) {
			String id = part.trim();
			if (id.length() > 0) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(Long.parseLong(id));
			}
		}
		return ids.toString();
	}

	/**
	 * Joins the promotion with its partner and left-joins filials, template and category, so one
	 * row comes back per filial and category combination. The cursor is moved to the first row but
	 * may be empty.
	 */
	public Cursor getPromotion(int id, int filial) {
		String sql = "select  Promotion.*,Partner.title as partner_title,Partner.email as partner_email,Partner.phone as partner_phone,Category.title as category_title,Category.image as category_image,"
				+ "PromotionTemplate.template as template,Filial.id as filial_id,Filial.address as address,Filial.city_id as city,Filial.lat as lat,Filial.lng as lng, "+DistanceUtils.buildDistanceQuery(MainActivity.latitude, MainActivity.longitude, "Filial")+" as distance "
				+ "from promotion as Promotion,partner AS Partner "
				+ "left join filial AS Filial on Filial.partner_id = Partner.id "
				+ "left join promotion_template AS PromotionTemplate on PromotionTemplate.id = Promotion.promotion_template_id "
				+ "left join promotion_category AS PromotionCategory on Promotion.id = PromotionCategory.promotion_id "
				+ "left join category AS Category on  PromotionCategory.category_id = Category.id "
				+ "where  Promotion.partner_id = Partner.id and Promotion.id = ?";

		Cursor mCursor = null;

		// A positive filial id pins the row to that branch, for example id 7 and filial 3 gives at
		// most the one row for filial 3; otherwise every branch row is returned, ordered by the
		// distance expression descending.
		if (filial > 0) {
			sql += " and Filial.id = ? limit 1";
			mCursor = mDB.rawQuery(sql, new String[] { String.valueOf(id), String.valueOf(filial) });
		} else {
			sql += " order by distance desc";
			mCursor = mDB.rawQuery(sql, new String[] { String.valueOf(id) });
		}

		mCursor.moveToFirst();

		return mCursor;
	}

	/**
	 * Upserts promotions by id inside a transaction and deletes the ids flagged as deleted
	 * afterwards. An empty array does nothing.
	 */
	public void updatePromotions(JSONArray promotions) throws JSONException {
		if (promotions.length() > 0) {
			ArrayList<Integer> idArray = new ArrayList<Integer>();

			try {
				mDB.beginTransaction();
				for (int i = 0; i < promotions.length(); i++) {
					JSONObject oo = (JSONObject) promotions.get(i);

					// An entry is written when is_deleted is absent or an empty string; any other
					// value puts its id on the deletion list.
					if (!oo.has("is_deleted") || oo.getString("is_deleted").equalsIgnoreCase("")) {
						// When a written entry sits at index 100, 200 and so on, the open
						// transaction is committed and a new one begun, so a large batch is saved
						// in chunks.
						if ((i % 100) == 0 && i > 0) {
							Log.d(TAG, "flush transaction at " + String.valueOf(i));
							mDB.setTransactionSuccessful();
							mDB.endTransaction();
							mDB.beginTransaction();
						}

						ContentValues values = new ContentValues();
						values.put("id", oo.getInt("id"));
						values.put("partner_id", oo.getInt("partner_id"));
						values.put("type", oo.getInt("type"));
						values.put("title", oo.getString("title"));

						// The search text combines the title with the description stripped of HTML
						// by Html.fromHtml; Utils.getIndexString normalizes it before it is
						// stored.
						String indexString = "" + oo.getString("title");

						values.put("image", oo.getString("image"));
						if (!oo.isNull("description")) {
							values.put("description", oo.getString("description"));
							indexString += " " + Html.fromHtml(oo.getString("description")).toString();
						}
						values.put("promotion_template_id", oo.getInt("template_id"));
						values.put("valid_from", oo.getString("valid_from"));
						values.put("valid_to", oo.getString("valid_to"));
						if (!oo.isNull("buy_url")) {
							values.put("buy_url", oo.getString("buy_url"));
						}
						values.put("link", oo.getString("link"));
						values.put("updated", oo.getString("updated"));

						if (!oo.isNull("loyalty")) {
							values.put("value1", oo.getString("loyalty"));
						}
						if (!oo.isNull("loyalty2")) {
							values.put("value2", oo.getString("loyalty2"));
						}
						if (!oo.isNull("title3")) {
							values.put("title3", oo.getString("title3"));
						}
						values.put("index_promotion", Utils.getIndexString(indexString));
						// replace deletes any row with the same id and inserts this one, so
						// columns not set here go back to their defaults: is_read becomes 1, and
						// popularity, is_liked and is_personal become null until updatePopularity
						// or setPersonalPromotions write them again. index_partner stays empty
						// until updatePartners runs.
						values.put("index_partner", "");

						mDB.replace(TABLE_PROMOTION, null, values);

						// filials and categories arrive as comma-separated id strings; the helpers
						// replace this promotion's link rows with them.
						if (!oo.isNull("filials")) {
							setPromotionFilials(oo.getInt("id"), oo.getString("filials"));
						}
						if (!oo.isNull("categories")) {
							setPromotionCategories(oo.getInt("id"), oo.getString("categories"));
						}

					} else {
						idArray.add(oo.getInt("id"));
					}
				}

				// Marks only the last open chunk as successful; an SQLException skips this call,
				// so endTransaction rolls back that chunk while earlier flushed chunks stay
				// committed. The exception is not rethrown.
				mDB.setTransactionSuccessful();
			}

			catch (SQLException e) {
			}

			finally {
				mDB.endTransaction();
			}

			// Deletions run after the transaction has ended, each as its own statement over the
			// collected ids.
			if (idArray.size() > 0) {
				mDB.delete(TABLE_PROMOTION, "id in (" + Utils.implode(",", idArray) + ")", null);
			}

		}
	}

	/**
	 * Returns null instead of an empty cursor when no partner has this id.
	 */
	public Cursor getPartner(int partnerId) {
		Cursor mCursor = mDB.query(TABLE_PARTNER, new String[] { "*" }, "id = ?", new String[] { String.valueOf(partnerId) }, null, null, null);
		if (mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			return mCursor;
		} else {
			return null;
		}
	}

	/**
	 * When success equals 1, clears is_personal on every promotion and then sets it to 1, with the
	 * server's is_read and is_liked, for each listed promotion_id. These updates run without a
	 * transaction.
	 */
	public void setPersonalPromotions(JSONObject jsonPromotions) throws JSONException {

		ContentValues values = new ContentValues();

		if (jsonPromotions.getInt("success") == 1) {
			values.put("is_personal", 0);
			mDB.update(TABLE_PROMOTION, values, null, null);

			if (!jsonPromotions.isNull("promotions")) {
				JSONArray promotions = jsonPromotions.getJSONArray("promotions");

				for (int i = 0; i < promotions.length(); i++) {
					JSONObject jPromotion = promotions.getJSONObject(i);

					ContentValues promotionValues = new ContentValues();
					promotionValues.put("is_read", jPromotion.getInt("is_read"));
					promotionValues.put("is_liked", jPromotion.getInt("is_liked"));
					promotionValues.put("is_personal", 1);

					mDB.update(TABLE_PROMOTION, promotionValues, "id = " + jPromotion.getInt("promotion_id"), null);
				}
			}
		}
	}

	/**
	 * Writes the like flag for one promotion; it matches setLike(int, int).
	 */
	public void setPromotionLike(int promotionId, int isLiked) {
		ContentValues values = new ContentValues();
		values.put("is_liked", isLiked);
		mDB.update(TABLE_PROMOTION, values, "id = ?", new String[] { String.valueOf(promotionId) });
	}

	/**
	 * Upserts partners and copies each normalized partner title into index_partner of that
	 * partner's promotions, so the text query also matches partner names. Deleted ids are removed
	 * after the transaction, as in updatePromotions.
	 */
	public void updatePartners(JSONArray partners) throws JSONException {
		if (partners.length() > 0) {
			ArrayList<Integer> idArray = new ArrayList<Integer>();
			try {
				mDB.beginTransaction();
				for (int i = 0; i < partners.length(); i++) {
					JSONObject jPartner = (JSONObject) partners.get(i);
					if (!jPartner.has("is_deleted") || jPartner.getString("is_deleted").equalsIgnoreCase("")) {
						ContentValues values = new ContentValues();
						values.put("id", jPartner.getInt("id"));
						values.put("title", jPartner.getString("title"));
						values.put("email", jPartner.getString("email"));
						values.put("phone", jPartner.getString("phone"));

						mDB.replace(TABLE_PARTNER, null, values);

						ContentValues values2 = new ContentValues();

						values2.put("index_partner", Utils.getIndexString(jPartner.getString("title")));

						mDB.update(TABLE_PROMOTION, values2, "partner_id = ?", new String[] { String.valueOf(jPartner.getInt("id")) });
					} else {
						idArray.add(jPartner.getInt("id"));
					}
				}

				mDB.setTransactionSuccessful();
			}

			catch (SQLException e) {
			}

			finally {
				mDB.endTransaction();
			}

			if (idArray.size() > 0) {
				mDB.delete(TABLE_PARTNER, "id in (" + Utils.implode(",", idArray) + ")", null);
			}

		}
	}

	/**
	 * The id AS _id alias supplies the column that Android cursor adapters require; LOCALIZED
	 * sorting follows the locale set in open().
	 */
	public Cursor getCities() {
		return mDB.query(TABLE_CITY, new String[] { "*", "id AS _id" }, null, null, null, null, "title COLLATE LOCALIZED ASC");
	}

	/**
	 * Replaces the whole city list: the table is emptied outside the transaction, then the rows
	 * are inserted. Only lat and lng are stored, not the sine and cosine columns that updateCities
	 * fills. An empty coordinate becomes 0, and a non-numeric one throws NumberFormatException,
	 * which this catch does not handle.
	 */
	public void setCities(JSONObject inCities) throws JSONException {
		if (inCities.getInt("success") == 1) {
			mDB.delete(TABLE_CITY, null, null);

			JSONArray cities = inCities.getJSONArray("cities");

			try {
				mDB.beginTransaction();

				for (int i = 0; i < cities.length(); i++) {
					JSONObject mJSONObject = cities.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("id", mJSONObject.getInt("city_id"));
					values.put("title", mJSONObject.getString("title"));

					if (mJSONObject.getString("lat").equalsIgnoreCase("")) {
						values.put("lat", 0);
					} else {
						values.put("lat", Float.valueOf(mJSONObject.getString("lat")));
					}

					if (mJSONObject.getString("lng").equalsIgnoreCase("")) {
						values.put("lng", 0);
					} else {
						values.put("lng", Float.valueOf(mJSONObject.getString("lng")));
					}

					mDB.insert(TABLE_CITY, "", values);
				}

				mDB.setTransactionSuccessful();
			}

			catch (SQLException e) {
			}

			finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Upserts cities by id with their location columns and deletes the ids flagged as deleted once
	 * the transaction has ended.
	 */
	public void updateCities(JSONArray cities) throws JSONException {
		if (cities.length() > 0) {
			ArrayList<Integer> idArray = new ArrayList<Integer>();

			try {
				mDB.beginTransaction();

				for (int i = 0; i < cities.length(); i++) {
					JSONObject jCity = (JSONObject) cities.get(i);
					if (!jCity.has("is_deleted") || jCity.getString("is_deleted").equalsIgnoreCase("")) {
						ContentValues values = new ContentValues();
						values.put("id", jCity.getInt("id"));
						values.put("title", jCity.getString("title"));

						// An empty coordinate string maps to 0; otherwise getDouble parses it, so
						// "54.68" becomes 54.68.
						double lat = jCity.getString("lat").equalsIgnoreCase("") ? 0 : jCity.getDouble("lat");
						double lng = jCity.getString("lng").equalsIgnoreCase("") ? 0 : jCity.getDouble("lng");

						// Hands the row values and the coordinates to DistanceUtils, which adds
						// the location columns the distance queries read.
						DistanceUtils.injectLocationValues(values, lat, lng);

						mDB.replace(TABLE_CITY, null, values);
					} else {
						idArray.add(jCity.getInt("id"));
					}
				}

				mDB.setTransactionSuccessful();
			}

			catch (SQLException e) {
			}

			finally {
				mDB.endTransaction();
			}

			if (idArray.size() > 0) {
				mDB.delete(TABLE_CITY, "id in (" + Utils.implode(",", idArray) + ")", null);
			}

		}
	}

	/**
	 * Sorted by title using plain collation; the _id alias serves cursor adapters.
	 */
	public Cursor getCategories() {
		return mDB.query(TABLE_CATEGORY, new String[] { "*", "id AS _id" }, null, null, null, null, "title ASC");
	}

	/**
	 * Returns null instead of an empty cursor when the id is unknown.
	 */
	public Cursor getCategory(int categoryId) {
		Cursor mCursor = mDB.query(TABLE_CATEGORY, new String[] { "*" }, "id = ?", new String[] { String.valueOf(categoryId) }, null, null, null);
		if (mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			return mCursor;
		} else {
			return null;
		}
	}

	/**
	 * Upserts categories by id and removes flagged ids after the transaction.
	 */
	public void updateCategories(JSONArray categories) throws JSONException {
		if (categories.length() > 0) {
			ArrayList<Integer> idArray = new ArrayList<Integer>();

			try {
				mDB.beginTransaction();

				for (int i = 0; i < categories.length(); i++) {
					JSONObject jCategories = (JSONObject) categories.get(i);
					if (!jCategories.has("is_deleted") || jCategories.getString("is_deleted").equalsIgnoreCase("")) {
						ContentValues values = new ContentValues();
						values.put("id", jCategories.getInt("id"));
						values.put("title", jCategories.getString("title"));
						values.put("image", jCategories.getString("image"));
						mDB.replace(TABLE_CATEGORY, null, values);
					} else {
						idArray.add(jCategories.getInt("id"));
					}
				}

				mDB.setTransactionSuccessful();
			}

			catch (SQLException e) {
			}

			finally {
				mDB.endTransaction();
			}

			if (idArray.size() > 0) {
				mDB.delete(TABLE_CATEGORY, "id in (" + Utils.implode(",", idArray) + ")", null);
			}
		}
	}

	/**
	 * Same upsert, deletion and 100-entry chunked commit scheme as updatePromotions, with location
	 * columns filled as in updateCities.
	 */
	public void updateFilials(JSONArray filials) throws JSONException {
		if (filials.length() > 0) {
			ArrayList<Integer> idArray = new ArrayList<Integer>();
			try {
				mDB.beginTransaction();
				for (int i = 0; i < filials.length(); i++) {
					JSONObject oFilial = (JSONObject) filials.get(i);
					if (!oFilial.has("is_deleted") || oFilial.getString("is_deleted").equalsIgnoreCase("")) {
						if ((i % 100) == 0 && i > 0) {
							mDB.setTransactionSuccessful();
							mDB.endTransaction();
							mDB.beginTransaction();
						}

						ContentValues values = new ContentValues();
						values.put("id", oFilial.getInt("id"));
						values.put("partner_id", oFilial.getInt("partner_id"));
						values.put("city_id", oFilial.getInt("city_id"));
						values.put("address", oFilial.getString("address"));

						double lat = oFilial.getString("lat").equalsIgnoreCase("") ? 0 : oFilial.getDouble("lat");
						double lng = oFilial.getString("lng").equalsIgnoreCase("") ? 0 : oFilial.getDouble("lng");

						DistanceUtils.injectLocationValues(values, lat, lng);

						mDB.replace(TABLE_FILIAL, null, values);
					} else {
						idArray.add(oFilial.getInt("id"));
					}
				}

				mDB.setTransactionSuccessful();
			}

			catch (SQLException e) {
			}

			finally {
				mDB.endTransaction();
			}

			if (idArray.size() > 0) {
				mDB.delete(TABLE_FILIAL, "id in (" + Utils.implode(",", idArray) + ")", null);
			}
		}
	}

	/**
	 * Removes the promotion's existing category links first, so an empty string leaves it with no
	 * categories. Parts are not trimmed; "3,7" inserts two rows, and SQLite's integer affinity
	 * stores numeric text as integers.
	 */
	public void setPromotionCategories(int promotionId, String categories) {
		mDB.delete(TABLE_PROMOTION_CATEGORY, "promotion_id = ?", new String[] { String.valueOf(promotionId) });

		if (categories.length() > 0) {
			String[] aCategories = categories.split(",");
			for (String category : aCategories) {
				ContentValues values = new ContentValues();
				values.put("promotion_id", promotionId);
				values.put("category_id", category);
				mDB.insert(TABLE_PROMOTION_CATEGORY, null, values);
			}
		}
	}

	/**
	 * Same replace-all scheme as setPromotionCategories, for branch links.
	 */
	public void setPromotionFilials(int promotionId, String inFilials) {
		mDB.delete(TABLE_PROMOTION_FILIAL, "promotion_id = ?", new String[] { String.valueOf(promotionId) });

		if (inFilials.length() > 0) {
			String[] aFilials = inFilials.split(",");

			for (String filial : aFilials) {
				ContentValues values = new ContentValues();
				values.put("promotion_id", promotionId);
				values.put("filial_id", filial);

				mDB.insert(TABLE_PROMOTION_FILIAL, null, values);
			}
		}
	}

	/**
	 * Updates only promotions that already exist, so ids not present change nothing; setCoreData
	 * calls this after updatePromotions.
	 */
	public void updatePopularity(JSONArray popularities) throws JSONException {
		if (popularities.length() > 0) {
			try {
				mDB.beginTransaction();

				for (int i = 0; i < popularities.length(); i++) {
					JSONObject mPopularity = (JSONObject) popularities.get(i);
					ContentValues values = new ContentValues();
					values.put("popularity", mPopularity.getLong("popularity"));
					mDB.update(TABLE_PROMOTION, values, "id = ?", new String[] { String.valueOf(mPopularity.getInt("id")) });
				}

				mDB.setTransactionSuccessful();
			}

			catch (SQLException e) {
			}

			finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Upserts templates by id and removes flagged ids after the transaction.
	 */
	public void updateTemplates(JSONArray templates) throws JSONException {
		if (templates.length() > 0) {
			ArrayList<Integer> idArray = new ArrayList<Integer>();
			try {
				mDB.beginTransaction();
				for (int i = 0; i < templates.length(); i++) {
					JSONObject jTemplate = (JSONObject) templates.get(i);
					if (!jTemplate.has("is_deleted") || jTemplate.getString("is_deleted").equalsIgnoreCase("")) {
						ContentValues values = new ContentValues();
						values.put("id", jTemplate.getInt("id"));
						values.put("template", jTemplate.getString("template"));
						mDB.replace(TABLE_PROMOTION_TEMPLATE, null, values);
					} else {
						idArray.add(jTemplate.getInt("id"));
					}
				}
				mDB.setTransactionSuccessful();
			}

			catch (SQLException e) {
			}

			finally {
				mDB.endTransaction();
			}

			if (idArray.size() > 0) {
				mDB.delete(TABLE_PROMOTION_TEMPLATE, "id in (" + Utils.implode(",", idArray) + ")", null);
			}
		}
	}

	/**
	 * The cursor holds only lat and lng, is moved to the first row and is empty when the id is
	 * unknown.
	 */
	public Cursor getMapFilial(int filialId) {
		Cursor mCursor = mDB.rawQuery("select Filial.lat,Filial.lng from filial AS Filial where  Filial.id = ?", new String[] { String.valueOf(filialId) });
		mCursor.moveToFirst();
		return mCursor;
	}

	public void setLike(int promotionId, int state) {

		ContentValues values = new ContentValues();
		values.put("is_liked", state);
		mDB.update(TABLE_PROMOTION, values, "id = ?", new String[] { String.valueOf(promotionId) });

	}

	/**
	 * Maps true to 1 and false to 0 for the int overload.
	 */
	public void setLike(int promotionId, boolean state) {

		if (state) {
			setLike(promotionId, 1);
		} else {
			setLike(promotionId, 0);
		}

	}

	/**
	 * Clearing is_personal as well as is_liked removes the promotion from the personal filter,
	 * which matches on either flag.
	 */
	public void dislikePromotion(int promotionId) {

		ContentValues values = new ContentValues();
		values.put("is_liked", 0);
		values.put("is_personal", 0);
		mDB.update(TABLE_PROMOTION, values, "id = ?", new String[] { String.valueOf(promotionId) });

	}

	/**
	 * Applies the same two-flag reset to every promotion of the partner.
	 */
	public void dislikePartner(int partnerId) {

		ContentValues values = new ContentValues();
		values.put("is_liked", 0);
		values.put("is_personal", 0);
		mDB.update(TABLE_PROMOTION, values, "partner_id = ?", new String[] { String.valueOf(partnerId) });

	}

	/**
	 * Id 0 is ignored.
	 */
	public void setRead(int promotionId) {
		if (promotionId != 0) {
			ContentValues values = new ContentValues();
			values.put("is_read", 1);
			mDB.update(TABLE_PROMOTION, values, "id = ?", new String[] { String.valueOf(promotionId) });
		}
	}

	/**
	 * Grouped mode returns one row per promotion. Otherwise category and partner are inner-joined,
	 * so promotions without a category are left out, and rows are grouped per promotion and filial
	 * pair. A city filter also joins the city table to expose its title. Only promotions whose
	 * valid_from and valid_to enclose DATETIME('now') are returned.
	 */
	public Cursor getPromotions(HashMap<String, String> filter, boolean group, int sortKey) {
		if (group) {
			return getGroupedPromotions(filter, sortKey);
		} else {
			String sql;

			if(filter.containsKey("city")){

				sql= "select  Promotion.*,Promotion.id as _id,Partner.title as partner_title,Partner.email as partner_email,Partner.phone as partner_phone,Category.title as category_title,Category.image as category_image,Filial.id as filial_id,Filial.address as address,City.id as city,City.title as city_title,";
			} else {
				sql = "select  Promotion.*,Promotion.id as _id,Partner.title as partner_title,Partner.email as partner_email,Partner.phone as partner_phone,Category.title as category_title,Category.image as category_image,Filial.id as filial_id,Filial.address as address,";
			}

			sql += "Filial.lat as lat,Filial.lng as lng, "+DistanceUtils.buildDistanceQuery(MainActivity.latitude, MainActivity.longitude, "Filial")+" as distance ";
			sql += "from promotion as Promotion,partner AS Partner,promotion_category AS PromotionCategory,category AS Category";

			if(filter.containsKey("city")){
				sql+= ",city AS City";
			}

			sql +=" left join  filial AS Filial on  Partner.id = Filial.partner_id ";
			// The validity check compares stored date strings with SQLite's current UTC date-time
			// text, so it relies on the stored values using the same year-first format.
			sql +=" where  Promotion.partner_id = Partner.id and Promotion.id = PromotionCategory.promotion_id and PromotionCategory.category_id = Category.id and Promotion.valid_from <= DATETIME('now') and Promotion.valid_to >= DATETIME('now')";
			if(filter.containsKey("city")){
				sql+= " and Filial.city_id = City.id ";
			}



			sql+= getConditionSQL(filter);

			// Grouping by promotion and filial collapses the extra rows that several categories
			// would otherwise produce for one branch.
			sql += " group by Promotion.id, Filial.id";
			sql+= getSortSQL(sortKey);
			return mDB.rawQuery(sql, null);
		}
	}

	/**
	 * Uses the same conditions and sort as the ungrouped path, so filters behave the same in both
	 * modes.
	 */
	private Cursor getGroupedPromotions(HashMap<String, String> filter, int sortKey) {
		// Left joins keep promotions that have no filial or category. Grouping by promotion id
		// gives one row per promotion, with the distance of one of its filials.
		String sql = "select  Promotion.*,Promotion.id as _id,Partner.title as partner_title,Partner.email as partner_email,Partner.phone as partner_phone,Category.title as category_title,Category.image as category_image, "
				+ DistanceUtils.buildDistanceQuery(MainActivity.latitude, MainActivity.longitude, "Filial") + " as distance " + "from promotion as Promotion,partner AS Partner "
				+ "left join filial AS Filial on Filial.partner_id = Partner.id  " + "left join promotion_category AS PromotionCategory on Promotion.id = PromotionCategory.promotion_id "
				+ "left join category AS Category on  PromotionCategory.category_id = Category.id " + "where  Promotion.partner_id = Partner.id and Promotion.valid_from <= DATETIME('now') and Promotion.valid_to >= DATETIME('now')"
				+ getConditionSQL(filter);

		sql += " group by Promotion.id ";

		sql += getSortSQL(sortKey);

		return mDB.rawQuery(sql, null);
	}

	/**
	 * Builds the AND clauses for the filter keys. personal takes precedence over city through the
	 * else-if. Numeric values are parsed before being concatenated, so a malformed one throws
	 * NumberFormatException. A category of "0" means no category filter. lat and lng must match a
	 * branch exactly.
	 */
	private String getConditionSQL(HashMap<String, String> filter) {
		String sql = "";

		if (filter.containsKey("personal")) {
			sql += "" +
					" and (Promotion.is_liked = 1 or Promotion.is_personal = 1) ";
		} else if (filter.containsKey("city")) {
			sql += " and Filial.city_id = " + Long.parseLong(filter.get("city").trim()) + " ";
		}

		if (filter.containsKey("category") && !filter.get("category").equalsIgnoreCase("0")) {
			sql += " and Category.id = " + Long.parseLong(filter.get("category").trim()) + " ";
		}

		if (filter.containsKey("promotion")) {
			sql += " and Promotion.id = " + Long.parseLong(filter.get("promotion").trim()) + " ";
		}

		if (filter.containsKey("not_promotion")) {
			sql += " and Promotion.id != " + Long.parseLong(filter.get("not_promotion").trim()) + " ";
		}

		if (filter.containsKey("partner")) {
			sql += " and Partner.id = " + Long.parseLong(filter.get("partner").trim()) + " ";
		}

		if (filter.containsKey("lng")) {
			sql += " and Filial.lng = " +  Double.parseDouble(filter.get("lng").trim()) + " ";
		}

		if (filter.containsKey("lat")) {
			sql += " and Filial.lat = " +  Double.parseDouble(filter.get("lat").trim()) + " ";
		}

		if (filter.containsKey("unread")) {
			sql += " and Promotion.is_read = 0";
		}

		if (filter.containsKey("range")) {
			// The range in meters goes through DistanceUtils.convertFromMeters and is compared
			// with the distance alias from the select list.
			sql += " and distance >= " + DistanceUtils.convertFromMeters(Integer.parseInt(filter.get("range"))) + " ";
		}

		if (filter.containsKey("query")) {
			// Each space-separated word adds its own clause, so all words must match;
			// sqlEscapeString quotes the word and doubles any single quote.
			for (String query : filter.get("query").split(" ")) {
				String escapedQuery = DatabaseUtils.sqlEscapeString(query);
				// empty words (from repeated spaces) add no condition
				if (query.length() > 0) {
					// Because || binds tighter than LIKE, each side compares the joined promotion
					// and partner index text with a pattern such as 'pica%' or '% pica%', so a
					// word matches at the start of the text or at the start of any later word.
					sql += " and ( Promotion.index_promotion || ' ' || Promotion.index_partner like '' || " + escapedQuery + " || '%'  OR Promotion.index_promotion || ' ' || Promotion.index_partner like '% ' || " + escapedQuery
							+ " || '%' ) ";
				}
			}
		}

		return sql;
	}

	/**
	 * Unknown sort keys return an empty string, leaving rows in whatever order SQLite produces.
	 */
	private String getSortSQL(int sort) {
		String sql = "";
		switch (sort) {

		case PROMOTION_SORT_DISTANCE:
			sql += " order by distance desc ";
			break;

		case PROMOTION_SORT_POPULARITY:
			sql += " order by Promotion.popularity desc ";
			break;

		case PROMOTION_SORT_DATE:
			sql += " order by Promotion.updated desc ";
			break;
		}
		return sql;
	}

	/**
	 * With no ORDER BY, the first row is in table scan order; returns an empty string when there
	 * are no templates, and closes the cursor itself.
	 */
	public String getFirstTemplate() {
		String template = "";

		Cursor cursor = mDB.query(TABLE_PROMOTION_TEMPLATE, new String[] { "template" }, null, null, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			template = Utils.getCursorString(cursor, "template");
		}
		cursor.close();

		return template;
	}

	/**
	 * Creates the log table on demand. The length column stores totalTime divided by 1000 with
	 * three decimals, so 1534 becomes "1.534", using the decimal separator of the device's default
	 * locale.
	 */
	public void logWs(String service, String request, String requestTime, String response, String responseTime, long totalTime) {

		mDB.execSQL(String.format("CREATE TABLE IF NOT EXISTS '%s' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'service' TEXT NULL, 'request' TEXT NULL, 'request_time' TEXT NULL, 'response' TEXT NULL, 'response_time' TEXT NULL,'length' TEXT NULL);",
				TABLE_WS_LOG));

		DecimalFormat decimalFormat = new DecimalFormat("0.000");

		ContentValues values = new ContentValues();
		values.put("service", service);
		values.put("request", request);
		values.put("request_time", requestTime);
		values.put("response", response);
		values.put("response_time", responseTime);
		values.put("length", decimalFormat.format(totalTime / 1000.0));

		mDB.insert(TABLE_WS_LOG, null, values);
	}

	/**
	 * Newest entries come first; logWs must have run on this database file at least once so that
	 * the table exists.
	 */
	public Cursor getWsLog() {
		return mDB.query(TABLE_WS_LOG, new String[] { "*", "id AS _id" }, null, null, null, null, "id DESC");
	}

	public void debug() {

	}

}

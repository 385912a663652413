/*
 * Robolectric tests that drive MainAppActivity's tab screens and their promotion lists over data
 * the stub server syncs into a fresh DB, and that also query DB.getPromotions and
 * MainActivity.updateLocation directly. Most tests first call syncKnownUser or storeUser, then
 * launchMain or tab, which hold the group's controller in main and return its current child. The
 * ids and row helpers read the list's Cursor items after running the main looper. Statics are
 * reset before and after each test, because the list screens and MainActivity keep filters and
 * position in static fields that would otherwise carry into the next test.
 */
package com.pelrero.omniid.omnitel.activities.list;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.FileCache;
import com.pelrero.omniid.omnitel.MainAppActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.RobolectricBase;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.CardActivity;
import com.pelrero.omniid.omnitel.activities.MainActivity;
import com.pelrero.omniid.omnitel.activities.PromotionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** J9 to J12, J21, J22: the main app's tabs and lists on data synced from the stub server. */
@Config(qualifiers = "h1000dp")
public class MainListsTest extends RobolectricBase {

	/**
	 * The group under test; current(), tab() and the result dispatch in the category test all go
	 * through its LocalActivityManager.
	 */
	private ActivityController<MainAppActivity> main;

	/** The lists keep their filters, and MainActivity its fix, in statics: each test starts from none. */
	@Before
	@After
	public void resetStatics() {
		PromotionListActivity.mRanges = null;
		PromotionListActivity.mCities = null;
		PromotionListActivity.mCategories = null;
		// Near mode and these coordinates are what the lists start from; the location test moves
		// latitude and longitude, so without the reset later tests would see other distances.
		PromotionListActivity.mListMode = PromotionListActivity.PROMOTION_LIST_NEAR;
		PromotionListActivity.mCity = 0;
		PromotionListActivity.mCategory = 0;
		PromotionListActivity.mQuery = "";
		// With no stored fix, the first fix fed in betterFixesReplaceTheLocationAndWorseOnesDoNot
		// is always taken.
		MainActivity.location = null;
		MainActivity.latitude = 54.687554;
		MainActivity.longitude = 25.280612;
	}

	private static void idle() {
		// Runs only what is already queued on the main thread; when worker threads must finish, as
		// with the server or image downloads, tests use waitFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T launchMain() {
		// setup() runs create, start and resume; MainAppActivity.onCreate shows the My tab, so the
		// returned child is a MyActivity.
		main = Robolectric.buildActivity(MainAppActivity.class).setup();
		return current();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T current() {
		idle();
		// The current activity is the child that showTab last started; the unchecked cast means a
		// caller that names the wrong screen type fails with ClassCastException at its assignment.
		return (T) main.get().getLocalActivityManager().getCurrentActivity();
	}

	private <T extends Activity> T tab(int id) {
		((BottomNavigationView) main.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
		// setSelectedItemId fires the group's listener, which calls showTab, so current() then
		// returns that tab's child.
		return current();
	}

	/** The promotion ids the list shows, top down. */
	private static List<Integer> ids(Activity screen) {
		idle();
		ListView list = screen.findViewById(R.id.lstPromotions);
		List<Integer> ids = new ArrayList<>();
		// getCount includes header and footer views, whose items are not Cursors and are skipped;
		// each Cursor item is the adapter's cursor moved to that position, so its id is read at
		// once.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Cursor)
				ids.add(Utils.getCursorInt((Cursor) list.getItemAtPosition(i), "id"));
		return ids;
	}

	/** The laid-out row of a promotion. */
	private static View row(Activity screen, int id) {
		ListView list = screen.findViewById(R.id.lstPromotions);
		idle();
		// Only laid-out rows exist as children, so child i is adapter position firstVisible + i; a
		// promotion scrolled out of view ends in the AssertionError, and the h1000dp qualifier
		// keeps more rows laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Cursor && Utils.getCursorInt((Cursor) item, "id") == id)
				return list.getChildAt(i);
		}
		throw new AssertionError("no row of promotion " + id);
	}

	private static void click(ListView list, int position) {
		// The position must be on screen, since its child view is found from the first visible
		// position.
		View view = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
	}

	private static int position(ListView list, String title) {
		// Returns the first row whose "title" matches; used for both the category list and the
		// city dialog's list.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Cursor && title.equals(Utils.getCursorString((Cursor) list.getItemAtPosition(i), "title")))
				return i;
		throw new AssertionError("no row " + title);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String loadMore(Activity screen) {
		TextView footer = screen.findViewById(R.id.txtLoadMore);
		// null when the footer is hidden, so tests can check both that it is absent and what it
		// says.
		return footer.getVisibility() == View.VISIBLE ? footer.getText().toString() : null;
	}

	private static void pickRange(int index) {
		// Index 1 of the range dialog gives "500 m" and index 2 gives "1 km", as the tests below
		// check.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	private static int config(String column) {
		// getCursorInt gives 0 before the first row, so this relies on getConfig returning a
		// cursor already on its row, as the 500 read back after picking a range shows.
		return Utils.getCursorInt(DB.getInstance().getConfig(), column);
	}

	/** What DB.getPromotions gives for a filter, grouped by date or per filial by distance. */
	private static List<Integer> promotions(boolean group, String column, String... pairs) {
		HashMap<String, String> filter = new HashMap<>();
		// Arguments alternate key and value: "category", "2" becomes {category=2}.
		for (int i = 0; i < pairs.length; i += 2)
			filter.put(pairs[i], pairs[i + 1]);
		// Grouped rows are sorted by date, ungrouped ones by distance, the pairing MapsActivity
		// also uses with false.
		Cursor cursor = DB.getInstance().getPromotions(filter, group, group ? DB.PROMOTION_SORT_DATE : DB.PROMOTION_SORT_DISTANCE);
		List<Integer> ids = new ArrayList<>();
		while (cursor.moveToNext())
			ids.add(Utils.getCursorInt(cursor, column));
		return ids;
	}

	@Test
	public void mainAppHostsTheTabsAndOpensTheIncomingPromotion() {
		syncKnownUser();
		// promotion_id 5 is above 0, so onCreate starts PromotionActivity after showing the My
		// tab, and nextStarted returns that intent.
		main = Robolectric.buildActivity(MainAppActivity.class, new Intent(app, MainAppActivity.class).putExtra("promotion_id", 5)).setup();
		Intent promotion = nextStarted();
		assertEquals(PromotionActivity.class.getName(), promotion.getComponent().getClassName());
		assertEquals(5, promotion.getIntExtra("promotion_id", 0));

		MyActivity my = current();
		ViewGroup container = main.get().findViewById(R.id.container);
		// showTab empties the container and adds the child's decor view, so it is the only child.
		assertSame(my.getWindow().getDecorView(), container.getChildAt(0));
		assertTrue(tab(R.id.tab_search) instanceof SearchActivity);
		CardActivity card = tab(R.id.tab_card);
		assertSame(card.getWindow().getDecorView(), container.getChildAt(0));

		CategoryActivity category = tab(R.id.tab_categories);
		assertEquals(CategoriesActivity.class.getName(), nextStarted().getComponent().getClassName());
		category.findViewById(R.id.btnCategory).performClick();
		assertEquals(CategoriesActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(R.anim.enter_left_to_right, shadowOf(main.get()).getPendingTransitionEnterAnimationResourceId());
		// The tab is started under the same id as before, so the LocalActivityManager hands back
		// the same MyActivity instance.
		assertSame(my, tab(R.id.tab_my));
	}

	@Test
	public void myOffersRefreshLikeUnlikeAndRemoveReachTheServer() {
		storeUser(KNOWN_PHONE, KNOWN_OMNIID, 0);
		// Only the user is stored, nothing synced, so the list starts empty until a refresh.
		MyActivity my = launchMain();
		assertEquals(asList(), ids(my));
		ListView list = my.findViewById(R.id.lstPromotions);
		long now = SystemClock.uptimeMillis();
		// Down at y 10, then move and up at y 900, is a pull-down drag on the list; it starts the
		// refresh, and waitFor polls until the three personal promotions arrive.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, action == MotionEvent.ACTION_DOWN ? 10 : 900, 0));
		waitFor(() -> ids(my).size() == 3);
		assertEquals(asList(1, 4, 5), ids(my));

		row(my, 4).findViewById(R.id.lnrStar).performClick();
		row(my, 5).findViewById(R.id.lnrStar).performClick();
		// The known user's personal promotions are 1, 4 and 5; the server records the star on 4 as
		// a like and the star on 5 as an unlike.
		waitFor(() -> server.likes(KNOWN_OMNIID).equals(asList(4)) && server.unlikes(KNOWN_OMNIID).equals(asList(5)));

		// Rows below the first; the list lays out again while the dialog is open, which moves the
		// adapter's cursor to the first row.
		row(my, 4).performLongClick();
		list.requestLayout();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRemovePromotion).performClick();
		assertEquals(asList(1, 5), ids(my));
		row(my, 5).performLongClick();
		list.requestLayout();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRemovePartner).performClick();
		assertEquals(asList(1), ids(my));
		// Removing promotion 4 is recorded as a removal, while removing 5's partner is recorded as
		// partner 3, and the server's personal list ends as 1 alone.
		waitFor(() -> server.removals(KNOWN_OMNIID).equals(asList(4)) && server.removedPartners(KNOWN_OMNIID).equals(asList(3)));
		assertEquals(asList(1), server.user("60000001").getPersonal());
	}

	@Test
	public void searchWithinMyOffersKeepsToThemAndTheMapShowsThem() {
		storeUser(KNOWN_PHONE, KNOWN_OMNIID, 0);
		MyActivity my = launchMain();
		EditText query = my.findViewById(R.id.edtQuery);
		query.setText("ab");
		// Typing then clearing before any sync leaves the no_results row just after the headers,
		// and the screen stays open.
		query.setText("");
		ListView list = my.findViewById(R.id.lstPromotions);
		waitFor(() -> app.getString(R.string.no_results).equals(list.getItemAtPosition(list.getHeaderViewsCount())));
		assertFalse(my.isFinishing());

		syncKnownUser();
		my.findViewById(R.id.tglNew).performClick();
		// tglNew lists newest first, 5, 4, 1; "ki" then keeps only 5, and clearing the query
		// restores all three.
		assertEquals(asList(5, 4, 1), ids(my));
		query.setText("ki");
		waitFor(() -> ids(my).equals(asList(5)));
		query.setText("");
		waitFor(() -> ids(my).equals(asList(5, 4, 1)));

		my.findViewById(R.id.btnMap).performClick();
		// Map mode 1 maps the user's own promotions.
		assertEquals(1, nextStarted().getIntExtra("map_mode", 0));
	}

	@Test
	public void pickedCategoryListsItsOffersInRangeAndCountsTheOnesFurther() {
		syncKnownUser();
		launchMain();
		CategoryActivity category = tab(R.id.tab_categories);
		Intent picker = nextStarted();
		CategoriesActivity categories = launch(CategoriesActivity.class, picker);
		ListView rows = categories.findViewById(R.id.lstCategories);
		click(rows, position(rows, "Apsipirkimas"));
		assertTrue(categories.isFinishing());
		// Paused before the result and resumed after, the order in which the framework delivers a
		// result; "CategoryActivity" is the child's id because showTab keys each tab by its
		// class's simple name.
		main.pause();
		// As the framework returns a child's result: to the group, under the child's id (Robolectric's
		// receiveResult drops that id).
		ReflectionHelpers.callInstanceMethod(Activity.class, main.get(), "dispatchActivityResult", from(String.class, "CategoryActivity"),
				from(int.class, 1), from(int.class, Activity.RESULT_OK), from(Intent.class, shadowOf(categories).getResultIntent()), from(ComponentCaller.class, null),
				from(String.class, "result"));
		main.resume();
		assertEquals("Apsipirkimas", text(category, R.id.title));
		assertEquals(asList(3, 7), ids(category));
		// With the default range both offers of the category fit, so no footer shows.
		assertEquals(null, loadMore(category));

		category.findViewById(R.id.btnRange).performClick();
		pickRange(1);
		assertEquals("500 m", text(category, R.id.btnRange));
		assertEquals(500, config("distance"));
		assertEquals(asList(3), ids(category));
		// Range 500 is stored in the config and leaves only 3; the footer counts 7, and
		// getSuffix(1, true) picks "as" since 1 % 10 == 1 and 1 % 100 != 11.
		assertTrue(loadMore(category).startsWith("Toliau nei 500 m yra dar 1 pasiūlymas."));

		category.findViewById(R.id.btnMap).performClick();
		Intent map = nextStarted();
		assertEquals(2, map.getIntExtra("map_mode", 0));
		// Map mode 2 carries the picked category, whose id is 4.
		assertEquals(4, map.getIntExtra("category", 0));
	}

	@Test
	public void cityPickerOffersAllNearestAndOtherCities() {
		syncKnownUser();
		launchMain();
		CategoryActivity category = tab(R.id.tab_categories);
		category.findViewById(R.id.tglNew).performClick();
		assertEquals("Vilnius", text(category, R.id.btnCity));
		assertEquals(asList(7, 6, 5, 4, 3, 2, 1), ids(category));

		category.findViewById(R.id.btnCity).performClick();
		ListView cities = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Dialog position 2 is Vilnius; choosing position 0 stores city_id 0 and lists all eight,
		// choosing position 2 stores city_id 1 and drops 8, the Klaipėda offer.
		assertEquals("Vilnius", ((TextView) cities.getAdapter().getView(2, null, cities)).getText().toString());
		click(cities, position(cities, "Klaipėda"));
		assertEquals("Klaipėda", text(category, R.id.btnCity));
		assertEquals(3, config("city_id"));
		assertEquals(asList(8), ids(category));

		category.findViewById(R.id.tglPopular).performClick();
		category.findViewById(R.id.btnCity).performClick();
		click((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 0);
		assertEquals(0, config("city_id"));
		// tglPopular orders all eight offers by popularity instead of by date.
		assertEquals(asList(5, 1, 6, 2, 8, 4, 7, 3), ids(category));

		category.findViewById(R.id.btnCity).performClick();
		click((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 2);
		assertEquals(1, config("city_id"));
		assertEquals(asList(5, 1, 6, 2, 4, 7, 3), ids(category));
	}

	@Test
	public void searchStartsFromTwoLettersAndTheFooterWidensTheRange() {
		syncKnownUser();
		ContentValues distance = new ContentValues();
		distance.put("distance", 500);
		// Range 500 is stored before launch, so the search screen starts with it.
		DB.getInstance().updateConfig(distance);
		launchMain();
		SearchActivity search = tab(R.id.tab_search);
		EditText query = search.findViewById(R.id.edtQuery);
		query.setText("k");
		// One letter searches nothing and shows no footer; at two letters the matches all lie
		// beyond 500 m, and getSuffix(2, true) gives "ai".
		assertEquals(asList(), ids(search));
		assertEquals(null, loadMore(search));
		query.setText("ki");
		assertEquals(asList(), ids(search));
		assertTrue(loadMore(search).startsWith("Toliau nei 500 m yra dar 2 pasiūlymai."));
		// Kept to check that widening the range closes the cursor the list showed before.
		Cursor shown = search.mCursor;

		ListView list = search.findViewById(R.id.lstPromotions);
		View footer = list.findViewWithTag("loadMore");
		// The footer is the list's last item; clicking it opens the range dialog, where index 2
		// picks 1 km.
		list.performItemClick(footer, list.getCount() - 1, list.getItemIdAtPosition(list.getCount() - 1));
		pickRange(2);
		assertEquals("1 km", text(search, R.id.btnRange));
		assertEquals(new HashSet<>(asList(5, 6)), new HashSet<>(ids(search)));
		assertTrue(shown.isClosed());

		search.findViewById(R.id.tglPopular).performClick();
		query.setText("kino 25");
		// The second word narrows the earlier matches 5 and 6 down to 5.
		assertEquals(asList(5), ids(search));
		search.findViewById(R.id.btnMap).performClick();
		Intent map = nextStarted();
		assertEquals(4, map.getIntExtra("map_mode", 0));
		// Map mode 4 carries the query as typed.
		assertEquals("kino 25", map.getStringExtra("query"));
	}

	@Test
	public void locationFixReordersTheNearList() {
		syncKnownUser();
		MyActivity my = launchMain();
		assertEquals(asList(1, 4, 5), ids(my));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54.8907);
		fix.setLongitude(23.9251);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The simulated fix reaches MainActivity on the main looper, so waitFor runs the looper
		// until the static latitude changes.
		waitFor(() -> MainActivity.latitude == 54.8907);
		my.findViewById(R.id.tglNear).performClick();
		assertEquals(asList(5, 1), ids(my));
		// From the new position only 5 and 1 are in range, and row 1 now shows the address of its
		// nearest filial.
		assertEquals("Laisvės al. 50, Kaunas", ((TextView) row(my, 1).findViewById(R.id.txtPromotionAddress)).getText().toString());
	}

	@Test
	public void imageIsDownloadedOnceAndThenShownFromTheCache() {
		syncKnownUser();
		MyActivity my = launchMain();
		ImageView image = row(my, 1).findViewById(R.id.imgImage);
		String url = (String) image.getTag();
		// The width of 320 tells the downloaded bitmap apart from the placeholder.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
		assertTrue(new FileCache(app).getFile(url).exists());

		// With the server stopped, the image can only come from FileCache: getBitmap finds the
		// file and skips the download.
		server.stop();
		server = null;
		my.findViewById(R.id.tglNew).performClick();
		// tglNew rebuilds the rows; the new view's tag names the same address, so the cached
		// bitmap is set on it.
		ImageView again = row(my, 1).findViewById(R.id.imgImage);
		assertEquals(url, again.getTag());
		waitFor(() -> again.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth() == 320);
	}

	@Test
	public void betterFixesReplaceTheLocationAndWorseOnesDoNot() {
		long now = System.currentTimeMillis();
		// MainActivity.location carries over between calls, so each outcome depends on the fix
		// before it: 50 m now is taken, 5 m six minutes older is not, 10 m one minute older is,
		// 110 m is not, 150 m a second later is, 400 m is not, and 1000 m seven minutes later is.
		assertTrue(fix("gps", now, 50));
		assertFalse(fix("gps", now - 6 * 60000, 5));
		assertTrue(fix("network", now - 60000, 10));
		assertFalse(fix("gps", now, 110));
		assertTrue(fix("network", now + 1000, 150));
		assertFalse(fix("network", now + 2000, 400));
		assertTrue(fix("gps", now + 7 * 60000, 1000));
	}

	/** Feeds a fix with the given provider, time and accuracy; true when it became the location. */
	private static boolean fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		MainActivity.updateLocation(location);
		// An accepted fix is stored as the same object, so identity shows whether it was taken.
		return MainActivity.location == location;
	}

	@Test
	public void filtersNarrowTheGroupedList() {
		syncKnownUser();
		assertEquals(asList(5, 4, 1), promotions(true, "id", "personal", "1"));
		// The unread filter drops 5 from the user's personal promotions.
		assertEquals(asList(4, 1), promotions(true, "id", "personal", "1", "unread", "1"));
		assertEquals(asList(8, 7, 6, 5, 4, 3, 2, 1), promotions(true, "id", "category", "0"));
		assertEquals(asList(8, 4), promotions(true, "id", "category", "2"));
		assertEquals(asList(6, 5, 3, 2, 1), promotions(true, "id", "city", "2"));
		assertEquals(asList(3, 2), promotions(true, "id", "partner", "1", "not_promotion", "1"));
		// Queries match word prefixes with or without Lithuanian letters and ignore extra spaces;
		// "agė" from inside a word and "kino'" with its apostrophe find nothing.
		assertEquals(asList(6, 5), promotions(true, "id", "query", "zvaig"));
		assertEquals(asList(6, 5), promotions(true, "id", "query", " žvaigždė  kino"));
		assertEquals(asList(), promotions(true, "id", "query", "agė"));
		assertEquals(asList(), promotions(true, "id", "query", "kino'"));
		assertEquals(asList(3, 2, 1), promotions(true, "id", "range", "250"));
	}

	@Test
	public void nearListHasARowPerFilialInRangeNearestFirst() {
		syncKnownUser();
		// Ungrouped rows give one row per filial in range, nearest first, so filial 1 repeats for
		// each of its promotions; the lat and lng pair selects the promotions at one point, as a
		// map marker does.
		assertEquals(asList(1, 1, 1, 3, 6, 4, 4), promotions(false, "filial_id", "range", "20000"));
		assertEquals(asList(1, 1, 1), promotions(false, "filial_id", "range", "250"));
		assertEquals(asList(4, 4), promotions(false, "filial_id", "category", "3", "range", "1000"));
		assertEquals(new HashSet<>(asList(5, 6)), new HashSet<>(promotions(false, "id", "lat", "54.6963", "lng", "25.2772")));
	}
}

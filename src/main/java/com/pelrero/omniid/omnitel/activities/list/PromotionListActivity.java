/*
 * Shows a list of promotions from the local database and lets the user narrow it by list mode
 * (near, new, popular), distance range, city and category. The filter values live in static
 * fields, so every instance shares them and they outlive a single screen. onCreate seeds them from
 * the stored config, setViews binds the widgets, and setPromotionFilterListeners wires them. Each
 * filter change writes to config where needed and calls the refreshList hook. getPromotionCursor
 * builds the query for the current mode, and setPromotionAdapter shows the result and wires row
 * taps, long-press removal and pull-to-refresh, which syncs with the web service.
 */
package com.pelrero.omniid.omnitel.activities.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.markupartist.android.widget.PullToRefreshListView;
import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.CityAdapter;
import com.pelrero.omniid.omnitel.Classificator;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.DistanceUtils;
import com.pelrero.omniid.omnitel.EllipsizingTextView;
import com.pelrero.omniid.omnitel.ImageLoader;
import com.pelrero.omniid.omnitel.MainAppActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.PromotionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromotionListActivity extends AppActivity {
	protected static final int DIALOG_CITY_LIST = 0;
	/**
	 * Request code for the categories screen; onActivityResult only reads the result when this
	 * code comes back with RESULT_OK.
	 */
	public static final int INTENT_ACTION_CATEGORY = 1;
	/**
	 * Equals the widest entry in mRanges; near mode counts promotions up to this distance to fill
	 * the load-more footer.
	 */
	protected static final int PROMOTION_MAX_RANGE = 20000;
	/**
	 * The three mode values are also accepted as the "sort" intent extra, which onCreate copies
	 * straight into mListMode when it is above zero.
	 */
	public static final int PROMOTION_LIST_NEAR = 1;
	public static final int PROMOTION_LIST_NEW = 2;
	public static final int PROMOTION_LIST_POPULAR = 3;
	public static final String TAG = PromotionListActivity.class.getSimpleName();

	/**
	 * Tag on the footer row; getPromotionCursor finds the footer by it, and the item click
	 * listener uses it to tell footer taps from other rows.
	 */
	protected static final String LOAD_MORE_TAG = "loadMore";
	/**
	 * Fallback range used, and written back to config, when the stored distance matches no entry
	 * in mRanges.
	 */
	protected static final int DEFAULT_FILTER_RANGE = 1000;

	/**
	 * Cursor currently shown in the list; setPromotionAdapter closes it before replacing it, so
	 * the adapter never owns the only reference.
	 */
	protected Cursor mCursor;

	/**
	 * Selected city id; 0 means all cities, which is also what the "all" row of the city dialog
	 * sets.
	 */
	protected static int mCity;
	protected static int mCategory;
	protected static int mRange;
	/**
	 * Distance choices, built once in onCreate while null; ids are metres and are matched against
	 * mRange and the stored "distance" value.
	 */
	protected static ArrayList<Classificator> mRanges;
	protected static int mListMode = PROMOTION_LIST_NEAR;
	/**
	 * Cities cursor opened once in onCreate and kept open; the city dialog, onCityClick and
	 * onResume all move its position.
	 */
	protected static Cursor mCities;
	protected static Cursor mCategories;
	protected static String mQuery = "";

	protected PullToRefreshListView lstPromotions = null;
	protected ToggleButton tglNear = null;
	protected ToggleButton tglPopular = null;
	protected ToggleButton tglNew = null;
	protected Button btnRange = null;
	protected Button btnCity = null;
	protected Button btnCategory = null;

	protected View vLoadMore = null;
	protected AlertDialog mCityDialog = null;
	/**
	 * Copied into each new PromotionAdapter; decides whether liking shows a toast.
	 */
	protected boolean mDisplayLikeToast = true;
	/**
	 * When true, setPromotionAdapter also installs the long-press dialog for removing a promotion
	 * or its partner.
	 */
	protected boolean mSetOnLongClick = false;
	protected boolean mDisplayNewMarker = false;

	/**
	 * First visible list position saved in onPause; reset to 1 when a new category comes back from
	 * the categories screen.
	 */
	protected int mScrollIndex = 1;

	/**
	 * Kept so the remove buttons inside the dialog can close it after acting.
	 */
	protected AlertDialog mRemoveDialog = null;

	/**
	 * Passes each edit of the query field to the list adapter's filter. With header or footer rows
	 * the list wraps its adapter in HeaderViewListAdapter, which is Filterable and hands back the
	 * wrapped adapter's filter.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			((Filterable) lstPromotions.getAdapter()).getFilter()
					.filter(s);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
	};
	
	/**
	 * Hook that every filter setter, the removal handlers and the update task call after changing
	 * state; the body here does nothing.
	 */
	public void refreshList() {
	}
	
	@Override
	protected void setupToolbar() {
		
	}

	/**
	 * Stores the mode in the shared static field, updates the toggle and button states to match,
	 * then asks for a refresh.
	 */
	public void setListMode(int mode) {
		mListMode = mode;
		setToggleValues(mode);
		refreshList();
	}

	/**
	 * Unlike city and range, the category is not written to config here, so it lasts only as long
	 * as the static field.
	 */
	public void setCategory(int category) {
		mCategory = category;
		refreshList();
	}

	/**
	 * Persists the city to config before updating the label and static field, so the choice
	 * survives a restart; id 0 stands for all cities.
	 */
	public void setCity(int id, String title) {
		ContentValues values = new ContentValues();
		values.put("city_id", id);
		DB.getInstance().updateConfig(values);
		btnCity.setText(title);
		mCity = id;
		refreshList();
	}

	/**
	 * Accepts only ids present in mRanges; any other value is ignored without a refresh. Since ids
	 * are distinct, at most one match persists, relabels and refreshes.
	 */
	public void setRange(int range) {
		for (Classificator l : mRanges) {
			if (l.getId() == range) {
				ContentValues values = new ContentValues();
				values.put("distance", range);
				DB.getInstance().updateConfig(values);
				btnRange.setText(l.getShortValue());
				mRange = range;
				refreshList();
			}
		}

	}

	/**
	 * Each widget is null-checked because a layout may include only some of the filter controls.
	 */
	protected void setPromotionFilterListeners() {
		if (tglNear != null) {
			tglNear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setListMode(PROMOTION_LIST_NEAR);
				}
			});
		}

		if (tglPopular != null) {
			tglPopular.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setListMode(PROMOTION_LIST_POPULAR);
				}
			});
		}

		if (tglNew != null) {
			tglNew.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setListMode(PROMOTION_LIST_NEW);
				}
			});
		}

		if (btnRange != null) {
			btnRange.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayAdapter<Classificator> adapter = new ArrayAdapter<Classificator>(
							getBaseContext(), R.layout.item_simple, mRanges);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PromotionListActivity.this);
					builder.setTitle(R.string.range_select);
					// Passing -1 leaves no row preselected; the tapped index i maps directly to
					// mRanges.get(i).
					builder.setSingleChoiceItems(adapter, -1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									setRange(mRanges.get(i).getId());
									dialogInterface.cancel();
								}
							});

					builder.show();
				}
			});
		}

		if (btnCity != null) {
			btnCity.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A fresh dialog is built on every tap. Its rows are: 0 "all cities", 1 a
					// label, 2 the nearest city, 3 a label, then the cities cursor.
					CityAdapter adapter = new CityAdapter(
							PromotionListActivity.this,
							R.layout.item_simple, mCities);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PromotionListActivity.this);
					builder.setTitle(R.string.setting_city);
					builder.setInverseBackgroundForced(true);
					
					LayoutInflater inflater = LayoutInflater.from(PromotionListActivity.this);
					ListView lstCities = (ListView) inflater.inflate(R.layout.city_list, lstPromotions, false);
					lstCities.setBackgroundColor(Color.WHITE);
					
					TextView tvi = (TextView) inflater
							.inflate(R.layout.item_simple, lstCities, false);
					tvi.setText(R.string.cities_all);
					tvi.setTag("all");
					lstCities.addHeaderView(tvi);
					
					tvi = (TextView) inflater
							.inflate(R.layout.item_simple_header, lstCities, false);
					tvi.setText(R.string.cities_near);
					lstCities.addHeaderView(tvi);

					// The nearest city is read only for the label and tag, and the cursor is
					// closed before the dialog is shown.
					Cursor cursor = DB.getInstance().getNearestCity();
					tvi = (TextView) inflater
							.inflate(R.layout.item_simple, lstCities, false);
					tvi.setText(Utils
							.getCursorString(cursor, "title"));
					tvi.setTag(Utils.getCursorString(
							cursor, "id"));
					if (cursor != null)
						cursor.close();
					lstCities.addHeaderView(tvi);
					
					
					tvi = (TextView) inflater
							.inflate(R.layout.item_simple_header, lstCities, false);
					tvi.setText(R.string.cities_other);
					lstCities.addHeaderView(tvi);
					
					lstCities.setAdapter(adapter);
					
					lstCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Cities start after the four header rows
							if (id > 0) {
								// Header rows report id -1 through the list's header wrapper, so a
								// positive id means a city row. For example, position 5 becomes
								// cursor row 1.
								onCityClick(position - 4);
							}else{
								// Only the "all" row and the nearest-city row act; the two label
								// rows fall through and leave the dialog open.
								if(position == 0){
									mCityDialog.cancel();
									setCity(0, getString(R.string.cities_all));
								}else if(position == 2){
									// The nearest city is queried again at tap time instead of
									// reusing the header's tag.
									Cursor cursor = DB.getInstance().getNearestCity();
									mCityDialog.cancel();
									setCity(Utils.getCursorInt(cursor, "id"),
											Utils.getCursorString(cursor, "title"));									
									if (cursor != null)
										cursor.close();
								}
							}
						}});
					
					builder.setView(lstCities);

					// Stored in a field so the item listener and onCityClick can cancel it.
					mCityDialog = builder.create();
					
					mCityDialog.show();
				}
			});
		}

		if (btnCategory != null) {
			btnCategory.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(v.getContext(),
							CategoriesActivity.class);
					// The chosen category arrives in onActivityResult. The cast that follows needs
					// getParent() to be a MainAppActivity, so this works only when the screen is
					// embedded in one.
					startActivityForResult(i, INTENT_ACTION_CATEGORY);
					((MainAppActivity) getParent()).setActivityAnimation(
							R.anim.enter_left_to_right,
							R.anim.exit_left_to_right);
				}
			});
		}
	}

	/**
	 * position is a row index in the shared mCities cursor, not a list position. Nothing happens
	 * when no city dialog has been created yet.
	 */
	public void onCityClick(int position){
		
		if (mCityDialog != null) {
			mCityDialog.cancel();
			mCities.moveToPosition(position);
			setCity(Utils.getCursorInt(
					mCities, "id"), Utils
					.getCursorString(mCities,
							"title"));
		}
	}
	
	@Override
	protected Activity getActivity() {
		return this;
	}

	/**
	 * Near mode shows the range button and hides the city button; new and popular do the reverse,
	 * matching which filter getPromotionCursor applies in each mode. Any other value changes
	 * nothing.
	 */
	protected void setToggleValues(int mode) {
		switch (mode) {
		case PROMOTION_LIST_NEAR:
			setToggleState(R.id.tglNear, true);
			setToggleState(R.id.tglNew, false);
			setToggleState(R.id.tglPopular, false);

			setButtonVisibility(R.id.btnRange, true);
			setButtonVisibility(R.id.btnCity, false);
			break;
		case PROMOTION_LIST_NEW:
			setToggleState(R.id.tglNear, false);
			setToggleState(R.id.tglNew, true);
			setToggleState(R.id.tglPopular, false);

			setButtonVisibility(R.id.btnRange, false);
			setButtonVisibility(R.id.btnCity, true);
			break;
		case PROMOTION_LIST_POPULAR:
			setToggleState(R.id.tglNear, false);
			setToggleState(R.id.tglNew, false);
			setToggleState(R.id.tglPopular, true);

			setButtonVisibility(R.id.btnRange, false);
			setButtonVisibility(R.id.btnCity, true);
			break;
		}
	}

	/**
	 * Text colour mirrors the checked state: white when on, light grey when off. Ids missing from
	 * the layout are skipped.
	 */
	protected void setToggleState(int toggleId, boolean state) {
		View v = findViewById(toggleId);
		if (v != null) {

			ToggleButton tgl = (ToggleButton) v;
			tgl.setChecked(state);
			if (state) {
				tgl.setTextColor(ContextCompat.getColor(this, R.color.white));
			} else {

				tgl.setTextColor(ContextCompat.getColor(this, R.color.text_grey_lighter));
			}
		}
	}

	/**
	 * GONE removes the view from layout, so the neighbouring buttons take its space.
	 */
	protected void setButtonVisibility(int buttonId, boolean visible) {
		View v = findViewById(buttonId);
		if (v != null) {
			if (visible) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	/**
	 * Stops the pull-to-refresh indicator. The result code is not used here, so success and
	 * failure end it alike.
	 */
	public void onPromotionUpdateDataTaskComplete(int result) {

		lstPromotions.onRefreshComplete();
	}

	/**
	 * Binds promotion rows from a cursor and keeps a local map of like states, so taps show at
	 * once without requerying the database.
	 */
	private class PromotionAdapter extends CursorAdapter {

		private ImageLoader imageLoader = null;
		/**
		 * Promotion id to 1 (liked) or 0. bindView seeds an entry from the is_liked column only
		 * when absent, so a tap wins over the cursor value until changeCursor clears the map.
		 */
		public HashMap<Integer, Integer> mLikedPromotions = new HashMap<Integer, Integer>();
		private boolean showToast = true;
		private boolean showNew = false;
		protected Context mContext;

		private int layout;

		public PromotionAdapter(Context context, int layout, Cursor c) {
			super(context, c);
			mContext = context;

			if (imageLoader == null) {
				// Each adapter gets its own loader, with tmp_offer as its placeholder image.
				imageLoader = new ImageLoader(context, R.drawable.tmp_offer);
			}

			this.layout = layout;
			mLikedPromotions = new HashMap<Integer, Integer>();
		}

		@Override
		public void changeCursor(Cursor cursor) {

			super.changeCursor(cursor);
			// A new cursor brings fresh is_liked values, so local overrides are dropped.
			mLikedPromotions = new HashMap<Integer, Integer>();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			bindFieldString(view, cursor, "title", R.id.txtTitle);
			bindFieldString(view, cursor, "title3", R.id.txtDiscount);
			bindFieldString(view, cursor, "address", R.id.txtPromotionAddress);

			TextView txtDistance = (TextView) view
					.findViewById(R.id.txtPromotionDistance);
			// Distance is shown only for queries that return an address column. The stored
			// distance goes through DistanceUtils.convertToMeters and is then formatted by
			// Utils.getDistance.
			if (cursor.getColumnIndex("address") != -1) {
				txtDistance.setVisibility(View.VISIBLE);
				txtDistance
						.setText(Utils.getDistance((DistanceUtils
								.convertToMeters(cursor.getDouble(cursor
										.getColumnIndex("distance"))))));
			} else {
				txtDistance.setVisibility(View.GONE);
			}

			TextView txtDiscount = (TextView) view
					.findViewById(R.id.txtDiscount);
			// Coupon-type promotions get an icon on the right of the discount text; the drawables
			// are cleared for other types because rows are recycled.
			if (cursor.getInt(cursor.getColumnIndex("type")) == PromotionActivity.PROMOTION_TYPE_COUPON) {
				txtDiscount.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ico_promotion, 0);
			} else {
				txtDiscount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			int id = Utils.getCursorInt(cursor, "id");
			// Set like value:
			if (cursor.getColumnIndex("is_liked") != -1) {
				if (!mLikedPromotions.containsKey(id)) {
					mLikedPromotions.put(id, cursor.getInt(cursor
							.getColumnIndex("is_liked")));
				}
				ImageView img = (ImageView) view.findViewById(R.id.imgStar);
				img.setTag(id);
				// Compares the unboxed map value; an entry always exists here because the line
				// above seeds it.
				if (mLikedPromotions.get(id) == 1) {
					img.setImageResource(R.drawable.bg_star_active);
				} else {
					img.setImageResource(R.drawable.bg_star_inactive);
				}
			}

			ImageView imgNew = (ImageView) view
					.findViewById(R.id.imgPromotionNew);
			if (imgNew != null) {
				// The new marker needs both an unread row and showNew, the flag set from
				// mDisplayNewMarker.
				if (Utils.getCursorInt(cursor, "is_read") == 0 && showNew) {
					imgNew.setVisibility(View.VISIBLE);
				} else {
					imgNew.setVisibility(View.GONE);
				}
			}

			ImageView img = (ImageView) view.findViewById(R.id.imgImage);
			String imageUrl = Utils.getCursorString(cursor, "image");
			// Rows with an empty image string skip the loader and show the placeholder.
			if (!imageUrl.equalsIgnoreCase("")) {
				Log.d(TAG, imageUrl);
				// The row image is tagged with its URL before loading; the else branch clears the
				// tag, so a recycled row does not keep the previous URL.
				img.setTag(imageUrl);
				imageLoader.DisplayImage(imageUrl, img);

			} else {
				img.setTag(null);
				img.setImageResource(R.drawable.tmp_offer);
			}
		}

		/**
		 * Shows the field's text only when the column exists and is non-null, and hides the view
		 * otherwise. Views missing from the row layout are skipped.
		 */
		private void bindFieldString(View view, Cursor cursor, String field,
				int id) {
			View txt = view.findViewById(id);
			if (txt != null) {
				if (cursor.getColumnIndex(field) >= 0
						&& !cursor.isNull(cursor.getColumnIndex(field))) {
					txt.setVisibility(View.VISIBLE);
					((TextView) txt).setText(Utils.getCursorString(cursor,
							field));
				} else {
					txt.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(layout, parent, false);

			// Blocking focus for descendants keeps whole-row taps reaching the list's item
			// listener even though the star area is clickable.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			// The star click listener is attached once per inflated view; bindView retags the
			// image with the current promotion id on each reuse.
			View lnrStar = view.findViewById(R.id.lnrStar);
			if (lnrStar != null) {
				lnrStar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onLikeClick(v);
					}
				});
			}

			// The controller registers itself as a listener on the title and discount views, so no
			// reference needs to be kept.
			new TitleEllipsizeController(view.findViewById(R.id.titleWrapper));
			return view;
		}

		/**
		 * view is the star container; the promotion id comes from the star image tag set in
		 * bindView. The state flips, a toast shows only when liking, and the new value (1 or 0) is
		 * submitted in the background.
		 */
		public void onLikeClick(View view) {

			ImageView img = (ImageView) view.findViewById(R.id.imgStar);
			int promotionId = (Integer) img.getTag();
			if (mLikedPromotions.get(promotionId) == 1) {
				mLikedPromotions.put(promotionId, 0);
				img.setImageResource(R.drawable.bg_star_inactive);
			} else {
				if (showToast)
					Toast.makeText(mContext,
							mContext.getString(R.string.notice_like),
							Toast.LENGTH_SHORT).show();

				mLikedPromotions.put(promotionId, 1);
				img.setImageResource(R.drawable.bg_star_active);
			}

			new SetLikeSubmitTask().execute(promotionId,
					mLikedPromotions.get(promotionId));
		}

		public void setToastDisplay(boolean showToast) {
			this.showToast = showToast;
		}

		public void setNewDisplay(boolean showNew) {
			this.showNew = showNew;
		}

		/**
		 * Writes the like to the local database first, then reports it to the server. A server
		 * exception is only logged, so the local state stays as set either way.
		 */
		private class SetLikeSubmitTask extends AsyncTask<Integer, Void, Void> {

			@Override
			protected Void doInBackground(Integer... params) {
				// The config row supplies the omniid sent with the behaviour call.
				Cursor config = DB.getInstance().getConfig();
				DB.getInstance().setLike(params[0], params[1]);

				// The server gets a like or an unlike. Removals send BEHAVIOR_DISLIKE.
				int action = BEHAVIOR_LIKE;
				if (params[1] != 1) {
					action = BEHAVIOR_UNLIKE;
				}

				try {

					getWebService().setBehaviour(
							config.getLong(config.getColumnIndex("omniid")),
							params[0], action);
				} catch (Exception e) {
					Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
				}
				config.close();
				return null;
			}

		}
	}

	/**
	 * Keeps the title and discount text sharing one line. A discount text change reserves its
	 * pixel width inside the title. When the title ellipsizes, the discount is padded by the size
	 * the title reports.
	 */
	private static class TitleEllipsizeController implements EllipsizingTextView.EllipsizeListener,
			TextWatcher {
		private View mWrapper;
		private EllipsizingTextView mTitle;
		private TextView mDiscount;

		private TitleEllipsizeController(View wrapper) {
			mWrapper = wrapper;
			mTitle = (EllipsizingTextView) mWrapper.findViewById(R.id.txtTitle);
			mDiscount = (TextView) mWrapper.findViewById(R.id.txtDiscount);

			mTitle.addEllipsizeListener(this);
			mDiscount.addTextChangedListener(this);
		}

		@Override
		public void ellipsizeStateChanged(boolean state) {

		}

		@Override
		public void onEllipsize(int measuredHeight, int measuredWidth) {

			// Left padding takes the reported width and top padding the reported height, which
			// moves the discount text by that offset inside the wrapper.
			mDiscount.setPadding(measuredWidth, measuredHeight, 0, 0);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Width in pixels of the new discount text, measured with the discount view's own
			// paint so it matches what is drawn.
			int minus = (int) mDiscount.getPaint().measureText(s.toString());
			mTitle.setPreserved(minus);
			mTitle.invalidate();
		}
	}

	/**
	 * Used as the adapter's filter query; here it returns null for any constraint.
	 */
	public Cursor filterResults(CharSequence s) {

		return null;
	}

	/**
	 * A null or empty cursor is still stored in mCursor, so it is closed on the next call like any
	 * other.
	 */
	public void setPromotionAdapter(Cursor cursor) {

		// The cursor of the last refresh is no longer shown.
		if (mCursor != null)
			mCursor.close();
		mCursor = cursor;
		// The no-results case uses a one-row ArrayAdapter. Its row id is 0, so the id check in the
		// item listener does not open a promotion for it.
		if (cursor == null || cursor.getCount() == 0) {
			List<String> messages = new ArrayList<>();
			messages.add(getString(R.string.no_results));
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), R.layout.item_no_offers, messages);
			lstPromotions.setAdapter(adapter);

		} else {
			PromotionAdapter adapter = new PromotionAdapter(getBaseContext(),
					R.layout.item_promotion, cursor);
			adapter.setToastDisplay(mDisplayLikeToast);
			adapter.setNewDisplay(mDisplayNewMarker);

			adapter.setFilterQueryProvider(new FilterQueryProvider() {

				@Override
				public Cursor runQuery(CharSequence constraint) {

					return filterResults(constraint);
				}
			});
			lstPromotions.setAdapter(adapter);
		}

		lstPromotions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A positive id is a promotion row: the wrapped adapter's getItem returns the
				// cursor moved to that row, which supplies filial_id, while the row id is passed
				// as promotion_id.
				if (id > 0) {

					Intent i = new Intent(parent.getContext(),
							PromotionActivity.class);
					i.putExtra("filial_id", Utils.getCursorInt(
							(Cursor) parent.getAdapter().getItem(position),
							"filial_id"));
					i.putExtra("promotion_id", (int) id);
					startActivity(i);
				} else {
					// Header and footer rows report id -1; only the footer tagged LOAD_MORE_TAG
					// reacts, by opening the range picker so the user can widen the search.
					if (view.getTag() != null
							&& ((String) view.getTag())
									.equalsIgnoreCase(LOAD_MORE_TAG)) {

						ArrayAdapter<Classificator> adapter = new ArrayAdapter<Classificator>(
								getBaseContext(), R.layout.item_simple, mRanges);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PromotionListActivity.this);
						builder.setTitle(R.string.range_select);
						builder.setSingleChoiceItems(adapter, -1,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										setRange(mRanges.get(i).getId());
										dialogInterface.cancel();
									}
								});

						builder.show();
					}
				}
			}
		});

		// The long-press dialog offers removing just the promotion or its whole partner.
		if (mSetOnLongClick) {
			lstPromotions
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									PromotionListActivity.this);

							LinearLayout layout = (LinearLayout) LayoutInflater
									.from(PromotionListActivity.this).inflate(
											R.layout.remove_controls,
											(ScrollView) findViewById(R.id.promotionContentHolder),
											false);
							Button btnRemovePromotion = (Button) layout
									.findViewById(R.id.btnRemovePromotion);
							// Both click handlers put the adapter cursor back on the long-pressed
							// row at the tap: a layout pass in between may have moved it.
							btnRemovePromotion
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Cursor cursor = (Cursor) parent
													.getItemAtPosition(position);
											int promotionToRemove = Utils
													.getCursorInt(cursor, "id");
											// Trace for ids 10, 20, 30 and first visible position
											// 2 when removing 20: row 0 gives nIndex 1, row 1 is
											// skipped, row 2 gives nIndex 3 and the walk stops, so
											// the selection becomes 3.
											int nPos = lstPromotions
													.getFirstVisiblePosition();
											boolean stays = cursor
													.moveToFirst();

											// Position to restore once the list is refreshed
											int nIndex = 0;
											while (stays) {
												if (Utils.getCursorInt(cursor,
														"id") != promotionToRemove) {
													nIndex = cursor
															.getPosition() + 1;
												}
												if (cursor.getPosition() < nPos) {
													stays = cursor.moveToNext();
												} else {
													stays = false;
												}
											}

											// The local database is changed before the server call
											// starts, and the server task's result is never
											// checked.
											DB.getInstance().dislikePromotion(
													promotionToRemove);
											new RemovePromotionSubmitTask()
													.execute(promotionToRemove);
											mRemoveDialog.cancel();
											refreshList();

											// The saved index is applied after the refreshList
											// call.
											lstPromotions.setSelection(nIndex);
										}
									});

							Button btnRemovePartner = (Button) layout
									.findViewById(R.id.btnRemovePartner);
							btnRemovePartner
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Cursor cursor = (Cursor) parent
													.getItemAtPosition(position);
											int promotionToRemove = Utils
													.getCursorInt(cursor, "id");
											// The partner id comes from the same row as the
											// promotion id, and both are sent to the server.
											int partnerToRemove = Utils
													.getCursorInt(cursor,
															"partner_id");
											int nPos = lstPromotions
													.getFirstVisiblePosition();
											boolean stays = cursor
													.moveToFirst();

											int nIndex = 0;
											while (stays) {
												if (Utils.getCursorInt(cursor,
														"id") != promotionToRemove) {
													nIndex = cursor
															.getPosition() + 1;
												}
												if (cursor.getPosition() < nPos) {
													stays = cursor.moveToNext();
												} else {
													stays = false;
												}
											}

											DB.getInstance().dislikePartner(
													partnerToRemove);
											new RemovePartnerSubmitTask()
													.execute(promotionToRemove,
															partnerToRemove);
											mRemoveDialog.cancel();
											refreshList();

											lstPromotions.setSelection(nIndex);
										}
									});

							builder.setView(layout);
							mRemoveDialog = builder.create();
							mRemoveDialog.show();
							// The size is set after show() so that the full-width layout applies
							// over the dialog's default size.
							mRemoveDialog.getWindow().setLayout(
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.WRAP_CONTENT);
							// Returning true consumes the long press, so no item click follows it.
							return true;
						}
					});
		}

		lstPromotions
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {

						// Each pull starts a new update task. Its completion or cancellation calls
						// refreshList and ends the indicator.
						new PromotionUpdateDataTask().execute();
					}

				});

	}

	/**
	 * The layout must contain the list view, because the footer is added to it without a check;
	 * the other widgets are optional.
	 */
	protected void setViews() {
		View v = findViewById(R.id.lstPromotions);
		if (v != null) {
			lstPromotions = (PullToRefreshListView) v;
		}
		v = findViewById(R.id.tglNear);
		if (v != null) {
			tglNear = (ToggleButton) v;
		}

		v = findViewById(R.id.tglNew);
		if (v != null) {
			tglNew = (ToggleButton) v;
		}

		v = findViewById(R.id.tglPopular);
		if (v != null) {
			tglPopular = (ToggleButton) v;
		}

		v = findViewById(R.id.btnRange);
		if (v != null) {
			btnRange = (Button) v;
		}

		v = findViewById(R.id.btnCity);
		if (v != null) {
			btnCity = (Button) v;
		}

		v = findViewById(R.id.btnCategory);
		if (v != null) {
			btnCategory = (Button) v;
		}

		v = findViewById(R.id.edtQuery);
		if (v != null) {
			((TextView) v).addTextChangedListener(filterTextWatcher);
		}

		// The footer is added here, before any adapter is set, because older platform versions
		// only accept footers added before setAdapter.
		View loadMore = LayoutInflater.from(this).inflate(R.layout.item_load_more,
				lstPromotions, false);
		loadMore.setTag(LOAD_MORE_TAG);
		lstPromotions.addFooterView(loadMore);
	}

	/**
	 * Returns a new cursor that the caller owns, or null for an unknown mode. It adds filter keys
	 * to the caller's params map and always hides the load-more footer first.
	 */
	protected Cursor getPromotionCursor(HashMap<String, String> params) {
		Cursor c = null;
		View v = lstPromotions.findViewWithTag(LOAD_MORE_TAG);
		TextView txtLoadMore = null;
		if (v != null) {
			txtLoadMore = (TextView) v.findViewById(R.id.txtLoadMore);
			txtLoadMore.setVisibility(View.GONE);
		}

		switch (mListMode) {
		case PROMOTION_LIST_NEAR:

			// After the second query below, params holds PROMOTION_MAX_RANGE under "range" rather
			// than mRange.
			params.put("range", String.valueOf(mRange));
			c = DB.getInstance().getPromotions(params, false, DB.PROMOTION_SORT_DISTANCE);
			if (mRange < PROMOTION_MAX_RANGE) {
				params.put("range", String.valueOf(PROMOTION_MAX_RANGE));
				Cursor cLoadMore = DB.getInstance().getPromotions(params,
						false, 0);
				// For example, 12 results within 1000 m and 30 within 20000 m put 18 into
				// ||count||, the 1000 m short label into ||range||, and Utils.getSuffix(18, true)
				// into ||suffix||.
				if (c.getCount() < cLoadMore.getCount() && txtLoadMore != null) {
					txtLoadMore.setVisibility(View.VISIBLE);
					String newText = getString(R.string.load_more).replace(
							"||count||",
							String.valueOf(cLoadMore.getCount() - c.getCount()));
					for (int i = 0; i < mRanges.size(); i++) {
						if (mRanges.get(i).getId() == mRange) {
							newText = newText.replace("||range||", mRanges.get(
									i).getShortValue());
						}
					}

					txtLoadMore.setText(newText.replace("||suffix||", Utils
							.getSuffix(
									cLoadMore.getCount() - c.getCount(), true)));

				}
				cLoadMore.close();
			}

			break;
		case PROMOTION_LIST_NEW:
			// In the new and popular modes the city filter is added only for a specific city; 0
			// lists all cities.
			if (mCity > 0) {
				params.put("city", String.valueOf(mCity));
			}
			c = DB.getInstance().getPromotions(params, true, DB.PROMOTION_SORT_DATE);
			break;
		case PROMOTION_LIST_POPULAR:

			if (mCity > 0) {
				params.put("city", String.valueOf(mCity));
			}

			c = DB.getInstance().getPromotions(params, true, DB.PROMOTION_SORT_POPULARITY);
			break;
		}

		return c;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the category and scroll index change here; the list is not refreshed from this
		// method.
		if (requestCode == INTENT_ACTION_CATEGORY && resultCode == RESULT_OK) {
			mCategory = data.getIntExtra("category", 0);
			mScrollIndex = 1;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ContentValues values = new ContentValues();

		Cursor config = DB.getInstance().getConfig();
		// A "sort" extra above zero replaces the shared list mode; without one the mode from
		// earlier instances is kept.
		int nSort = getIntent().getIntExtra("sort", -1);
		if (nSort > 0) {
			mListMode = nSort;
		}

		// Ranges are built only once, while the static list is null, so later instances reuse both
		// the list and mRange.
		if (mRanges == null) {
			mRanges = new ArrayList<Classificator>();
			mRanges.add(new Classificator(250,
					getString(R.string.range_250_short),
					getString(R.string.range_250)));
			mRanges.add(new Classificator(500,
					getString(R.string.range_500_short),
					getString(R.string.range_500)));
			mRanges.add(new Classificator(1000,
					getString(R.string.range_1000_short),
					getString(R.string.range_1000)));
			mRanges.add(new Classificator(2000,
					getString(R.string.range_2000_short),
					getString(R.string.range_2000)));
			mRanges.add(new Classificator(5000,
					getString(R.string.range_5000_short),
					getString(R.string.range_5000)));
			mRanges.add(new Classificator(10000,
					getString(R.string.range_10000_short),
					getString(R.string.range_10000)));
			mRanges.add(new Classificator(20000,
					getString(R.string.range_20000_short),
					getString(R.string.range_20000)));

			// The stored distance must equal one of the range ids. For example, a stored 750
			// matches none, so mRange becomes 1000 and 1000 is written back to config.
			int nRange = Utils.getCursorInt(config, "distance");
			int nRangeInd = -1;
			for (int i = 0; i < mRanges.size(); i++) {
				if (mRanges.get(i).getId() == nRange) {
					nRangeInd = i;
				}
			}
			if (nRangeInd > -1) {
				mRange = mRanges.get(nRangeInd).getId();
			} else {
				mRange = DEFAULT_FILTER_RANGE;

				values.put("distance", mRange);
				DB.getInstance().updateConfig(values);
			}

		}

		// Cities are loaded once per process, like the ranges. A stored id of 0 means all cities,
		// while a null or other id is searched for in the cursor.
		if (mCities == null) {
			mCities = DB.getInstance().getCities();

			int nCity = Utils.getCursorInt(config, "city_id");
			Boolean bFound = false;
			if (config.isNull(config.getColumnIndex("city_id"))
					|| nCity != 0) {
				boolean b = mCities.moveToFirst();
				while (b) {
					if (Utils.getCursorInt(mCities, "id") == nCity) {
						mCity = nCity;
						bFound = true;
					}
					b = mCities.moveToNext();
				}
			} else {
				mCity = 0;// get all cities
				bFound = true;
			}
			// A missing or unknown stored city falls back to the nearest city; if that query
			// returns null, mCity keeps its previous static value.
			if (!bFound) {
				Cursor cursor = DB.getInstance().getNearestCity();
				if (cursor != null) {
					mCity = Utils.getCursorInt(cursor, "id");
					cursor.close();
				}
			}
			// values may already hold the fallback distance from above, so this update can write
			// both keys.
			values.put("city_id", mCity);
			DB.getInstance().updateConfig(values);
		}
		if (mCategories == null) {
			mCategories = DB.getInstance().getCategories();
		}
		// config is read by both setup blocks above and is closed only after them.
		config.close();

	}

	/**
	 * Button labels are resynced from the static state because another instance may have changed
	 * it while this one was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (btnRange != null) {
			for (Classificator l : mRanges) {
				if (l.getId() == mRange) {
					btnRange.setText(l.getShortValue());
				}
			}
		}

		if (btnCity != null) {
			if (mCity == 0) {
				btnCity.setText(getString(R.string.cities_all));
			} else {
				// Walks the shared cities cursor to find the title for mCity, which also moves
				// that cursor's position.
				boolean b = mCities.moveToFirst();
				while (b) {
					if (Utils.getCursorInt(mCities, "id") == mCity) {
						btnCity.setText(Utils.getCursorString(mCities, "title"));
					}
					b = mCities.moveToNext();
				}
			}
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		if (lstPromotions != null) {
			// The position is kept so that mScrollIndex reflects where the user left the list.
			mScrollIndex = lstPromotions.getFirstVisiblePosition();
		}
	}

	/**
	 * Removing a partner sends BEHAVIOR_DISLIKE together with the partner id.
	 */
	private class RemovePartnerSubmitTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {

			int promotionId = params[0];
			int partnerId = params[1];
			Cursor config = DB.getInstance().getConfig();

			// Failures are only logged; the local dislikePartner change has already been made.
			try {
				getWebService().setBehaviour(
						config.getLong(config.getColumnIndex("omniid")),
						promotionId, BEHAVIOR_DISLIKE, partnerId);
			} catch (Exception e) {
				Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
			}
			config.close();
			return null;
		}
	}

	/**
	 * Removing a promotion sends BEHAVIOR_DISLIKE without a partner id. As with likes, failures are only
	 * logged.
	 */
	private class RemovePromotionSubmitTask extends
			AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {

			int promotionId = params[0];
			Cursor config = DB.getInstance().getConfig();

			try {
				// Same call as for partner removal but without a partner id.
				getWebService().setBehaviour(
						config.getLong(config.getColumnIndex("omniid")),
						promotionId, BEHAVIOR_DISLIKE);
			} catch (Exception e) {
				Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
			}
			config.close();
			return null;
		}
	}

	/**
	 * Pulls fresh data from the web service into the local database, then refreshes the list and
	 * ends the pull-to-refresh indicator.
	 */
	protected class PromotionUpdateDataTask extends
			AsyncTask<Void, Void, Integer> {

		/**
		 * Result codes passed to onPromotionUpdateDataTaskComplete.
		 */
		public static final int PROMOTION_UPDATE_ERROR = 1;
		public static final int PROMOTION_UPDATE_OK = 2;

		@Override
		protected void onCancelled() {

			super.onCancelled();
			// Cancellation also ends the refresh indicator, so it does not stay spinning.
			onPromotionUpdateDataTaskComplete(PROMOTION_UPDATE_ERROR);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			Cursor config = DB.getInstance().getConfig();
			try {
				// Core data is requested with the stored data timestamp, omniid and loyalty id.
				// Personal promotions are fetched only after that succeeds, because any exception
				// returns the error code.
				DB.getInstance().setCoreData(getWebService().getCoreData(
						config.getLong(config.getColumnIndex("data_timestamp")),
						config.getLong(config.getColumnIndex("omniid")),
						config.getInt(config.getColumnIndex("loyalty_id"))));

				DB.getInstance().setPersonalPromotions(getWebService().getPersonalPromotions(
						config.getLong(config.getColumnIndex("omniid"))));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return PROMOTION_UPDATE_ERROR;
			} finally {
				// config is closed in finally, on both the success and the error path.
				config.close();
			}
			return PROMOTION_UPDATE_OK;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The list is refreshed even when the update failed, showing whatever the database now
			// holds.
			refreshList();
			onPromotionUpdateDataTaskComplete(result);
		}
	}
}

/*
 * Lists promotions near a given point, optionally limited to one category, and opens a promotion's
 * details on tap. onCreate turns the "lng", "lat" and "category" extras into a filter map, queries
 * DB.getPromotions and binds the cursor through PromotionAdapter. The adapter fills each row,
 * keeps a per-id map of like states, and on a star tap flips the like and saves it in the
 * background with SetLikeSubmitTask. Each row also gets a TitleEllipsizeController that ties the
 * title's ellipsizing to the width of the discount text.
 */
package com.pelrero.omniid.omnitel.activities.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.DistanceUtils;
import com.pelrero.omniid.omnitel.EllipsizingTextView;
import com.pelrero.omniid.omnitel.ImageLoader;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.PromotionActivity;

import java.util.HashMap;

public class PromotionsActivity extends AppActivity {

	public static final String TAG = "PromotionsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_list);

		Intent intent = getIntent();
		double lng = intent.getDoubleExtra("lng", 0.0);
		double lat = intent.getDoubleExtra("lat", 0.0);
		// Missing extras default to 0.0 coordinates and category -1. Coordinates are always sent
		// as filters, while a category is added only when positive, so -1 or 0 lists every
		// category.
		int category = intent.getIntExtra("category", -1);

		HashMap<String, String> filters = new HashMap<String, String>();

		filters.put("lng", Double.toString(lng));
		filters.put("lat", Double.toString(lat));

		if (category > 0)
			filters.put("category", String.valueOf(category));

		DB db = DB.getInstance();
		Cursor cursor = db.getPromotions(filters, false, 0);
		// Closed by the activity when it is destroyed.
		startManagingCursor(cursor);
		PromotionAdapter adapter = new PromotionAdapter(getBaseContext(),
				R.layout.item_promotion, cursor);
		ListView lstPromotions = (ListView) findViewById(R.id.lstPromotions);
		lstPromotions.setAdapter(adapter);

		lstPromotions
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						Intent intent = new Intent(parent.getContext(),
								PromotionActivity.class);

						Cursor cursor = (Cursor) parent.getAdapter().getItem(
								position);
						// filial_id is passed only when the row holds a value; a SQL NULL leaves
						// the extra out entirely.
						if (!cursor.isNull(cursor.getColumnIndex("filial_id"))) {
							intent.putExtra("filial_id", cursor.getInt(cursor
									.getColumnIndex("filial_id")));
						}
						// The id is the row's "_id" value, which CursorAdapter requires, narrowed
						// to int.
						intent.putExtra("promotion_id", (int) id);
						startActivity(intent);
					}
				});
	}

	private class PromotionAdapter extends CursorAdapter {
		private ImageLoader imageLoader = null;
		private int layout;
		/**
		 * Like state per promotion id. It is filled from "is_liked" the first time a row binds and
		 * updated by onLikeClick, so a toggled star keeps its new state when the row is rebound
		 * from the same cursor. changeCursor resets it so fresh data is read again.
		 */
		public HashMap<Integer, Integer> mLikedPromotions = new HashMap<Integer, Integer>();
		private boolean showToast = true;
		private boolean showNew = false;
		protected Context mContext;

		public PromotionAdapter(Context context, int layout, Cursor c) {
			super(context, c);
			mContext = context;
			// imageLoader is always null here, so each adapter builds one loader with the offer
			// placeholder.
			if (imageLoader == null)
				imageLoader = new ImageLoader(context, R.drawable.tmp_offer);
			this.layout = layout;
			mLikedPromotions = new HashMap<Integer, Integer>();
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			mLikedPromotions = new HashMap<Integer, Integer>();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			bindFieldString(view, cursor, "title", R.id.txtTitle);
			bindFieldString(view, cursor, "value1", R.id.txtDiscount);
			bindFieldString(view, cursor, "address", R.id.txtPromotionAddress);

			TextView txtDistance = (TextView) view.findViewById(R.id.txtPromotionDistance);
			// The distance row is shown only when the cursor has an "address" column. The
			// "distance" value is then converted by DistanceUtils.convertToMeters and formatted by
			// Utils.getDistance.
			if(cursor.getColumnIndex("address") != -1){
				txtDistance.setVisibility(View.VISIBLE);
				txtDistance.setText(Utils.getDistance(
						DistanceUtils.convertToMeters(cursor.getDouble(cursor.getColumnIndex("distance")))
				));
			} else {
				txtDistance.setVisibility(View.GONE);
			}

            TextView txtDiscount = (TextView) view.findViewById(R.id.txtDiscount);
            // Coupons get an icon to the right of the discount. Other types clear it, which
            // matters because row views are reused.
            if(cursor.getInt(cursor.getColumnIndex("type")) == PromotionActivity.PROMOTION_TYPE_COUPON) {
                txtDiscount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_promotion, 0);
            } else {
                txtDiscount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

			int promotion_id = Utils.getCursorInt(cursor, "id");
			// Stars are handled only when the query includes "is_liked". Example: promotion 7
			// first binds with is_liked 0, so 0 is cached and the star is inactive. After a tap
			// the cache holds 1, and later binds show it active even though the cursor still says
			// 0.
			if (cursor.getColumnIndex("is_liked") != -1) {
				if (!mLikedPromotions.containsKey(promotion_id))
					mLikedPromotions.put(promotion_id,
							cursor.getInt(cursor.getColumnIndex("is_liked")));

				ImageView imgStar = (ImageView) view.findViewById(R.id.imgStar);
				// The tag carries the id to onLikeClick, which reads it back from this view.
				imgStar.setTag(promotion_id);
				if (mLikedPromotions.get(promotion_id) == 1) {
					imgStar.setImageResource(R.drawable.bg_star_active);
				} else {
					imgStar.setImageResource(R.drawable.bg_star_inactive);

				}
			}

			ImageView imgPromotionNew = (ImageView) view
					.findViewById(R.id.imgPromotionNew);
			if (imgPromotionNew != null) {
				// The new marker needs both an unread row (is_read 0) and showNew, which stays
				// false until setNewDisplay(true).
				if (Utils.getCursorInt(cursor, "is_read") == 0 && showNew)
					imgPromotionNew.setVisibility(View.VISIBLE);
				else
					imgPromotionNew.setVisibility(View.GONE);
			}

			ImageView imgImage = (ImageView) view.findViewById(R.id.imgImage);
			String image = Utils.getCursorString(cursor, "image");
			// An empty image skips loading and shows the placeholder.
			if (!image.equalsIgnoreCase("")) {
				Log.d(TAG, image);
				imgImage.setTag(image);
				imageLoader.DisplayImage(image, imgImage);
			} else {
				// Clearing the tag on the placeholder path keeps a reused row from holding the
				// previous row's image string.
				imgImage.setTag(null);
				imgImage.setImageResource(R.drawable.tmp_offer);
			}
		}

		private void bindFieldString(View view, Cursor cursor, String field,
									 int id) {
			View txt = view.findViewById(id);
			if (txt != null) {
				// A missing column or a SQL NULL hides the view. Otherwise the view is made
				// visible again, since a reused row may have been hidden, and the string value is
				// set.
				if (cursor.getColumnIndex(field) < 0
						|| cursor.isNull(cursor.getColumnIndex(field))) {
					txt.setVisibility(View.GONE);
				} else {
					txt.setVisibility(View.VISIBLE);
					((TextView) txt).setText(Utils.getCursorString(cursor,
							field));
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(layout, parent, false);

			// Blocking focus on row children keeps the row itself as the target for onItemClick,
			// even though the star area has its own click listener.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			View lnrStar = view.findViewById(R.id.lnrStar);
			if (lnrStar != null)
				lnrStar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onLikeClick(v);
					}
				});

			// Not stored anywhere; it stays reachable through the listeners it registers on the
			// title and discount views.
			new TitleEllipsizeController(view.findViewById(R.id.titleWrapper));

			return view;
		}

		private class TitleEllipsizeController implements EllipsizingTextView.EllipsizeListener, TextWatcher {
			private EllipsizingTextView mTitle;
			private TextView mDiscount;
			private View mWrapper;

			private TitleEllipsizeController(View v) {
				mWrapper = v;

				mTitle = (EllipsizingTextView) v.findViewById(R.id.txtTitle);
				mDiscount = (TextView) v.findViewById(R.id.txtDiscount);

				mTitle.addEllipsizeListener(this);
				mDiscount.addTextChangedListener(this);
			}

			@Override
			public void ellipsizeStateChanged(boolean isEllipsized) {

			}

			@Override
			public void onEllipsize(int top, int left) {
				// Pads the discount to start at the top and left offsets reported by the title.
				mDiscount.setPadding(left, top, 0, 0);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Paint p = mDiscount.getPaint();
				// Each discount change measures the new text's pixel width with the discount's own
				// Paint. That width goes to the title's setPreserved, and the title is redrawn.
				int width = (int) p.measureText(s.toString());
				mTitle.setPreserved(width);
				mTitle.invalidate();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
		}

		public void onLikeClick(View v) {
			ImageView imgStar = (ImageView) v.findViewById(R.id.imgStar);
			// Relies on bindView having tagged the star with the promotion id. A cached 1 becomes
			// 0; any other value becomes 1.
			int promotionId = (Integer) imgStar.getTag();
			if (mLikedPromotions.get(promotionId) == 1) {
				mLikedPromotions.put(promotionId, 0);
				imgStar.setImageResource(R.drawable.bg_star_inactive);
			} else {
				// The notice toast appears only when turning a like on, and only while showToast
				// is true.
				if (showToast)
					Toast.makeText(mContext, mContext.getString(R.string.notice_like), Toast.LENGTH_SHORT).show();
				mLikedPromotions.put(promotionId, 1);
				imgStar.setImageResource(R.drawable.bg_star_active);
			}

			// The task receives the promotion id and its new state, 1 or 0.
			new SetLikeSubmitTask().execute(promotionId, mLikedPromotions.get(promotionId));
		}

		/**
		 * The like is saved locally first, then reported as BEHAVIOR_LIKE or BEHAVIOR_UNLIKE. A
		 * web failure is only logged, so the local change stays.
		 */
		private class SetLikeSubmitTask extends AsyncTask<Integer, Void, Void> {
			protected Void doInBackground(Integer... params) {
				DB db = DB.getInstance();
				Cursor config = db.getConfig();
				DB.getInstance().setLike(params[0], params[1]);
				int action;
				if (params[1] == 1)
					action = BEHAVIOR_LIKE;
				else
					action = BEHAVIOR_UNLIKE;

				try {
					// "omniid" comes from the config cursor, which is closed after the web call
					// whether that call returned or threw an Exception.
					getWebService().setBehaviour(config.getLong(config
							.getColumnIndex("omniid")), params[0], action);
				} catch (Exception e) {
					Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
				}
				config.close();
				return null;
			}
		}

		public void setToastDisplay(boolean value) {
			showToast = value;
		}

		public void setNewDisplay(boolean value) {
			showNew = value;
		}

	}

	@Override
	protected void setupToolbar() {
		Toolbar t = (Toolbar) findViewById(R.id.toolbar);
		TextView title = (TextView)  t.findViewById(R.id.toolbar_title);
		title.setText(getString(R.string.title_promotion));
		setSupportActionBar(t);
		// Hides the default action bar title so only the toolbar_title text shows.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}

/*
 * Searches stored promotions as the user types and shows the results in a list, with a map button,
 * list-mode toggles and a footer row that opens a range picker. Each edit of the query field
 * stores the text in mQuery and calls refreshList, which builds query params, asks
 * getPromotionCursor for rows from the DB singleton and hands the cursor to setPromotionAdapter,
 * which closes the previous one. The list state (mQuery, mListMode, mRange, mCity, the toggles and
 * buttons) is inherited and shared with the base list activity. The inner adapter caches per-row
 * like state and submits changes on a background task, while a per-row controller keeps the
 * discount label placed beside the ellipsized title.
 */
package com.pelrero.omniid.omnitel.activities.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelrero.omniid.omnitel.Classificator;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.DistanceUtils;
import com.pelrero.omniid.omnitel.EllipsizingTextView;
import com.pelrero.omniid.omnitel.ImageLoader;
import com.pelrero.omniid.omnitel.MapsActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.PromotionActivity;

import java.util.HashMap;

public class SearchActivity extends PromotionListActivity {
	public static final String TAG = SearchActivity.class.getSimpleName();

	protected EditText edtQuery;
    protected ListView lstPromotions;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

        // setViews runs right after setContentView because the list, toggles and footer it
        // resolves are used by every later step, including onResume.
        setViews();

        edtQuery = (EditText) findViewById(R.id.edtQuery);
        setPromotionFilterListeners();

        ImageButton btnMap = (ImageButton) findViewById(R.id.btnMap);
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mapIntent = new Intent(view.getContext(), MapsActivity.class);

                // map mode 4: search results
                mapIntent.putExtra("map_mode", 4);
                // The map receives the same text the list was built from, even when it is shorter
                // than two characters and the list itself is empty.
                mapIntent.putExtra("query", mQuery);
                startActivity(mapIntent);
            }
        });

        // Every keystroke re-runs the search; the watcher writes mQuery before refreshList reads
        // it.
        edtQuery.addTextChangedListener(filterTextWatcher);
        edtQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only an Enter key event hides the keyboard and is consumed; editor actions that
                // deliver a null event return false so their default handling still runs.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    return true;
                }

                return false;
            }
        });

        // Both states of the popular toggle read as the all tab, so in search it stands for the
        // unfiltered list whatever its checked state.
        tglPopular.setTextOn(getString(R.string.tab_all));
        tglPopular.setTextOff(getString(R.string.tab_all));

        // hide keyboard when scrolling list
        lstPromotions.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtQuery.getWindowToken(), 0);
                // Returning false lets the list still handle the touch and scroll; hiding the
                // keyboard is only a side effect.
                return false;
            }
        });
	}

    @Override
    protected void setViews() {
        // Each view is optional here; a missing one leaves its field unchanged, and the range and
        // city buttons are labelled from the current mRange and mCity.
        View view = findViewById(R.id.lstPromotions);
        if (view != null) {
            lstPromotions = (ListView) view;
        } else {
            Log.d(TAG, "lstPromotions not found");
        }

        view = findViewById(R.id.tglNear);
        if (view != null) {
            tglNear = (ToggleButton) view;
        }

        view = findViewById(R.id.tglNew);
        if (view != null) {
            tglNew = (ToggleButton) view;
        }

        view = findViewById(R.id.tglPopular);
        if (view != null) {
            tglPopular = (ToggleButton) view;
        }

        view = findViewById(R.id.btnRange);
        if (view != null) {
            btnRange = (Button) view;

            // Labels the range button with the short value of the entry whose id equals mRange; if
            // none matches, the button keeps its layout text.
            for (Classificator r : mRanges) {
                if (r.getId() == mRange) {
                    btnRange.setText(r.getShortValue());
                }
            }
        }

        view = findViewById(R.id.btnCity);
        if (view != null) {
            btnCity = (Button) view;
            // A city id of 0 means no city filter. Otherwise every row of mCities is scanned and
            // the title of the row whose id equals mCity is shown; the cursor is left past its
            // last row.
            if (mCity == 0) {
                btnCity.setText(getString(R.string.cities_all));
            } else {
                boolean mRec = mCities.moveToFirst();
                while (mRec) {
                    if (Utils.getCursorInt(mCities, "id") == mCity) {
                        btnCity.setText(Utils.getCursorString(mCities, "title"));
                    }
                    mRec = mCities.moveToNext();
                }
            }

        }

        view = findViewById(R.id.btnCategory);
        if (view != null) {
            btnCategory = (Button) view;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The footer is inflated against the list for its layout params but not attached by
        // inflate, then tagged so refreshList and getPromotionCursor can reach its notice text
        // through findViewWithTag.
        View footer = layoutInflater.inflate(R.layout.item_load_more, lstPromotions, false);
        footer.setTag(LOAD_MORE_TAG);
        lstPromotions.addFooterView(footer);
    }

	@Override
	public void onResume() {
		super.onResume();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown on each resume so the query can be typed straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // Search offers no new list, so a saved new mode falls back to popular before setListMode
        // is called, and the earlier scroll position is restored from mScrollIndex.
        if (mListMode == PROMOTION_LIST_NEW) {
            mListMode = PROMOTION_LIST_POPULAR;
        }

        setListMode(mListMode);
        lstPromotions.setSelection(mScrollIndex);
    }

    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the query field's window token when the activity leaves
        // the foreground.
        imm.hideSoftInputFromWindow(edtQuery.getWindowToken(), 0);
    }

	@Override
	public void refreshList() {
        // A search needs at least two characters: for "a" the footer notice is hidden and an empty
        // list shown, for "ab" the text goes into the params map passed to getPromotionCursor.
        if (mQuery.length() > 1) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("query", mQuery);


            setPromotionAdapter(getPromotionCursor(params));
        } else {
            View footer = lstPromotions.findViewWithTag(LOAD_MORE_TAG);
            if (footer != null) {
                TextView loadMoreNotice = (TextView)footer.findViewById(R.id.txtLoadMore);
                loadMoreNotice.setVisibility(View.GONE);
            }
            // Passing null still closes the previous cursor inside setPromotionAdapter.
            setPromotionAdapter(null);
        }
	}

    @Override
    public void setPromotionAdapter(Cursor cursor) {
        // The cursor of the last refresh is no longer shown.
        if (mCursor != null)
            mCursor.close();
        mCursor = cursor;

        // With no rows, an empty ArrayAdapter replaces the old adapter so stale results disappear;
        // the footer stays because it was added to the list itself.
        if (mCursor == null || mCursor.getCount() == 0) {
            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(getBaseContext(), R.layout.item_simple, new Integer[0]);
            lstPromotions.setAdapter(dataAdapter);
        } else {
            // The adapter reads the cursor now held in mCursor, which the next call to this method
            // closes.
            PromotionAdapter adapter = new PromotionAdapter(getBaseContext(), R.layout.item_promotion, cursor);

            adapter.setToastDisplay(mDisplayLikeToast);

            // Adapter filtering is delegated to filterResults with the constraint text.
            adapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    return filterResults(constraint);
                }
            });

            lstPromotions.setAdapter(adapter);
        }

        // The click listener is installed on every call, replacing the previous one.
        lstPromotions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Promotion rows carry their positive row id; the footer is not a cursor row and
                // falls through to the tag check.
                if (id > 0) {
                    Intent promotionIntent = new Intent(parent.getContext(), PromotionActivity.class);

                    Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                    // filial_id is added only when the column is not null, while promotion_id
                    // always comes from the clicked row id.
                    if (!cursor.isNull(cursor.getColumnIndex("filial_id"))) {
                        promotionIntent.putExtra("filial_id", cursor.getInt(cursor.getColumnIndex("filial_id")));
                    }
                    promotionIntent.putExtra("promotion_id", (int) id);
                    startActivity(promotionIntent);
                } else if (view.getTag() != null && ((String)view.getTag()).equalsIgnoreCase(LOAD_MORE_TAG)) {
                    // the footer row opens the range picker
                    ArrayAdapter<Classificator> adapter = new ArrayAdapter<Classificator>(getBaseContext(), R.layout.item_simple, mRanges);

                    AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                    builder.setTitle(R.string.range_select);

                    // -1 preselects no entry; choosing one applies that range's id through
                    // setRange and closes the dialog.
                    builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setRange(mRanges.get(which).getId());
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            }
        });
    }

	@Override
	protected Cursor getPromotionCursor(HashMap<String, String> params) {
        // The notice is hidden first, so it only reappears when the near query below finds more
        // rows beyond the chosen range.
        TextView loadMoreNotice = null;
        View footer = lstPromotions.findViewWithTag(LOAD_MORE_TAG);
        if (footer != null) {
            loadMoreNotice = (TextView)footer.findViewById(R.id.txtLoadMore);
            loadMoreNotice.setVisibility(View.GONE);
        }

		Cursor cursor = null;

		// Modes other than the three listed leave the cursor null, which setPromotionAdapter shows
		// as an empty list.
		switch (mListMode) {
			case PROMOTION_LIST_NEW:
			case PROMOTION_LIST_POPULAR:
				// New and popular lists filter by city only when one is chosen (id above 0) and
				// sort by date; near mode ignores the city and filters by range instead.
				if (mCity > 0) {
                    params.put("city", String.valueOf(mCity));
				}

				cursor = DB.getInstance().getPromotions(params, true, DB.PROMOTION_SORT_DATE);
				break;
			case PROMOTION_LIST_NEAR:
				// nearby promotions within the selected range
				params.put("range", String.valueOf(mRange));

				cursor = DB.getInstance().getPromotions(params, false, DB.PROMOTION_SORT_DISTANCE);

				// When the chosen range is below the maximum, a second query at the maximum range
				// counts how many more rows exist. For example, 5 rows within the range and 12
				// within the maximum put 7 into the ||count|| slot, the chosen range's short value
				// into ||range|| and the suffix for 7 into ||suffix||.
				if (mRange < PROMOTION_MAX_RANGE) {
					params.put("range", String.valueOf(PROMOTION_MAX_RANGE));
					Cursor othersCursor = DB.getInstance().getPromotions(params, false, 0);

					if (cursor.getCount() < othersCursor.getCount() && loadMoreNotice != null) {
						loadMoreNotice.setVisibility(View.VISIBLE);
						String loadMoreText = this.getString(R.string.load_more).replace("||count||", String.valueOf(othersCursor.getCount() - cursor.getCount()));

						for (int i = 0; i < mRanges.size(); i++) {
							if (mRanges.get(i).getId() == mRange) {
								loadMoreText = loadMoreText.replace("||range||", mRanges.get(i).getShortValue());
							}
						}

						loadMoreText = loadMoreText.replace("||suffix||", Utils.getSuffix((othersCursor.getCount() - cursor.getCount()), true));
						loadMoreNotice.setText(loadMoreText);
					}
					// The counting cursor is used only for its size and is closed here; the
					// returned cursor is closed later by setPromotionAdapter.
					othersCursor.close();
				}
				break;
		}

		return cursor;
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {

			// mQuery is written before refreshList so the new text is what gets searched.
			mQuery = s.toString();
			refreshList();
		}
	};

	/**
	 * Promotion adapter extension
	 */
	private class PromotionAdapter extends CursorAdapter {

		private ImageLoader imageLoader = null;
		protected Context mContext;
        /**
         * Like state by promotion id, seeded from the is_liked column the first time a row binds
         * and then flipped on taps, so the star reflects a tap without requerying.
         */
        public HashMap<Integer, Integer> mLikedPromotions = new HashMap<Integer, Integer>();
        private boolean showToast = true;
        private boolean showNew = false;
		private int layout;

		/**
		 * Promotion adapter constructor
		 */
		public PromotionAdapter(Context context, int layout, Cursor c) {
			super(context, c);
            mContext = context;

            // Each adapter gets its own loader, built with the same drawable that bindView shows
            // for rows without an image.
            if (imageLoader == null) {
				imageLoader = new ImageLoader(context, R.drawable.tmp_offer);
			}

            this.layout = layout;
            this.mLikedPromotions = new HashMap<Integer, Integer>();
		}
		
		/**
		 * Replacing the cursor discards cached like states, so the next bind reads is_liked from
		 * the new rows.
		 */
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);

			mLikedPromotions = new HashMap<Integer, Integer>();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

            // Row views are recycled, so every field is set or hidden on each bind rather than
            // left from the previous row.
            bindFieldString(view, cursor, "title", R.id.txtTitle);
			bindFieldString(view, cursor, "title3", R.id.txtDiscount);


            bindFieldString(view, cursor, "address", R.id.txtPromotionAddress);

            TextView distance = (TextView) view.findViewById(R.id.txtPromotionDistance);

            if (cursor.getColumnIndex("address") != -1) {
                distance.setVisibility(View.VISIBLE);
                distance.setText(Utils.getDistance(DistanceUtils.convertToMeters(cursor.getDouble(cursor.getColumnIndex("distance")))));
            } else {
                distance.setVisibility(View.GONE);
            }

            TextView discount = (TextView) view.findViewById(R.id.txtDiscount);
            // Coupon-type rows get an icon to the right of the discount text; other rows clear it,
            // since a recycled view may still carry one.
            if (cursor.getInt(cursor.getColumnIndex("type")) == PromotionActivity.PROMOTION_TYPE_COUPON) {
                discount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_promotion, 0);
            } else {
                discount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            int id = Utils.getCursorInt(cursor, "id");

            // The star's tag holds the promotion id so onLikeClick knows which entry to toggle; a
            // cached state of 1 shows the active star.
            if (cursor.getColumnIndex("is_liked") != -1) {
                if (!mLikedPromotions.containsKey(id)) {
                    mLikedPromotions.put(id, cursor.getInt(cursor.getColumnIndex("is_liked")));
                }
                ImageView star = (ImageView) view.findViewById(R.id.imgStar);
                star.setTag(id);

                if (mLikedPromotions.get(id) == 1) {
                    star.setImageResource(R.drawable.bg_star_active);
                } else {
                    star.setImageResource(R.drawable.bg_star_inactive);
                }
            }

            ImageView imgPromotionNew = (ImageView) view.findViewById(R.id.imgPromotionNew);
            if (imgPromotionNew != null) {
                // The new badge shows only for rows with is_read 0 and only after
                // setNewDisplay(true), since showNew starts false.
                int isRead = Utils.getCursorInt(cursor, "is_read");

                if (isRead == 0 && showNew) {
                    imgPromotionNew.setVisibility(View.VISIBLE);
                } else {
                    imgPromotionNew.setVisibility(View.GONE);
                }
            }

            ImageView container = (ImageView) view.findViewById(R.id.imgImage);
            String url = Utils.getCursorString(cursor, "image");

            // Rows with an empty image value skip the loader and show the placeholder; the tag
            // records which url the view was last asked to show.
            if (!url.equalsIgnoreCase("")) {
                Log.d(TAG, url);
                container.setTag(url);
                imageLoader.DisplayImage(url, container);
            } else {
                container.setTag(null);
                container.setImageResource(R.drawable.tmp_offer);
            }
		}

		/**
		 * Bind promotion field
		 */
		private void bindFieldString(View view, Cursor cursor, String field, int rid) {
			// Views absent from the layout are skipped; a present view is shown with the column
			// text, or hidden when the column is missing or null.
			View v = view.findViewById(rid);
			if (v != null) {
				if (cursor.getColumnIndex(field) >= 0  && !cursor.isNull(cursor.getColumnIndex(field))) {
					v.setVisibility(View.VISIBLE);
					((TextView) v).setText(Utils.getCursorString(cursor, field));
				} else {
					v.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = li.inflate(this.layout, parent, false);
			// Blocking focus in the list's descendants keeps the clickable star container from
			// taking focus, so taps elsewhere in a row still reach the list's item click listener.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            View star = view.findViewById(R.id.lnrStar);

            if (star != null) {
                star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLikeClick(view);
                    }
                });
            }

            // The controller is kept in no field; the listeners it registers on the title and
            // discount views hold it for as long as the row view lives.
            new TitleEllipsizeController(view.findViewById(R.id.titleWrapper));

			return view;
		}

        /**
         * The clicked view is the star container; its image child carries the promotion id tag set
         * in bindView. A state of 1 becomes 0, anything else becomes 1 with an optional toast, and
         * the new state is then sent in the background.
         */
        public void onLikeClick(View view) {
            ImageView star = (ImageView) view.findViewById(R.id.imgStar);
            int promotionId = (Integer) star.getTag();

            if (mLikedPromotions.get(promotionId) == 1) {
                mLikedPromotions.put(promotionId, 0);
                star.setImageResource(R.drawable.bg_star_inactive);
            } else {
                if (showToast) {
                    Toast.makeText(mContext, mContext.getString(R.string.notice_like), Toast.LENGTH_SHORT).show();
                }

                mLikedPromotions.put(promotionId, 1);
                star.setImageResource(R.drawable.bg_star_active);
            }

            // Arguments are the promotion id and then the new state, 0 or 1, read by index in
            // doInBackground.
            new SetLikeSubmitTask()                                             //запрос обновления
                    .execute(promotionId, mLikedPromotions.get(promotionId));
        }

        /**
         * Set from mDisplayLikeToast when the adapter is built in setPromotionAdapter.
         */
        public void setToastDisplay(boolean showToast) {
            this.showToast = showToast;
        }

        public void setNewDisplay(boolean showNew) {
            this.showNew = showNew;
        }

        /**
         * Runs off the UI thread: stores the like locally, then reports it to the web service as
         * like (state 1) or unlike (any other state) for the id held in the config row's omniid
         * column.
         */
        private class SetLikeSubmitTask extends AsyncTask<Integer, Void, Void> {

            @Override
            protected Void doInBackground(Integer... params) {
                Cursor cursor = DB.getInstance().getConfig();

                DB.getInstance().setLike(params[0], params[1]);  // like # dislike

                int behaviour = BEHAVIOR_UNLIKE;   // "отказ"

                if(params[1] == 1)  { behaviour = BEHAVIOR_LIKE;  }  //                 "нравится"
                // A failing web call is only logged; the local state is already saved and the
                // config cursor is still closed.
                try {
                    getWebService().setBehaviour(cursor.getLong(cursor.getColumnIndex("omniid")), params[0], behaviour);
                } catch (Exception e) {
                    Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
                }
                cursor.close();

                return null;
            }
        }
	}

    /**
     * Ellipsize delegate to keep the discount's position
     *
     */
    private static class TitleEllipsizeController implements EllipsizingTextView.EllipsizeListener, TextWatcher {

        private EllipsizingTextView mTitle;
        private TextView mDiscount;
        private View mWrapper;


        /**
         * Registers itself as the title's ellipsize listener and the discount's text watcher, so
         * each inflated row gets one controller tied to its own two views.
         */
        private TitleEllipsizeController(View wrapper) {

            super();
            mWrapper = wrapper;

            mTitle = (EllipsizingTextView) mWrapper.findViewById(R.id.txtTitle);
            mDiscount = (TextView) mWrapper.findViewById(R.id.txtDiscount);

            mTitle.addEllipsizeListener(this);
            mDiscount.addTextChangedListener(this);
        }

        @Override
        public void ellipsizeStateChanged(boolean ellipsized) {
        }

        @Override
        public void onEllipsize(int top, int left) {
            // The title reports the offsets where its ellipsized text ends; padding the discount
            // by that left and top places it just after the cut title.
            mDiscount.setPadding(left, top, 0, 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Measures the new discount text in pixels with the discount's own paint, passes that
            // width to the title's setPreserved and invalidates the title so it redraws with it.
            int width = (int) mDiscount.getPaint().measureText(s.toString());
            mTitle.setPreserved(width);
            mTitle.invalidate();

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

	@Override
	protected Activity getActivity() {
		return this;
	}
}

/*
 * Shows the user's personal promotions using PromotionListActivity's list, filter toggles and
 * adapter setup. Both query paths carry a "personal" = "1" filter: refreshList for the plain list
 * and filterResults for search, which also passes the typed text as "query". The map button opens
 * MapsActivity in mode 1 with no category.
 */
package com.pelrero.omniid.omnitel.activities.list;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.pelrero.omniid.omnitel.MapsActivity;
import com.pelrero.omniid.omnitel.R;

import java.util.HashMap;

public class MyActivity extends PromotionListActivity {

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.my_activity);

		mDisplayLikeToast = false;
		mSetOnLongClick = true;

		setViews();
		setPromotionFilterListeners();
		setListeners();

		// Both states of the toggle show the same "all" label.
		tglNew.setTextOn(getString(R.string.tab_all));
		tglNew.setTextOff(getString(R.string.tab_all));

	}

	private void setListeners() {
		ImageButton btnMap = (ImageButton) findViewById(R.id.btnMap);
		btnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), MapsActivity.class);
				intent.putExtra("map_mode", 1);
				startActivity(intent);
			}
		});
	}

    public void onResume(){
      super.onResume();

		// The popular mode is never restored on this screen; it is switched to new before
		// setListMode runs. The new marker flag is true only in new mode, including right after
		// that switch.
		if (mListMode == PROMOTION_LIST_POPULAR)
			mListMode = PROMOTION_LIST_NEW;
		mDisplayNewMarker = (mListMode == PROMOTION_LIST_NEW);

		setListMode(mListMode);
		lstPromotions.setSelection(mScrollIndex);
    }

	@Override
	public void refreshList() {
		HashMap<String,String> filters = new HashMap<String, String>();
		filters.put("personal", "1");
		Cursor cursor = getPromotionCursor(filters);
		setPromotionAdapter(cursor);
	}

	@Override
	public Cursor filterResults(CharSequence constraint) {
		HashMap<String,String> filters = new HashMap<String, String>();
		filters.put("personal", "1");
		filters.put("query", constraint.toString());
		return getPromotionCursor(filters);
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}

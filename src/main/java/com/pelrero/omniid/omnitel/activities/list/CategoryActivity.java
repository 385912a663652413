/*
 * Lists promotions for one chosen category on top of PromotionListActivity's shared list handling.
 * onCreate builds the views and at once opens CategoriesActivity to pick a category. onResume then
 * titles the screen from mCategory, reapplies the list mode and restores the scroll position.
 * refreshList supplies the category filter, and the map button opens MapsActivity in mode 2 for
 * the same category.
 */
package com.pelrero.omniid.omnitel.activities.list;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.MapsActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;

import java.util.HashMap;

public class CategoryActivity extends PromotionListActivity {

	public static final String TAG = "CategoryActivity";
	private TextView txtTitle;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The layout must be set before setViews and the listener setup, because they look views
		// up in it.
		setContentView(R.layout.category_activity);

		setViews();
		setPromotionFilterListeners();
        setListeners();

        txtTitle = (TextView) findViewById(R.id.title);

		// Request code INTENT_ACTION_CATEGORY. The pick comes back as an int "category" extra, -1 when the header row
		// is tapped.
		startActivityForResult(new Intent(this, CategoriesActivity.class), INTENT_ACTION_CATEGORY);
	}
	
	private void setListeners() {
		ImageButton btnMap = (ImageButton) findViewById(R.id.btnMap);
		btnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), MapsActivity.class);
				intent.putExtra("map_mode", 2);
				// Sends mCategory as it is at click time, so a value of 0 or below reaches the map
				// unchanged.
				intent.putExtra("category", mCategory);
				startActivity(intent);
			}
		});
	}

    public void onResume(){
      super.onResume();

        // Only positive ids are looked up; 0 and -1 both fall back to the "all" title.
        if (mCategory > 0) {
            Cursor categoryCursor = DB.getInstance().getCategory(mCategory);
            txtTitle.setText(Utils.getCursorString(categoryCursor, "title"));
        }
        else {
            txtTitle.setText(getString(R.string.tab_all));
        }

		setListMode(mListMode);
		lstPromotions.setSelection(mScrollIndex);
    }

	@Override
	public void refreshList() {
		HashMap<String,String> filters = new HashMap<String, String>();
		// Without a positive category no filter is added, so getPromotionCursor receives an empty
		// map.
		if (mCategory > 0)
			filters.put("category", String.valueOf(mCategory));
		Cursor cursor = getPromotionCursor(filters);
		setPromotionAdapter(cursor);
	}


}

/*
 * Shows every category from DB.getInstance().getCategories() as a picker list and returns the
 * tapped row to the caller. onCreate inflates a header row, binds the cursor through
 * CategoryAdapter, and on a tap puts the row id into an int "category" extra with RESULT_OK, then
 * finishes with a slide animation. CategoryAdapter fills each row with its title and either a
 * placeholder icon or an image passed to ImageLoader. A back press finishes with the same
 * animation pair.
 */
package com.pelrero.omniid.omnitel.activities.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.ImageLoader;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;

public class CategoriesActivity extends AppActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories_activity);
        
        ListView lstCategories = (ListView) findViewById(R.id.lstCategories);
        
        // set top border item
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The header reuses the item layout but never goes through bindView, so it shows only what
        // the layout itself defines. Passing the list as parent with attachToRoot false gives it
        // the list's layout params without attaching it.
        View top = layoutInflater.inflate(R.layout.item_category, lstCategories, false);
        lstCategories.addHeaderView(top);

        Cursor categories = DB.getInstance().getCategories();
        // CursorAdapter takes row ids from the cursor's "_id" column, and that id is what
        // onItemClick receives below.
        lstCategories.setAdapter(new CategoryAdapter(getBaseContext(), R.layout.item_category, categories));

        lstCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The long row id is narrowed to int before being returned.
                result.putExtra("category", (int)id);
                setResult(Activity.RESULT_OK, result);
                finish();
                // Called after finish so the closing transition uses these animations instead of
                // the default one.
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left);
            }
        });
    }
    
    public class CategoryAdapter extends CursorAdapter {
        private ImageLoader imageLoader = null;
        private int mResourceId;

		public CategoryAdapter(Context context, int layout, Cursor c) {
            super(context, c);
            mResourceId = layout;
            // imageLoader is always null at this point, so each adapter builds its own loader with
            // the empty-category icon as placeholder.
            if (imageLoader == null)
                imageLoader = new ImageLoader(context, R.drawable.ico_cat_empty);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView txtCategoryTitle = (TextView) view.findViewById(R.id.title);
            txtCategoryTitle.setText(cursor.getString(cursor.getColumnIndex("title")));

            ImageView imgImage = (ImageView) view.findViewById(R.id.imgImage);
            String image = Utils.getCursorString(cursor, "image");
            // Rows with no image get the static icon. Otherwise the image string is set as the
            // view's tag before DisplayImage is called with the same view.
            if (image.equalsIgnoreCase(""))
                imgImage.setImageResource(R.drawable.ico_cat_empty);
            else {
                imgImage.setTag(image);
                imageLoader.DisplayImage(image, imgImage);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates the layout id given to the constructor rather than a fixed layout.
            View view = inflater.inflate(mResourceId, parent, false);

        /* Return the view */
            return view;
        }
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the base class has handled the back press, and matches the animation used
		// when a category is picked.
		overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left);
	}

	@Override
	protected void setupToolbar() {
		Toolbar t = (Toolbar) findViewById(R.id.toolbar);
		TextView title = (TextView)  t.findViewById(R.id.toolbar_title);
		// Only sets the custom title text; unlike the promotions screen, this override does not
		// call setSupportActionBar.
		title.setText(getString(R.string.title_categories));
	}

	@Override
	protected Activity getActivity() {
		return this;
	}




}

/*
 * Lists the branches where one promotion applies, ordered by distance, and opens them on a map.
 * The promotion id comes from the launching intent. It filters the DB query and is reused for the
 * toolbar title and for every map intent. A single cursor both feeds FilialAdapter and is moved by
 * the click handler to read the chosen row.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.DistanceUtils;
import com.pelrero.omniid.omnitel.MapsActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;

import java.util.HashMap;

public class FilialsActivity extends AppActivity {

    public Cursor mPromotions;
    public int mPromotionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filials_activity);

        // Defaults to 0 when the extra is absent, and that 0 is then used as the filter value.
        mPromotionId = getIntent().getIntExtra("promotion_id", 0);
        HashMap<String, String> whereAttributes = new HashMap<>();
        whereAttributes.put("promotion", String.valueOf(mPromotionId));
        mPromotions = DB.getInstance().getPromotions(whereAttributes, false, DB.PROMOTION_SORT_DISTANCE);
        // Closed by the activity when it is destroyed.
        startManagingCursor(mPromotions);

        FilialAdapter adapter = new FilialAdapter(getBaseContext(), R.layout.item_filial, mPromotions);
        ((ListView) findViewById(R.id.lstFilials)).setAdapter(adapter);

        ((ListView) findViewById(R.id.lstFilials)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(parent.getContext(), MapsActivity.class);

                // The adapter moves this shared cursor while binding rows, so the cursor must be
                // set to the clicked position before filial_id is read.
                mPromotions.moveToPosition(position);
                // Mode 5 is sent with the clicked row's filial_id as well as the promotion; the
                // map button below sends mode 3 with only the promotion.
                intent.putExtra("map_mode", 5);
                intent.putExtra("filial", Utils.getCursorInt(mPromotions, "filial_id"));
                intent.putExtra("promotion", mPromotionId);
                startActivity(intent);
                // Paired with the left-to-right transition in onBackPressed, so entering and
                // leaving slide in opposite directions.
                overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left);
            }
        });

        findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MapsActivity.class);
                intent.putExtra("map_mode", 3);
                intent.putExtra("promotion", mPromotionId);
                startActivity(intent);
            }
        });
    }

    /**
     * Binds each row of the given cursor to a view inflated from mResourceId; the cursor must
     * supply the address, city_title and distance columns.
     */
    public class FilialAdapter extends CursorAdapter {
        private int mResourceId;

        public FilialAdapter(Context context, int resourceId, Cursor c) {
            super(context, c);
            mResourceId = resourceId;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.address)).setText(Html.fromHtml("<b>" + Utils.getCursorString(cursor, "address") + "</b><br />" + Utils.getCursorString(cursor, "city_title")));
            ((TextView) view.findViewById(R.id.distance)).setText(Utils.getDistance(DistanceUtils.convertToMeters(Utils.getCursorDouble(cursor, "distance"))));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without attaching to the parent, because the list view adds the row itself.
            return LayoutInflater.from(context).inflate(mResourceId, parent, false);
        }
    }

    @Override
    protected void setupToolbar() {
        // A separate cursor for the promotion title, closed as soon as the title has been read.
        Cursor promotion = DB.getInstance().getPromotion(mPromotionId, 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(Utils.getCursorString(promotion, "title"));
        promotion.close();

        addHomeArrow(toolbar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}

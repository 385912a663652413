/*
 * Lists one partner's promotions, leaving out the promotion passed in the intent, and a tapped row
 * opens that promotion's detail screen. The inner CursorAdapter binds each row from cursor
 * columns, hiding views whose column is absent or null. It also keeps an in-memory map of liked
 * state per promotion id. Tapping a star flips that map and the icon at once, then
 * SetLikeSubmitTask saves the choice locally and reports it to the web service off the UI thread.
 */
package com.pelrero.omniid.omnitel.activities.todo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.DistanceUtils;
import com.pelrero.omniid.omnitel.ImageLoader;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.PromotionActivity;

import java.util.HashMap;

public class PartnerPromotionsActivity extends AppActivity {

    private class PromotionAdapter extends CursorAdapter {

        private ImageLoader imageLoader = null;
        protected Context mContext;
        private int layout;

        /**
         * Liked state by promotion id (1 liked, 0 not); once an id is bound it overrides the
         * cursor's is_liked, so taps stay visible as views are recycled.
         */
        public HashMap<Integer, Integer> mLikedPromotions = new HashMap<Integer, Integer>();

        private boolean showToast = true;
        private boolean showNew = false;

        public PromotionAdapter(Context context, int layout, Cursor c) {
            super(context, c);

            mContext = context;

            if (imageLoader == null){
                imageLoader = new ImageLoader(context, R.drawable.tmp_offer);
            }

            this.layout = layout;
            this.mLikedPromotions = new HashMap<Integer, Integer>();
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            // Clearing the map on a new cursor lets the next bindView reseed it from fresh
            // is_liked values.
            this.mLikedPromotions = new HashMap<Integer, Integer>();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            bindFieldString(view, cursor, "title", R.id.txtTitle);
            bindFieldString(view, cursor, "partner_title", R.id.txtPartner);
            bindFieldString(view, cursor, "value1", R.id.txtDiscount);
            bindFieldString(view, cursor, "address", R.id.txtPromotionAddress);

            TextView txtDistance = (TextView)view.findViewById(R.id.txtPromotionDistance);
            // Distance shows only when the cursor has an address column; the distance column is
            // then converted to meters and formatted.
            if(cursor.getColumnIndex("address") != -1) {
                txtDistance.setVisibility(View.VISIBLE);
                txtDistance.setText(Utils.getDistance(DistanceUtils.convertToMeters(cursor.getDouble(cursor.getColumnIndex("distance")))));
            } else {
                txtDistance.setVisibility(View.INVISIBLE);
            }

            TextView discountValue = (TextView)view.findViewById(R.id.txtDiscount);

            // Coupon promotions get an icon right of the discount text; other types clear it,
            // since row views are reused.
            if(cursor.getInt(cursor.getColumnIndex("type")) == PromotionActivity.PROMOTION_TYPE_COUPON) {
                discountValue.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ico_promotion,0);
            } else {
                discountValue.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            int promotion_id = Utils.getCursorInt(cursor, "id");
            // The star is bound only when is_liked is present; the promotion id goes into the
            // star's tag so onLikeClick knows which promotion was tapped.
            if (cursor.getColumnIndex("is_liked") != -1) {
                if(!mLikedPromotions.containsKey(promotion_id)) {
                    mLikedPromotions.put(promotion_id, cursor.getInt(cursor.getColumnIndex("is_liked")));
                }
                final ImageView imgStar = (ImageView)view.findViewById(R.id.imgStar);
                imgStar.setTag(promotion_id);

                if (mLikedPromotions.get(promotion_id) == 1){
                    imgStar.setImageResource(R.drawable.bg_star_active);
                }else{
                    imgStar.setImageResource(R.drawable.bg_star_inactive);
                }
            }

            ImageView imgNew = (ImageView)view.findViewById(R.id.imgPromotionNew);
            if (imgNew != null) {
                // The new badge shows only for unread promotions and only after
                // setNewDisplay(true), as showNew starts false.
                if (Utils.getCursorInt(cursor, "is_read") == 0 && showNew) {
                    imgNew.setVisibility(View.VISIBLE);
                } else {
                    imgNew.setVisibility(View.GONE);
                }
            }

            ImageView imgImage  =(ImageView)view.findViewById(R.id.imgImage);
            String image = Utils.getCursorString(cursor, "image");
            // The image URL becomes the view's tag before loading; an empty value nulls the tag
            // and shows the placeholder, so a recycled row drops its earlier image.
            if (!image.equalsIgnoreCase("")){
                Log.d(TAG, image);
                imgImage.setTag(image);
                imageLoader.DisplayImage(image, imgImage);
            } else {
                imgImage.setTag(null);
                imgImage.setImageResource(R.drawable.tmp_offer);
            }
        }

        private void bindFieldString(View view, Cursor cursor, String field, int id) {
            View fieldView = view.findViewById(id);

            if(fieldView == null)
                return;

            // INVISIBLE rather than GONE keeps the row layout stable when a column is missing or
            // null.
            if(cursor.getColumnIndex(field) >= 0 && !cursor.isNull(cursor.getColumnIndex(field))) {
                fieldView.setVisibility(View.VISIBLE);
                ((TextView)fieldView).setText(Utils.getCursorString(cursor, field));
            } else {
                fieldView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layout, parent, false);
            // Blocking descendant focus keeps rows clickable as list items although the star
            // container has its own listener.
            parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            View lnrStar = view.findViewById(R.id.lnrStar);
            if (lnrStar != null) {
            	lnrStar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						onLikeClick(v);
					}
				});
            }
            return view;
        }

        /**
         * v is the star container; the promotion comes from the tag set in bindView. The map and
         * icon flip first, a toast appears only when liking with showToast on, and the id with the
         * new value (1 or 0) goes to SetLikeSubmitTask.
         */
        public void onLikeClick(View v){	
        	ImageView imgStar = (ImageView)v.findViewById(R.id.imgStar);
			int promotion_id = (Integer) imgStar.getTag();

			if (mLikedPromotions.get(promotion_id) == 1){
				mLikedPromotions.put(promotion_id, 0);
				imgStar.setImageResource(R.drawable.bg_star_inactive);
			}else{
				if (showToast)
					Toast.makeText(mContext, mContext.getString(R.string.notice_like), Toast.LENGTH_SHORT).show();

				mLikedPromotions.put(promotion_id, 1);
				imgStar.setImageResource(R.drawable.bg_star_active);

			}

			SetLikeSubmitTask setLikeSubmitTask = new SetLikeSubmitTask();
			setLikeSubmitTask.execute(promotion_id, mLikedPromotions.get(promotion_id));
        }

        public void setToastDisplay(boolean show){
        	this.showToast = show;
        }

        public void setNewDisplay(boolean show){
        	this.showNew = show;
        }

        private class SetLikeSubmitTask extends AsyncTask<Integer, Void, Void> {

			@Override
			protected Void doInBackground(Integer... params) {

				Cursor cursConfig = DB.getInstance().getConfig();
				// params[0] is the promotion id, params[1] the new liked value; the local row is
				// updated before, and regardless of, the web call, whose failures are only logged.
				DB.getInstance().setLike(params[0], params[1]);
				int behaviour = (params[1] == 1 ? BEHAVIOR_LIKE : BEHAVIOR_UNLIKE);

				try{

					// The config's omniid identifies the user to setBehaviour, which gets
					// BEHAVIOR_LIKE or BEHAVIOR_UNLIKE.
					getWebService().setBehaviour(cursConfig.getLong(cursConfig.getColumnIndex("omniid")), params[0], behaviour);

				}catch(Exception e){
					Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
				}
				cursConfig.close();

				return null;
			}
		}
    }

    public static final String TAG = "PartnerPromotionsActivity";

    @Override
    protected void setupToolbar() {
        
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.promotion_list);
        
        Intent intent = getIntent();
        
        // Both extras default to 0 when absent.
        int partner_id = intent.getIntExtra("partner_id", 0);
		int promotion_id = intent.getIntExtra("promotion_id", 0);
		Cursor cursPartner = DB.getInstance().getPartner(partner_id);
		((TextView)findViewById(R.id.txtTitle)).setText(Utils.getCursorString(cursPartner, "title"));
		if (cursPartner != null)
			cursPartner.close();

        // These filters limit the list to this partner and exclude the promotion that opened this
        // screen.
        HashMap<String, String> filterValues = new HashMap<String, String>();
        filterValues.put("partner", Integer.toString(partner_id)); // Apply partner filter
        filterValues.put("not_promotion", Integer.toString(promotion_id)); // Apply not_promotion filter

        Cursor cursor = DB.getInstance().getPromotions(filterValues, true, 0);
        PromotionAdapter adapter = new PromotionAdapter(getBaseContext(), R.layout.item_promotion, cursor);

        ListView listView = (ListView) findViewById(R.id.lstPromotions);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The adapter returns its cursor moved to the tapped row, from which the promotion
                // id is read.
                Cursor item = (Cursor)adapterView.getAdapter().getItem(pos);

                Intent intentPromotion = new Intent(adapterView.getContext(), PromotionActivity.class);
                intentPromotion.putExtra("promotion_id", Utils.getCursorInt(item, "id"));
                startActivity(intentPromotion);
                overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right);
            }
        });
	}
    
    @Override
	public void onBackPressed(){
    	super.onBackPressed();
    	// Leaving plays the same transition animation as forward navigation.
    	overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right); 
    }
}

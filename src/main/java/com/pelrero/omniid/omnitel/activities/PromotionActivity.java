/*
 * Shows one promotion loaded from the local DB and lets the user like, share, remove, call, email,
 * map or buy it. onCreate binds the views and listeners once. onResume runs on every return to the
 * screen: it reloads mPromotion from the intent's promotion_id and filial_id, fills the contact
 * rows, counts filials and partner offers, restores the like and remove state, and renders the
 * HTML template. The listeners read mPromotion and the id fields when clicked, so they act on
 * whatever onResume loaded last. Like, share, remove and read changes run in AsyncTasks, which
 * read omniid from the config cursor and only log web-service failures.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.FileCache;
import com.pelrero.omniid.omnitel.MapsActivity;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.activities.todo.PartnerPromotionsActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;

/**
 * Activity for viewing promotion details.
 */
public class PromotionActivity extends AppActivity {
    /**
     * Promotion types
     */
    public static final int PROMOTION_TYPE_DEFAULT = 0;

    public static final int PROMOTION_TYPE_COUPON = 1;

    /**
     * Promotion description
     */
    public TextView txtDescription;

    /**
     * Promotion buy button
     */
    public Button btnBuy;

    /**
     * Promotion partner phone
     */
    public TextView txtPhone;

    /**
     * Promotion partner email
     */
    public TextView txtEmail;

    /**
     * Promotion partner address
     */
    public TextView txtAddress;

    /**
     * Template web page view
     */
    public WebView webTemplate;
    /**
     * Promotion id
     */
    public int mPromotionId;
    /**
     * Filial id
     */
    public int mFilialId;

    /**
     * Partner id
     */
    public int mPartnerId;

    /**
     * Promotion data record from DB
     */
    public Cursor mPromotion;

    /**
     * True if content is loaded
     */
    public boolean mContentLoaded = false;

    /**
     * DELETE DIALOG
     */
    protected AlertDialog mRemoveDialog = null;

    /**
     * DELETE DIALOG BUTTON
     */
    public View btnRemove;

    /**
     * LIKE BUTTON
     */
    public ToggleButton btnLike;

    /**
     * Set after the like notice has been shown once, so a non-personal promotion shows it at most
     * once per activity instance; nothing in this class resets it.
     */
    protected boolean mLikeToastDisplayed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading the form
        setContentView(R.layout.promotion_activity);

        // Save the controls
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        btnBuy = (Button) findViewById(R.id.btnBuy);
        txtPhone = (TextView) findViewById(R.id.txtPhone);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        webTemplate = (WebView) findViewById(R.id.webTemplate);
        webTemplate.setVerticalScrollBarEnabled(false);
        webTemplate.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webTemplate.getSettings();
        // The template HTML built by renderTemplate is loaded into this view with JavaScript
        // enabled.
        webSettings.setJavaScriptEnabled(true);
        // Initial scale 1, combined with overview mode and a wide viewport, lets the WebView lay
        // out the template at its own width and then zoom out to fit the screen.
        webTemplate.setInitialScale(1);
        webTemplate.getSettings().setLoadWithOverviewMode(true);
        webTemplate.getSettings().setUseWideViewPort(true);

        // Assign map action
        ((RelativeLayout) findViewById(R.id.address)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The ids are read at click time, so the map gets the values from the latest
                // onResume, including the filial_id taken from the loaded record.
                Intent intent = new Intent(v.getContext(), MapsActivity.class);
                intent.putExtra("map_mode", 5);
                intent.putExtra("promotion", mPromotionId);
                intent.putExtra("filial", mFilialId);
                startActivity(intent);
            }
        });

        // SAVE TOGGLE BUTTON
        btnLike = (ToggleButton) findViewById(R.id.btnLike);
        // SAVE DELETE BUTTON
        btnRemove = findViewById(R.id.btnRemove);
        // SAVE SHARE BUTTON
        final View btnShare = findViewById(R.id.btnShare);

        // TOGGLE CLICK LISTENER
        findViewById(R.id.lnrLike).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the surrounding row flips the toggle, which runs the same checked-change
                // listener as a direct tap.
                btnLike.performClick();
            }
        });
        
        // LIKE ACTION
        btnLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onResume clears this flag before calling setChecked, so restoring the stored
                // like state does not save it again or show the notice.
                if (mContentLoaded) {
                    if (isChecked) {
                        btnRemove.setVisibility(View.VISIBLE);
                        // The notice appears only the first time a non-personal promotion is
                        // liked.
                        if (Utils.getCursorInt(mPromotion, "is_personal") == 0 && !mLikeToastDisplayed) {
                            mLikeToastDisplayed = true;
                            showToast(getString(R.string.notice_like));
                        }
                    } else if (Utils.getCursorInt(mPromotion, "is_personal") == 0) {
                        btnRemove.setVisibility(View.GONE);
                    }
                    // Save in background
                    new SetLikeSubmitTask().execute(new Boolean[] { isChecked });
                }
            }

        });

        // SHARE ACTION
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The recommendation is reported as soon as the chooser is requested, whether or
                // not the user finishes sharing.
                new SetShareSubmitTask().execute();
                // Share intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("plain/html");
                // The subject is title, value1 and value2 passed to Utils.implode with a space
                // separator; the same subject is used in the email action.
                String[] subject = { Utils.getCursorString(mPromotion, "title"), Utils.getCursorString(mPromotion, "value1"),
                        Utils.getCursorString(mPromotion, "value2") };
                String smsBody = Utils.implode(" ", subject);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, smsBody);
                // The body is HTML; after Html.fromHtml parses it, the <br /> tags give the line
                // breaks and the link becomes clickable text.
                String smsContent = getString(R.string.recommend_email_body) + "<br />\n\r";
                smsContent += smsBody + "<br />\n\r";
                smsContent += Utils.getCursorString(mPromotion, "partner_title") + "<br />\n\r<br />\n\r";
                smsContent += Utils.getCursorString(mPromotion, "description") + "<br />\n\r<br />\n\r";
                smsContent += "<a href=\"" + Utils.getCursorString(mPromotion, "link") + "\">"
                        + Utils.getCursorString(mPromotion, "link") + "</a><br />\n\r<br />\n\r";
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(smsContent));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_recommend)));
            }
        });

        // REMOVE ACTION DIALOG
        btnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(PromotionActivity.this);
                // Inflating with a parent but attachToRoot false gives the layout proper
                // parameters while leaving it free for the dialog to host.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(PromotionActivity.this).inflate(
                        R.layout.remove_controls, (ScrollView) findViewById(R.id.promotionContentHolder), false);
                Button btn = (Button) layout.findViewById(R.id.btnRemovePromotion);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The removal task reads mPromotionId from this activity after finish(),
                        // so the id stays as it was when the dialog was opened.
                        new RemovePromotionSubmitTask().execute();
                        mRemoveDialog.cancel();
                        finish();
                    }
                });
                btn = (Button) layout.findViewById(R.id.btnRemovePartner);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Both removal buttons close the dialog and leave the screen, because the
                        // shown item is being removed.
                        new RemovePartnerSubmitTask().execute();
                        mRemoveDialog.cancel();
                        finish();
                    }
                });

                alert.setView(layout);
                // Each tap builds a new dialog; it is kept in this field so the inner button
                // listeners can cancel it.
                mRemoveDialog = alert.create();
                mRemoveDialog.show();
                // Called after show() so the full-width size applies to the dialog window that now
                // exists.
                mRemoveDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent and reads getIntent(), so replacing the intent makes it
        // load the promotion that was just requested.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared so the setChecked call below does not trigger a like submission; set again at
        // the end of this method.
        mContentLoaded = false;

        // Get promotion id
        mPromotionId = getIntent().getIntExtra("promotion_id", 0);
        mFilialId = getIntent().getIntExtra("filial_id", 0);

        // Get promotion data from DB, in place of the cursor of the last resume
        if (mPromotion != null)
            mPromotion.close();
        mPromotion = DB.getInstance().getPromotion(mPromotionId, mFilialId);
        // Replaced by the loaded record's filial_id, so the map action uses the filial the DB
        // returned rather than the raw extra.
        mFilialId = Utils.getCursorInt(mPromotion, "filial_id");
        mPartnerId = Utils.getCursorInt(mPromotion, "partner_id");

        // The read flag is set locally on the first view; the server is told only for personal
        // promotions.
        if (Utils.getCursorInt(mPromotion, "is_read") == 0) {
            DB.getInstance().setRead(mPromotionId);

            if (Utils.getCursorInt(mPromotion, "is_personal") == 1) {
                // Change status to READ on server
                new SetPromotionReadTask().execute();
            }
        }

        // Set text fields
        // Empty or null descriptions leave the text view as it was, without clearing it.
        if (!mPromotion.isNull(mPromotion.getColumnIndex("description"))
                && mPromotion.getString(mPromotion.getColumnIndex("description")).length() > 0) {
            txtDescription.setText(Html.fromHtml(mPromotion.getString(mPromotion.getColumnIndex("description"))));
        }

        // Handle buy button
        if (!mPromotion.isNull(mPromotion.getColumnIndex("buy_url"))
                && mPromotion.getString(mPromotion.getColumnIndex("buy_url")).length() > 10) {
            btnBuy.setVisibility(View.VISIBLE);
            // The URL is stored as the view's tag so the listener reads it from the clicked view;
            // parse or launch errors, such as no app handling the URI, are only logged.
            btnBuy.setTag(mPromotion.getString(mPromotion.getColumnIndex("buy_url")));
            btnBuy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent goToWebIntent = new Intent(Intent.ACTION_VIEW);
                        goToWebIntent.setData(Uri.parse((String) view.getTag()));
                        startActivity(goToWebIntent);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
        } else {
            btnBuy.setVisibility(View.GONE);
        }

        // Handle phone button
        if (!mPromotion.isNull(mPromotion.getColumnIndex("partner_phone"))
                && mPromotion.getString(mPromotion.getColumnIndex("partner_phone")).length() > 0) {
            ((RelativeLayout) findViewById(R.id.call)).setVisibility(View.VISIBLE);
            // The formatted number is shown, but the tag keeps the raw column value, which builds
            // the tel: URI.
            txtPhone.setText(PhoneNumberUtils.formatNumber(Utils.getCursorString(mPromotion, "partner_phone")));
            ((RelativeLayout) findViewById(R.id.call)).setTag(mPromotion.getString(mPromotion
                    .getColumnIndex("partner_phone")));
            ((RelativeLayout) findViewById(R.id.call)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // ACTION_CALL starts the call directly rather than opening the dialer; Android
                    // allows this only with the CALL_PHONE permission.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + view.getTag()));
                    startActivity(callIntent);
                }
            });
        } else {
            ((RelativeLayout) findViewById(R.id.call)).setVisibility(View.GONE);
        }

        // Handle address and map button
        if (mPromotion.getColumnIndex("address") >= 0
                && !mPromotion.isNull(mPromotion.getColumnIndex("address"))) {
            ((RelativeLayout) findViewById(R.id.address)).setVisibility(View.VISIBLE);
            txtAddress.setText(Html.fromHtml(mPromotion.getString(mPromotion.getColumnIndex("address"))));
        } else {
            ((RelativeLayout) findViewById(R.id.address)).setVisibility(View.GONE);
        }

        // Handle email button
        if (!mPromotion.isNull(mPromotion.getColumnIndex("partner_email"))
                && mPromotion.getString(mPromotion.getColumnIndex("partner_email")).length() > 0) {
            ((RelativeLayout) findViewById(R.id.email)).setVisibility(View.VISIBLE);
            txtEmail.setText(mPromotion.getString(mPromotion.getColumnIndex("partner_email")));
            ((RelativeLayout) findViewById(R.id.email)).setTag(mPromotion.getString(mPromotion.getColumnIndex("partner_email")));
            ((RelativeLayout) findViewById(R.id.email)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens a chooser addressed to the partner email, with the same subject as
                    // sharing and no body.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/html");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Utils.getCursorString(mPromotion,
                            "partner_email") });
                    String[] subject = { Utils.getCursorString(mPromotion, "title"), Utils.getCursorString(mPromotion, "value1"),
                            Utils.getCursorString(mPromotion, "value2") };
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.implode(" ", subject));
                    // First parameter - intent; second - dialog window title
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.dialog_contact)));
                }
            });
        } else {
            ((RelativeLayout) findViewById(R.id.email)).setVisibility(View.GONE);
        }

        // Get Filials data from DB
        HashMap<String, String> conditions = new HashMap<String, String>();
        conditions.put("promotion", String.valueOf(mPromotionId));

        // Loads every row for this promotion sorted by distance; the filials row and its count
        // appear only when there is more than one.
        Cursor filials = DB.getInstance().getPromotions(conditions, false, DB.PROMOTION_SORT_DISTANCE);
        if (filials.getCount() > 1) {
            ((RelativeLayout) findViewById(R.id.filials)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.filials)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), FilialsActivity.class);
                    intent.putExtra("promotion_id", mPromotionId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left);
                }
            });
            ((TextView) findViewById(R.id.txtFilialCount)).setText(String.valueOf(filials.getCount()));
        } else {
            ((RelativeLayout) findViewById(R.id.filials)).setVisibility(View.GONE);
        }

        // Get partner offers from DB
        conditions = new HashMap<String, String>();
        // Loads the partner's other promotions, with the current promotion excluded, for the
        // offers row.
        conditions.put("partner", Utils.getCursorString(mPromotion, "partner_id"));
        conditions.put("not_promotion", String.valueOf(mPromotionId));

        Cursor offers = DB.getInstance().getPromotions(conditions, true, 0);
        if (offers.getCount() > 0) {
            ((TextView) findViewById(R.id.txtOfferCount)).setText(String.valueOf(offers.getCount()));
            ((RelativeLayout) findViewById(R.id.offers)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.offers)).setTag(mPromotion.getInt(mPromotion.getColumnIndex("partner_id")));
            ((RelativeLayout) findViewById(R.id.offers)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Invoke partner offers screen
                    Intent intent = new Intent(view.getContext(), PartnerPromotionsActivity.class);
                    intent.putExtra("partner_id", (Integer) view.getTag());
                    intent.putExtra("promotion_id", mPromotionId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left);
                }
            });
            ((TextView) findViewById(R.id.txtFilialCount)).setText(String.valueOf(filials.getCount()));
        } else {
            ((RelativeLayout) findViewById(R.id.offers)).setVisibility(View.GONE);
        }
        // Both cursors are closed once their counts are read; the listeners use only ids and tags.
        filials.close();
        offers.close();

        // Force change liked status
        btnLike.setChecked(mPromotion.getInt(mPromotion.getColumnIndex("is_liked")) == 1);

        // Personal promotions and liked promotions show the remove button; for example, a
        // non-personal promotion that is not liked hides it.
        if (mPromotion.getInt(mPromotion.getColumnIndex("is_personal")) == 1
                || mPromotion.getInt(mPromotion.getColumnIndex("is_liked")) == 1) {
            btnRemove.setVisibility(View.VISIBLE);
        } else {
            btnRemove.setVisibility(View.GONE);
        }

        renderTemplate();

        // From here on, toggling the like button saves the change.
        mContentLoaded = true;
    }

    /**
     * HTML template rendering
     */
    protected void renderTemplate() {
        // An empty template column falls back to the first template stored in the DB.
        String templateHtml = Utils.getCursorString(mPromotion, "template");
        if (templateHtml.length() == 0) {
            templateHtml = DB.getInstance().getFirstTemplate();
        }
        String promotionImage = Utils.getCursorString(mPromotion, "image");
        // Prepared cache object
        FileCache fileCache = new FileCache(getApplicationContext());
        // Image file in cache
        File imageFile = fileCache.getFile(promotionImage);

        // A cached image is referenced by its local file URL; otherwise the original address stays
        // and the WebView fetches it remotely. If toURL fails, promotionImage keeps the original
        // address.
        if (imageFile.exists()) {
            // If image is loaded, then set as src
            try {
                promotionImage = imageFile.toURL().toString();
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.toString());
            }
            templateHtml = templateHtml.replace("||promotion_image||", TextUtils.htmlEncode(promotionImage));
        } else {
            // If image not loaded, then keep the original image address
            templateHtml = templateHtml.replace("||promotion_image||", TextUtils.htmlEncode(promotionImage));
        }

        String promoValue1 = Utils.getCursorString(mPromotion, "value1");
        String promoValue2 = Utils.getCursorString(mPromotion, "value2");
        // Fix size
        templateHtml = templateHtml.replace("contentWidth = 320", "contentWidth = 360");
        templateHtml = templateHtml.replace("contentHeight = 400", "contentHeight = 450");
        Log.d(TAG, "value1 " + String.valueOf(Utils.getCursorString(mPromotion, "value1").length()) + " " + Utils.getCursorString(mPromotion, "value1"));
        Log.d(TAG, "value2 " + String.valueOf(Utils.getCursorString(mPromotion, "value2").length()) + " " + Utils.getCursorString(mPromotion, "value2"));
        // Values from the DB are HTML-encoded so characters such as < or & appear as text instead
        // of changing the template markup.
        templateHtml = templateHtml.replace("||promotion_value1||", TextUtils.htmlEncode(promoValue1));
        templateHtml = templateHtml.replace("||promotion_value2||", TextUtils.htmlEncode(promoValue2));
        templateHtml = templateHtml.replace("||promotion_title||", TextUtils.htmlEncode(Utils.getCursorString(mPromotion, "title")));
        templateHtml = templateHtml.replace("||partner_title||", TextUtils.htmlEncode(Utils.getCursorString(mPromotion, "partner_title")));
        // The expiry placeholder takes the first 10 characters of valid_to, or all of a shorter
        // value.
        String validTo = Utils.getCursorString(mPromotion, "valid_to");
        // Math.min stops substring from throwing on values shorter than 10 characters.
        templateHtml = templateHtml.replace("||promotion_valid_to||", TextUtils.htmlEncode(validTo.substring(0, Math.min(10, validTo.length()))));
        // This placeholder gets a fixed bundled asset path, so it needs no encoding.
        templateHtml = templateHtml.replace("||promotion_holder||", "file:///android_asset/promo_holder.png");
        // Display template
        webTemplate.loadDataWithBaseURL(null, templateHtml, "text/html", "utf-8", null);
    }

    protected Activity getActivity() {
        return this;
    }

    /**
     * Left empty, so this screen adds no toolbar title or home arrow.
     */
    @Override
    protected void setupToolbar() {
    }

    /**
     * Share action
     */
    private class SetShareSubmitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Background operation
         */
        protected Void doInBackground(Void... params) {
            // The omniid column of the config row is sent as the first argument of every
            // web-service call in these tasks.
            Cursor config = DB.getInstance().getConfig();
            try {
                // BEHAVIOR_RECOMMEND is sent for a share. Errors are only logged.
                getWebService().setBehaviour(Utils.getCursorLong(config, "omniid"), mPromotionId, BEHAVIOR_RECOMMEND);
            } catch (Exception e) {
                Log.d(TAG, "SetPromotionReadTask exception: " + e.toString());
            }
            config.close();
            return null;
        }
    }

    /**
     * Removes promotion action
     */
    private class RemovePromotionSubmitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Background operation
         */
        protected Void doInBackground(Void... params) {
            Cursor config = DB.getInstance().getConfig();
            // Remove promotion in DB
            DB.getInstance().dislikePromotion(mPromotionId);
            // Send change to the server
            try {
                // BEHAVIOR_DISLIKE is sent for a removal, the same as for removing a partner.
                getWebService().setBehaviour(config.getLong(config.getColumnIndex("omniid")), mPromotionId, BEHAVIOR_DISLIKE);
            } catch (Exception e) {
                Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
            }
            config.close();
            return null;
        }
    }

    /**
     * Remove partner action
     */
    private class RemovePartnerSubmitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Background operation
         */
        protected Void doInBackground(Void... params) {
            Cursor config = DB.getInstance().getConfig();
            // Remove partner promotions in DB
            DB.getInstance().dislikePartner(mPartnerId);
            // Send change to the server
            try {
                // Same BEHAVIOR_DISLIKE as a promotion removal, with the partner id added so the
                // server applies it to the partner.
                getWebService().setBehaviour(config.getLong(config.getColumnIndex("omniid")), mPromotionId, BEHAVIOR_DISLIKE, mPartnerId);
            } catch (Exception e) {
                Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
            }
            config.close();
            return null;
        }
    }

    /**
     * Like action
     */
    private class SetLikeSubmitTask extends AsyncTask<Boolean, Void, Void> {

        /**
         * Background operation
         */
        protected Void doInBackground(Boolean... params) {
            Cursor config = DB.getInstance().getConfig();
            // Save like action to the database
            DB.getInstance().setLike(mPromotionId, params[0]);
            // Prepare changes for WS
            int command = params[0] ? BEHAVIOR_LIKE : BEHAVIOR_UNLIKE;
            // Send change to the server
            try {
                getWebService().setBehaviour(config.getLong(config.getColumnIndex("omniid")), mPromotionId, command);
            } catch (Exception e) {
                Log.e(TAG, "SetLikeSubmit exception: " + e.toString());
            }
            config.close();
            return null;
        }
    }

    /**
     * Mark as read action
     */
    private class SetPromotionReadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Background operation
         */
        protected Void doInBackground(Void... params) {
            Cursor config = DB.getInstance().getConfig();
            try {
                // Started from onResume only for unread personal promotions, after the local read
                // flag has already been set.
                getWebService().setRead(Utils.getCursorLong(config, "omniid"), mPromotionId);
            } catch (Exception e) {
                Log.d(TAG, "SetPromotionReadTask exception: " + e.toString());
            }
            config.close();
            return null;
        }
    }
}

/*
 * Shows the user's loyalty card. On creation it reads the stored config row once to get the
 * loyalty level and the card code. It then picks the card artwork and upgrade texts, formats the
 * printed card number and starts a background task that renders the code as a CODE_128 barcode.
 * The code text is set at once, while the bitmap arrives later on the main thread in
 * onPostExecute, which either shows the image or hides the text. onResume reads the config again
 * on each return, so the upgrade countdown stays current.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;

public class CardActivity extends AppActivity {

    private static final String TAG = "CardActivity";
    private TextView mCardNumber;
    private ImageView barcodeImage;
    private TextView barcodeTextView;
    private ImageView mCard;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_activity);

        // The cursor is read at the position DB.getConfig leaves it, and it stays open until the
        // code has been read below.
        Cursor cursor = DB.getInstance().getConfig();

        mCard = (ImageView) findViewById(R.id.imgCard);
        mCardNumber = (TextView) findViewById(R.id.txtCardNumber);
        barcodeImage = (ImageView) findViewById(R.id.imageCardBarCode);
        barcodeTextView = (TextView) findViewById(R.id.infoCardBarcodeText);

        //showing the card type.
        switch (cursor.getInt(cursor.getColumnIndex("loyalty_id"))) {
            case IDENTITY_TYPE_CLASSIC:
                ((TextView) findViewById(R.id.card_title)).setText(
                        getString(R.string.card_upgrade_title,
                                getString(R.string.card_upgrade_title_classic))
                );

                mCard.setImageResource(R.drawable.card_classic);
                ((TextView) findViewById(R.id.txtUpgradeLevel)).setText(
                        R.string.card_upgrade_level_classic);
                findViewById(R.id.upgradeHolder).setVisibility(View.VISIBLE);

                break;
            case IDENTITY_TYPE_SILVER:
                ((TextView) findViewById(R.id.card_title)).setText(
                        getString(R.string.card_upgrade_title,
                                getString(R.string.card_upgrade_level_silver))
                );

                mCard.setImageResource(R.drawable.card_silver);
                ((TextView) findViewById(R.id.txtUpgradeLevel)).setText(
                        R.string.card_upgrade_level_silver);
                findViewById(R.id.upgradeHolder).setVisibility(View.VISIBLE);
                break;
            case IDENTITY_TYPE_GOLD:
                ((TextView) findViewById(R.id.card_title)).setText(
                        getString(R.string.card_upgrade_title,
                                getString(R.string.card_upgrade_title_gold))
                );

                mCard.setImageResource(R.drawable.card_gold);
                // Gold has no next level here, so the upgrade block is hidden and txtUpgradeLevel
                // is not set.
                findViewById(R.id.upgradeHolder).setVisibility(View.GONE);
                break;
        }


        String code = Utils.getCursorString(cursor, "omniid");
        cursor.close();

        // Drops the code's first character and groups the rest after a fixed prefix: the code
        // "123456789012" gives "9440 3800 0234 5678 9012". The code must have at least 8
        // characters, or substring throws.
        mCardNumber.setText("9440 3800 0" +
                code.substring(1, 4) + " " +
                code.substring(4, 8) + " " +
                code.substring(8));

        //Asynchronously loading of barcode bitmap
        new GenerateBarcodeTask().execute(code);

        barcodeTextView.setText(code);


    }

    @Override
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title))
                .setText(getString(R.string.title_card));

        // The overflow action is shown and wired to SettingsActivity only when
        // SettingsActivity.SHOW_WS_LOG is set; otherwise it keeps its visibility from the layout.
        if (SettingsActivity.SHOW_WS_LOG) {

            toolbar.findViewById(R.id.action_menu_more).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.action_menu_more)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(
                                    new Intent(
                                            getBaseContext(),
                                            SettingsActivity.class
                                    )
                            );
                        }
                    });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DB.getInstance().debug();
        Cursor cursor = DB.getInstance().getConfig();
        // loyalty_upgrade_at is read as a number of days and formatted by Utils.getTimeLength.
        int days = Utils.getCursorInt(cursor, "loyalty_upgrade_at");
        cursor.close();
        ((TextView) findViewById(R.id.txtLoyaltyCounter)).setText(
                Utils.getTimeLength(days)
        );
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * Service task to generate barcode bitmap image
     */
    private class GenerateBarcodeTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap myBitmap = null;
            try {
                // 600x300 is the requested size; null comes back both when the encoder throws and
                // when BarCode rejects the input.
                myBitmap = BarCode.encodeAsBitmap(
                        params[0],
                        BarcodeFormat.CODE_128,
                        600,
                        300
                );
            } catch (WriterException e) {
                Log.d(TAG, "nepavyko sugeneruoti barcode");
            }

            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap barcode) {
            if (barcode != null) {
                barcodeImage.setImageBitmap(barcode);
                barcodeImage.setVisibility(View.VISIBLE);
            } else {
                // With no bitmap, the code text is hidden as well instead of being left without
                // its image.
                barcodeTextView.setVisibility(View.INVISIBLE);
            }
        }

    }

}

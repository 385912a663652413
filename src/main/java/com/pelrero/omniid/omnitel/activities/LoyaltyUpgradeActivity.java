/*
 * Announces an upgraded loyalty card. The level in the stored config picks the notice text and
 * card image, a shared upgrade sentence is appended, and continue opens
 * ValidationCompleteActivity.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.R;

public class LoyaltyUpgradeActivity extends AppActivity {
    private TextView mNotice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loyalty_upgrade_activity);

        Cursor cursor = DB.getInstance().getConfig();

        mNotice = (TextView) findViewById(R.id.notice);


        // Only silver and gold are handled; any other level keeps the layout's notice text and
        // image, and the sentence below is still appended.
        switch (cursor.getInt(cursor.getColumnIndex("loyalty_id"))) {
            case IDENTITY_TYPE_SILVER:
                mNotice.setText(getString(R.string.notice_card_is_upgraded_silver));
                ((ImageView) findViewById(R.id.imgCard)).setImageResource(R.drawable.card_silver);
                break;
            case IDENTITY_TYPE_GOLD:
                mNotice.setText(getString(R.string.notice_card_is_upgraded_gold));
                ((ImageView) findViewById(R.id.imgCard)).setImageResource(R.drawable.card_gold);
                break;
        }
        cursor.close();

        // Runs after the switch, so the upgrade sentence follows whichever notice text is present.
        mNotice.setText(mNotice.getText().toString() + " " + getString(R.string.text_upgrade));

        ((Button) findViewById(R.id.btnContinue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so back returns to it.
                startActivity(new Intent(getBaseContext(), ValidationCompleteActivity.class));
            }
        });
    }

    @Override
    protected void setupToolbar() {

    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}

/*
 * Shows the settings layout with a toolbar title and home arrow, and shows a link to the WS log
 * screen only when the static SHOW_WS_LOG flag is set.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.R;

/**
 * Settings screen
 */
public class SettingsActivity extends AppActivity {
    /**
     * Read only in onCreate, so changing it affects settings screens created afterwards, not one
     * already shown.
     */
    static public boolean SHOW_WS_LOG = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // While the flag is off, the link keeps whatever visibility the layout gives it.
        if (SHOW_WS_LOG) {
            // Show WS Log link
            findViewById(R.id.txtWsLog).setVisibility(View.VISIBLE);
            findViewById(R.id.txtWsLog).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Invoke WS log screen
                    startActivity(new Intent(SettingsActivity.this.getBaseContext(), WSLogActivity.class));
                    overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left);
                }
            });
        }
    }

    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.title_settings));

        // Adds the back arrow to the toolbar, as other screens built on AppActivity can do.
        addHomeArrow(toolbar);
    }
}

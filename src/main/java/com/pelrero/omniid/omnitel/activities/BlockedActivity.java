/*
 * Shows the blocked_activity layout, leaves toolbar setup empty and returns itself from
 * getActivity for the AppActivity base class.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.os.Bundle;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.R;

public class BlockedActivity extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blocked_activity);

    }

    @Override
    protected void setupToolbar() {
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

}

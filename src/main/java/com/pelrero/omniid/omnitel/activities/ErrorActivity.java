/*
 * Displays the error_activity layout as a static screen: the toolbar hook is empty and onResume
 * adds nothing beyond the base class.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.os.Bundle;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.R;

public class ErrorActivity extends AppActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.error_activity);

    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void setupToolbar() {

    }
}

/*
 * Shows the licence agreement fetched from the web service and records that the user accepted it.
 * Each onResume shows a progress indicator and starts a new fetch. The result, or an empty text if
 * the fetch is cancelled, goes into the view and hides the progress. Pressing continue stores the
 * licence_agreement flag in the omniid preferences, opens MainActivity and finishes this screen.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.R;

/**
 * Source of licence agreement text relies only on web service call.
 */
public class LicenceAgreementActivity extends AppActivity {

    protected TextView txtLicenceAgreement;
    protected Button btnContinue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licence_agreement_activity);

        txtLicenceAgreement = (TextView) findViewById(R.id.txtLicenceAgreement);

        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = getSharedPreferences("omniid", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // commit writes synchronously, so the flag is stored before MainActivity starts.
                editor.putBoolean("licence_agreement", true);
                editor.commit();
                startActivity(new Intent(LicenceAgreementActivity.this, MainActivity.class));
                // Finishing removes this screen from the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
            }
        });

    }

    @Override
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title))
                .setText(getString(R.string.title_licence));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the screen fetches the text again.
        showProgress(getString(R.string.progress_loading));
        new AsyncLicenceTextTask().execute();
    }

    /**
     * Sets provided text into licence TextView
     *
     * @param licenceAgreement licence text
     */
    protected void setLicenceText(String licenceAgreement) {
        // Both the result path and the cancellation path come here, so the progress shown in
        // onResume is hidden either way.
        hideProgress();
        txtLicenceAgreement.setText(Html.fromHtml(licenceAgreement));
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * Task which is used to fetch licence text from web service
     */
    private class AsyncLicenceTextTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread; the returned string is handed to onPostExecute on the main
            // thread.
            return getWebService().getLicenceText();
        }

        @Override
        protected void onCancelled() {
            setLicenceText("");
        }

        @Override
        protected void onPostExecute(String licenceText) {
            setLicenceText(licenceText);
        }
    }

}

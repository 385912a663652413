/*
 * Collects a card code typed after a fixed prefix and keeps it grouped in blocks of four separated
 * by spaces. When the user submits, it activates the card through the web service. onSubmit checks
 * the length on the UI thread, then DataSubmitTask sends the code with the phone number from the
 * local config. On success it stores the number as the config's omniid. onDataSubmitTaskFinished
 * then hides the progress indicator and either shows an alert or opens the validation-complete
 * screen.
 */
package com.pelrero.omniid.omnitel.activities.todo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;
import com.pelrero.omniid.omnitel.WS;
import com.pelrero.omniid.omnitel.activities.ValidationCompleteActivity;

import org.json.JSONObject;

public class ActivationActivity extends AppActivity {

    /**
     * Maximum field length, counting the prefix and the inserted spaces, enforced by the
     * LengthFilter below.
     */
    private final static int INPUT_LENGTH = 23;  //prefix + input length

    public EditText editPhoneCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_activity);

        View btnActivate = findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });

        editPhoneCode = (EditText) findViewById(R.id.editPhoneCode);

        editPhoneCode.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(INPUT_LENGTH)
            });

        editPhoneCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Remove spacing char
                int spaceCharPos=0;
                // First pass: a space survives only where (index + 1) is a multiple of 5 and it is
                // not the last character; other spaces are deleted in place, so the index is not
                // advanced after a deletion. For "1234 " the space at index 4 is last and is
                // removed.
                while (spaceCharPos < editable.length()) {
                    if (' ' == editable.charAt(spaceCharPos)) {
                        if ((spaceCharPos + 1) % 5 == 0 && (spaceCharPos + 1) != editable.length())
                            spaceCharPos++;
                        else editable = editable.delete(spaceCharPos, spaceCharPos + 1);
                    } else {
                        spaceCharPos++;
                    }
                }

                // Add the spacing char at every 5th position
                for (int character = 4; character < editable.length(); character += 5) {
                    if ("0123456789".indexOf(editable.charAt(character)) >= 0) {
                        editable = editable.insert(character, " ");
                    }
                }

                // Text shorter than 9 characters is reset to the prefix with the cursor at its
                // end, so the prefix cannot be erased; setText runs this watcher again.
                if (editable.length() < 9) {
                    editPhoneCode.setText(getString(R.string.text_card_code_prefix));
                    editPhoneCode.setSelection(editPhoneCode.length());
                }
            }
        });

        editPhoneCode.setText(getString(R.string.text_card_code_prefix));
    }

    @Override
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.title_activation));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the code field and asks for the soft keyboard each time the screen returns;
        // onPause hides it again.
        editPhoneCode.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editPhoneCode.getWindowToken(), 0);
    }

    public void onSubmit() {

        // Spaces are stripped and the first 8 characters dropped; at least 11 characters must
        // remain before the request starts.
        String serialNumber = editPhoneCode.getText().toString().replace(" ", "").substring(8);

        if (serialNumber.length() < 11) {
            showAlert(getString(R.string.validation_code));
            return;
        }

        showProgress(getString(R.string.progress_loading));

        DataSubmitTask dataSubmitTask = new DataSubmitTask();
        dataSubmitTask.execute();
    }

    private class DataSubmitTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... args) {

            ContentValues values = new ContentValues();
            Cursor cursConfig = DB.getInstance().getConfig();

            try {

                // The first character left after dropping 8 is replaced by "8" before parsing as a
                // long, so a remainder of "12345678901" becomes "82345678901".
                String cardSerialNumber = editPhoneCode.getText().toString().replace(" ","").substring(8).substring(1);
                cardSerialNumber = "8"+cardSerialNumber;

                // A response with success == 1 stores the number as omniid and returns null, which
                // means no error.
                JSONObject result = WS.getInstance(ActivationActivity.this).activateCard(Utils.getCursorString(cursConfig, "phone"), Long.parseLong(cardSerialNumber));

                if(result.getInt("success") == 1) {
                    values.put("omniid", cardSerialNumber);
                    DB.getInstance().updateConfig(values);
                    return null;
                }

                return result.getString("error_text");


            } catch(Exception e) {
                // Any failure (parsing, network, JSON) is logged and falls through to the generic
                // submit error; the config cursor is closed in every case.
                Log.e(TAG, e.toString());
            } finally {
                cursConfig.close();
            }

            return getString(R.string.error_data_submit);
        }

        @Override
        protected void onPostExecute(String error_text) {
            onDataSubmitTaskFinished(error_text);
        }

        @Override
        protected void onCancelled() {
            // Cancellation reports the generic error so the progress indicator is still hidden.
            onDataSubmitTaskFinished(getString(R.string.error_data_submit));
        }
    };

    /**
     * Null error_text means success and opens the validation-complete screen; any other value is
     * shown as an alert.
     */
    public void onDataSubmitTaskFinished(String error_text) {
        hideProgress();

        if(error_text != null) {
            showAlert(error_text);
        } else {
            Intent intent = new Intent(getBaseContext(), ValidationCompleteActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right);
        }
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}

/*
 * Lists logged web-service calls from DB. Each resume builds a new WSLogAdapter over a fresh
 * cursor and swaps it into the ListView, so calls logged while the screen was away appear. Each
 * row shows the service name, the request and response times and the stored length value. Back
 * uses a left-to-right transition.
 */
package com.pelrero.omniid.omnitel.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrero.omniid.omnitel.AppActivity;
import com.pelrero.omniid.omnitel.DB;
import com.pelrero.omniid.omnitel.R;
import com.pelrero.omniid.omnitel.Utils;

public class WSLogActivity extends AppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ws_log_activity);

	}


	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on each resume so calls logged while away appear. The adapter of the last resume
		// closes its cursor.
		WSLogAdapter logAdapter = new WSLogAdapter(WSLogActivity.this, DB.getInstance().getWsLog());
		ListView lstLog = (ListView) findViewById(R.id.lstLog);
		// The cast holds because this screen only ever sets a WSLogAdapter on the list;
		// changeCursor(null) closes the old cursor before the new adapter takes over.
		if (lstLog.getAdapter() != null)
			((WSLogAdapter) lstLog.getAdapter()).changeCursor(null);
		lstLog.setAdapter(logAdapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applied after super.onBackPressed so the closing animation replaces the default one.
		overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right);
	}

	@Override
	protected void setupToolbar() {

	}

	/**
	 * Plain CursorAdapter: newView inflates one item_ws_log row, and bindView fills its four
	 * labels from the service, request_time, response_time and length columns via
	 * Utils.getCursorString.
	 */
	private class WSLogAdapter extends CursorAdapter {
		public WSLogAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public void bindView(View v, Context c, Cursor cur) {
			((TextView) v.findViewById(R.id.ws_service)).setText("WebService: " + Utils.getCursorString(cur, "service"));
			((TextView) v.findViewById(R.id.ws_request_time)).setText("Pradzia: " + Utils.getCursorString(cur, "request_time"));
			((TextView) v.findViewById(R.id.ws_response_time)).setText("Pabaiga: " + Utils.getCursorString(cur, "response_time"));
			((TextView) v.findViewById(R.id.ws_response_length)).setText("Trukme: " + Utils.getCursorString(cur, "length"));
		}

		@Override
		public View newView(Context c, Cursor cur, ViewGroup p) {
			LayoutInflater inflater = LayoutInflater.from(c);
			// Inflated with the parent for layout params but not attached, since the ListView
			// attaches rows itself.
			View v = inflater.inflate(R.layout.item_ws_log, p, false);
			return v;
		}
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}

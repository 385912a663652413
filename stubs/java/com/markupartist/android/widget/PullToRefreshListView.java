/*
 * Stand-in for the android-pulltorefresh library's PullToRefreshListView: a ListView whose first
 * row is a header. Pulled down from the top past a threshold and let go, the list shows
 * "Atnaujinama..." and calls its OnRefreshListener; onRefreshComplete resets the header.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {
	private static final String TEXT_PULL = "Traukite, kad atnaujintumėte";
	private static final String TEXT_REFRESHING = "Atnaujinama...";
	private static final int PULL_THRESHOLD_DP = 60;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener;
	private TextView mHeader;
	private boolean mRefreshing = false;
	// Where the pull started, or -1 while the list is not at its top.
	private float mPullStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(padding, padding, padding, padding);
		mHeader.setText(TEXT_PULL);
		addHeaderView(mHeader, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Resets the header and scrolls it out of sight again.
	 */
	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setText(TEXT_PULL);
		if (getFirstVisiblePosition() == 0) {
			setSelection(1);
		}
	}

	/**
	 * Watches every touch, also those that a row takes first.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPullStartY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that scrolls the header into sight starts the pull there.
			if (mPullStartY < 0 && getFirstVisiblePosition() == 0) {
				mPullStartY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
			if (!mRefreshing && mPullStartY >= 0 && getFirstVisiblePosition() == 0
					&& event.getY() - mPullStartY > threshold) {
				mRefreshing = true;
				mHeader.setText(TEXT_REFRESHING);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			}
			mPullStartY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPullStartY = -1;
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}

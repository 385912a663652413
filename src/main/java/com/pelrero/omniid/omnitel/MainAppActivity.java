package com.pelrero.omniid.omnitel;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.pelrero.omniid.omnitel.activities.CardActivity;
import com.pelrero.omniid.omnitel.activities.PromotionActivity;
import com.pelrero.omniid.omnitel.activities.list.CategoryActivity;
import com.pelrero.omniid.omnitel.activities.list.MyActivity;
import com.pelrero.omniid.omnitel.activities.list.SearchActivity;

/**
 * The main app: the tab screens run as children of this group, above the bottom navigation bar.
 * A "promotion_id" extra opens that promotion.
 */
public class MainAppActivity extends ActivityGroup {
	private FrameLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_app_activity);

		container = (FrameLayout) findViewById(R.id.container);

		BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
		BottomNavigationViewHelper.disableShiftMode(navigation);
		navigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				showTab(item.getItemId());
				return true;
			}
		});
		showTab(R.id.tab_my);

		int promotionId = getIntent().getIntExtra("promotion_id", 0);
		if (promotionId > 0) {
			Intent intent = new Intent(this, PromotionActivity.class);
			intent.putExtra("promotion_id", promotionId);
			startActivity(intent);
		}
	}

	/**
	 * A tab's activity is started once and brought back when its tab is chosen again.
	 */
	private void showTab(int itemId) {
		Class<?> tab = MyActivity.class;
		if (itemId == R.id.tab_categories) {
			tab = CategoryActivity.class;
		} else if (itemId == R.id.tab_search) {
			tab = SearchActivity.class;
		} else if (itemId == R.id.tab_card) {
			tab = CardActivity.class;
		}

		View view = getLocalActivityManager().startActivity(tab.getSimpleName(), new Intent(this, tab)).getDecorView();
		container.removeAllViews();
		container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Children have no window of their own, so the transition of a screen they open is set here.
	 */
	public void setActivityAnimation(int enter, int exit) {
		overridePendingTransition(enter, exit);
	}
}

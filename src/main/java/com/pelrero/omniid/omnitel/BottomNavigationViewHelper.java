package com.pelrero.omniid.omnitel;

import android.annotation.SuppressLint;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewHelper {

    /**
     * This "quick fix" disables the shifting mode of the BottomNavigationView in order to show labels
     */
    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView view) {
        // Assumes the first child is the menu view. LABELED shows a label on every item, and
        // buildMenuView applies the change.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);

        menuView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        menuView.buildMenuView();
    }
}

/*
 * Makes selecting the tab that is already showing call a registered listener instead of switching
 * tabs, so a screen can go back to its root; every other tab change works as in TabHost.
 */
package com.solvelin.Solvelin.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * Spins up a listener for when a tab has been clicked.
 */
public class ReclickableTabHost extends TabHost {
    public interface NavigateBackToRootListener {
        public void navigateBackToRoot();
    }

    /**
     * Stays null until one is set; while it is null, picking the current tab again just falls
     * through to the normal TabHost call.
     */
    private NavigateBackToRootListener listener;

    public ReclickableTabHost(Context context) {
        super(context);
    }

    public ReclickableTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigateBackToRootListener(NavigateBackToRootListener listener) {
        this.listener = listener;
    }

    @Override
    public void setCurrentTab(int index) {
        if (index == getCurrentTab() && listener != null) {
            //fire the reclick listener
            listener.navigateBackToRoot();
        } else {
            super.setCurrentTab(index);
        }
    }
}

package com.belvatix.fightclub5.ui;

/**
 * getIconResId returns 0 and the UI hooks do nothing unless overridden.
 */
public class BaseItemFragment extends androidx.fragment.app.Fragment {

    public int getIconResId() {
        return 0;
    }

    public void onStartUi() {

    }

    public void refreshTips() {

    }
}

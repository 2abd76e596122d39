package com.belvatix.fightclub5.ui;

/**
 * getLayoutResId returns 0 and the UI hooks do nothing unless overridden.
 */
public class BaseItemFragment extends androidx.fragment.app.Fragment {

    public int getLayoutResId() {
        return 0;
    }

    public void onStartUi() {

    }

    public void onStopUi() {

    }
}

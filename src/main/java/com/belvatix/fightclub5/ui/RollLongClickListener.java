/*
 * Handles a long press on a roll cell by opening a popup that offers Advantage and Disadvantage
 * with ids 0 and 1. RollMenuListener turns the chosen id into a roll. The view, label and modifier
 * are kept here so that listener can roll the same check.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class RollLongClickListener implements View.OnLongClickListener {
    final CompendiumDetailFragment2 fragment;
    final View view;
    final String label;
    final Integer modifier;

    RollLongClickListener(CompendiumDetailFragment2 fragment, View view, String label, Integer modifier) {
        this.fragment = fragment;
        this.view = view;
        this.label = label;
        this.modifier = modifier;
    }

    @Override
    public boolean onLongClick(View v) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));

        // Reads the fragment's context, which onCreateView sets before any cell gets this
        // listener. The popup is anchored to the stored view.
        OptionsPopup menu = new OptionsPopup(fragment.context, options, new RollMenuListener(this));
        menu.showAuto(view);
        // Returning true consumes the long press.
        return true;

    }
}

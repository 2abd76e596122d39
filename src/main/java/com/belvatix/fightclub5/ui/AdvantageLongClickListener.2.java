package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

/**
 * Long-press handler for ability cells. It offers advantage or disadvantage, then rolls the check
 * with the stored label and modifier, anchored at the cell.
 */
class AdvantageLongClickListener implements View.OnLongClickListener {

    final CompendiumDetailFragment fragment;
    final View anchor;
    final String label;
    final Integer modifier;

    AdvantageLongClickListener(CompendiumDetailFragment fragment, View view, String str,
                               Integer modifier) {
        this.fragment = fragment;
        this.anchor = view;
        this.label = str;
        this.modifier = modifier;
    }

    @Override
    public boolean onLongClick(View view) {
        ArrayList<OptionsPopup.Option> options  = new ArrayList<>();
        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        // Option ids 0 and 1 must match the cases in AdvantageChoiceListener.
        OptionsPopup popup = new OptionsPopup(fragment.context, options,
                new AdvantageChoiceListener(this));
        popup.showAuto(anchor);

        // Returning true consumes the long press, so the cell's tap roll does not also fire.
        return true;
    }
}

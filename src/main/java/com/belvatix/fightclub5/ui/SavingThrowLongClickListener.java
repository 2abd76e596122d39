/*
 * Handles a long press on a monster saving throw row by offering Advantage and Disadvantage in a
 * popup anchored to the row. It keeps the label and the saving throw so that
 * SavingThrowChoiceListener can build the check once an option is picked.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.character.Monster;

import java.util.ArrayList;

class SavingThrowLongClickListener implements View.OnLongClickListener {
    final CompendiumRollAdapter adapter;
    final String label;
    final Monster.SavingThrow savingThrow;

    SavingThrowLongClickListener(CompendiumRollAdapter adapter, String label, Monster.SavingThrow savingThrow) {
        this.adapter = adapter;
        this.label = label;
        this.savingThrow = savingThrow;
    }

    @Override
    public boolean onLongClick(View view) {
        // Ids 0 and 1 must stay in step with the switch in SavingThrowChoiceListener.
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        OptionsPopup popup = new OptionsPopup(adapter.context, options, new SavingThrowChoiceListener(this, view));
        popup.showAuto(view);
        // Returning true consumes the press, so the row's normal-advantage tap roll does not also
        // run.
        return true;
    }
}

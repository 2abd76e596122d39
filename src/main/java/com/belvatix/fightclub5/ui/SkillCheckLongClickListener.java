/*
 * Handles a long press on a monster skill row by offering Advantage and Disadvantage in a popup at
 * the row. The stored label and skill bonus let SkillCheckChoiceListener roll the check.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.character.Monster;

import java.util.ArrayList;

class SkillCheckLongClickListener implements View.OnLongClickListener {
    final CompendiumRollAdapter adapter;
    final String label;
    final Monster.SkillBonus skillBonus;

    SkillCheckLongClickListener(CompendiumRollAdapter adapter, String label, Monster.SkillBonus skillBonus) {
        this.adapter = adapter;
        this.label = label;
        this.skillBonus = skillBonus;
    }

    @Override
    public boolean onLongClick(View view) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        OptionsPopup popup = new OptionsPopup(adapter.context, options, new SkillCheckChoiceListener(this, view));
        popup.showAuto(view);
        // Returning true consumes the press, so the row's tap handler, which rolls at normal
        // advantage, does not also run.
        return true;
    }
}

/*
 * Handles a long press on an attack row by showing a popup with Advantage and Disadvantage options
 * at the row. The picked option goes to AttackChoiceListener, which reads this listener's adapter
 * and attack to start the roll.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.character.Attack;

import java.util.ArrayList;

class AttackLongClickListener implements View.OnLongClickListener {
    final CompendiumRollAdapter adapter;
    final Attack attack;

    AttackLongClickListener(CompendiumRollAdapter adapter, Attack attack) {
        this.adapter = adapter;
        this.attack = attack;
    }

    @Override
    public boolean onLongClick(View view) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        OptionsPopup popup = new OptionsPopup(adapter.context, options, new AttackChoiceListener(this, view));
        popup.showAuto(view);
        // Returning true consumes the long press, so the row's tap handler, which rolls at normal
        // advantage, does not also run.
        return true;
    }
}

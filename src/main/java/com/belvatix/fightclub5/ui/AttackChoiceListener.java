/*
 * Receives the option picked in the popup that AttackLongClickListener opens for an attack row,
 * and starts the attack roll through that listener's adapter with the matching advantage state.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.common.OptionsPopup;

class AttackChoiceListener implements OptionsPopup.OptionListener {
    final AttackLongClickListener longClickListener;
    final View view;

    AttackChoiceListener(AttackLongClickListener listener, View view) {
        this.longClickListener = listener;
        this.view = view;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        // Only ids 0 and 1, as set by the long-click listener, start a roll; the attack, adapter
        // and anchor view come from the listener that built the popup.
        switch (option.id) {
            case 0:
                longClickListener.adapter.startRoll(view, longClickListener.attack, DiceRoll.ActionType.ATTACK, DiceRoll.AdvantageState.ADVANTAGE);
                break;
            case 1:
                longClickListener.adapter.startRoll(view, longClickListener.attack, DiceRoll.ActionType.ATTACK, DiceRoll.AdvantageState.DISADVANTAGE);
                break;
        }
    }
}

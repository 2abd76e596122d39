/*
 * Turns a chosen popup option into a check with advantage or disadvantage. It reuses the view,
 * label and modifier stored in the RollLongClickListener. Ids other than 0 and 1 do nothing.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.common.OptionsPopup;

class RollMenuListener implements OptionsPopup.OptionListener {
    final RollLongClickListener listener;
    RollMenuListener(RollLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        // These ids must match the ones RollLongClickListener assigns to its options.
        switch(option.id) {
            case 0:
                DiceRoll.showCheckWithMode(listener.view, listener.label, listener.modifier, DiceRoll.AdvantageState.ADVANTAGE);
                break;
            case 1:
                DiceRoll.showCheckWithMode(listener.view, listener.label, listener.modifier, DiceRoll.AdvantageState.DISADVANTAGE);
                break;
            default:
                break;
        }
    }
}

/*
 * Turns the option picked in a saving throw's Advantage/Disadvantage popup into a d20 check popup
 * with that advantage state. It reuses the label and modifier stored on the
 * SavingThrowLongClickListener that opened the popup.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.common.OptionsPopup;

class SavingThrowChoiceListener implements OptionsPopup.OptionListener {
    final SavingThrowLongClickListener longClickListener;
    final View view;

    SavingThrowChoiceListener(SavingThrowLongClickListener listener, View view) {
        this.longClickListener = listener;
        this.view = view;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        // Ids 0 and 1 are the ones the long-click listener assigns; any other id does nothing.
        switch (option.id) {
            case 0:
                DiceRoll.showCheckWithMode(view, longClickListener.label, longClickListener.savingThrow.modifier, DiceRoll.AdvantageState.ADVANTAGE);
                break;
            case 1:
                DiceRoll.showCheckWithMode(view, longClickListener.label, longClickListener.savingThrow.modifier, DiceRoll.AdvantageState.DISADVANTAGE);
                break;
        }
    }
}

/*
 * Handles the single option of the long-press exhaustion menu: any selection sets exhaustion
 * straight to 0 without going through decrementExhaustion, then redraws the view and saves the
 * character.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.OptionsPopup;

class EndExhaustionMenuListener implements OptionsPopup.OptionListener {

    final ExhaustionLongClickListener clickListener;

    EndExhaustionMenuListener(ExhaustionLongClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        clickListener.character.exhaustion = 0;
        MainActivity.getInstance().refreshView();
        AppManager.saveCharacterChanges();
    }
}

/*
 * Carries out a choice from the header exhaustion menu: id 0 adds a level and id 1 removes one.
 * The view is redrawn and the character saved after any selection, even for an id it does not
 * know.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.OptionsPopup;

class ExhaustionHeaderMenuListener implements OptionsPopup.OptionListener {

    final ExhaustionHeaderClickListener clickListener;

    ExhaustionHeaderMenuListener(ExhaustionHeaderClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        if (option.id == 0) {
            clickListener.character.addExhaustion();
        } else if (option.id == 1) {
            clickListener.character.decrementExhaustion();
        }
        MainActivity.getInstance().refreshView();
        AppManager.saveCharacterChanges();
    }
}

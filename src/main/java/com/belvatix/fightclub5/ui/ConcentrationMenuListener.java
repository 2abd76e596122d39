/*
 * Carries out a choice from the concentration menu for the spell captured when the menu opened. Id
 * 0 shows the spell's popup at the anchor, id 1 ends concentration and then refreshes and saves,
 * and id 2 rolls a Constitution save. Any other id does nothing.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.OptionsPopup;

class ConcentrationMenuListener implements OptionsPopup.OptionListener {

    final ConcentrationClickListener clickListener;
    final View anchor;
    final Spell spell;

    ConcentrationMenuListener(ConcentrationClickListener clickListener, View anchor, Spell spell) {
        this.clickListener = clickListener;
        this.anchor = anchor;
        this.spell = spell;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        if (option.id == 0) {
            MainActivity.getInstance().showPopup(anchor, spell);
        } else if (option.id == 1) {
            // Only the captured spell's flag is cleared; the refresh then hides the concentration
            // row, because getConcentrationSpell is asked again.
            spell.concentrating = false;
            MainActivity.getInstance().refreshView();
            AppManager.saveCharacterChanges();
        } else if (option.id == 2) {
            // The save value comes from the character held by the click listener, so it reflects
            // the character at the time of the roll.
            DiceRoll.showCheck(anchor, "Constitution Saving Throw",
                    clickListener.character.getSavingThrow(Stats.Ability.CONSTITUTION));
        }
    }
}

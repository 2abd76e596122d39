package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.common.OptionsPopup;

/**
 * Turns the chosen option into a roll mode and rolls the race's spell attack bonus at the pressed
 * view. Ids other than 0 or 1 roll normally.
 */
class AdvantageChoiceListener implements OptionsPopup.OptionListener {

    final SpellLongClickListener outer;
    final View anchor;

    AdvantageChoiceListener(SpellLongClickListener outer, View view) {
        this.outer = outer;
        this.anchor = view;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        RollDialog.RollMode mode = RollDialog.RollMode.NORMAL;
        if (option.id == 0) {
            mode = RollDialog.RollMode.ADVANTAGE;
        } else if (option.id == 1) {
            mode = RollDialog.RollMode.DISADVANTAGE;
        }
        RollDialog.showAttackRoll(anchor, "Spell Attack Bonus", this.outer.race.getSpellAttackBonus(), mode);
    }
}

package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.common.OptionsPopup;

/**
 * Turns the chosen option into a roll mode and rolls the race's spell attack bonus at the pressed
 * view. Ids other than 0 or 1 roll normally.
 * Made from a long-click listener, it maps option id 0 to an advantage roll and 1 to a
 * disadvantage roll. Any other id does nothing.
 */
class AdvantageChoiceListener implements OptionsPopup.OptionListener {

    final SpellLongClickListener outer;
    final View anchor;

    final AdvantageLongClickListener longClickListener;

    AdvantageChoiceListener(SpellLongClickListener outer, View view) {
        this.outer = outer;
        this.anchor = view;
        this.longClickListener = null;
    }

    AdvantageChoiceListener(AdvantageLongClickListener listener) {
        this.outer = null;
        this.anchor = null;
        longClickListener = listener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        if (longClickListener != null) {
            switch (option.id) {
                case 0:
                    // Label, modifier and anchor come from the long-click listener that opened the
                    // popup.
                    DiceRoll.showCheckWithMode(longClickListener.anchor, longClickListener.label,
                            longClickListener.modifier, DiceRoll.AdvantageState.ADVANTAGE);
                    break;
                case 1:
                    DiceRoll.showCheckWithMode(longClickListener.anchor, longClickListener.label,
                            longClickListener.modifier, DiceRoll.AdvantageState.DISADVANTAGE);
                    break;
            }
            return;
        }
        DiceRoll.AdvantageState mode = DiceRoll.AdvantageState.NORMAL;
        if (option.id == 0) {
            mode = DiceRoll.AdvantageState.ADVANTAGE;
        } else if (option.id == 1) {
            mode = DiceRoll.AdvantageState.DISADVANTAGE;
        }
        DiceRoll.showAttackRoll(anchor, "Spell Attack Bonus", this.outer.race.getSpellAttackBonus(), mode);
    }
}

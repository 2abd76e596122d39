package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.common.OptionsPopup;

/**
 * Maps option id 0 to an advantage roll and 1 to a disadvantage roll. Any other id does nothing.
 */
class AdvantageChoiceListener implements OptionsPopup.OptionListener {

    final AdvantageLongClickListener longClickListener;

    AdvantageChoiceListener(AdvantageLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        switch (option.id) {
            case 0:
                // Label, modifier and anchor come from the long-click listener that opened the
                // popup.
                RollDialog.showCheckWithMode(longClickListener.anchor, longClickListener.label,
                        longClickListener.modifier, RollDialog.AdvantageState.ADVANTAGE);
                break;
            case 1:
                RollDialog.showCheckWithMode(longClickListener.anchor, longClickListener.label,
                        longClickListener.modifier, RollDialog.AdvantageState.DISADVANTAGE);
                break;
        }
    }
}

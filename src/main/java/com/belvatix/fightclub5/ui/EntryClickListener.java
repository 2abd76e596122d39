/*
 * Handles a tap on a row's value by branching on the entry's type: some stat rows do nothing,
 * initiative and proficiency open a check roll, and inspiration, items and counter trackers get an
 * up/down popup. Roll trackers open a dice roll and number trackers open the calculator. Each
 * option or result listener is given this object and reaches the adapter, entry and character
 * through its fields. The option ids 0 and 1 built here are the ids those listeners test.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.dice.DiceExpression;

import java.util.ArrayList;

class EntryClickListener implements View.OnClickListener {
    /**
     * Supplies the context for popups and the items list the option listeners search to find which
     * row to redraw.
     */
    final TrackerAdapter adapter;
    final TrackerAdapter.Entry entry;
    /**
     * Character passed in at bind time; InspirationChangeListener changes inspiration on this same
     * object.
     */
    final Character character;

    EntryClickListener(TrackerAdapter adapter, TrackerAdapter.Entry entry, Character character)
    {
        this.adapter = adapter;
        this.entry = entry;
        this.character = character;
    }

    @Override
    public void onClick(View view) {
        final ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        OptionsPopup popup;
        switch (entry.type) {
            // Armor class, speed and passive perception have no tap action.
            case AC:
                break;
            case INITIATIVE:
                DiceRoll.showCheck(view, "Initiative", character.getInitiative());
                break;
            case SPEED:
                break;
            case PASSIVE:
                break;
            case PROFICIENCY:
                DiceRoll.showCheck(view, "Proficiency Bonus", character.getProficiencyBonus());
                break;
            case INSPIRATION:
                options.add(new OptionsPopup.Option("Gain Inspiration", R.drawable.ic_arrow_up_bold_circle_outline_white_24dp, 0));
                // Spend is offered only while inspiration is above zero; at 0 the popup holds just
                // Gain.
                if (character.inspiration > 0) {
                    options.add(new OptionsPopup.Option("Spend Inspiration", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
                }
                popup = new OptionsPopup(adapter.context, options, new InspirationChangeListener(this));
                popup.showAuto(view);
                break;
            case ITEM:
                if (entry.item != null) {
                    options.add(new OptionsPopup.Option("Increase", R.drawable.ic_arrow_up_bold_circle_outline_white_24dp, 0));
                    // Decrease is left out at quantity 0, so a popup shown for quantity 0 offers
                    // no way to lower it.
                    if (entry.item.quantity > 0) {
                        options.add(new OptionsPopup.Option("Decrease", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
                    }
                    popup = new OptionsPopup(adapter.context, options, new ItemQuantityListener(this));
                    popup.showAuto(view);
                }
                break;
            case TRACKER:
                if (entry.tracker != null)
                {
                    switch (entry.tracker.type) {
                        case COUNTER:
                            options.add(new OptionsPopup.Option("Increase", R.drawable.ic_arrow_up_bold_circle_outline_white_24dp, 0));
                            options.add(new OptionsPopup.Option("Decrease", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
                            popup = new OptionsPopup(adapter.context, options, new CounterChangeListener(this));
                            popup.showAuto(view);
                            break;
                        case ROLL:
                            // show dice roll dialog
                            String expression = DiceExpression.resolve(new DiceExpression.ExpressionInput(entry.tracker.formula, character));
                            if (DiceExpression.hasVariable(expression)) {
                                DiceRoll.showRoll(view, entry.tracker.label, expression);
                            }
                            break;
                        case NUMBER:
                            // The prefill is the current value plus a trailing '+', e.g. value 12
                            // gives "12+", so the user enters an amount to add; NumberEditListener
                            // then stores the result.
                            CalculatorPanel.showWithExpression(view, entry.tracker.label, CalculatorPanel.InputMode.INPUT_NUM, entry.tracker.value.toString() + "+", character,
                                    new NumberEditListener(this));
                            break;
                    }
                }

        }
    }
}

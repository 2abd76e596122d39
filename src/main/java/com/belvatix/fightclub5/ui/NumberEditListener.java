/*
 * Receives the calculator's result for a number tracker, stores it as the tracker's value, then
 * redraws that row and saves the character.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.dice.DiceExpression;

class NumberEditListener implements CalculatorPanel.ResultListener {
    final EntryClickListener listener;

    NumberEditListener(EntryClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
        // The result is applied only while this entry object is still in adapter.items; otherwise
        // it is dropped without saving.
        int index = listener.adapter.items.indexOf(listener.entry);
        if ((index >= 0) && (index < listener.adapter.items.size())) {
            // set tracker value directly to value of expression
            listener.entry.tracker.value = result.rolled;
            listener.adapter.notifyItemChanged(index);
            AppManager.saveCharacterChanges();
        }

    }
}

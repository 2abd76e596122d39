/*
 * Replaces the item's quantity with the calculator's value, then refreshes the main view and saves
 * the character. Adding works only through the "+" prefix the click listener supplies.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.dice.DiceExpression;

class QuantityInputListener implements CalculatorPanel.ResultListener {

    final QuantityClickListener clickListener;

    QuantityInputListener(QuantityClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
        clickListener.item.quantity = result.rolled;
        MainActivity.getInstance().refreshView();
        AppManager.saveCharacterChanges();
    }
}

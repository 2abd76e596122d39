/*
 * On tap, opens the calculator in number mode prefilled with the current quantity and a plus sign.
 * A quantity of 3 starts as "3+", so the user enters an amount to add.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Item;

class QuantityClickListener implements View.OnClickListener {

    final Item item;
    final Character character;

    QuantityClickListener(CompendiumDetailFragment fragment, Item item, Character character) {
        this.item = item;
        this.character = character;
    }

    @Override
    public void onClick(View view) {
        CalculatorPanel.showWithExpression(view, "QUANTITY", CalculatorPanel.InputMode.INPUT_NUM,
                item.quantity.toString() + "+", character, new QuantityInputListener(this));
    }
}

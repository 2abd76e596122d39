/*
 * Holds the source and target chosen in the move menu until the quantity popup returns, then moves
 * that many units through the adapter reached via menuListener.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;

class ContainerQuantityCallback implements QuantityPopup.OnQuantityListener {
    final ContainerMenuListener menuListener;
    final Container from;
    final Container target;
    ContainerQuantityCallback(ContainerMenuListener menuListener, Container from, Container target) {
        this.menuListener = menuListener;
        this.from = from;
        this.target = target;
    }
    @Override
    public void onQuantityChosen(Item item, Integer quantity) {
        menuListener.longClickListener.adapter.moveItem(item, from, target, quantity);
    }
}

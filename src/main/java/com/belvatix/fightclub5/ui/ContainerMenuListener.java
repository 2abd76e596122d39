/*
 * Turns a chosen move option into an actual move. The option id picks the target container, and
 * the source is the item's current container. A stack of one moves at once through
 * ItemAdapter.moveItem; a larger stack opens a QuantityPopup whose ContainerQuantityCallback
 * finishes the move later with the same source and target.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.common.OptionsPopup;

class ContainerMenuListener implements OptionsPopup.OptionListener {
    final ContainerLongClickListener longClickListener;
    final View view;

    ContainerMenuListener(ContainerLongClickListener longClickListener, View view) {
        this.longClickListener = longClickListener;
        this.view = view;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        if (longClickListener.character == null || longClickListener.item == null) return;
        // The "Take from" option has id -1, giving a null target, which moveItem reads as the
        // character's own items.
        Container target = option.id >= 0 ?
            //Move to a specific container.
            longClickListener.character.itemGroups.get(option.id)
            // Take to character.
            : null;
        Item item = longClickListener.item;
        // The source is captured here because moveItem changes item.container when it moves a
        // whole stack.
        Container from = item.container;

        if (item.quantity > 1) {
            new QuantityPopup(longClickListener.adapter.context, longClickListener.item,
                new ContainerQuantityCallback(this, from, target)).showPopup(view);
        }
        else {
            longClickListener.adapter.moveItem(longClickListener.item, from, target, longClickListener.item.quantity);
        }
        AppManager.consumeUse("tip_move_container", true);
        MainActivity.getInstance().refreshTips();
    }
}

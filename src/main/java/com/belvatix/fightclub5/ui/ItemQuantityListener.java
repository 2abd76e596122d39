/*
 * Changes an item's quantity by one from a popup choice (id 0 up, id 1 down), then refreshes the
 * whole main view rather than one row and saves the character.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.OptionsPopup;

class ItemQuantityListener implements OptionsPopup.OptionListener {
    final EntryClickListener listener;

    ItemQuantityListener(EntryClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        if (option.id == 0) {
            listener.entry.item.quantity = listener.entry.item.quantity + 1;
        } else if (option.id == 1) {
            listener.entry.item.quantity = listener.entry.item.quantity - 1;
        }
        // No row index is looked up here, so the change is applied and saved even if the entry is
        // no longer in the adapter's list.
        MainActivity.getInstance().refreshView();
        AppManager.saveCharacterChanges();
    }
}

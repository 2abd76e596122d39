/*
 * Applies a popup choice to a counter tracker: option id 0 adds one and id 1 subtracts one, then
 * only that row is redrawn and the character is saved.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.OptionsPopup;

class CounterChangeListener implements OptionsPopup.OptionListener {
    final EntryClickListener listener;

    CounterChangeListener(EntryClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        // Entry defines no equals, so indexOf matches by identity; after setItems installs new
        // Entry objects it returns -1 and the change is skipped unsaved.
        int index = listener.adapter.items.indexOf(listener.entry);
        if ((index >= 0) && (index < listener.adapter.items.size())) {
            if (option.id == 0) {
                listener.entry.tracker.value = listener.entry.tracker.value + 1;
            } else if (option.id == 1) {
                listener.entry.tracker.value = listener.entry.tracker.value - 1;
            }
            listener.adapter.notifyItemChanged(index);
            AppManager.saveCharacterChanges();
        }

    }
}

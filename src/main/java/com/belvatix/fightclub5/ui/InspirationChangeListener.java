/*
 * Applies a popup choice to the character's inspiration: id 0 adds one and id 1 removes one, then
 * the row is redrawn and the change saved.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.OptionsPopup;

class InspirationChangeListener implements OptionsPopup.OptionListener {
    final EntryClickListener listener;

    InspirationChangeListener(EntryClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        int index = listener.adapter.items.indexOf(listener.entry);
        if ((index >= 0) && (index < listener.adapter.items.size())) {
            if (option.id == 0) {
                listener.character.inspiration = listener.character.inspiration + 1;
            } else if (option.id == 1) {
                // Keeps inspiration at zero or above whatever the popup offered, e.g. at 0 a Spend
                // choice leaves it at 0.
                if (listener.character.inspiration > 0) {
                    listener.character.inspiration = listener.character.inspiration - 1;
                }
            }
            listener.adapter.notifyItemChanged(index);
            AppManager.saveCharacterChanges();
        }

    }
}

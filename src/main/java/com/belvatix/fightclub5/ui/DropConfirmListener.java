/*
 * Deletes the long-pressed item once the user confirms in the delete dialog, then redraws the
 * screen, saves the character and marks the drop tip as used.
 */
package com.belvatix.fightclub5.ui;

import android.content.DialogInterface;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Item;

class DropConfirmListener implements DialogInterface.OnClickListener {
    final DropMenuListener menuListener;
    DropConfirmListener(DropMenuListener menuListener) {
        this.menuListener = menuListener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (menuListener.longClickListener.character != null &&
            menuListener.longClickListener.item != null) {
            // The item is removed from whichever list holds it: its container's items when it sits
            // in one, otherwise the character's own items.
            Item item = menuListener.longClickListener.item;
            (item.container != null ? item.container.items
                : menuListener.longClickListener.character.items).remove(item);
            MainActivity.getInstance().refreshView();
            AppManager.saveCharacterChanges();
            AppManager.consumeUse("tip_drop_item", true);
            MainActivity.getInstance().refreshTips();
        }
    }
}

/*
 * Confirm handler for the delete dialog: it removes the chosen character from both the shown list
 * and the saved list, updates the add button to match, then saves the data.
 */
package com.belvatix.fightclub5.ui;

import android.content.DialogInterface;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final MenuItemSelectListener menuItemListener;

    DeleteClickListener(MenuItemSelectListener l) {
        menuItemListener = l;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        final MenuActivity.CharacterAdapter adapter = menuItemListener.clickListener.adapter;
        final Character character = menuItemListener.clickListener.character;
        // The position is taken before removal because notifyItemRemoved needs the old index; a
        // character not in the shown list gives -1, and the handler then does nothing.
        int pos = adapter.characters.indexOf(character);
        if (pos >= 0 && pos < adapter.characters.size()) {
            adapter.characters.remove(character);
            // While a search filters the list, adapter.characters is a copy of the saved list
            AppManager.getDataManager().characters.remove(character);
            adapter.notifyItemRemoved(pos);
            // Adding stays available with a valid key or when the shown list is now empty;
            // otherwise the button switches to the purchase icon and description.
            boolean hasKey = AppManager.isKeyValid() || adapter.characters.size() == 0;
            adapter.activity.addButton.setImageResource(hasKey ? R.drawable.ic_add_white_24dp : R.drawable.ic_shopping_cart_white_24dp);
            adapter.activity.addButton.setContentDescription(adapter.activity.getResources().getString(hasKey ? R.string.add_character : R.string.action_purchase));
            AppManager.getDataManager().save(false);
        }
    }
}

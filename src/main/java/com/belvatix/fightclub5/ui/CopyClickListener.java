/*
 * Confirm handler for the copy dialog: it reaches back through the menu listener to the chosen
 * character and its adapter, and asks the owning MenuActivity to add a copy of it.
 */
package com.belvatix.fightclub5.ui;

import android.content.DialogInterface;

import com.belvatix.fightclub5.character.Character;

class CopyClickListener implements DialogInterface.OnClickListener {
    final MenuItemSelectListener menuItemListener;

    CopyClickListener(MenuItemSelectListener l) {
        menuItemListener = l;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        final MenuActivity.CharacterAdapter adapter = menuItemListener.clickListener.adapter;
        final Character copy = menuItemListener.clickListener.character;
        adapter.activity.addCharacterCopy(copy);
    }
}

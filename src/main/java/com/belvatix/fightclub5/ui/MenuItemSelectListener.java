/*
 * Handles a choice from a row's options popup by option id: 0 opens the editor for the character
 * with result code 2002, 1 offers a copy dialog, and 2 offers a delete dialog. It keeps the
 * CharacterMenuClickListener, which holds the character and adapter, and the anchor view whose
 * click listener it clears.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.OptionsPopup;

class MenuItemSelectListener implements OptionsPopup.OptionListener {
    final CharacterMenuClickListener clickListener;
    final View anchor;

    MenuItemSelectListener(CharacterMenuClickListener l, View v) {
        clickListener = l;
        anchor = v;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        int id = option.id;
        if (id == 0) {
            // Clearing the anchor's listener stops the menu button from opening again while the
            // editor starts; the row's next bind sets a new one.
            anchor.setOnClickListener(null);
            AppManager.setCharacter(clickListener.character);
            Intent intent = new Intent(clickListener.adapter.activity, EditMainActivity.class);
            clickListener.adapter.activity.startActivityForResult(intent, 2002);
        } else if (id == 1) {
            // Display the confirm copy dialog
            // If we're not a donor and already have at least 1, deny this action
            if(!AppManager.isKeyValid() && clickListener.adapter.characters.size() != 0)
                AppManager.getInstance().showPremiumDialog(MenuActivity.getInstance());
            else {
                // Copying is refused without a key whenever the shown list is not empty; otherwise
                // the Copy button here runs CopyClickListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.adapter.context);

                builder.setMessage("Would you like to create a copy of this character?")
                        .setPositiveButton("Copy", new CopyClickListener(this))
                        .setNegativeButton("Cancel", null)
                        .create().show();
            }
        } else if (id == 2) {
            // Display the confirm delete dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.adapter.context);
            // In this dialog the positive button keeps the character, and the negative button runs
            // DeleteClickListener.
            builder.setMessage("Are you sure you want to delete this character?")
                    .setPositiveButton("Keep", null)
                    .setNegativeButton("Delete", new DeleteClickListener(this))
                    .create().show();
        }
    }
}

/*
 * Opens a character's options menu from its list row. Each click builds a popup with Edit, Copy
 * and Delete entries. MenuItemSelectListener handles the choice, reading the adapter and character
 * kept here.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class CharacterMenuClickListener implements View.OnClickListener {
    final MenuActivity.CharacterAdapter adapter;
    final Character character;

    CharacterMenuClickListener(MenuActivity.CharacterAdapter a, Character c) {
        adapter = a;
        character = c;
    }

    @Override
    public void onClick(View v) {
        // The ids 0, 1 and 2 given to these options are the values MenuItemSelectListener branches
        // on.
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Edit", R.drawable.ic_create_white_24dp, 0));
        options.add(new OptionsPopup.Option("Copy", R.drawable.ic_content_copy_white_24dp,1));
        options.add(new OptionsPopup.Option("Delete", R.drawable.ic_delete_forever_white_24dp,2));
        OptionsPopup popup = new OptionsPopup(adapter.context, options, new MenuItemSelectListener(this, v));
        popup.showAuto(v);
    }
}

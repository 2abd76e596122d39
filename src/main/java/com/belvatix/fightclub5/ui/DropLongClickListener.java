/*
 * Shows a menu with one delete option, id 0, when an item's quantity cell is long-pressed;
 * DropMenuListener answers that id with a confirmation dialog. The adapter supplies the Context
 * for the popup, and DropConfirmListener later reads the item and character back from this
 * listener.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class DropLongClickListener implements View.OnLongClickListener {
    final ItemAdapter adapter;
    final Item item;
    final Character character;
    DropLongClickListener(ItemAdapter adapter, Item item, Character character) {
        this.adapter = adapter;
        this.item = item;
        this.character = character;
    }

    @Override
    public boolean onLongClick(View v) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Delete " + item.name, R.drawable.ic_delete_forever_white_24dp, 0));
        new OptionsPopup(adapter.context, options, new DropMenuListener(this)).showAuto(v);

        return true;
    }
}

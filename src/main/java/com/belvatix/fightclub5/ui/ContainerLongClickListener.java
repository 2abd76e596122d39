/*
 * Builds the move menu for a long press on an item's equip cell and hands it to
 * ContainerMenuListener, which reads this listener's adapter, character and item back when an
 * option is picked. Each option id names the destination: -1 means the character's own items, and
 * a non-negative id is an index into character.itemGroups.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class ContainerLongClickListener implements View.OnLongClickListener {
    final ItemAdapter adapter;
    final Character character;
    final Item item;

    ContainerLongClickListener(ItemAdapter adapter, Character character, Item item) {
        this.adapter = adapter;
        this.character = character;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        // With no owner the long press is left unconsumed and no menu appears.
        if (character == null) return false;
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        if (item.container != null) {
            options.add(new OptionsPopup.Option("Take from " + item.container.name, R.drawable.ic_basket_unfill_white_24dp, -1));
        }
        int iconRes = item.container != null ? R.drawable.ic_swap_vertical_white_24dp : R.drawable.ic_basket_fill_white_24dp;
        for (int i = 0; i < character.itemGroups.size(); i++) {
            Container group = character.itemGroups.get(i);
            // The item's current container is left out of the menu, but the index i still
            // advances, so option ids keep matching itemGroups positions.
            if (group == item.container) continue;
            options.add(new OptionsPopup.Option("Move to " + group.name, iconRes, i));
        }

        new OptionsPopup(adapter.context, options, new ContainerMenuListener(this, v)).showAuto(v);

        return true;
    }
}

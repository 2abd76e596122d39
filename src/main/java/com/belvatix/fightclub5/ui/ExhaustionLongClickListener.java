/*
 * Offers a single "End Exhaustion" option when the exhaustion row is long-pressed.
 * EndExhaustionMenuListener then clears the level through this listener's character field.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class ExhaustionLongClickListener implements View.OnLongClickListener {

    final Character character;

    ExhaustionLongClickListener(CharacterProfileFragment fragment, Character character) {
        this.character = character;
    }

    @Override
    public boolean onLongClick(final View v) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("End Exhaustion", R.drawable.ic_remove_circle_outline_white_24dp, 0));
        new OptionsPopup(MainActivity.getInstance(), options, new EndExhaustionMenuListener(this)).showAuto(v);
        // Returning true consumes the long press, so the row's tap listener does not also open its
        // own menu.
        return true;
    }
}

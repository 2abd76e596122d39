/*
 * Builds the long-press menu for the racial spell attack bonus. It always offers Advantage (id 0),
 * then Normal (id 2) if the character already has disadvantage on attacks, or Disadvantage (id 1)
 * if not. The choice goes to an AdvantageChoiceListener holding this listener and the pressed
 * view, which rolls the race's bonus in the matching mode.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class SpellLongClickListener implements View.OnLongClickListener {

    final Character character;
    final Race race;

    SpellLongClickListener(SpellsFragment spellsFragment, Character character, Race race) {
        this.character = character;
        this.race = race;
    }

    @Override
    public boolean onLongClick(final View view) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        if (character.hasDisadvantageOnAttacks()) {
            options.add(new OptionsPopup.Option("Normal", R.drawable.ic_dice_d20_white_24dp, 2));
        } else {
            options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        }
        OptionsPopup popup = new OptionsPopup(MainActivity.getInstance(), options, new AdvantageChoiceListener(this, view));
        popup.showAuto(view);
        // Returning true consumes the long press, so the value's tap roll does not also fire.
        return true;
    }
}

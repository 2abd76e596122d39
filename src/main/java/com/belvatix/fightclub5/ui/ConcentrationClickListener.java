/*
 * Opens a menu for the character's concentration spell with three options: view the spell (id 0),
 * roll a Constitution saving throw (id 2) and end concentration (id 1). The spell is read when the
 * row is tapped, and nothing opens when there is none. ConcentrationMenuListener handles the
 * choice and reaches the character through this listener's character field.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class ConcentrationClickListener implements View.OnClickListener {

    final Character character;

    ConcentrationClickListener(CharacterProfileFragment fragment, Character character) {
        this.character = character;
    }

    @Override
    public void onClick(final View v) {
        Spell spell = character.getConcentrationSpell();
        if (spell != null) {
            ArrayList<OptionsPopup.Option> options = new ArrayList<>();
            options.add(new OptionsPopup.Option("View Spell", R.drawable.ic_eye_white_24dp, 0));
            // The ids do not follow the display order; ConcentrationMenuListener dispatches on the
            // id, not on the position.
            options.add(new OptionsPopup.Option("Roll Constitution Saving Throw", R.drawable.ic_roll, 2));
            options.add(new OptionsPopup.Option("End Concentration", R.drawable.ic_concentration_off, 1));
            new OptionsPopup(MainActivity.getInstance(), options, new ConcentrationMenuListener(this, v, spell)).showAuto(v);
        }
    }
}

/*
 * Builds the menu for a tap on the exhaustion row: View Effects (id 2) always appears, and
 * increase (id 0) and decrease (id 1) appear only within the 0 to 6 range. ExhaustionMenuListener
 * carries out the choice, using this listener's character and the tapped view as its anchor.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class ExhaustionClickListener implements View.OnClickListener {
    final Character character;

    ExhaustionClickListener(CharacterProfileFragment fragment, Character character) {
        this.character = character;
    }

    @Override
    public void onClick(final View v) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("View Effects", R.drawable.ic_eye_white_24dp, 2));
        // Increase is offered below 6 and decrease above 0. For example, at level 0 only View
        // Effects and Increase appear, and at 6 only View Effects and Decrease.
        if (character.exhaustion < 6) {
            options.add(new OptionsPopup.Option("Increase Exhaustion", R.drawable.ic_arrow_up_bold_circle_outline_white_24dp, 0));
        }
        if (character.exhaustion > 0) {
            options.add(new OptionsPopup.Option("Decrease Exhaustion", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
        }
        new OptionsPopup(MainActivity.getInstance(), options, new ExhaustionMenuListener(this, v)).showAuto(v);
    }
}

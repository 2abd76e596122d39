/*
 * Builds the exhaustion menu for the conditions header, which has no View Effects entry. Increase
 * (id 0) needs a level below 6 and decrease (id 1) a level above 0, so a level of 3 gets both
 * options. ExhaustionHeaderMenuListener carries out the choice.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class ExhaustionHeaderClickListener implements View.OnClickListener {
    final Character character;

    ExhaustionHeaderClickListener(CharacterProfileFragment fragment, Character character) {
        this.character = character;
    }

    @Override
    public void onClick(final View v) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        if (character.exhaustion < 6) {
            options.add(new OptionsPopup.Option("Increase Exhaustion", R.drawable.ic_arrow_up_bold_circle_outline_white_24dp, 0));
        }
        if (character.exhaustion > 0) {
            options.add(new OptionsPopup.Option("Decrease Exhaustion", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
        }
        new OptionsPopup(MainActivity.getInstance(), options, new ExhaustionHeaderMenuListener(this)).showAuto(v);
    }
}

/*
 * Shows a popup of roll choices on a long press and turns the pick into a roll. The two
 * constructors fill separate field sets: one for an AttackAdapter row (adapter, character,
 * attack), the other for a CompendiumDetailFragment cell (fragment, anchor, label, modifier).
 * onLongClick picks its path by whether fragment is null. On the row path, the chosen option id
 * becomes an AdvantageState for AttackAdapter.performRoll, and then the roll tip is consumed. On
 * the fragment path, the choice goes to AdvantageChoiceListener along with this listener.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

/**
 * Handles a long press on the hit bonus. The user picks the advantage state for a single attack
 * roll. Made for an ability cell of CompendiumDetailFragment, it offers advantage or disadvantage,
 * then rolls the check with the stored label and modifier, anchored at the cell.
 */
class AdvantageLongClickListener implements View.OnLongClickListener {

    final AttackAdapter adapter;
    final Character character;
    final Attack attack;

    final CompendiumDetailFragment fragment;
    final View anchor;
    final String label;
    final Integer modifier;

    /**
     * Row constructor; it leaves every fragment field null, and that null fragment is what sends
     * onLongClick down the attack path.
     */
    AdvantageLongClickListener(AttackAdapter adapter, Character character, Attack attack) {
        this.adapter = adapter;
        this.character = character;
        this.attack = attack;
        this.fragment = null;
        this.anchor = null;
        this.label = null;
        this.modifier = null;
    }

    /**
     * Fragment constructor; fragment must be non-null, because otherwise onLongClick falls through
     * to the attack path, which dereferences the adapter and character fields left null here.
     */
    AdvantageLongClickListener(CompendiumDetailFragment fragment, View view, String str,
                               Integer modifier) {
        this.adapter = null;
        this.character = null;
        this.attack = null;
        this.fragment = fragment;
        this.anchor = view;
        this.label = str;
        this.modifier = modifier;
    }

    @Override
    public boolean onLongClick(final View view) {
        if (fragment != null) {
            ArrayList<OptionsPopup.Option> options  = new ArrayList<>();
            // Option ids 0 and 1 are the values the choice listener receives for advantage and
            // disadvantage.
            options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
            options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
            OptionsPopup popup = new OptionsPopup(fragment.context, options,
                    new AdvantageChoiceListener(this));
            // The popup is anchored at the stored cell view, not at the view that was pressed.
            popup.showAuto(anchor);

            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
        ArrayList<OptionsPopup.Option> options = new ArrayList<OptionsPopup.Option>();
        OptionsPopup.Option option = new OptionsPopup.Option("Advantage",
                R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0);
        options.add(option);
        // When the character already has disadvantage on attacks, the second choice is Normal with
        // id 2 instead of Disadvantage, so picking it rolls with the NORMAL state.
        option = character.hasDisadvantageOnAttacks()
                ? new OptionsPopup.Option("Normal",
                R.drawable.ic_dice_d20_white_24dp,
                2)
                : new OptionsPopup.Option("Disadvantage",
                R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp,
                1);
        options.add(option);
        new OptionsPopup(adapter.context, options, new OptionsPopup.OptionListener() {
            @Override
            public void onOptionSelected(OptionsPopup.Option option) {

                // Id 0 maps to ADVANTAGE and id 1 to DISADVANTAGE; id 2 or any other id keeps
                // NORMAL.
                DiceRoll.AdvantageState advantageState = DiceRoll.AdvantageState.NORMAL;
                int id = option.id;
                if (id == 0) advantageState = DiceRoll.AdvantageState.ADVANTAGE;
                else if (id == 1) advantageState = DiceRoll.AdvantageState.DISADVANTAGE;
                adapter.performRoll(view, attack, DiceRoll.ActionType.ATTACK, advantageState);

                // Marks the roll tip as used after a roll and redraws the tips so the change shows
                // at once.
                AppManager.consumeUse("tip_roll", true);
                MainActivity.getInstance().refreshTips();
            }
        }).showAuto(view);
        return true;
    }
}

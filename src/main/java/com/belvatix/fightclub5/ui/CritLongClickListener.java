/*
 * Offers a single Crit Damage choice on a long press of a damage cell. When it is picked,
 * AttackAdapter.performRoll rolls the attack as a CRIT action. The advantage state passed along
 * follows character.hasDisadvantageOnAttacks, and afterwards the crit tip use is consumed and the
 * tips are redrawn.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

class CritLongClickListener implements View.OnLongClickListener {
    final AttackAdapter adapter;
    final Character character;
    final Attack attack;

    CritLongClickListener(AttackAdapter adapter, Character character, Attack attack) {
        this.adapter = adapter;
        this.character = character;
        this.attack = attack;
    }

    @Override
    public boolean onLongClick(final View view) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<OptionsPopup.Option>();
        OptionsPopup.Option option = new OptionsPopup.Option("Crit Damage",
                R.drawable.ic_crit,
                0);
        options.add(option);
        new OptionsPopup(adapter.context, options, new OptionsPopup.OptionListener() {
            @Override
            public void onOptionSelected(OptionsPopup.Option option) {

                DiceRoll.AdvantageState advantageState = character.hasDisadvantageOnAttacks()
                        ? DiceRoll.AdvantageState.DISADVANTAGE
                        : DiceRoll.AdvantageState.NORMAL;
                // In performRoll, CRIT selects the ACTION_DAMAGE roll mode, and the dialog also
                // receives the attack's crit formula.
                adapter.performRoll(view, attack, DiceRoll.ActionType.CRIT, advantageState);

                AppManager.consumeUse("tip_crit", true);
                MainActivity.getInstance().refreshTips();
            }
        }).showAuto(view);
        // Consumes the long press so the damage cell's tap roll does not also fire.
        return true;
    }
}

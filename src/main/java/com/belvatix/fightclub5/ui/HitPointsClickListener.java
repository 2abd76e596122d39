/*
 * On tap, opens the calculator in hit-point input mode for one monster with an empty starting
 * expression, handing the result to HitPointsInputListener.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.character.Monster;

class HitPointsClickListener implements View.OnClickListener {

    /**
     * The fragment is kept so the input listener can reach setLabeledText.
     */
    final CompendiumDetailFragment fragment;
    final Monster monster;

    HitPointsClickListener(CompendiumDetailFragment fragment, Monster monster) {
        this.fragment = fragment;
        this.monster = monster;
    }

    @Override
    public void onClick(View view) {
        CalculatorPanel.showWithExpression(view, "HIT POINTS", CalculatorPanel.InputMode.INPUT_HP, "",
                monster, new HitPointsInputListener(this, view));
    }
}

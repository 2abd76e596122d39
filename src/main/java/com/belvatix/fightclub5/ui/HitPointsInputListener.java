/*
 * Handles the hit-point calculator's result by rewriting the Hit Points line from the monster's
 * own summary, then refreshing and saving; the result arguments aren't read.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.dice.DiceExpression;

class HitPointsInputListener implements CalculatorPanel.ResultListener {

    final HitPointsClickListener clickListener;
    final View anchor;

    HitPointsInputListener(HitPointsClickListener clickListener, View anchor) {
        this.clickListener = clickListener;
        this.anchor = anchor;
    }

    @Override
    public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
        // The anchor is the tapped hp view itself; findViewById also matches the view it is called
        // on, so this finds that same line.
        clickListener.fragment.setLabeledText(anchor, R.id.hp, "Hit Points",
                clickListener.monster.getHitPointsSummary());
        MainActivity.getInstance().refreshView();
        AppManager.saveCharacterChanges();
    }
}

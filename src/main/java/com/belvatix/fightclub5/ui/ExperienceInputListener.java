/*
 * Receives the calculator result, stores its rolled total as the character's XP and shows it in
 * the fragment's field, left empty for zero or less, reaching both through the creating
 * ExperienceClickListener.
 */
package com.belvatix.fightclub5.ui;

import com.belvatix.fightclub5.dice.DiceExpression;

class ExperienceInputListener implements CalculatorPanel.ResultListener
{
	final ExperienceClickListener clickListener;
	ExperienceInputListener(ExperienceClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onResult(DiceExpression.RollResult result, DiceExpression expression)
	{
		clickListener.character.xp = result.rolled;
		clickListener.fragment.xpInput.text.setText(
				clickListener.character.xp > 0 ? Integer.toString(clickListener.character.xp) : ""
		);
	}
}

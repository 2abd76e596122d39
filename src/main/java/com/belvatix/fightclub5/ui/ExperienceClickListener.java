/*
 * Handles a tap on the experience button: stores the typed XP (0 as fallback) on the character,
 * then opens the calculator prefilled with that value and "+", so the user enters an amount to
 * add.
 */
package com.belvatix.fightclub5.ui;

import android.view.View;

import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.dice.UiUtils;

class ExperienceClickListener implements View.OnClickListener
{
	final EditProfileFragment fragment;
	final Character character;
	ExperienceClickListener(EditProfileFragment f, Character c)
	{
		fragment = f;
		character = c;
	}

	@Override
	public void onClick(View view)
	{
		EditMainActivity.getInstance().hideKeyboard();
		character.xp = UiUtils.parseIntOrDefault(fragment.xpInput.text.getText().toString(),0);
		CalculatorPanel.showWithExpression(view,
				"EXPERIENCE POINTS",
				CalculatorPanel.InputMode.INPUT_NUM,
				character.xp + "+",
				character,
				new ExperienceInputListener(this));
	}
}

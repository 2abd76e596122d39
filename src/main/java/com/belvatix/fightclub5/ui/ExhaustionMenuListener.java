/*
 * Carries out a choice from the exhaustion row's menu. Id 2 shows the rules text in a
 * DescriptionPopup at the tapped view without changing anything, id 0 adds a level and id 1
 * removes one. The view is redrawn and the character saved only after ids 0 and 1, since only
 * those change the character.
 */
package com.belvatix.fightclub5.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.OptionsPopup;

class ExhaustionMenuListener implements OptionsPopup.OptionListener {

    final ExhaustionClickListener clickListener;
    final View anchor;

    ExhaustionMenuListener(ExhaustionClickListener clickListener, View anchor) {
        this.clickListener = clickListener;
        this.anchor = anchor;
    }

    @Override
    public void onOptionSelected(OptionsPopup.Option option) {
        if (option.id == 2) {
            // Plain text with the title "Exhaustion." at the very start; the span below depends on
            // that position and length, so changing the title means changing the span end as well.
            CharSequence description = "Exhaustion. " +
                    "Some special abilities and environmental hazards, such as starvation and the long-term effects of " +
                    "freezing or scorching temperatures, can lead to a special condition called exhaustion. Exhaustion " +
                    "is measured in six levels. An effect can give a creature one or more levels of exhaustion, as " +
                    "specified in the effect’s description.\n" +
                    "\n" +
                    "Level 1. Disadvantage on ability checks\n" +
                    "Level 2. Speed halved\n" +
                    "Level 3. Disadvantage on attack rolls and saving throws\n" +
                    "Level 4. Hit point maximum halved\n" +
                    "Level 5. Speed reduced to 0\n" +
                    "Level 6. Death\n" +
                    "\n" +
                    "If an already exhausted creature suffers another effect that causes exhaustion, its current level of " +
                    "exhaustion increases by the amount specified in the effect’s description.\n" +
                    "    A creature suffers the effect of its current level of exhaustion as well as all lower levels. " +
                    "For example, a creature suffering level 2 exhaustion has its speed halved and has disadvantage on " +
                    "ability checks.\n" +
                    "    An effect that removes exhaustion reduces its level as specified in the effect’s description, " +
                    "with all exhaustion effects ending if a creature’s exhaustion level is reduced below 1.\n" +
                    "    Finishing a long rest reduces a creature’s exhaustion level by 1, provided that the creature " +
                    "has also ingested some food and drink. Also, being raised from the dead reduces a creature’s " +
                    "exhaustion level by 1.";
            // A SpannableString is needed because spans can only be attached to a Spannable; the
            // plain String is copied into one.
            SpannableString newDescription = new SpannableString(description.toString());
            // Bold the "Exhaustion." title
            newDescription.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // The popup is built with the context from AppManager.getContext() and anchored at the
            // row that was tapped.
            new DescriptionPopup(AppManager.getContext()).show(anchor, newDescription);
        } else if (option.id == 0) {
            clickListener.character.addExhaustion();
        } else if (option.id == 1) {
            clickListener.character.decrementExhaustion();
        }
        // View Effects (id 2) changes no state, so only the two level changes redraw the view and
        // save.
        if (option.id == 0 || option.id == 1) {
            MainActivity.getInstance().refreshView();
            AppManager.saveCharacterChanges();
        }
    }
}

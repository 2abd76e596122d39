/*
 * Shows one row of the stats page: either an ability check, when the "ability" argument is not
 * INVALID, or a skill with its name, signed bonus and disadvantage arrow. A tap on the bonus rolls
 * through DiceRoll, using disadvantage automatically for skills the character has disadvantage on.
 * A long press opens a popup, built by one of two listener classes, that lets the user pick the
 * advantage mode before rolling. A long-press roll consumes "tip_roll", and a skill tap that
 * rolled at disadvantage consumes "tip_disadvantage". Both then ask MainActivity to refresh its
 * tips. The listeners are attached in onResume and keep the character that was current at that
 * moment.
 */
package com.belvatix.fightclub5.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

/**
 * Long-press handler for ability-check bonuses. It keeps the fragment and character so the roll
 * can read the current bonus when an option is chosen.
 */
class AbilityLongClickListener implements View.OnLongClickListener {
    static class AbilityRollListener implements OptionsPopup.OptionListener {
        final AbilityLongClickListener listener;
        final View anchor;

        AbilityRollListener(AbilityLongClickListener listener, View anchor) {
            this.listener = listener;
            this.anchor = anchor;
        }

        @Override
        public void onOptionSelected(OptionsPopup.Option option) {
            // Option 0 rolls with advantage and 1 with disadvantage; any other id keeps the normal
            // mode.
            DiceRoll.AdvantageState mode = DiceRoll.AdvantageState.NORMAL;
            switch (option.id) {
                case 0: mode = DiceRoll.AdvantageState.ADVANTAGE; break;
                case 1: mode = DiceRoll.AdvantageState.DISADVANTAGE; break;
            }
            // The bonus is computed when the option is picked, not when the popup opens.
            DiceRoll.showCheckWithMode(anchor, listener.fragment.ability.getNameOrNone(), listener.character.getAbilityCheckBonus(listener.fragment.ability), mode);
            AppManager.consumeUse("tip_roll", true);
            MainActivity.getInstance().refreshTips();
        }
    }

    final SkillStatFragment fragment;
    final Character character;

    AbilityLongClickListener(SkillStatFragment fragment, Character character) {
        this.fragment = fragment;
        this.character = character;
    }

    @Override
    public boolean onLongClick(View view) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        // The popup takes MainActivity's instance as its context, not the view's own context.
        OptionsPopup op = new OptionsPopup(MainActivity.getInstance(), options, new AbilityRollListener(this, view));
        op.showAuto(view);
        // Returning true marks the long press as handled, so the plain click roll does not also
        // fire.
        return true;
    }
}

class SkillLongClickListener implements View.OnLongClickListener {
    static class SkillRollListener implements OptionsPopup.OptionListener {
        final SkillLongClickListener listener;
        final View anchor;

        SkillRollListener(SkillLongClickListener listener, View anchor) {
            this.listener = listener;
            this.anchor = anchor;
        }

        @Override
        public void onOptionSelected(OptionsPopup.Option option) {
            // Id 2, the "Normal" option, is not matched in the switch and so keeps NORMAL.
            DiceRoll.AdvantageState mode = DiceRoll.AdvantageState.NORMAL;
            switch (option.id) {
                case 0: mode = DiceRoll.AdvantageState.ADVANTAGE; break;
                case 1: mode = DiceRoll.AdvantageState.DISADVANTAGE; break;
            }
            DiceRoll.showCheckWithMode(anchor, listener.fragment.skill.getDisplayName(), listener.character.getSkillBonus(listener.fragment.skill), mode);
            AppManager.consumeUse("tip_roll", true);
            MainActivity.getInstance().refreshTips();
        }
    }

    final SkillStatFragment fragment;
    final Character character;

    SkillLongClickListener(SkillStatFragment fragment, Character character) {
        this.fragment = fragment;
        this.character = character;
    }

    @Override
    public boolean onLongClick(View view) {
        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        // When the skill already has disadvantage, a plain tap rolls at disadvantage. The popup
        // therefore offers "Normal" (id 2) in place of "Disadvantage".
        if (character.hasDisadvantageOnSkill(fragment.skill))
            options.add(new OptionsPopup.Option("Normal", R.drawable.ic_dice_d20_white_24dp, 2));
        else
            options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        OptionsPopup op = new OptionsPopup(MainActivity.getInstance(), options, new SkillRollListener(this, view));
        op.showAuto(view);
        return true;
    }
}

public class SkillStatFragment extends androidx.fragment.app.Fragment {
    /**
     * These defaults apply until arguments are read. An INVALID ability selects skill mode.
     */
    Stats.Skill skill = Stats.Skill.ACROBATICS;
    Stats.Ability ability = Stats.Ability.INVALID;

    public SkillStatFragment() {
    }

    TextView nameView;
    TextView bonusView;
    ImageView arrowView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_stats_skill, container, false);
        Bundle data = getArguments();
        // Views are looked up only when arguments are present. updateText and onResume assume they
        // were.
        if (data != null) {
            // Ability-check fragments have no "skill" key, so skill becomes null there. The
            // ability branch never reads it.
            skill = (Stats.Skill)data.get("skill");
            ability = (Stats.Ability)data.get("ability");
            nameView = view.findViewById(R.id.name);
            bonusView = view.findViewById(R.id.bonus);
            arrowView = view.findViewById(R.id.arrow);
        }
        return view;
    }

    /**
     * Requires AppManager.character to be non-null. The caller checks this first.
     */
    public void updateText() {
        Character c = AppManager.character;
        if (ability != Stats.Ability.INVALID) {
            nameView.setText(ability.getNameOrNone());
            bonusView.setText(UiUtils.signedString(c.getAbilityCheckBonus(ability)));
        } else {
            StringBuilder text = new StringBuilder(skill.getDisplayName());
            // An asterisk after the skill name marks proficiency.
            if (c.hasSkillProficiency(skill))
                text.append("*");
            nameView.setText(text.toString());
            bonusView.setText(UiUtils.signedString(c.getSkillBonus(skill)));
            // The disadvantage arrow exists only in skill mode and follows the character's current
            // disadvantage state.
            arrowView.setVisibility(c.hasDisadvantageOnSkill(skill) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are reattached on every resume and keep the character current at that time.
        final Character c = AppManager.character;
        if (c == null) return;
        if (ability != Stats.Ability.INVALID) {
            bonusView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DiceRoll.showCheckWithMode(view, ability.getNameOrNone(), c.getAbilityCheckBonus(ability), DiceRoll.AdvantageState.NORMAL);
                        }
                    });
            bonusView.setOnLongClickListener(new AbilityLongClickListener(this, c));
        } else {
            bonusView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A plain tap uses disadvantage automatically when the character has
                            // it on this skill, and otherwise rolls normally.
                            DiceRoll.AdvantageState mode = (c.hasDisadvantageOnSkill(skill)) ? DiceRoll.AdvantageState.DISADVANTAGE : DiceRoll.AdvantageState.NORMAL;
                            DiceRoll.showCheckWithMode(view, skill.getDisplayName(), c.getSkillBonus(skill), mode);
                            // Only disadvantage rolls count toward the disadvantage tip.
                            if (mode == DiceRoll.AdvantageState.DISADVANTAGE) {
                                AppManager.consumeUse("tip_disadvantage", true);
                                MainActivity.getInstance().refreshTips();
                            }
                        }
                    });
            bonusView.setOnLongClickListener(new SkillLongClickListener(this, c));
            nameView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String name = skill.getDisplayName();
                            final String desc = skill.getDescription();
                            // Shows no popup when either the name or the description is empty.
                            if (name.isEmpty() || desc.isEmpty())
                                return;
                            SpannableString ss = new SpannableString(name+". "+desc);
                            // The bold span covers the name plus the following period. For
                            // example, a 7-letter name bolds characters 0 to 7, eight characters
                            // in all.
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length()+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            DescriptionPopup pop = new DescriptionPopup(AppManager.getContext());
                            pop.show(view, ss);
                        }
                    });
        }
    }
}

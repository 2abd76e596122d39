/*
 * Shows one ability's name, score, modifier and saving throw for the current character, and turns
 * taps on the modifier and save values into dice checks. onCreateView reads the ability from the
 * "ability" argument and looks up the views. updateValues fills those views from
 * AppManager.character. onResume attaches click and long-click handlers. A tap rolls at once, and
 * a save is rolled at disadvantage when the character has disadvantage on it. A long press opens
 * an options popup for choosing advantage or disadvantage. updateValues and onResume use the view
 * fields that onCreateView assigns.
 */
package com.belvatix.fightclub5.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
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

public class AbilityFragment extends androidx.fragment.app.Fragment {
    TextView nameView, scoreView, modView, saveView;
    ImageView arrowView;
    /**
     * Starts as STRENGTH and is replaced by the fragment argument in onCreateView; the popup and
     * click handlers read this field when they fire, not when they are attached.
     */
    Stats.Ability ability = Stats.Ability.STRENGTH;

    /**
     * Long-press handler for the saving-throw value that lets the player pick a roll mode; option
     * ids 0, 1 and 2 map to advantage, disadvantage and normal.
     */
    class SaveLongClick implements View.OnLongClickListener {
        final Character character;

        SaveLongClick(Character pc) {
            character = pc;
        }

        @Override
        public boolean onLongClick(final View view) {
            // Show a popup to request advantage/disadvantage
            ArrayList<OptionsPopup.Option> options = new ArrayList<>();
            options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp,0));
            // When the character already has disadvantage on this save, the second choice becomes
            // "Normal" (id 2) instead of "Disadvantage", because a plain tap already rolls at
            // disadvantage.
            if (character.hasDisadvantageOnSaves(ability)) {
                options.add(new OptionsPopup.Option("Normal", R.drawable.ic_dice_d20_white_24dp,2));
            } else {
                options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp,1));
            }
            OptionsPopup popup = new OptionsPopup(MainActivity.getInstance(), options, new OptionsPopup.OptionListener() {
                @Override
                public void onOptionSelected(OptionsPopup.Option option) {
                    // Starting at NORMAL means id 2, or any id other than 0 and 1, rolls without
                    // advantage or disadvantage.
                    DiceRoll.AdvantageState mode = DiceRoll.AdvantageState.NORMAL;
                    if (option.id == 0) {
                        mode = DiceRoll.AdvantageState.ADVANTAGE;
                    } else if (option.id == 1) {
                        mode = DiceRoll.AdvantageState.DISADVANTAGE;
                    }
                    String name = ability.getNameOrNone() + " Saving Throw";
                    DiceRoll.showCheckWithMode(view, name,
                            character.getSavingThrow(ability), mode);
                    // Records a use of the "tip_roll" tip, then asks the activity to redraw its
                    // tips.
                    AppManager.consumeUse("tip_roll", true);
                    MainActivity.getInstance().refreshTips();
                }
            });
            popup.showAuto(view);
            return true;
        }
    }
    /**
     * Long-press handler for the modifier value; it offers only advantage and disadvantage, since
     * a plain tap on the modifier rolls normally.
     */
    class ModifierLongClick implements View.OnLongClickListener {
        final Character character;

        ModifierLongClick(Character pc) {
            character = pc;
        }

        @Override
        public boolean onLongClick(final View view) {
            // Show a popup to request advantage/disadvantage
            ArrayList<OptionsPopup.Option> options = new ArrayList<>();
            options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp,0));
            options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp,1));
            OptionsPopup popup = new OptionsPopup(MainActivity.getInstance(), options, new OptionsPopup.OptionListener() {
                @Override
                public void onOptionSelected(OptionsPopup.Option option) {
                    // Any id other than 0 or 1 rolls nothing.
                    if (option.id == 0) {
                        String name = ability.getNameOrNone() + " Modifier";
                        DiceRoll.showCheckWithMode(view, name,
                                character.getModifier(ability), DiceRoll.AdvantageState.ADVANTAGE);

                    } else if (option.id == 1) {
                        String name = ability.getNameOrNone() + " Modifier";
                        DiceRoll.showCheckWithMode(view, name,
                                character.getModifier(ability), DiceRoll.AdvantageState.DISADVANTAGE);

                    }
                }
            });
            popup.showAuto(view);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.fragment_main_stats_ability, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // The argument must hold a Stats.Ability under "ability"; the view lookups below run
            // only when arguments exist.
            ability = (Stats.Ability) args.get("ability");
            nameView = thisView.findViewById(R.id.name);
            scoreView = thisView.findViewById(R.id.score);
            modView = thisView.findViewById(R.id.mod);
            saveView = thisView.findViewById(R.id.save);
            arrowView = thisView.findViewById(R.id.arrow);
        }
        return thisView;
    }

    public void updateValues() {
        Character pc = AppManager.character;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // On screens with density below 2 the abbreviation is shown, so the label fits in less
        // space.
        nameView.setText(dm.density < 2 ? ability.getAbbreviation() : ability.getNameOrNone());
        scoreView.setText(pc.getScore(ability).toString());
        modView.setText(UiUtils.signedString(pc.getModifier(ability)));
        saveView.setText(UiUtils.signedString(pc.getSavingThrow(ability)));

        // The arrow icon marks disadvantage on this saving throw and collapses (GONE) otherwise.
        if (pc.hasDisadvantageOnSaves(ability)) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Character pc = AppManager.character;
        // With no loaded character no listeners are attached, so the values do nothing when
        // tapped.
        if (pc != null) {
            modView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiceRoll.showCheck(view, ability.getNameOrNone() + " Modifier", pc.getModifier(ability));
                }
            });
            modView.setOnLongClickListener(new ModifierLongClick(pc));
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Applies the character's disadvantage on this save automatically; the
                    // long-press popup is the way to pick another mode.
                    DiceRoll.AdvantageState rollMode = pc.hasDisadvantageOnSaves(ability) ? DiceRoll.AdvantageState.DISADVANTAGE : DiceRoll.AdvantageState.NORMAL;
                    DiceRoll.showCheckWithMode(view, ability.getNameOrNone() + " Saving Throw", pc.getSavingThrow(ability), rollMode);
                }
            });
            saveView.setOnLongClickListener(new SaveLongClick(pc));
        }
    }
}

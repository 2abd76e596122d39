/*
 * Builds the abilities page by adding a child fragment for each ability score, each ability check
 * and each skill into fixed container views. onStartUi and onResume then refresh them all from
 * AppManager.character. Three lists keep references to the child fragments so that refreshes can
 * reach them. The page has two tips that the user can discard: discarding one consumes its use and
 * asks MainActivity to refresh tips, and refreshTips decides which tip is visible. The
 * ability-check section is shown only when the character has Jack of All Trades.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.TipView;

import java.util.ArrayList;

public class MainStatsFragment extends BaseItemFragment {
    private ArrayList<SkillStatFragment> skillFragments;
    private ArrayList<SkillStatFragment> abilityCheckFragments;
    private ArrayList<AbilityFragment> abilityFragments;
    private View abilityChecksSection;
    private TipView rollTip, disadvantageTip;

    @Override
    public int getIconResId() {
        return R.drawable.ic_abilities;
    }

    public MainStatsFragment() {
    }

    /**
     * These arrays are indexed by enum ordinal, so their order must match the declaration order of
     * Stats.Ability and Stats.Skill. Otherwise a fragment lands in the wrong slot, or an ordinal
     * past the end throws.
     */
    private static final int[] abilityIds = {R.id.ability_str, R.id.ability_dex, R.id.ability_con, R.id.ability_int, R.id.ability_wis, R.id.ability_cha};
    private static final int[] checkIds = {R.id.check_str, R.id.check_dex, R.id.check_con, R.id.check_int, R.id.check_wis, R.id.check_cha};
    private static final int[] skillIds = {R.id.skill_acrobatics, R.id.skill_animal, R.id.skill_arcana, R.id.skill_athletics, R.id.skill_deception, R.id.skill_history, R.id.skill_insight, R.id.skill_intimidation, R.id.skill_investigation, R.id.skill_medicine, R.id.skill_nature, R.id.skill_perception, R.id.skill_performance, R.id.skill_persuasion, R.id.skill_religion, R.id.skill_sleight, R.id.skill_stealth, R.id.skill_survival};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_stats, container, false);
        // The lists are rebuilt on each view creation, so they only ever hold the fragments for
        // the current view.
        abilityFragments = new ArrayList<>();
        abilityCheckFragments = new ArrayList<>();
        skillFragments = new ArrayList<>();
        abilityChecksSection = view.findViewById(R.id.section_ability_checks);
        for (Stats.Ability ability : Stats.Ability.all()) {
            Bundle args = new Bundle();
            args.putSerializable("ability", ability);
            AbilityFragment f = new AbilityFragment();
            f.setArguments(args);
            abilityFragments.add(f);
            // Each child gets its own committed transaction. commit() runs asynchronously, so the
            // child views may not exist yet when this method returns; values are filled in later
            // by onStartUi.
            androidx.fragment.app.FragmentTransaction abilityTransaction = getChildFragmentManager().beginTransaction();
            abilityTransaction.add(abilityIds[ability.ordinal()], f);
            abilityTransaction.commit();
        }
        // These fragments get only an "ability" argument, so SkillStatFragment takes its
        // ability-check branch.
        for (Stats.Ability ability : Stats.Ability.all()) {
            Bundle args = new Bundle();
            args.putSerializable("ability", ability);
            SkillStatFragment f = new SkillStatFragment();
            f.setArguments(args);
            abilityCheckFragments.add(f);
            androidx.fragment.app.FragmentTransaction abilityTransaction = getChildFragmentManager().beginTransaction();
            abilityTransaction.add(checkIds[ability.ordinal()], f);
            abilityTransaction.commit();
        }
        for (Stats.Skill sk : Stats.Skill.values()) {
            Bundle args = new Bundle();
            args.putSerializable("skill", sk);
            // INVALID is passed explicitly so SkillStatFragment takes its skill branch instead of
            // its ability branch.
            args.putSerializable("ability", Stats.Ability.INVALID);
            SkillStatFragment f = new SkillStatFragment();
            f.setArguments(args);
            skillFragments.add(f);
            androidx.fragment.app.FragmentTransaction skillTransaction = getChildFragmentManager().beginTransaction();
            skillTransaction.add(skillIds[sk.ordinal()], f);
            skillTransaction.commit();
        }

        rollTip = view.findViewById(R.id.tip_roll);
        rollTip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // "Keep" has no listener and just closes the dialog. Only "Discard" uses
                        // up the tip.
                        new AlertDialog.Builder(getContext())
                                .setMessage("Are you sure you want to discard this tip?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppManager.consumeUse("tip_roll", true);
                                        MainActivity.getInstance().refreshTips();
                                    }
                                })
                                .create().show();
                    }
                });
        disadvantageTip = view.findViewById(R.id.tip_disadvantage);
        disadvantageTip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getContext())
                                .setMessage("Are you sure you want to discard this tip?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppManager.consumeUse("tip_disadvantage", true);
                                        MainActivity.getInstance().refreshTips();
                                    }
                                })
                                .create().show();
                    }
                });
        return view;
    }

    @Override
    public void onStartUi() {
        super.onStartUi();
        Character c = AppManager.character;
        // With no character loaded the views are left unchanged. This guard matters because
        // SkillStatFragment.updateText does not check for null itself.
        if (c == null) return;
        // Ability checks are listed separately only for characters with JACK_OF_ALL_TRADES.
        abilityChecksSection.setVisibility(c.hasFeature(Character.CharacterFeature.JACK_OF_ALL_TRADES) ? View.VISIBLE : View.GONE);
        for (AbilityFragment f : abilityFragments) {
            f.updateValues();
        }
        for (SkillStatFragment f : abilityCheckFragments) {
            f.updateText();
        }
        for (SkillStatFragment f : skillFragments) {
            f.updateText();
        }
        refreshTips();  // Update tips.
    }

    @Override
    public void refreshTips() {
        Character c = AppManager.character;
        if (c == null) return;
        // The roll tip stays visible for as long as it has uses left.
        Boolean tip_roll = AppManager.hasUsesLeft("tip_roll");
        // Only show "tip_disadvantage" while "tip_roll" is not shown.
        Boolean tip_disadvantage = (!tip_roll &&
                (((c.getArmor() != null) && c.getArmor().stealth) || (c.exhaustion >= 1)) &&
                AppManager.hasUsesLeft("tip_disadvantage"));
        // For example, a character with exhaustion 1, no remaining roll-tip uses and
        // disadvantage-tip uses left sees only the disadvantage tip.
        rollTip.setVisibility(tip_roll ? View.VISIBLE : View.GONE);
        disadvantageTip.setVisibility(tip_disadvantage ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs onStartUi so that changes made on other screens show up when this fragment
        // returns.
        onStartUi();
    }
}

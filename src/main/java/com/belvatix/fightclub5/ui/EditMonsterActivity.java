/*
 * Lets the user edit the creature held in the shared AppManager.monster, binding each stat, text
 * field, list and picture on the screen to a field of that object. initViews looks up the views
 * and builds the list adapters and their handlers, and it must run before updateViews, which
 * copies the monster into the views and attaches the add and portrait listeners. saveData copies
 * the views back, clamps hit points, checks that a name is present and on commit may add a copy to
 * the data manager. Saving throws and skills are edited in place through number dialogs. Traits,
 * actions, reactions and legendary actions are handed to EditMonsterActionActivity through
 * AppManager.action and come back through onActivityResult, keyed by request code. The monster
 * also survives recreation under the "OBJECT" bundle key.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every handler reads and writes AppManager.monster directly rather than a copy kept here, so the
 * views and the monster only agree after updateViews has filled the views or saveData has read
 * them back.
 */
public class EditMonsterActivity extends BaseEditActivity {
    /**
     * Text boxes whose inner text view is filled in updateViews and read back in saveData; acBox,
     * hpBox and passiveBox hold numbers that saveData parses with fallback values, and
     * initiativeBox is looked up but neither filled nor read here.
     */
    private EditBoxText labelBox;
    private EditBoxText nameBox;
    private EditBoxText typeBox;
    private EditBoxText alignmentBox;
    private EditBoxText acBox;
    private EditBoxText armorBox;
    private EditBoxText hpBox;
    private EditBoxText speedBox;
    private EditBoxText initiativeBox;
    private EditBoxText vulnerableBox;
    private EditBoxText resistBox;
    private EditBoxText immuneBox;
    private EditBoxText conditionImmuneBox;
    private EditBoxText sensesBox;
    private EditBoxText passiveBox;
    private EditBoxText languagesBox;
    private EditBoxText textBox;
    /**
     * The six ability spinners list "1" to "50", so a score maps to position score - 1, while
     * challengeSpinner lists a blank entry followed by ratings offset by 4.
     */
    private EditBoxSpinner sizeSpinner;
    private EditBoxSpinner strengthSpinner;
    private EditBoxSpinner dexteritySpinner;
    private EditBoxSpinner constitutionSpinner;
    private EditBoxSpinner intelligenceSpinner;
    private EditBoxSpinner wisdomSpinner;
    private EditBoxSpinner charismaSpinner;
    private EditBoxSpinner challengeSpinner;
    /**
     * hitDiceSelect opens the dice calculator; the add buttons open a picker dialog for saves and
     * skills or EditMonsterActionActivity for the four action lists.
     */
    private EditBoxSelect addSaveButton;
    private EditBoxSelect addSkillButton;
    private EditBoxSelect hitDiceSelect;
    private EditBoxSelect addTraitButton;
    private EditBoxSelect addActionButton;
    private EditBoxSelect addReactionButton;
    private EditBoxSelect addLegendaryButton;
    /**
     * savesAdapter and skillsAdapter are refilled and re-sorted by refreshSavingThrows and
     * refreshSkills, while the other four are given the monster's own action lists and reorder
     * them by drag.
     */
    private EditableListAdapter savesAdapter;
    private EditableListAdapter skillsAdapter;
    private EditableListAdapter traitsAdapter;
    private EditableListAdapter actionsAdapter;
    private EditableListAdapter reactionsAdapter;
    private EditableListAdapter legendaryAdapter;
    /**
     * Tapping the frame picks a new portrait and a long press deletes it; portraitImage is hidden
     * when the monster has no image.
     */
    private View portraitFrame;
    private ImageView portraitImage;
    /**
     * Indexed like Monster.Environment.fromIndex, so checkbox i shows and sets the bit of
     * environment i in monster.environments.
     */
    private CheckBox[] environmentChecks = new CheckBox[Monster.Environment.getCount()];

    /**
     * Shows a number dialog prefilled with the current modifier of this saving throw, which is
     * edited in place since it is the same object held in monster.savingThrows.
     */
    private void showSavingThrowEditor(final Monster.SavingThrow savingThrow) {
        //create the alert box
        View inputView = LayoutInflater.from(this).inflate(R.layout.alert_input_number, null);
        final EditText modifierInput = inputView.findViewById(R.id.input_number);
        modifierInput.setText(savingThrow.modifier.toString());
        modifierInput.requestFocus();
        new AlertDialog.Builder(this).setTitle(savingThrow.ability.getNameOrNone() + " Saving Throw Bonus").setView(inputView)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // An empty box on Done leaves the modifier untouched, and Cancel does
                        // nothing, so a throw just added keeps the default it was created with.
                        String input = modifierInput.getText().toString();
                        if (!input.isEmpty()) {
                            savingThrow.modifier = UiUtils.parseIntOrZero(input);
                            // Re-sorts and rebinds the list so the row text shows the new
                            // modifier.
                            refreshSavingThrows();
                        }
                    } //onClick
                    }).setNegativeButton("Cancel", null).create().show();
    } //showSavingThrowEditor

    /**
     * Same dialog as for saving throws, but writes to a skill bonus held in monster.skills and
     * refreshes the skills list.
     */
    private void showSkillBonusEditor(final Monster.SkillBonus skillBonus) {
        //create the alert box
        View inputView = LayoutInflater.from(this).inflate(R.layout.alert_input_number, null);
        final EditText modifierInput = inputView.findViewById(R.id.input_number);
        modifierInput.setText(skillBonus.modifier.toString());
        modifierInput.requestFocus();
        new AlertDialog.Builder(this).setTitle(skillBonus.skill.getDisplayName() + " Bonus").setView(inputView)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        String input = modifierInput.getText().toString();
                        if (!input.isEmpty()) {
                            skillBonus.modifier = UiUtils.parseIntOrZero(input);
                            refreshSkills();
                        }
                    } //onClick
                }).setNegativeButton("Cancel", null).create().show();
    } //showSkillBonusEditor

    /**
     * Sorts monster.savingThrows in place by ability declaration order, so rows always appear in a
     * fixed ability order whatever order they were added in, then rebinds the adapter and toggles
     * the add button.
     */
    private void refreshSavingThrows() {
        Collections.sort(AppManager.monster.savingThrows, new Comparator<Monster.SavingThrow>() {
            @Override
            public int compare(Monster.SavingThrow lhs, Monster.SavingThrow rhs) {
                // Compares enum ordinals as boxed integers, giving ascending order; two throws of
                // the same ability would compare equal and keep their order since Collections.sort
                // is stable.
                return Integer.valueOf(lhs.ability.ordinal()).compareTo(Integer.valueOf(rhs.ability.ordinal()));
            } //compare
        });
        // The adapter is given the monster's list itself, so any later change to
        // monster.savingThrows must be followed by this refresh to redraw.
        savesAdapter.setItems(AppManager.monster.savingThrows);
        EditBoxSelect addSaving = findViewById(R.id.add_save);
        // The add button hides once the list holds as many entries as Stats.Ability.countNamed()
        // returns, since the add dialog then would have no ability left to offer.
        addSaving.setVisibility(AppManager.monster.savingThrows.size() <Stats.Ability.countNamed() ? View.VISIBLE : View.GONE);
    } //refreshSavingThrows

    /**
     * Same steps as refreshSavingThrows for skill bonuses, ordered by Stats.Skill ordinal and
     * hiding the add button once every value of Stats.Skill.count() is used.
     */
    private void refreshSkills() {
        Collections.sort(AppManager.monster.skills, new Comparator<Monster.SkillBonus>() {
            @Override
            public int compare(Monster.SkillBonus lhs, Monster.SkillBonus rhs) {
                return Integer.valueOf(lhs.skill.ordinal()).compareTo(Integer.valueOf(rhs.skill.ordinal()));
            } //compare
        });
        skillsAdapter.setItems(AppManager.monster.skills);
        EditBoxSelect addSkill = findViewById(R.id.add_skill);
        addSkill.setVisibility(AppManager.monster.skills.size() <Stats.Skill.count() ? View.VISIBLE : View.GONE);
    } //refreshSkills

    /**
     * Title used when the launching intent supplies none.
     */
    @Override
    protected String getDefaultTitle() {
        return "Creature";
    } //getDefaultTitle

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_monster;
    } //getLayoutResId

    /**
     * Runs the one-time setup; with no monster to edit the screen reports RESULT_CANCELED and
     * closes instead of binding any view.
     */
    @Override
    protected void initViews() {
        if (AppManager.monster == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            labelBox = findViewById(R.id.input_label);
            nameBox = findViewById(R.id.input_name);
            typeBox = findViewById(R.id.input_type);
            alignmentBox = findViewById(R.id.input_alignment);
            acBox = findViewById(R.id.input_ac);
            armorBox = findViewById(R.id.input_armor);
            hpBox = findViewById(R.id.input_hp);
            speedBox = findViewById(R.id.input_speed);
            initiativeBox = findViewById(R.id.input_init);
            vulnerableBox = findViewById(R.id.input_vulnerable);
            resistBox = findViewById(R.id.input_resist);
            immuneBox = findViewById(R.id.input_immune);
            conditionImmuneBox = findViewById(R.id.input_conditionImmune);
            sensesBox = findViewById(R.id.input_senses);
            passiveBox = findViewById(R.id.input_passive);
            languagesBox = findViewById(R.id.input_languages);
            textBox = findViewById(R.id.input_text);
            // Holds one checkbox id per environment in Monster.Environment index order; the loop
            // below reads it by that index, so its length and order must follow
            // Monster.Environment.
            int[] checkIds = new int[]{R.id.input_env_arctic, R.id.input_env_coastal, R.id.input_env_desert,
                    R.id.input_env_forest, R.id.input_env_grass, R.id.input_env_hill, R.id.input_env_mountain,
                    R.id.input_env_swamp, R.id.input_env_underdark, R.id.input_env_underwater, R.id.input_env_urban};
            for (int i = 0; i < Monster.Environment.getCount(); i++) {
                environmentChecks[i] = findViewById(checkIds[i]);
            } //for
            // Entries edited from the compendium have no per-instance label, so that section is
            // hidden.
            if (isCompendium) {
                findViewById(R.id.section_label).setVisibility(View.GONE);
            } //if
            portraitFrame = findViewById(R.id.input_portrait);
            portraitImage = findViewById(R.id.portrait);
            hitDiceSelect = findViewById(R.id.input_hd);
            // Hit dice are not typed into a text box; they are edited as a dice formula in the
            // calculator panel and written straight into monster.hitDice.
            hitDiceSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the soft keyboard first so it does not cover the calculator panel.
                    hideKeyboard();
                    CalculatorPanel.showWithExpression(view, "Hit Dice", CalculatorPanel.InputMode.INPUT_FORMULA, AppManager.monster.hitDice, null, new CalculatorPanel.ResultListener() {
                        @Override
                        public void onResult(DiceExpression.RollResult result, DiceExpression expr) {
                            // Stores the raw expression text and shows its display form; saveData
                            // never reads this view, since the value is already on the monster.
                            AppManager.monster.hitDice = expr.getText();
                            hitDiceSelect.setText(DiceExpression.toDisplay(AppManager.monster.hitDice));
                        } //onResult
                    });
                } //onClick
            }); //onClickListener
            sizeSpinner = findViewById(R.id.input_size);
            strengthSpinner = findViewById(R.id.input_str);
            dexteritySpinner = findViewById(R.id.input_dex);
            constitutionSpinner = findViewById(R.id.input_con);
            intelligenceSpinner = findViewById(R.id.input_int);
            wisdomSpinner = findViewById(R.id.input_wis);
            charismaSpinner = findViewById(R.id.input_cha);
            challengeSpinner = findViewById(R.id.input_cr);
            // Ability score choices "1" to "50": position 0 is score 1 and position 49 is score
            // 50.
            String[] values = new String[50];
            for (int i = 0; i < 50; i++) {
                values[i] = Integer.toString(i + 1);
            } //for
            //index i holds challenge rank i - 4, index 0 is blank
            String[] crValues = new String[35];
            crValues[0] = " ";
            for (int i = 1; i < 35; i++) {
                // Index 1 holds rating -3 and index 34 rating 30; for example a monster with
                // challengeRating 5 is shown at position 9, and saveData turns position 9 back
                // into 9 - 4 = 5.
                crValues[i] = Monster.formatChallengeRating(i - 4);
            } //crValues

            // Size choices come from Stats.Size.getFullNames(), and both updateViews (ordinal) and
            // saveData (fromIndex) rely on that list following the same order.
            UiUtils.setupSpinnerAdapter(this, sizeSpinner.spinner, Stats.Size.getFullNames(), 0);
            UiUtils.setupSpinnerAdapter(this, strengthSpinner.spinner, values, 0);
            UiUtils.setupSpinnerAdapter(this, dexteritySpinner.spinner, values, 0);
            UiUtils.setupSpinnerAdapter(this, constitutionSpinner.spinner, values, 0);
            UiUtils.setupSpinnerAdapter(this, intelligenceSpinner.spinner, values, 0);
            UiUtils.setupSpinnerAdapter(this, wisdomSpinner.spinner, values, 0);
            UiUtils.setupSpinnerAdapter(this, charismaSpinner.spinner, values, 0);
            UiUtils.setupSpinnerAdapter(this, challengeSpinner.spinner, crValues, 0);

            //setup the saving throw entry UI
            addSaveButton = findViewById(R.id.add_save);
            // Offers only abilities that have no saving throw yet, in the order of
            // Stats.Ability.all(), so the same ability cannot be added twice.
            addSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //get the list of unassigned saving throws
                    ArrayList<CharSequence> availSaves = new ArrayList<>();
                    for (Stats.Ability ability : Stats.Ability.all()) {
                        if (AppManager.monster.getSavingThrow(ability) == null) {
                            availSaves.add(ability.getNameOrNone());
                        } //if
                    } //for
                    // With nothing left to add no dialog is shown; refreshSavingThrows normally
                    // hides the button before this can happen.
                    if (availSaves.size() > 0) {
                        CharSequence[] saves = availSaves.toArray(new CharSequence[availSaves.size()]);
                        new AlertDialog.Builder(EditMonsterActivity.this).setTitle("Select Ability").setSingleChoiceItems(saves, 0, null)
                                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        ListView choices = ((AlertDialog) dialog).getListView();
                                        // The first entry is preselected, so
                                        // getCheckedItemPosition has a row to return when Select
                                        // is pressed without a change.
                                        String value = (String) (choices.getAdapter().getItem(choices.getCheckedItemPosition()));
                                        Stats.Ability ability = Stats.Ability.fromName(value);
                                        // The chosen display name is mapped back to an ability,
                                        // and a name that does not map is ignored without adding
                                        // anything.
                                        if (ability != Stats.Ability.INVALID) {
                                            // The starting bonus is the monster's ability modifier
                                            // plus its proficiency bonus, which the user can then
                                            // change in the editor dialog.
                                            Monster.SavingThrow savingThrow = new Monster.SavingThrow(ability,
                                                    AppManager.monster.getModifier(ability) + AppManager.monster.getProficiencyBonus());
                                            AppManager.monster.savingThrows.add(savingThrow);
                                            // The throw is already in the list when the editor
                                            // opens, and refreshSavingThrows runs at once so the
                                            // new row appears behind the dialog with its default
                                            // value.
                                            showSavingThrowEditor(savingThrow);
                                            refreshSavingThrows();
                                        } //if
                                    } //onClick
                                }).create().show();
                    } //if
                } //onClick
            }); //setOnClickListener

            //setup the saves list editor
            savesAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
                @Override
                public void onItemBound(EditBoxSelect view, Object item) {
                    // Row text is the ability name followed by the modifier as a signed string.
                    if (item instanceof Monster.SavingThrow) {
                        Monster.SavingThrow savingThrow = (Monster.SavingThrow) item;
                        view.setText(savingThrow.ability.getNameOrNone() + " " + UiUtils.signedString(savingThrow.modifier));
                    } //if
                } //onItemBound

                @Override
                public boolean onItemClick(EditBoxSelect view, Object item) {
                    // Returning true tells the adapter the click was handled; any other item type
                    // returns false.
                    if (item instanceof Monster.SavingThrow) {
                        showSavingThrowEditor((Monster.SavingThrow) item);
                        return true;
                    } else return false;
                } //onItemClick

                @Override
                public void onItemButtonClick(EditBoxSelect view, Object item, int position) {
                    // Guards against a stale adapter position beyond the current list before the
                    // item is read.
                    if (position < 0 || position >= AppManager.monster.savingThrows.size()) return;
                    final Monster.SavingThrow savingThrow = AppManager.monster.savingThrows.get(position);
                    // "Keep" is the positive button and does nothing; only the negative "Delete"
                    // button removes the item.
                    new AlertDialog.Builder(EditMonsterActivity.this).setMessage("Are you sure you want to delete this saving throw?")
                            .setPositiveButton("Keep", null).setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Finds the throw again by identity when deletion is confirmed,
                            // because the list may have been re-sorted or changed since the dialog
                            // opened, making the original position wrong.
                            int position = AppManager.monster.savingThrows.indexOf(savingThrow);
                            if (position >= 0 && position < AppManager.monster.savingThrows.size()) {
                                AppManager.monster.savingThrows.remove(position);
                                refreshSavingThrows();
                            }
                        } //onClick
                    }).create().show();
                } //onItemButtonClick

                @Override
                public boolean isDragEnabled() {
                    return true;
                } //isDragEnabled

                // Left empty because refreshSavingThrows always re-sorts this list by ability
                // order.
                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                }
            });
            // A vertical list bound to the saves adapter, with a fixed bottom gap under each row.
            RecyclerView savesList = findViewById(R.id.saves_list);
            savesList.setLayoutManager(new LinearLayoutManager(baseContext));
            savesList.setAdapter(savesAdapter);
            savesList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Sets the gap below every row to the editor_vertical_gap dimension, rounded
                    // to whole pixels.
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                } //getItemOffsets
            });

            //setup the skill entry UI
            addSkillButton = findViewById(R.id.add_skill);
            // Lists only skills without a bonus yet, in Stats.Skill declaration order, so each
            // skill appears at most once.
            addSkillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //get the list of unassigned skills
                    ArrayList<CharSequence> availSkills = new ArrayList<>();
                    for (Stats.Skill skill : Stats.Skill.values()) {
                        if (AppManager.monster.getSkill(skill) == null) {
                            availSkills.add(skill.getDisplayName());
                        } //if
                    } //for
                    if (availSkills.size() > 0) {
                        CharSequence[] skills = availSkills.toArray(new CharSequence[availSkills.size()]);
                        new AlertDialog.Builder(EditMonsterActivity.this).setTitle("Select Skill").setSingleChoiceItems(skills, 0, null)
                                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        ListView choices = ((AlertDialog) dialog).getListView();
                                        String value = (String) (choices.getAdapter().getItem(choices.getCheckedItemPosition()));
                                        // The chosen display name is turned back into a skill,
                                        // whose governing ability supplies the modifier for the
                                        // default bonus.
                                        Stats.Skill skill = Stats.Skill.fromName(value);
                                        // The default bonus is the modifier of the skill's ability
                                        // plus the proficiency bonus, and the editor then opens on
                                        // that value.
                                        Monster.SkillBonus skillBonus = new Monster.SkillBonus(skill,
                                                AppManager.monster.getModifier(skill.getAbility()) + AppManager.monster.getProficiencyBonus());
                                        AppManager.monster.skills.add(skillBonus);
                                        showSkillBonusEditor(skillBonus);
                                        refreshSkills();

                                    } //onClick
                                }).create().show();
                    } //if
                } //onClick
            }); //setOnClickListener

            //setup the skills list editor
            skillsAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
                @Override
                public void onItemBound(EditBoxSelect view, Object item) {
                    if (item instanceof Monster.SkillBonus) {
                        Monster.SkillBonus skillBonus = (Monster.SkillBonus) item;
                        // Row text is the skill's display name followed by the signed modifier.
                        view.setText(skillBonus.skill.getDisplayName() + " " + UiUtils.signedString(skillBonus.modifier));
                    } //if
                } //onItemBound

                @Override
                public boolean onItemClick(EditBoxSelect view, Object item) {
                    if (item instanceof Monster.SkillBonus) {
                        showSkillBonusEditor((Monster.SkillBonus) item);
                        return true;
                    } else return false;
                } //onItemClick

                @Override
                public void onItemButtonClick(EditBoxSelect view, Object item, int position) {
                    // Same stale-position guard and confirm dialog as for saving throws, applied
                    // to monster.skills.
                    if (position < 0 || position >= AppManager.monster.skills.size()) return;
                    final Monster.SkillBonus skillBonus = AppManager.monster.skills.get(position);
                    new AlertDialog.Builder(EditMonsterActivity.this).setMessage("Are you sure you want to delete this skill?")
                            .setPositiveButton("Keep", null).setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Looks the bonus up again by identity at confirm time, since the
                            // sorted list may have shifted since the dialog opened.
                            int position = AppManager.monster.skills.indexOf(skillBonus);
                            if (position >= 0 && position < AppManager.monster.skills.size()) {
                                AppManager.monster.skills.remove(position);
                                refreshSkills();
                            }
                        } //onClick
                    }).create().show();
                } //onItemButtonClick

                @Override
                public boolean isDragEnabled() {
                    return true;
                } //isDragEnabled

                // Left empty because refreshSkills orders this list by skill ordinal.
                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                }
            });
            RecyclerView skillsList = findViewById(R.id.skills_list);
            skillsList.setLayoutManager(new LinearLayoutManager(baseContext));
            skillsList.setAdapter(skillsAdapter);
            skillsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                } //getItemOffsets
            });

            //setup the trait entry UI
            addTraitButton = findViewById(R.id.add_feature);

            //setup the features list editor
            traitsAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
                @Override
                public void onItemBound(EditBoxSelect view, Object item) {
                    // Trait rows show only the action's name.
                    if (item instanceof Monster.Action) {
                        Monster.Action action = (Monster.Action) item;
                        view.setText(action.name);
                    } //if
                } //onItemBound

                @Override
                public boolean onItemClick(EditBoxSelect view, Object item) {
                    // Hands the tapped trait to EditMonsterActionActivity through
                    // AppManager.setAction under request code 1000; onActivityResult commits on
                    // RESULT_OK and clears the shared action on any result.
                    if (item instanceof Monster.Action) {
                        AppManager.setAction((Monster.Action) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                        intent.putExtra("TITLE", "Trait");
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1000);
                        return true;
                    } else return false;
                } //onItemClick

                @Override
                public void onItemButtonClick(EditBoxSelect view, Object item, int position) {
                    // Bounds check against monster.traits, since the adapter position may be out
                    // of date.
                    if (position < 0 || position >= AppManager.monster.traits.size()) return;
                    final Monster.Action action = AppManager.monster.traits.get(position);
                    new AlertDialog.Builder(EditMonsterActivity.this).setMessage("Are you sure you want to delete this trait?")
                            .setPositiveButton("Keep", null).setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The trait is found again by identity when deletion is confirmed, so
                            // a drag done while the dialog was open still removes the right row.
                            int position = AppManager.monster.traits.indexOf(action);
                            if (position >= 0 && position < AppManager.monster.traits.size()) {
                                AppManager.monster.traits.remove(position);
                                // notifyItemRemoved touches only the removed row, keeping the manual
                                // order instead of rebuilding the list.
                                traitsAdapter.notifyItemRemoved(position);
                            }
                        } //onClick
                    }).create().show();
                } //onItemButtonClick

                @Override
                public boolean isDragEnabled() {
                    return true;
                } //isDragEnabled

                // Keeps monster.traits in the order the drag shows by bubbling the moved item one
                // step at a time; moving from 1 to 3 swaps (1,2) then (2,3), so the item ends at 3
                // and the old items at 2 and 3 move up to 1 and 2.
                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                    if (fromPosition < toPosition) { //moved down the list
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(AppManager.monster.traits, i, i + 1);
                        } //for
                    } else { //moved up the list
                        // Moving up from 3 to 1 swaps (3,2) then (2,1), so the item lands at 1 and
                        // the items in between shift down by one.
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(AppManager.monster.traits, i, i - 1);
                        } //for
                    } //else
                } //onItemMoved
            });
            RecyclerView traitsList = findViewById(R.id.traits_list);
            traitsList.setLayoutManager(new LinearLayoutManager(baseContext));
            traitsList.setAdapter(traitsAdapter);
            traitsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                } //getItemOffsets
            });
            // Drag and swipe are attached to the traits list. Its onItemMoved keeps monster.traits in
            // step with each drag.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new DragSwipeCallback(traitsAdapter));
            // Lets the user drag rows of the traits list; DragSwipeCallback reports the moves to
            // the adapter, which calls onItemMoved above.
            itemTouchHelper.attachToRecyclerView(traitsList);

            //setup the action entry UI
            addActionButton = findViewById(R.id.add_action);

            //setup the actions list editor
            actionsAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
                @Override
                public void onItemBound(EditBoxSelect view, Object item) {
                    if (item instanceof Monster.Action) {
                        Monster.Action action = (Monster.Action) item;
                        view.setText(action.name);
                    } //if
                } //onItemBound

                @Override
                public boolean onItemClick(EditBoxSelect view, Object item) {
                    // Opens the tapped action in EditMonsterActionActivity titled "Action",
                    // sharing request code 1000 with the other existing-item editors.
                    if (item instanceof Monster.Action) {
                        AppManager.setAction((Monster.Action) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                        intent.putExtra("TITLE", "Action");
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1000);
                        return true;
                    } else return false;
                } //onItemClick

                @Override
                public void onItemButtonClick(EditBoxSelect view, Object item, int position) {
                    // Rejects stale positions before reading monster.actions.
                    if (position < 0 || position >= AppManager.monster.actions.size()) return;
                    final Monster.Action action = AppManager.monster.actions.get(position);
                    new AlertDialog.Builder(EditMonsterActivity.this).setMessage("Are you sure you want to delete this action?")
                            .setPositiveButton("Keep", null).setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Resolves the action by identity at confirm time and notifies only
                            // the removed row.
                            int position = AppManager.monster.actions.indexOf(action);
                            if (position >= 0 && position < AppManager.monster.actions.size()) {
                                AppManager.monster.actions.remove(position);
                                actionsAdapter.notifyItemRemoved(position);
                            }
                        } //onClick
                    }).create().show();
                } //onItemButtonClick

                @Override
                public boolean isDragEnabled() {
                    return true;
                } //isDragEnabled

                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                    // Same step-by-step swaps as the traits list, applied to monster.actions so
                    // list and screen keep one order.
                    if (fromPosition < toPosition) { //moved down the list
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(AppManager.monster.actions, i, i + 1);
                        } //for
                    } else { //moved up the list
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(AppManager.monster.actions, i, i - 1);
                        } //for
                    } //else
                } //onItemMoved
            });
            RecyclerView actionsList = findViewById(R.id.actions_list);
            actionsList.setLayoutManager(new LinearLayoutManager(baseContext));
            actionsList.setAdapter(actionsAdapter);
            actionsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                } //getItemOffsets
            });
            // The same local helper variable is reused, each time attaching a new drag helper to
            // its own list and adapter.
            itemTouchHelper = new ItemTouchHelper(new DragSwipeCallback(actionsAdapter));
            itemTouchHelper.attachToRecyclerView(actionsList);

            //setup the reaction entry UI
            addReactionButton = findViewById(R.id.add_reaction);

            //setup the reactions list editor
            reactionsAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
                @Override
                public void onItemBound(EditBoxSelect view, Object item) {
                    if (item instanceof Monster.Action) {
                        Monster.Action action = (Monster.Action) item;
                        view.setText(action.name);
                    } //if
                } //onItemBound

                @Override
                public boolean onItemClick(EditBoxSelect view, Object item) {
                    if (item instanceof Monster.Action) {
                        // Opens the tapped reaction for editing under request code 1000, passed
                        // through AppManager.setAction.
                        AppManager.setAction((Monster.Action) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                        intent.putExtra("TITLE", "Reaction");
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1000);
                        return true;
                    } else return false;
                } //onItemClick

                @Override
                public void onItemButtonClick(EditBoxSelect view, Object item, int position) {
                    // Rejects stale positions before reading monster.reactions.
                    if (position < 0 || position >= AppManager.monster.reactions.size()) return;
                    final Monster.Action action = AppManager.monster.reactions.get(position);
                    new AlertDialog.Builder(EditMonsterActivity.this).setMessage("Are you sure you want to delete this reaction?")
                            .setPositiveButton("Keep", null).setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Resolves the reaction again by identity when Delete is pressed, so
                            // an earlier drag cannot make it remove a different row.
                            int position = AppManager.monster.reactions.indexOf(action);
                            if (position >= 0 && position < AppManager.monster.reactions.size()) {
                                AppManager.monster.reactions.remove(position);
                                reactionsAdapter.notifyItemRemoved(position);
                            }
                        } //onClick
                    }).create().show();
                } //onItemButtonClick

                @Override
                public boolean isDragEnabled() {
                    return true;
                } //isDragEnabled

                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                    // Mirrors a drag in monster.reactions by adjacent swaps, down the list for a
                    // larger target and up for a smaller one.
                    if (fromPosition < toPosition) { //moved down the list
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(AppManager.monster.reactions, i, i + 1);
                        } //for
                    } else { //moved up the list
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(AppManager.monster.reactions, i, i - 1);
                        } //for
                    } //else
                } //onItemMoved
            });
            RecyclerView reactionsList = findViewById(R.id.reactions_list);
            reactionsList.setLayoutManager(new LinearLayoutManager(baseContext));
            reactionsList.setAdapter(reactionsAdapter);
            reactionsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                } //getItemOffsets
            });
            // Enables drag on the reactions list through its own helper.
            itemTouchHelper = new ItemTouchHelper(new DragSwipeCallback(reactionsAdapter));
            itemTouchHelper.attachToRecyclerView(reactionsList);

            //setup the legendary action entry UI
            addLegendaryButton = findViewById(R.id.add_legendary);

            //setup the legendary actions list editor
            legendaryAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
                @Override
                public void onItemBound(EditBoxSelect view, Object item) {
                    if (item instanceof Monster.Action) {
                        Monster.Action action = (Monster.Action) item;
                        view.setText(action.name);
                    } //if
                } //onItemBound

                @Override
                public boolean onItemClick(EditBoxSelect view, Object item) {
                    if (item instanceof Monster.Action) {
                        // Opens the tapped legendary action for editing under request code 1000.
                        AppManager.setAction((Monster.Action) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                        intent.putExtra("TITLE", "Legendary Action");
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1000);
                        return true;
                    } else return false;
                } //onItemClick

                @Override
                public void onItemButtonClick(EditBoxSelect view, Object item, int position) {
                    // Rejects stale positions before reading monster.legendaryActions.
                    if (position < 0 || position >= AppManager.monster.legendaryActions.size()) return;
                    final Monster.Action action = AppManager.monster.legendaryActions.get(position);
                    new AlertDialog.Builder(EditMonsterActivity.this).setMessage("Are you sure you want to delete this legendary action?")
                            .setPositiveButton("Keep", null).setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Resolves the legendary action again by identity when deletion is
                            // confirmed.
                            int position = AppManager.monster.legendaryActions.indexOf(action);
                            if (position >= 0 && position < AppManager.monster.legendaryActions.size()) {
                                AppManager.monster.legendaryActions.remove(position);
                                legendaryAdapter.notifyItemRemoved(position);
                            }
                        } //onClick
                    }).create().show();
                } //onItemButtonClick

                @Override
                public boolean isDragEnabled() {
                    return true;
                } //isDragEnabled

                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                    // Mirrors a drag in monster.legendaryActions by adjacent swaps; a move to the
                    // same position runs no swap.
                    if (fromPosition < toPosition) { //moved down the list
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(AppManager.monster.legendaryActions, i, i + 1);
                        } //for
                    } else { //moved up the list
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(AppManager.monster.legendaryActions, i, i - 1);
                        } //for
                    } //else
                } //onItemMoved
            });
            RecyclerView legendaryList = findViewById(R.id.legendary_list);
            legendaryList.setLayoutManager(new LinearLayoutManager(baseContext));
            legendaryList.setAdapter(legendaryAdapter);
            legendaryList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                } //getItemOffsets
            });
            // Enables drag on the legendary actions list, the last of the four draggable lists.
            itemTouchHelper = new ItemTouchHelper(new DragSwipeCallback(legendaryAdapter));
            itemTouchHelper.attachToRecyclerView(legendaryList);
        } //else
    } //initViews

    /**
     * Copies every monster field into the views and attaches the portrait and add listeners; it
     * depends on the fields assigned in initViews, and with no monster it cancels and closes like
     * initViews.
     */
    @Override
    protected void updateViews() {
        if (AppManager.monster == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Each call attaches a new listener, which the tap then detaches, so a second tap does
            // nothing until updateViews runs again.
            portraitFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    // Asks the system to pick from external images of any image type, with request
                    // code 2 handled in onActivityResult.
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 2);
                } //onClick
            });
            // Long press offers deletion only when a picture exists; returning false otherwise
            // leaves the press unconsumed.
            portraitFrame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (AppManager.monster.resources.hasImage()) {
                        new AlertDialog.Builder(EditMonsterActivity.this).setMessage("Are you sure you want to delete this picture?")
                                .setPositiveButton("Keep", null).setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears the image data and resets the id before committing, so
                                // the cleared picture is saved with the monster and the view
                                // refreshed.
                                AppManager.monster.resources.clear();
                                // The file id is reset along with the cleared image before the
                                // change is committed.
                                AppManager.monster.resources.id = 0;
                                commitAndRefresh(true);
                            } //onClick
                        }).create().show();
                        return true;
                    } else return false;
                } //onLongClick
            });
            // Shows the portrait only when the monster has an image; otherwise the image view
            // takes no space.
            if (AppManager.monster.resources.hasImage()) {
                portraitImage.setImageBitmap(AppManager.monster.resources.getBitmap());
                portraitImage.setVisibility(View.VISIBLE);
            } else {
                portraitImage.setVisibility(View.GONE);
            } //else
            labelBox.text.setText(AppManager.monster.label);
            nameBox.text.setText(AppManager.monster.name);
            typeBox.text.setText(AppManager.monster.type);
            alignmentBox.text.setText(AppManager.monster.alignment);
            // Numeric fields are shown as text through toString and parsed back in saveData with
            // fallback values.
            acBox.text.setText(AppManager.monster.armorClass.toString());
            armorBox.text.setText(AppManager.monster.armorType);
            hpBox.text.setText(AppManager.monster.hpMax.toString());
            // Shows the stored dice formula in its display form, which is what the calculator
            // callback also sets.
            hitDiceSelect.setText(DiceExpression.toDisplay(AppManager.monster.hitDice));
            speedBox.text.setText(AppManager.monster.speed);
            vulnerableBox.text.setText(AppManager.monster.vulnerabilities);
            resistBox.text.setText(AppManager.monster.resistances);
            immuneBox.text.setText(AppManager.monster.immunities);
            conditionImmuneBox.text.setText(AppManager.monster.conditionImmunities);
            sensesBox.text.setText(AppManager.monster.senses);
            passiveBox.text.setText(AppManager.monster.passivePerception.toString());
            languagesBox.text.setText(AppManager.monster.languages);
            textBox.text.setText(AppManager.monster.description);
            // The size position is the enum ordinal, which assumes Stats.Size.getFullNames() lists
            // sizes in declaration order.
            sizeSpinner.spinner.setSelection(AppManager.monster.size.ordinal());
            // Score to position is score - 1; a strength of 10 selects position 9, the entry "10".
            strengthSpinner.spinner.setSelection(AppManager.monster.abilityScores[0] - 1);
            dexteritySpinner.spinner.setSelection(AppManager.monster.abilityScores[1] - 1);
            constitutionSpinner.spinner.setSelection(AppManager.monster.abilityScores[2] - 1);
            intelligenceSpinner.spinner.setSelection(AppManager.monster.abilityScores[3] - 1);
            wisdomSpinner.spinner.setSelection(AppManager.monster.abilityScores[4] - 1);
            charismaSpinner.spinner.setSelection(AppManager.monster.abilityScores[5] - 1);
            // Rating to position is rating + 4; rating 0 selects position 4, matching crValues[4]
            // = formatChallengeRating(0).
            challengeSpinner.spinner.setSelection(AppManager.monster.challengeRating + 4);

            // Button labels are set here from string resources rather than in initViews.
            addSaveButton.setText(getResources().getString(R.string.add_save));
            addSkillButton.setText(getResources().getString(R.string.add_skill));
            addTraitButton.setText(getResources().getString(R.string.add_trait));
            // Starts a blank action tied to this monster, opens it as a new trait, and appends it
            // to monster.traits only if the editor returns RESULT_OK under request code 2000.
            addTraitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener detaches itself so a second tap cannot launch a second editor;
                    // updateViews attaches a new one.
                    view.setOnClickListener(null);
                    AppManager.setAction(new Monster.Action());
                    // The new action points back to its monster before the editor opens, and
                    // onActivityResult sets the link again when it appends the action.
                    AppManager.action.monster = AppManager.monster;
                    Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Trait");
                    intent.putExtra("CREATE", true);
                    startActivityForResult(intent, 2000);
                } //onClick
            });
            addActionButton.setText(getResources().getString(R.string.add_action));
            // Same flow for a new action under request code 2001, appended to monster.actions on
            // success.
            addActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setOnClickListener(null);
                    AppManager.setAction(new Monster.Action());
                    AppManager.action.monster = AppManager.monster;
                    Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Action");
                    intent.putExtra("CREATE", true);
                    startActivityForResult(intent, 2001);
                } //onClick
            });
            addReactionButton.setText(getResources().getString(R.string.add_reaction));
            // Same flow for a new reaction under request code 2002, appended to monster.reactions
            // on success.
            addReactionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setOnClickListener(null);
                    AppManager.setAction(new Monster.Action());
                    AppManager.action.monster = AppManager.monster;
                    Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Reaction");
                    intent.putExtra("CREATE", true);
                    startActivityForResult(intent, 2002);
                } //onClick
            });
            addLegendaryButton.setText(getResources().getString(R.string.add_legendary));
            // Same flow for a new legendary action under request code 2003, appended to
            // monster.legendaryActions on success.
            addLegendaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setOnClickListener(null);
                    AppManager.setAction(new Monster.Action());
                    AppManager.action.monster = AppManager.monster;
                    Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Legendary Action");
                    intent.putExtra("CREATE", true);
                    startActivityForResult(intent, 2003);
                } //onClick
            });

            // The adapters receive the monster's own lists, which the onItemMoved swaps and deletes
            // then change directly.
            traitsAdapter.setItems(AppManager.monster.traits);
            actionsAdapter.setItems(AppManager.monster.actions);
            reactionsAdapter.setItems(AppManager.monster.reactions);
            legendaryAdapter.setItems(AppManager.monster.legendaryActions);
            // Each checkbox is ticked when its environment's bit is set in the monster's
            // environments value.
            for (int i = 0; i < Monster.Environment.getCount(); i++) {
                environmentChecks[i].setChecked(Monster.Environment.fromIndex(i).hasEnvironment(AppManager.monster.environments));
            } //for
            // Saves and skills go through their refresh methods so they are sorted and the add
            // buttons shown or hidden before display.
            refreshSavingThrows();
            refreshSkills();
        } //else
    } //updateViews

    /**
     * Brings back the monster saved by saveExtraState under "OBJECT", but only when
     * AppManager.monster is null, so a monster still in memory is kept.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (AppManager.monster == null) {
            AppManager.monster = (Monster) savedInstanceState.getSerializable("OBJECT");
        } //if
    } //restoreState

    /**
     * Reads every view back into the monster, fixes hit points, and returns false with
     * requiredFieldMessage set when the name is empty; with no monster it does nothing and returns
     * true.
     */
    @Override
    protected boolean saveData(boolean commit) {
        if (AppManager.monster != null) {
            // Position to size through fromIndex, the reverse of the ordinal used in updateViews.
            AppManager.monster.size = Stats.Size.fromIndex(sizeSpinner.spinner.getSelectedItemPosition());
            // Position to score is position + 1, so position 9 stores a score of 10.
            AppManager.monster.abilityScores[0] = strengthSpinner.spinner.getSelectedItemPosition() + 1;
            AppManager.monster.abilityScores[1] = dexteritySpinner.spinner.getSelectedItemPosition() + 1;
            AppManager.monster.abilityScores[2] = constitutionSpinner.spinner.getSelectedItemPosition() + 1;
            AppManager.monster.abilityScores[3] = intelligenceSpinner.spinner.getSelectedItemPosition() + 1;
            AppManager.monster.abilityScores[4] = wisdomSpinner.spinner.getSelectedItemPosition() + 1;
            AppManager.monster.abilityScores[5] = charismaSpinner.spinner.getSelectedItemPosition() + 1;
            // Position 0, the blank entry, stores -4, and position 9 stores 5.
            AppManager.monster.challengeRating = challengeSpinner.spinner.getSelectedItemPosition() - 4;
            AppManager.monster.label = labelBox.text.getText().toString();
            AppManager.monster.name = nameBox.text.getText().toString();
            AppManager.monster.type = typeBox.text.getText().toString();
            AppManager.monster.alignment = alignmentBox.text.getText().toString();
            AppManager.monster.armorType = armorBox.text.getText().toString();
            AppManager.monster.speed = speedBox.text.getText().toString();
            AppManager.monster.vulnerabilities = vulnerableBox.text.getText().toString();
            AppManager.monster.resistances = resistBox.text.getText().toString();
            AppManager.monster.immunities = immuneBox.text.getText().toString();
            AppManager.monster.conditionImmunities = conditionImmuneBox.text.getText().toString();
            AppManager.monster.senses = sensesBox.text.getText().toString();
            AppManager.monster.languages = languagesBox.text.getText().toString();
            AppManager.monster.description = textBox.text.getText().toString();
            // Text that does not parse falls back to 10 for armor class, 1 for maximum hit points
            // and 10 for passive perception.
            AppManager.monster.armorClass = UiUtils.parseIntOrDefault(acBox.text.getText().toString(), 10);
            AppManager.monster.hpMax = UiUtils.parseIntOrDefault(hpBox.text.getText().toString(), 1);
            AppManager.monster.passivePerception = UiUtils.parseIntOrDefault(passiveBox.text.getText().toString(),
                    10);
            //environments
            AppManager.monster.environments = 0;
            // The bitmask starts from zero and each ticked box ORs in its environment's bit, so
            // unticked environments are dropped.
            for (int i = 0; i < Monster.Environment.getCount(); i++) {
                if (environmentChecks[i].isChecked()) {
                    AppManager.monster.environments |= Monster.Environment.fromIndex(i).getBit();
                } //if
            } //for

            // When editing, current hit points are only capped at the new maximum, for example 30
            // current against a max lowered to 20 becomes 20.
            if (!isSelecting) {
                if (AppManager.monster.hpCurrent > AppManager.monster.hpMax) {
                    AppManager.monster.hpCurrent = AppManager.monster.hpMax;
                } //if
            } else {
                // When selecting, the creature starts fresh at full hit points with no temporary
                // ones.
                AppManager.monster.hpCurrent = AppManager.monster.hpMax;
                AppManager.monster.hpTemp = 0;
            } //else

            // The fields above are already written when this check fails, so the monster holds the
            // edits even though false is returned.
            if (AppManager.monster.name.isEmpty()) {
                requiredFieldMessage = "Please fill in the creature's name";
                return false;
            } //if
            if (commit) {
                // Only a creature both being created and selected is added to the data manager, as
                // a new Monster built from the edited one, and then saved.
                if (isCreating && isSelecting) {
                    AppManager.getDataManager().monsters.add(new Monster(AppManager.monster));
                    AppManager.getDataManager().save(true);
                } //if
            } //if
        } //if
        // True means the data passed validation; the only false result is the missing name.
        return true;
    } //saveData

    /**
     * Writes the monster into the bundle so restoreState can read it back after the activity is
     * recreated, and passes it to AppManager.setMonster.
     */
    @Override
    protected void saveExtraState(Bundle outState) {
        outState.putSerializable("OBJECT", AppManager.monster);
        AppManager.setMonster(AppManager.monster);
    } //saveExtraState

    /**
     * Handles results from the action editors and the image picker; on RESULT_OK it updates the
     * monster then commits, and for the action request codes it always clears the shared action
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK change nothing and do not commit, so a cancelled new action
        // is never appended.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Codes 2000 to 2003 append the newly created shared action to traits, actions,
                // reactions or legendary actions, after linking it to this monster.
                case 2000:
                    if (AppManager.action != null) {
                        AppManager.action.monster = AppManager.monster;
                        AppManager.monster.traits.add(AppManager.action);
                    } //if
                    break;

                case 2001:
                    if (AppManager.action != null) {
                        AppManager.action.monster = AppManager.monster;
                        AppManager.monster.actions.add(AppManager.action);
                    } //if
                    break;

                case 2002:
                    if (AppManager.action != null) {
                        AppManager.action.monster = AppManager.monster;
                        AppManager.monster.reactions.add(AppManager.action);
                    } //if
                    break;

                case 2003:
                    if (AppManager.action != null) {
                        AppManager.action.monster = AppManager.monster;
                        AppManager.monster.legendaryActions.add(AppManager.action);
                    } //if
                    break;

                // Request code 2 carries the picked image's Uri, which is decoded into a bitmap
                // for the portrait.
                case 2:
                    if (data != null) {
                        try {
                            Uri uri = data.getData();
                            Bitmap decoded = UiUtils.decodeImage(uri);
                            // A failed decode leaves the current picture in place, but the commit
                            // after the switch still runs.
                            if (decoded == null) break;
                            // The decoded bitmap replaces the monster's picture and the view
                            // updates at once.
                            AppManager.monster.resources.bitmap = decoded;
                            // The picked image is marked new and dirty, with no file path.
                            AppManager.monster.resources.path = null;
                            AppManager.monster.resources.isNew = true;
                            AppManager.monster.resources.dirty = true;
                            portraitImage.setImageBitmap(AppManager.monster.resources.getBitmap());
                            portraitImage.setVisibility(View.VISIBLE);
                        } catch (OutOfMemoryError oe) {
                            oe.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } //catch
                    } //if
                    break;
            } //switch
            // Runs for every RESULT_OK, including code 1000 edits, so changed or added items are
            // saved and redrawn.
            commitAndRefresh(true);
        } //if

        // Clears AppManager.action after any action editor returns, whatever the result, so a
        // stale action is not picked up by a later request.
        switch (requestCode) {
            case 2000:
            case 2001:
            case 2002:
            case 2003:
            case 1000:
                AppManager.setAction(null);
                break;
        } //switch
    } //onActivityResult

} //class EditMonsterActivity

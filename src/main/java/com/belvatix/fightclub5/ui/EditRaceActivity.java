/*
 * Edits the race held in the static AppManager.race through a form of text boxes, two spinners,
 * two multi-choice dialogs for proficiencies, and two drag-and-swipe lists for traits and
 * modifiers. initViews wires the widgets and list adapters, updateViews copies the race's fields
 * into them, and saveData copies them back and validates. restoreState and saveExtraState carry
 * the race across activity recreation under the "OBJECT" key. The dialogs, the list listeners and
 * the child editors EditFeatActivity and EditModifierActivity all change the race's collections
 * directly. New traits and modifiers come back through AppManager.feat and
 * EditModifierActivity.modifier and are added in onActivityResult.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EditRaceActivity extends BaseEditActivity {
    private EditBoxText nameInput;
    private EditBoxText speedInput;
    private EditBoxText ageInput;
    private EditBoxText heightInput;
    private EditBoxText weightInput;
    private EditBoxText eyesInput;
    private EditBoxText skinInput;
    private EditBoxText hairInput;
    private EditBoxSpinner sizeSpinner;
    private EditBoxSpinner spellAbilitySpinner;
    private EditBoxSelect savesSelect;
    private EditBoxSelect skillsSelect;
    private EditBoxSelect addFeatureSelect;
    private EditBoxSelect addModifierSelect;
    /**
     * Both adapters show lists owned by AppManager.race, and their listeners write every reorder
     * and delete straight back to those lists.
     */
    private EditableListAdapter modifierAdapter, featureAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_race;
    }

    @Override
    protected String getDefaultTitle() {
        return "Race";
    }

    @Override
    protected void initViews() {
        // Without a race there is nothing to edit, so the activity ends as cancelled, and the
        // return keeps the view lookups below from running.
        if (AppManager.race == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // find UI elements
        View appearance = findViewById(R.id.appearance_section);
        // Only the appearance section is hidden in compendium mode; saveData still reads those
        // boxes, so they keep whatever updateViews put in them.
        if (isCompendium) {
            appearance.setVisibility(View.GONE);
        }
        nameInput = findViewById(R.id.input_name);
        speedInput = findViewById(R.id.input_speed);
        ageInput = findViewById(R.id.input_age);
        heightInput = findViewById(R.id.input_height);
        weightInput = findViewById(R.id.input_weight);
        eyesInput = findViewById(R.id.input_eyes);
        skinInput = findViewById(R.id.input_skin);
        hairInput = findViewById(R.id.input_hair);
        sizeSpinner = findViewById(R.id.input_size);
        spellAbilitySpinner = findViewById(R.id.input_spell_ability);
        // Spinner positions stand for enum ordinals: updateViews selects size.ordinal() and
        // saveData reads Stats.Size.values()[position], so this name list must follow the enum's
        // order.
        UiUtils.setupSpinnerAdapter(this, sizeSpinner.spinner, Stats.Size.getFullNames(),
                0);
        UiUtils.setupSpinnerAdapter(this, spellAbilitySpinner.spinner, Stats.Ability.getNamesWithNone(),
                0);
        // Saving throws
        savesSelect = findViewById(R.id.input_saves);
        // Saving throws and skills share the single proficiencies collection, so each dialog
        // filters it by key kind to rebuild its own checkboxes.
        savesSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] abilityNames = Stats.Ability.getFullNames();
                // The checked state is rebuilt from the race on every click, so the dialog always
                // opens showing the current proficiencies.
                final boolean[] selected = new boolean[Stats.Ability.countNamed()];
                for (Integer key : AppManager.race.proficiencies) {
                    if (Character.StatKey.isAbilityKey(key)) {
                        selected[Character.StatKey.toAbility(key).ordinal()] = true;
                    }
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EditRaceActivity.this)
                        .setTitle("Saving Throws")
                        .setMultiChoiceItems(abilityNames, selected,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        // Each tick is applied to the race at once, with the
                                        // dialog index turned into a key through fromIndex. There
                                        // is no cancel step: "Done" only closes the dialog, and
                                        // the label is refreshed after every change.
                                        Integer key = Character.StatKey.abilityKey(Stats.Ability.fromIndex(which));
                                        if (isChecked) {
                                            AppManager.race.proficiencies.add(key);
                                        } else {
                                            AppManager.race.proficiencies.remove(key);
                                        }
                                        savesSelect.setText(Character.StatKey.joinAbilityNames(AppManager.race.proficiencies));
                                    }
                                });
                dialogBuilder.setPositiveButton("Done", null).create().show();
                // The text inputs may still hold focus and the keyboard behind the dialog, so the
                // keyboard is hidden here.
                hideKeyboard();
            }
        });
        skillsSelect = findViewById(R.id.input_skills);
        skillsSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works the same way as the saving throw dialog, but uses skill keys and skill
                // display names.
                String[] skillNames = Stats.Skill.getDisplayNames();
                final boolean[] selected = new boolean[Stats.Skill.count()];
                for (Integer key : AppManager.race.proficiencies) {
                    if (Character.StatKey.isSkillKey(key)) {
                        selected[Character.StatKey.toSkill(key).ordinal()] = true;
                    }
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EditRaceActivity.this)
                        .setTitle("Skills")
                        .setMultiChoiceItems(skillNames, selected,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        Integer key = Character.StatKey.skillKey(Stats.Skill.fromIndex(which));
                                        if (isChecked) {
                                            AppManager.race.proficiencies.add(key);
                                        } else {
                                            AppManager.race.proficiencies.remove(key);
                                        }
                                        skillsSelect.setText(Character.StatKey.joinSkillNames(AppManager.race.proficiencies));
                                    }
                                });
                dialogBuilder.setPositiveButton("Done", null).create().show();
                hideKeyboard();
            }
        });

        // Traits section
        addFeatureSelect = findViewById(R.id.add_feature);
        // Listener for the trait list. It mirrors the row moves and deletions the adapter reports
        // onto AppManager.race.traits.
        featureAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
            @Override
            public void onItemMoved(int fromPos, int toPos) {
                // moves items in the race object directly
                if (fromPos < toPos) { // move down
                    // Adjacent swaps shift the item one step at a time, which is the same as
                    // removing and reinserting it. For example, moving from 1 to 3 swaps (1,2) and
                    // then (2,3): the item ends at 3 and the old items 2 and 3 move up to 1 and 2.
                    for (int i = fromPos; i<toPos; i++) {
                        Collections.swap(AppManager.race.traits, i, i + 1);
                    }
                } else { // move up
                    for (int i = fromPos; i>toPos; i--) {
                        Collections.swap(AppManager.race.traits, i, i - 1);
                    }
                }
            }

            @Override
            public void onItemButtonClick(EditBoxSelect box, Object item, int pos) {
                // The position comes from the adapter, so it is bounds-checked before the list is
                // read. The trait itself is captured rather than the index.
                if (pos >= 0 && pos < AppManager.race.traits.size()){
                    final Feat thisItem = AppManager.race.traits.get(pos);
                    new AlertDialog.Builder(EditRaceActivity.this)
                            .setMessage("Are you sure you want to delete this trait?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The index is looked up again on confirmation because the
                                    // list may have been reordered while the dialog was open. If
                                    // the trait is already gone, indexOf gives -1 and nothing is
                                    // removed.
                                    int pos = AppManager.race.traits.indexOf(thisItem);
                                    if (pos < 0 || pos >= AppManager.race.traits.size()) {
                                        return;
                                    }
                                    AppManager.race.traits.remove(pos);
                                    // Tells the adapter that row pos is gone so it removes that
                                    // row, matching the removal just made on the race's list.
                                    featureAdapter.notifyItemRemoved(pos);
                                }
                            })
                            .create().show();
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect box, Object item) {
                // point global to the selected trait, then launch editor for that
                if (item instanceof Feat) {
                    // The existing trait object is handed to the editor, so its edits land
                    // directly on the entry in race.traits. Request code 2001 has no case in
                    // onActivityResult, so a successful edit only triggers commitAndRefresh.
                    AppManager.setFeat((Feat)item);
                    Intent editIntent = new Intent(baseContext, EditFeatActivity.class);
                    editIntent.putExtra("TITLE", "Trait");
                    editIntent.putExtra("SLIDE", true);
                    startActivityForResult(editIntent, 2001);
                    return true;
                }
                // Returning false reports the click as unhandled for items that are not Feat
                // objects.
                return false;
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemBound(EditBoxSelect box, Object item) {
                if (item instanceof Feat) {
                    Feat feature = (Feat)item;
                    box.setText(feature.name);
                }
            }
        });
        RecyclerView list = findViewById(R.id.feature_list);
        list.setLayoutManager(new LinearLayoutManager(baseContext));
        list.setAdapter(featureAdapter);
        // Adds the editor_vertical_gap dimension below every row. It is rounded to whole pixels
        // because Rect offsets are integers.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // Swipe to delete or drag to reorder
        DragSwipeCallback swipeCallback = new DragSwipeCallback(featureAdapter);
        // Drag and swipe events go through the adapter to onItemMoved and onItemButtonClick above.
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(list);

        // Modifiers/Special Abilities section
        addModifierSelect = findViewById(R.id.add_modifier);
        // Listener for the modifier list. It follows the same move and delete pattern as the trait
        // list, but acts on AppManager.race.abilities.
        modifierAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
            @Override
            public void onItemMoved(int fromPos, int toPos) {
                // moves items in the race object directly
                if (fromPos < toPos) { // move down
                    for (int i = fromPos; i<toPos; i++) {
                        Collections.swap(AppManager.race.abilities, i, i + 1);
                    }
                } else { // move up
                    for (int i = fromPos; i>toPos; i--) {
                        Collections.swap(AppManager.race.abilities, i, i - 1);
                    }
                }
            }

            @Override
            public void onItemButtonClick(EditBoxSelect box, Object item, int pos) {
                if (pos >= 0 && pos < AppManager.race.abilities.size()) {
                    // The modifier object is kept so the delete can find it by identity after any
                    // reordering.
                    final Modifier thisItem = AppManager.race.abilities.get(pos);
                    new AlertDialog.Builder(EditRaceActivity.this)
                            .setMessage("Are you sure you want to delete this modfier?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The index is found again at confirmation time. A modifier no
                                    // longer in the list gives -1 and the delete is skipped.
                                    int pos = AppManager.race.abilities.indexOf(thisItem);
                                    if (pos < 0 || pos >= AppManager.race.abilities.size()) {
                                        return;
                                    }
                                    AppManager.race.abilities.remove(pos);
                                    modifierAdapter.notifyItemRemoved(pos);
                                }
                            })
                            .create().show();
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect box, Object item) {
                // point global to the selected modifier, then launch editor for that
                if (item instanceof Modifier) {
                    // The selected modifier is passed through a static field, so
                    // EditModifierActivity edits the same object the race holds. Request code 2000
                    // is not in the onActivityResult switch either.
                    EditModifierActivity.modifier = (Modifier) item;
                    Intent editIntent = new Intent(baseContext, EditModifierActivity.class);
                    editIntent.putExtra("SLIDE", true);
                    startActivityForResult(editIntent, 2000);
                    return true;
                }
                return false;
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemBound(EditBoxSelect box, Object item) {
                if (item instanceof Modifier) {
                    Modifier mod = (Modifier)item;
                    box.setText(mod.getDisplayName());
                    // Rows show the display name plus a description line from describeNamed.
                    box.setDetail(mod.describeNamed());
                }
            }
        });
        list = findViewById(R.id.modifiers_list);
        list.setLayoutManager(new LinearLayoutManager(baseContext));
        list.setAdapter(modifierAdapter);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // Swipe to delete or drag to reorder
        swipeCallback = new DragSwipeCallback(modifierAdapter);
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(list);
    }

    @Override
    protected void updateViews() {
        // Same guard as initViews: a missing race cancels the activity before any widget is
        // touched.
        if (AppManager.race == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        nameInput.text.setText(AppManager.race.name);
        speedInput.text.setText(AppManager.race.speed.toString());
        ageInput.text.setText(AppManager.race.age);
        heightInput.text.setText(AppManager.race.height);
        weightInput.text.setText(AppManager.race.weight);
        eyesInput.text.setText(AppManager.race.eyes);
        skinInput.text.setText(AppManager.race.skin);
        hairInput.text.setText(AppManager.race.hair);
        // Spinner selection uses the stored enum's ordinal, the reverse of the index lookup in
        // saveData.
        sizeSpinner.spinner.setSelection(AppManager.race.size.ordinal());
        spellAbilitySpinner.spinner.setSelection(AppManager.race.spellAbility.ordinal());
        savesSelect.setText(Character.StatKey.joinAbilityNames(AppManager.race.proficiencies));
        skillsSelect.setText(Character.StatKey.joinSkillNames(AppManager.race.proficiencies));
        // Traits
        featureAdapter.setItems(AppManager.race.traits);
        // The click listener is set again on every refresh. It replaces the previous one, so there
        // is only ever one.
        addFeatureSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Feat is put in AppManager for EditFeatActivity to fill in. It joins
                // race.traits only if that activity returns RESULT_OK under code 1001.
                AppManager.setFeat(new Feat()); // create a new object for our temporary edit
                Intent editIntent = new Intent(EditRaceActivity.this, EditFeatActivity.class);
                editIntent.putExtra("TITLE", "Trait");
                editIntent.putExtra("CREATE", true);
                startActivityForResult(editIntent, 1001);
            }
        });
        // Modifiers
        modifierAdapter.setItems(AppManager.race.abilities);
        addModifierSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Modifier is parked in the static field for the editor to fill in. It is
                // added to the race only on RESULT_OK under code 1000.
                EditModifierActivity.modifier = new Modifier();
                Intent editIntent = new Intent(EditRaceActivity.this, EditModifierActivity.class);
                editIntent.putExtra("CREATE", true);
                startActivityForResult(editIntent, 1000);
            }
        });

    }

    @Override
    protected void restoreState(Bundle state) {
        // Override the AppManager with our stored data
        if (AppManager.race == null) {
            // The race is filled in only when it is absent. The character's race is used if it has
            // a name; otherwise the copy stored by saveExtraState is read back.
            AppManager.race = (AppManager.character != null && AppManager.character.race.hasName()) ?
                    AppManager.character.race :
                    (Race)state.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean saveData(boolean promptName) {
        if (AppManager.race != null) {
            // All fields are copied before validation, so the race keeps the typed values even
            // when saving is refused.
            AppManager.race.name = nameInput.text.getText().toString();
            // fill in data
            AppManager.race.age = ageInput.text.getText().toString();
            AppManager.race.height = heightInput.text.getText().toString();
            AppManager.race.weight = weightInput.text.getText().toString();
            AppManager.race.eyes = eyesInput.text.getText().toString();
            AppManager.race.skin = skinInput.text.getText().toString();
            AppManager.race.hair = hairInput.text.getText().toString();
            // An empty speed box leaves the existing speed unchanged. Any other text goes to
            // parseIntOrDefault with 30 as its fallback.
            if (speedInput.text.getText().length() > 0) {
                AppManager.race.speed = UiUtils.parseIntOrDefault(speedInput.text.getText().toString(), 30);
            }
            // Spinner positions are turned back into enums: size by indexing values(), the spell
            // ability through fromIndex.
            AppManager.race.size = Stats.Size.values()[sizeSpinner.spinner.getSelectedItemPosition()];
            AppManager.race.spellAbility = Stats.Ability.fromIndex(spellAbilitySpinner.spinner.getSelectedItemPosition());
            // input validation
            if (AppManager.race.name.isEmpty()) {
                // Returning false with requiredFieldMessage set lets the base class report the
                // missing name and stop the save.
                requiredFieldMessage = "Please fill in the race's name";
                return false;
            }
            // Only when promptName, isCreating and isSelecting are all true is a new Race built
            // from the current one added to the data manager's race list and saved.
            if (promptName && isCreating && isSelecting) {
                AppManager.getDataManager().races.add(new Race(AppManager.race));
                AppManager.getDataManager().save(true);
            }
        }
        return true;
    }

    @Override
    protected void saveExtraState(Bundle state) {
        // Stored under "OBJECT", the key restoreState reads when AppManager.race is null.
        state.putSerializable("OBJECT", AppManager.race);
    }

    @Override
    public void onActivityResult(int reqCode, int result, Intent data) {
        super.onActivityResult(reqCode, result, data);
        if (result == RESULT_OK) {
            // handle child activity results before refreshing this view
            switch (reqCode) {
                case 1001:
                    if (AppManager.feat != null) {
                        // The new trait is linked to the current character, which may be null, and
                        // then appended to the race's traits.
                        AppManager.feat.character = AppManager.character;
                        AppManager.race.traits.add(AppManager.feat);
                    }
                    break;
                case 1000:
                    // The new modifier is attached to this race, takes its values from the current
                    // character, and is then appended to the abilities list.
                    EditModifierActivity.modifier.attachment = AppManager.race;
                    EditModifierActivity.modifier.valueSource = AppManager.character;
                    AppManager.race.abilities.add(EditModifierActivity.modifier);
                    break;
            }
            // Runs for every RESULT_OK, including the edit codes, so changes from child editors
            // are committed and the form is refreshed.
            commitAndRefresh(true);
        }
    }
}

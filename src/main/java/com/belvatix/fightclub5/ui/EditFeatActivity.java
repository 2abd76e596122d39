/*
 * Edits the feat held in AppManager.feat in place. initViews wires the text fields, three
 * multi-choice dialogs and a draggable modifier list, updateViews copies the feat into the views,
 * and saveData copies the views back and validates them. The dialogs and list callbacks change the
 * feat's specials, proficiencies and parts directly, so those edits exist before any save.
 * Modifiers are edited in EditModifierActivity and handed over through its static modifier field;
 * a new one joins parts only when request 1000 returns RESULT_OK.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Stats.Ability;
import com.belvatix.fightclub5.character.Stats.Skill;
import com.belvatix.fightclub5.character.Character.CharacterFeature;
import com.belvatix.fightclub5.character.Character.StatKey;
import com.belvatix.fightclub5.dice.DragSwipeCallback;

import java.util.Collections;

public class EditFeatActivity extends BaseEditActivity {

    private EditBoxText nameInput, prereqInput, bodyInput;
    private CheckBox optionalCheckBox;
    private EditBoxSelect specialsInput, savesInput, skillsInput;
    private EditBoxSelect addModifierButton;
    /**
     * Shows AppManager.feat.parts, so the adapter's positions are used directly as indices into
     * that list.
     */
    private EditableListAdapter modifiersAdapter;
    // General Options
    private Boolean optional = Boolean.FALSE;

    @Override
    protected int getLayoutResId() { return R.layout.activity_edit_feat; }

    @Override
    protected String getDefaultTitle() { return "Feat"; }

    @Override
    protected void initViews() {
        Feat feat = AppManager.feat;
        // With no working feat there is nothing to edit, so the screen cancels before touching any
        // view.
        if (feat == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        optional = getIntent().getBooleanExtra("OPTIONAL", false);

        // Any title other than the default "Feat" hides the prerequisite field; saveData still
        // copies that hidden field back.
        boolean isFeat = title.equals(getDefaultTitle());
        nameInput = findViewById(R.id.input_name);
        prereqInput = findViewById(R.id.input_prereq);
        bodyInput = findViewById(R.id.input_body);
        optionalCheckBox = findViewById(R.id.input_optional);
        optionalCheckBox.setVisibility(optional ? View.VISIBLE : View.GONE);
        if (!isFeat) {
            prereqInput.setVisibility(View.GONE);
        }

        specialsInput = findViewById(R.id.input_specials);
        specialsInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = CharacterFeature.getSortedNames();
                // The array is sized from featureCount(), so every getSortedIndex() value in specials must be
                // below that count.
                boolean[] selected = new boolean[CharacterFeature.featureCount()];
                // Pre-checks the boxes from the feat's current set so the dialog opens showing its
                // present state.
                for (CharacterFeature next : AppManager.feat.specials) {
                    selected[next.getSortedIndex()] = true;
                }
                new AlertDialog.Builder(EditFeatActivity.this)
                        .setTitle("Special Traits")
                        .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // which is a position in the sorted name list, so fromSortedIndex
                                // maps it back to the matching feature.
                                CharacterFeature charFeat = CharacterFeature.fromSortedIndex(which);
                                ArraySet<CharacterFeature> specials = AppManager.feat.specials;
                                if (isChecked) {
                                    specials.add(charFeat);
                                }
                                else {
                                    specials.remove(charFeat);
                                }
                                // The label is refreshed on every toggle because the "Done" button
                                // has no listener and only closes the dialog.
                                specialsInput.setText(CharacterFeature.joinNames(AppManager.feat.specials));
                            }
                        })
                        .setPositiveButton("Done", null)
                        .create()
                        .show();
                hideKeyboard();
            }
        });
        savesInput = findViewById(R.id.input_saves);
        savesInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = Ability.getFullNames();
                boolean[] selected = new boolean[Ability.countNamed()];
                // One proficiencies set holds both saving-throw keys and skill keys, so only
                // ability keys are counted here.
                for (Integer next : AppManager.feat.proficiencies) {
                    if (StatKey.isAbilityKey(next)) {
                        // A box is ticked at ordinal(), while the click handler maps which back
                        // through fromIndex, so both mappings must agree for a box to reflect its
                        // own ability.
                        selected[StatKey.toAbility(next).ordinal()] = true;
                    }
                }
                new AlertDialog.Builder(EditFeatActivity.this)
                        .setTitle("Saving Throws")
                        .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Converts the clicked row into the same Integer key form stored
                                // in proficiencies; re-adding an existing key leaves the set
                                // unchanged.
                                Integer index = StatKey.abilityKey(Ability.fromIndex(which));
                                ArraySet<Integer> proficiencies = AppManager.feat.proficiencies;
                                if (isChecked) {
                                    proficiencies.add(index);
                                }
                                else {
                                    proficiencies.remove(index);
                                }
                                savesInput.setText(StatKey.joinAbilityNames(AppManager.feat.proficiencies));
                            }
                        })
                        .setPositiveButton("Done", null)
                        .create()
                        .show();
                hideKeyboard();
            }
        });
        skillsInput = findViewById(R.id.input_skills);
        skillsInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = Skill.getDisplayNames();
                boolean[] selected = new boolean[Skill.count()];
                for (Integer next : AppManager.feat.proficiencies) {
                    // Same shared set as the saves dialog; only skill keys are counted, so saving
                    // throws are left alone.
                    if (StatKey.isSkillKey(next)) {
                        selected[StatKey.toSkill(next).ordinal()] = true;
                    }
                }
                new AlertDialog.Builder(EditFeatActivity.this)
                        .setTitle("Skills")
                        .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                Integer index = StatKey.skillKey(Skill.fromIndex(which));
                                ArraySet<Integer> proficiencies = AppManager.feat.proficiencies;
                                if (isChecked) {
                                    proficiencies.add(index);
                                }
                                else {
                                    proficiencies.remove(index);
                                }
                                skillsInput.setText(StatKey.joinSkillNames(AppManager.feat.proficiencies));
                            }
                        })
                        .setPositiveButton("Done", null)
                        .create()
                        .show();
                hideKeyboard();
            }
        });
        addModifierButton = findViewById(R.id.add_modifier);

        // Modifiers list
        modifiersAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
            @Override
            public void onItemButtonClick(EditBoxSelect view, Object model, int index) {
                // Ignores a stale position that is no longer inside the list.
                if (index < 0 || index >= AppManager.feat.parts.size()) {
                    return;
                }
                // Holds the object rather than the index, because the list can be reordered while
                // the dialog is open; indexOf finds its current position at delete time.
                final Modifier modifier = AppManager.feat.parts.get(index);
                new AlertDialog.Builder(EditFeatActivity.this)
                        .setMessage("Are you sure you want to delete this modfier?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int unindex = AppManager.feat.parts.indexOf(modifier);
                                if (unindex < 0 || unindex >= AppManager.feat.parts.size()) {
                                    return;
                                }
                                AppManager.feat.parts.remove(unindex);
                                modifiersAdapter.notifyItemRemoved(unindex);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public boolean onItemClick(EditBoxSelect view, Object model) {
                if (!(model instanceof Modifier)) {
                    return false;
                }
                Modifier modifier = (Modifier)model;
                // The modifier is edited in place through the static field; when request 2000
                // returns OK, onActivityResult only commits and refreshes.
                EditModifierActivity.modifier = modifier;
                Intent intent = new Intent(EditFeatActivity.this, EditModifierActivity.class);
                intent.putExtra("SLIDE", true);
                startActivityForResult(intent, 2000);
                return true;
            }

            @Override
            public void onItemBound(EditBoxSelect view, Object model) {
                if (!(model instanceof Modifier)) {
                    return;
                }
                Modifier modifier = (Modifier)model;
                view.setText(modifier.getDisplayName());
                view.setDetail(modifier.describe());
            }

            @Override
            public void onItemMoved(int fromIndex, int toIndex) {
                // Moves one element by adjacent swaps, shifting the others by one; moving 1 to 3
                // swaps (1,2) then (2,3), and moving 3 to 0 swaps (3,2), (2,1), (1,0).
                if (fromIndex < toIndex) {
                    for (int i = fromIndex; i < toIndex; ++i) {
                        Collections.swap(AppManager.feat.parts, i, i + 1);
                    }
                } else {
                    for (int i = fromIndex; i > toIndex; --i) {
                        Collections.swap(AppManager.feat.parts, i, i - 1);
                    }
                }
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }
        });

        RecyclerView mList = findViewById(R.id.modifiers_list);
        mList.setLayoutManager(new LinearLayoutManager(baseContext));
        mList.setAdapter(modifiersAdapter);
        mList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a bottom gap under every row, rounding the dimension resource to whole
                // pixels.
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        // Attaches touch drag handling to the list through a callback built on the adapter.
        DragSwipeCallback cb = new DragSwipeCallback(modifiersAdapter);
        ItemTouchHelper ith = new ItemTouchHelper(cb);
        ith.attachToRecyclerView(mList);
    }

    @Override
    protected void updateViews() {
        // Same guard as initViews, for when the working feat is gone by the time views refresh.
        if (AppManager.feat == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput.text.setText(AppManager.feat.name);
        prereqInput.text.setText(AppManager.feat.prerequisite);
        bodyInput.text.setText(AppManager.feat.text);
        optionalCheckBox.setChecked(AppManager.feat.optional);
        specialsInput.setText(CharacterFeature.joinNames(AppManager.feat.specials));
        savesInput.setText(StatKey.joinAbilityNames(AppManager.feat.proficiencies));
        skillsInput.setText(StatKey.joinSkillNames(AppManager.feat.proficiencies));

        modifiersAdapter.setItems(AppManager.feat.parts);
        // The listener is set here on each updateViews call because the click below clears it.
        addModifierButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the listener on the first tap keeps a quick double tap from opening two
                // editors; the listener is set again only when updateViews runs again.
                v.setOnClickListener(null);
                // The new modifier is not yet in parts; onActivityResult appends it only when
                // request 1000 comes back with RESULT_OK.
                EditModifierActivity.modifier = new Modifier();
                Intent intent = new Intent(EditFeatActivity.this, EditModifierActivity.class);
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 1000);
            }
        });
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // The bundle copy is used only when no working feat is present, so a live object is never
        // replaced by the saved one.
        if (AppManager.feat == null) {
            AppManager.feat = (Feat) savedState.getSerializable("OBJECT");
        }
    }

    @Override
    protected void saveExtraState(Bundle outState) {
        // Stores the whole feat under "OBJECT", the key restoreState reads back.
        outState.putSerializable("OBJECT", AppManager.feat);

        AppManager.setFeat(AppManager.feat);
    }

    @Override
    protected boolean saveData(boolean validate) {
        // With no working feat there is nothing to save, which counts as success.
        if (AppManager.feat == null) {
            return true;
        }
        // Fields are copied before validation, so even a failed check leaves the typed values on
        // the feat.
        AppManager.feat.name = nameInput.text.getText().toString();
        AppManager.feat.prerequisite = prereqInput.text.getText().toString();
        AppManager.feat.text = bodyInput.text.getText().toString();
        AppManager.feat.optional = optionalCheckBox.isChecked();

        // The name is checked before the description, so only the first missing field is reported,
        // e.g. "Please fill in the feat's name" when the title is "Feat".
        if (AppManager.feat.name.isEmpty()) {
            requiredFieldMessage = "Please fill in the " + title.toLowerCase() + "'s name";
            return false;
        }
        else if (AppManager.feat.text.isEmpty()) {
            requiredFieldMessage = "Please fill in the " + title.toLowerCase() + "'s description";
            return false;
        }

        // Only when validation was asked for while both creating and selecting is a new Feat built
        // from the working one added to the data manager's feats and saved.
        if (validate && isCreating && isSelecting) {
            AppManager.getDataManager().feats.add(new Feat(AppManager.feat));
            AppManager.getDataManager().save(true);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests other than RESULT_OK are ignored, so a cancelled new modifier is never added.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                // Request 1000 means a newly created modifier: it is linked to this feat and the
                // current character before being appended to parts.
                EditModifierActivity.modifier.attachment = AppManager.feat;
                EditModifierActivity.modifier.valueSource = AppManager.character;
                AppManager.feat.parts.add(EditModifierActivity.modifier);
            }
            // Runs after both request codes, so edits to an existing modifier from request 2000
            // are also committed and shown.
            commitAndRefresh(true);
        }
    }
}

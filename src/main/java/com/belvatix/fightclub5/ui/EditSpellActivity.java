/*
 * Edits the spell held in the shared AppManager.spell field through a form built on the hooks of
 * BaseEditActivity. initViews binds the widgets and builds two drag-reorderable lists, one for
 * spell classes (only when isCompendium) and one for dice roll formulas. updateViews copies the
 * spell into the widgets, and saveData copies the widgets back and then checks the required
 * fields. The list editors change AppManager.spell directly and then call commitAndRefresh(true).
 * restoreState and saveExtraState keep the spell in the saved Bundle under "OBJECT", and both
 * initViews and updateViews finish with RESULT_CANCELED when no spell is set.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EditSpellActivity extends BaseEditActivity {
    private EditBoxText nameInput;
    private EditBoxText timeInput;
    private EditBoxText rangeInput;
    private EditBoxText materialsInput;
    private EditBoxText durationInput;
    private EditBoxText bodyInput;
    private CheckBox ritualCheckBox;
    private CheckBox verbalCheckBox;
    private CheckBox somaticCheckBox;
    private CheckBox materialCheckBox;
    private EditBoxSpinner levelSpinner;
    private EditBoxSpinner schoolSpinner;
    /**
     * Stays null unless isCompendium is true, which is why updateViews checks it before use.
     */
    private EditableListAdapter classesAdapter;
    private EditableListAdapter rollsAdapter;

    /**
     * Prompts for a free-text class name. It is reached from the class picker's "Create New"
     * button, or directly when every source name is already one of the spell's classes.
     */
    private void showNewClassDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_input_text, null);
        EditText input = view.findViewById(R.id.input_text);
        new AlertDialog.Builder(this)
                .setTitle("Spell Class")
                .setView(view)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString();
                        // Empty input is dropped. This path does not check for duplicates, so
                        // typing an existing class name adds it a second time.
                        if (!text.isEmpty()) {
                            AppManager.spell.classes.add(text);
                            commitAndRefresh(true);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    protected String getDefaultTitle() {
        return "Spell";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_spell;
    }

    @Override
    protected void initViews() {
        // Without a spell there is nothing to bind, so the activity closes as cancelled before any
        // widget is looked up.
        if (AppManager.spell == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput = findViewById(R.id.input_name);
        timeInput = findViewById(R.id.input_time);
        rangeInput = findViewById(R.id.input_range);
        materialsInput = findViewById(R.id.input_materials);
        durationInput = findViewById(R.id.input_duration);
        bodyInput = findViewById(R.id.input_body);
        ritualCheckBox = findViewById(R.id.input_ritual);
        verbalCheckBox = findViewById(R.id.input_v);
        somaticCheckBox = findViewById(R.id.input_s);
        materialCheckBox = findViewById(R.id.input_m);
        // Hides or shows the materials text field as the M box is toggled. updateViews applies the
        // same rule when values are loaded.
        materialCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialsInput.setVisibility(materialCheckBox.isChecked()?View.VISIBLE:View.GONE);
            }
        });

        // Index 0 is "Cantrip" and indices 1 to 9 hold "1" to "9", so a spinner position equals
        // the spell level. For example, level 3 selects position 3, and saveData reads the
        // position back as the level.
        ArrayList<String> levels = new ArrayList<>();
        levels.add("Cantrip");
        for (int i = 1; i <= 9; i++) {
            levels.add(Integer.toString(i));
        }
        levelSpinner = findViewById(R.id.input_level);
        schoolSpinner = findViewById(R.id.input_school);
        UiUtils.setupSpinnerAdapter(this, levelSpinner.spinner, levels.toArray(new String[levels.size()]), AppManager.spell.level);
        // Starts at position 0. updateViews later selects the spell's school by ordinal, and
        // saveData maps the position back through SpellSchool.fromIndex, so the name order must
        // match the enum order.
        UiUtils.setupSpinnerAdapter(this, schoolSpinner.spinner, Spell.SpellSchool.getNames(), 0);

        // The classes editor exists only in compendium mode. Outside it, the section stays in its
        // layout state and classesAdapter is never created.
        if (isCompendium) {
            findViewById(R.id.classes_section).setVisibility(View.VISIBLE);
            EditBoxSelect addClass = findViewById(R.id.add_class);
            addClass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offers only the source names not already on the spell, so the picker cannot
                    // add a duplicate.
                    ArrayList<CharSequence> classes = new ArrayList<>();
                    for (String c : AppManager.getDataManager().getSourceNames()) {
                        if (!AppManager.spell.classes.contains(c)) {
                            classes.add(c);
                        }
                    }
                    // When no unused names are left, the picker is skipped and the free-text
                    // prompt opens instead.
                    if (classes.size() > 0) {
                        CharSequence[] items = classes.toArray(new CharSequence[classes.size()]);
                        new AlertDialog.Builder(EditSpellActivity.this)
                                .setTitle("Select Spell Class")
                                .setSingleChoiceItems(items, 0, null)
                                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ListView lw = ((AlertDialog)dialog).getListView();
                                        Object checkedItem = lw.getAdapter().getItem
                                                (lw.getCheckedItemPosition());
                                        AppManager.spell.classes.add((String) checkedItem);
                                        commitAndRefresh(true);
                                    }
                                })
                                .setNeutralButton("Create New", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showNewClassDialog();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        showNewClassDialog();
                    }
                }
            });

            classesAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
                @Override
                public boolean isDragEnabled() {
                    return true;
                }
                @Override
                public void onItemMoved(int originalPosition, int newPosition) {
                    // Moves one element by a chain of adjacent swaps, which shifts the items in
                    // between by one place. For example, a move from 1 to 3 swaps (1,2) and then
                    // (2,3): the item at 1 ends at 3, and the items that were at 2 and 3 move up
                    // to 1 and 2.
                    if (originalPosition < newPosition) {
                        for (int i = originalPosition; i < newPosition; i++) {
                            Collections.swap(AppManager.spell.classes, i, i + 1);
                        }
                    } else {
                        for (int i = originalPosition; i > newPosition; i--) {
                            Collections.swap(AppManager.spell.classes, i, i - 1);
                        }
                    }
                }

                @Override
                public void onItemBound(final EditBoxSelect select, Object p) {
                    // Class entries are stored as plain strings and shown as they are.
                    if (p instanceof String) {
                        select.setText((String)p);
                    }
                }

                @Override
                public boolean onItemClick(final EditBoxSelect select, Object p) {
                    // Class entries have no editor. Any String item is reported as handled and
                    // nothing else happens.
                    if (p instanceof String) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onItemButtonClick(EditBoxSelect select, Object item, final int position) {
                    new AlertDialog.Builder(EditSpellActivity.this)
                            .setMessage("Are you sure you want to delete this spell class?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position is checked again when Delete is pressed, so an
                                    // out-of-range index is ignored instead of throwing.
                                    if (position >= 0 && position < AppManager.spell.classes.size()) {
                                        AppManager.spell.classes.remove(position);
                                        classesAdapter.notifyItemRemoved(position);
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            });
            RecyclerView classesListView = findViewById(R.id.classes_list);
            classesListView.setLayoutManager(new LinearLayoutManager(baseContext));
            classesListView.setAdapter(classesAdapter);
            // Adds the editor_vertical_gap dimension, rounded to whole pixels, below every row.
            classesListView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
            // ItemTouchHelper detects the drag gestures, and DragSwipeCallback passes them to the
            // adapter, which in the end reaches onItemMoved above.
            DragSwipeCallback callback = new DragSwipeCallback(classesAdapter);
            new ItemTouchHelper(callback).attachToRecyclerView(classesListView);
        }

        EditBoxSelect add = findViewById(R.id.add_roll);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the soft keyboard before the calculator panel is shown.
                hideKeyboard();
                // Opens the calculator with an empty title and an empty formula. The text of the
                // confirmed expression is appended as a new roll.
                CalculatorPanel.showWithExpression(
                        view,
                        "",
                        CalculatorPanel.InputMode.INPUT_FORMULA,
                        "",
                        null,
                        new CalculatorPanel.ResultListener() {
                            @Override
                            public void onResult(DiceExpression.RollResult rr, DiceExpression expression) {
                                AppManager.spell.rolls.add(expression.getText());
                                commitAndRefresh(true);
                            }
                        }
                );
            }
        });

        // The rolls list is set up in every mode, unlike the classes list.
        rollsAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }
            @Override
            public void onItemMoved(int originalPosition, int newPosition) {
                if (originalPosition < newPosition) {
                    for (int i = originalPosition; i < newPosition; i++) {
                        Collections.swap(AppManager.spell.rolls, i, i + 1);
                    }
                } else {
                    for (int i = originalPosition; i > newPosition; i--) {
                        Collections.swap(AppManager.spell.rolls, i, i - 1);
                    }
                }
            }

            @Override
            public void onItemBound(final EditBoxSelect select, Object p) {
                if (p instanceof String) {
                    // The list stores each formula's raw text, and only the row label is converted
                    // with toDisplay.
                    select.setText(DiceExpression.toDisplay((String)p));
                }
            }

            @Override
            public boolean onItemClick(final EditBoxSelect select, Object p) {
                if (p instanceof String) {
                    String formula = (String)p;
                    // The index is found by value. indexOf returns the first equal formula, so
                    // when two rolls are identical, the earliest copy is the one replaced.
                    final Integer index = AppManager.spell.rolls.indexOf(formula);
                    hideKeyboard();
                    CalculatorPanel.showWithExpression(
                            select,
                            "",
                            CalculatorPanel.InputMode.INPUT_FORMULA,
                            formula,
                            null,
                            new CalculatorPanel.ResultListener() {
                                @Override
                                public void onResult(DiceExpression.RollResult rr, DiceExpression expression) {
                                    // Overwrites the roll in place, so its position in the list is
                                    // kept.
                                    AppManager.spell.rolls.set(index, expression.getText());
                                    commitAndRefresh(true);
                                }
                            }
                    );
                    return true;
                }
                return false;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect select, Object item, final int position) {
                new AlertDialog.Builder(EditSpellActivity.this)
                        .setMessage("Are you sure you want to delete this roll?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This uses the same bounds check as the class delete, against the
                                // rolls list at the time Delete is pressed.
                                if (position >= 0 && position < AppManager.spell.rolls.size()) {
                                    AppManager.spell.rolls.remove(position);
                                    rollsAdapter.notifyItemRemoved(position);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        });
        RecyclerView rollsListView = findViewById(R.id.rolls_list);
        rollsListView.setLayoutManager(new LinearLayoutManager(baseContext));
        rollsListView.setAdapter(rollsAdapter);
        rollsListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        DragSwipeCallback callback = new DragSwipeCallback(rollsAdapter);
        new ItemTouchHelper(callback).attachToRecyclerView(rollsListView);
    }

    @Override
    protected void updateViews() {
        // Same guard as in initViews, for a refresh that happens after the spell has been cleared.
        if (AppManager.spell == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ritualCheckBox.setChecked(AppManager.spell.ritual);
        verbalCheckBox.setChecked(AppManager.spell.verbal);
        somaticCheckBox.setChecked(AppManager.spell.somatic);
        materialCheckBox.setChecked(AppManager.spell.material);

        nameInput.text.setText(AppManager.spell.name);
        timeInput.text.setText(AppManager.spell.castingTime);
        rangeInput.text.setText(AppManager.spell.range);
        materialsInput.text.setText(AppManager.spell.materialDescription);
        // The materials field follows the checkbox state that was just set from the spell.
        materialsInput.setVisibility(materialCheckBox.isChecked()?View.VISIBLE:View.GONE);
        durationInput.text.setText(AppManager.spell.duration);
        bodyInput.text.setText(AppManager.spell.text);

        // This works only because level positions equal levels (0 is Cantrip).
        levelSpinner.spinner.setSelection(AppManager.spell.level);
        schoolSpinner.spinner.setSelection(AppManager.spell.school.ordinal());

        if (classesAdapter != null) {
            // The adapter receives getSortedClasses() instead of the classes list itself.
            classesAdapter.setItems(AppManager.spell.getSortedClasses());
        }

        if (rollsAdapter != null) {
            // The adapter is given AppManager.spell.rolls itself, which is the list that the move
            // and delete callbacks change.
            rollsAdapter.setItems(AppManager.spell.rolls);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // A spell that is still in memory takes priority. The Bundle copy is used only when the
        // shared field came back null.
        if (AppManager.spell == null) {
            AppManager.spell = (Spell) savedInstanceState.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean saveData(boolean applyChanges) {
        // Every widget value is written into the spell before validation, so a save that fails
        // still leaves the edited values on AppManager.spell. The name is checked before the
        // description, so only the first missing field is reported through requiredFieldMessage.
        if (AppManager.spell != null) {
            // Copy data back from the UI
            AppManager.spell.name = nameInput.text.getText().toString();
            AppManager.spell.castingTime = timeInput.text.getText().toString();
            AppManager.spell.range = rangeInput.text.getText().toString();
            AppManager.spell.materialDescription = materialsInput.text.getText().toString();
            AppManager.spell.duration = durationInput.text.getText().toString();
            AppManager.spell.text = bodyInput.text.getText().toString();

            AppManager.spell.ritual = ritualCheckBox.isChecked();
            AppManager.spell.verbal = verbalCheckBox.isChecked();
            AppManager.spell.somatic = somaticCheckBox.isChecked();
            AppManager.spell.material = materialCheckBox.isChecked();

            AppManager.spell.level = levelSpinner.spinner.getSelectedItemPosition();
            AppManager.spell.school = Spell.SpellSchool.fromIndex(schoolSpinner.spinner.getSelectedItemPosition());

            if (AppManager.spell.name.isEmpty()) {
                requiredFieldMessage = "Please fill in the spell's name";
                return false;
            }

            if (AppManager.spell.text.isEmpty()) {
                requiredFieldMessage = "Please fill in the spell's description";
                return false;
            }

            // Only when changes are applied while creating a spell in selecting mode is a copy
            // made with new Spell(...). That copy is appended to the data manager's spells and
            // saved.
            if (applyChanges && isCreating && isSelecting) {
                AppManager.getDataManager().spells.add(new Spell(AppManager.spell));
                AppManager.getDataManager().save(true);
            }
        }
        return true;
    }

    @Override
    protected void saveExtraState(Bundle savedInstanceState) {
        // Stores the spell under the same "OBJECT" key that restoreState reads.
        savedInstanceState.putSerializable("OBJECT", AppManager.spell);
        AppManager.setSpell(AppManager.spell);
    }
}

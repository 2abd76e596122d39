/*
 * Builds the combat page of the character editor: a melee ability picker, an unarmed attack
 * formula, and two reorderable lists of trackers and attacks, all of which edit
 * AppManager.character. onCreateView inflates the layout and gives each list an
 * EditableListAdapter. Each adapter's listener deletes, reorders, opens or labels entries, and
 * each list gets ItemTouchHelper drag handling. loadFields, which the base class runs on every
 * resume, then fills the views and re-arms the add buttons. Trackers, attacks and the unarmed
 * formula are written to the character as soon as they change, while the melee ability is only
 * copied back in saveFields.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.Collections;

public class EditCombatFragment extends EditBaseFragment {

    /**
     * The spinner position doubles as the ability ordinal: loadFields writes it and saveFields
     * reads it back.
     */
    private EditBoxSpinner meleeSpinner;
    /**
     * Shows the unarmed formula with symbols replaced for display, and opens the calculator when
     * tapped.
     */
    private EditBoxSelect unarmedInput;
    /**
     * Tap target for a new tracker. Its click listener is set in loadFields, not here.
     */
    private EditBoxSelect addTrackerInput;
    /**
     * Built in onCreateView but only given its list in loadFields, so it relies on the view
     * existing before onResume runs.
     */
    private EditableListAdapter trackersAdapter;
    /**
     * Tap target for a new attack, armed in loadFields like the tracker one.
     */
    private EditBoxSelect addAttackInput;
    private EditableListAdapter attacksAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_main_combat, container, false);

        // The character is captured once here. The listeners below keep using this instance, while
        // loadFields reads AppManager.character afresh each time.
        final Context context = getContext();
        final Character character = AppManager.character;

        meleeSpinner = v.findViewById(R.id.input_melee_ability);
        // Fills the spinner with the full ability names. Their order must match the Ability
        // ordinals that loadFields and saveFields use as positions.
        UiUtils.setupSpinnerDefault(context, meleeSpinner.spinner, Stats.Ability.getFullNames());

        unarmedInput = v.findViewById(R.id.input_unarmed);
        unarmedInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditMainActivity.getInstance().hideKeyboard();
                // Opens the calculator in formula mode, seeded with the current unarmed text. On a
                // result, the raw expression text is stored on the character at once and the field
                // shows it with symbols replaced, so saveFields has nothing to copy for it.
                CalculatorPanel.showWithExpression(v, "Attack",
                        CalculatorPanel.InputMode.INPUT_FORMULA, character.unarmed, null, new CalculatorPanel.ResultListener() {
                            @Override
                            public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                                character.unarmed = expression.getText();
                                unarmedInput.setText(DiceExpression.replaceSymbols(character.unarmed, character));
                            }
                        });
            }
        });

        addTrackerInput = v.findViewById(R.id.add_tracker);
        trackersAdapter = new EditableListAdapter(context, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect input, Object data, int position) {
                // Guards against a stale adapter position. The Tracker object itself is captured
                // because the list may be reordered or shrunk while the dialog is open.
                if (position >= 0 && position < character.trackers.size()) {
                    final Tracker tracker = character.trackers.get(position);
                    // Keep has no listener and only dismisses the dialog; Delete does the removal.
                    AlertDialog dlg = new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to delete this tracker?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Looks the tracker up again on confirmation, so the removed
                                    // index is its current one. If the tracker is no longer in the
                                    // list, indexOf gives -1 and nothing is removed.
                                    int index = character.trackers.indexOf(tracker);
                                    if (index >= 0 && index < character.trackers.size()) {
                                        character.trackers.remove(index);
                                        trackersAdapter.notifyItemRemoved(index);
                                    }
                                }
                            }).create();
                    dlg.show();
                }
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Moves the entry by swapping neighbours one step at a time, shifting the entries
                // between them by one place. For example, [A,B,C,D] moved from 0 to 2 gives
                // [B,A,C,D] and then [B,C,A,D]. Equal positions run no swaps.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++)
                        Collections.swap(character.trackers, i, i + 1);
                } else {
                    for (int i = fromPosition; i > toPosition; i--)
                        Collections.swap(character.trackers, i, i - 1);
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect input, Object data) {
                // Returns true only when the row holds a Tracker and its editor was opened; any
                // other data gives false.
                if (data instanceof Tracker) {
                    // Edit an existing tracker
                    EditMainActivity.getInstance().openTrackerEditor((Tracker) data);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemBound(EditBoxSelect inputView, Object data) {
                if (data instanceof Tracker)
                    inputView.setText(((Tracker) data).label);
            }
        });

        RecyclerView list = v.findViewById(R.id.trackers_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(trackersAdapter);
        // Puts the editor gap, read from the dimension resource in pixels and rounded, below every
        // row, including the last.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(
                        getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        // Attaches a DragSwipeCallback built around the trackers adapter to the list through
        // ItemTouchHelper.
        DragSwipeCallback drag = new DragSwipeCallback(trackersAdapter);
        new ItemTouchHelper(drag).attachToRecyclerView(list);


        addAttackInput = v.findViewById(R.id.add_attack);
        // Same pattern as the tracker list, applied to character.attacks.
        attacksAdapter = new EditableListAdapter(context, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect input, Object data, int position) {
                // Captures the Attack rather than its position, for the same reason as with
                // trackers.
                if (position >= 0 && position < character.attacks.size()) {
                    final Attack attack = character.attacks.get(position);
                    AlertDialog dlg = new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to delete this attack?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resolves the attack's current index at confirmation time; -1
                                    // skips the removal.
                                    int index = character.attacks.indexOf(attack);
                                    if (index >= 0 && index < character.attacks.size()) {
                                        character.attacks.remove(index);
                                        attacksAdapter.notifyItemRemoved(index);
                                    }
                                }
                            }).create();
                    dlg.show();
                }
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Same adjacent-swap move as for trackers; moving from 3 to 1 swaps (3,2) and then
                // (2,1).
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++)
                        Collections.swap(character.attacks, i, i + 1);
                } else {
                    for (int i = fromPosition; i > toPosition; i--)
                        Collections.swap(character.attacks, i, i - 1);
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect input, Object data) {
                if (data instanceof Attack) {
                    // Edit an existing attack
                    EditMainActivity.getInstance().openAttackEditor((Attack) data);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemBound(EditBoxSelect inputView, Object data) {
                // A named attack shows its name, with the hit and damage text as detail. An
                // unnamed attack shows the hit and damage text as its main text instead.
                if (data instanceof Attack) {
                    Attack attack = (Attack) data;
                    if (!attack.name.isEmpty()) {
                        inputView.setText(attack.name);
                        inputView.setDetail(attack.hitAndDamageText());
                    } else
                        inputView.setText(attack.hitAndDamageText());
                }
            }
        });

        // Reuses the list variable for the attacks view, which gets the same layout manager,
        // spacing and drag handling.
        list = v.findViewById(R.id.attacks_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(attacksAdapter);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(
                        getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        drag = new DragSwipeCallback(attacksAdapter);
        new ItemTouchHelper(drag).attachToRecyclerView(list);

        return v;
    }


    @Override
    public int getIconResId() {
        // Supplies this page's drawable in place of the base class's 0.
        return R.drawable.ic_sword_cross_white_24dp;
    }

    @Override
    public void loadFields() {
        // Reads the current character each time. With none set, the views keep whatever they
        // showed before.
        Character character = AppManager.character;
        if (character != null) {
            // The ability's ordinal is used directly as the spinner position.
            meleeSpinner.spinner.setSelection(character.meleeAbility.ordinal());
            unarmedInput.setText(DiceExpression.replaceSymbols(character.unarmed, character));
            // The handler clears itself before opening the editor, so a repeat tap does nothing
            // until loadFields installs it again on the next resume.
            addTrackerInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    EditMainActivity.getInstance().openTrackerEditor(null);
                }
            });
            addAttackInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    EditMainActivity.getInstance().openAttackEditor(null);
                }
            });
            // Hands the adapters character.trackers and character.attacks, the same lists the
            // callbacks above remove from and reorder.
            trackersAdapter.setItems(character.trackers);
            attacksAdapter.setItems(character.attacks);
        }
    }


    @Override
    public void saveFields(boolean notify) {
        Character character = AppManager.character;
        if (character != null) {
            // Only the melee ability is copied back here; fromIndex turns the spinner position
            // back into an Ability.
            character.meleeAbility = Stats.Ability.fromIndex(meleeSpinner.spinner.getSelectedItemPosition());
        }
    }
}

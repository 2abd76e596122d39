/*
 * Edits the monster action held in AppManager.action. initViews wires the name, description,
 * charges and recharge inputs and a draggable list of attack components. updateViews copies the
 * action into those inputs, and saveData writes them back and validates them. To edit an attack,
 * the screen publishes it through AppManager.setAttack and launches EditAttackActivity, with
 * request code 1000 for a new attack and 1001 for an existing one; onActivityResult appends new
 * attacks and commits. Reordering and deleting rows change AppManager.action.components directly,
 * and a null action makes the screen cancel and finish.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.Collections;

public class EditMonsterActionActivity extends BaseEditActivity {
    private EditBoxText nameInput;
    private EditBoxText bodyInput;
    private EditBoxText chargesInput;
    private EditBoxSpinner rechargeSpinner;
    private EditBoxSelect addAttackButton;
    private EditableListAdapter attackAdapter;
    /**
     * Lowercased into the required-field messages, giving for example "Please fill in the action's
     * name".
     */
    private String typeName = "Action";
    /**
     * When saveData is called with stopping true and this flag set, chargesCurrent is refilled to
     * charges.
     */
    private Boolean forceFlag = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_monster_action;
    }

    @Override
    protected String getDefaultTitle() {
        return "Action";
    }

    @Override
    protected void initViews() {
        // With nothing to edit, the screen reports RESULT_CANCELED to its caller and closes
        // without building any views.
        if (AppManager.action == null ) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            nameInput = findViewById(R.id.input_name);
            bodyInput = findViewById(R.id.input_body);
            chargesInput = findViewById(R.id.input_charges);
            rechargeSpinner = findViewById(R.id.input_recharge);
            // Spinner positions follow Monster.Recharge.getLabels(); fromIndex maps a position
            // back, and updateViews selects by ordinal, so the round trip relies on the labels
            // being in ordinal order.
            UiUtils.setupSpinnerDefault(baseContext, rechargeSpinner.spinner, Monster.Recharge.getLabels());
            rechargeSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Writes the choice into the action straight away so that
                    // updateChargesVisibility sees it before saveData runs.
                    AppManager.action.recharge = Monster.Recharge.fromIndex(rechargeSpinner.spinner.getSelectedItemPosition());
                    updateChargesVisibility();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            addAttackButton = findViewById(R.id.add_attack);
            attackAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                    // Moves the element with adjacent swaps, shifting the ones in between: moving
                    // from 1 to 3 swaps (1,2) then (2,3), so the item at 1 ends at 3 and the old
                    // items 2 and 3 move to 1 and 2.
                    if (fromPosition < toPosition) {
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(AppManager.action.components, i, i + 1);
                        }
                    } else {
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(AppManager.action.components, i, i - 1);
                        }
                    }
                }
    
                @Override
                public void onItemButtonClick(EditBoxSelect editBoxSelect, Object object, final int position) {
                    // Ignores positions outside the current component list.
                    if (position < 0 || position >= AppManager.action.components.size()) {
                        return;
                    }
                    // The attack is captured by reference rather than by index so that the dialog
                    // can find where it is later.
                    final Attack attack = AppManager.action.components.get(position);
                    AlertDialog alert = new AlertDialog.Builder(EditMonsterActionActivity.this)
                            .setMessage("Are you sure you want to delete this attack?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Looked up again when Delete is pressed, because the list may
                                    // have been reordered or shortened while the dialog was open;
                                    // if the attack is gone, indexOf gives -1 and nothing is
                                    // removed.
                                    final int pos = AppManager.action.components.indexOf(attack);
                                    if (pos >= 0 && pos < AppManager.action.components.size()) {
                                        AppManager.action.components.remove(pos);
                                        attackAdapter.notifyItemRemoved(pos);
                                    }
                                }
                            })
                            .create();
                    alert.show();
                }
    
                @Override
                public boolean onItemClick(EditBoxSelect editBoxSelect, Object object) {
                    // Only Attack rows open the attack editor; returning false for anything else
                    // leaves the click unhandled.
                    if (object instanceof Attack) {
                        AppManager.setAttack((Attack) object);
                        Intent newActivity = new Intent(EditMonsterActionActivity.this, EditAttackActivity.class);
                        newActivity.putExtra("SLIDE", true);
                        // Code 1001 marks an edit, so onActivityResult commits without appending.
                        startActivityForResult(newActivity, 1001);
                        return true;
                    } else {
                        return false;
                    }
                }
    
                @Override
                public boolean isDragEnabled() {
                    return true;
                }
    
                @Override
                public void onItemBound(EditBoxSelect box, Object obj) {
                    if (obj instanceof Attack) {
                        final Attack att = (Attack) obj;
                        // A named attack shows its name, with the hit and damage summary as the
                        // detail line; an unnamed one shows the summary as its main text.
                        if (!att.name.isEmpty()) {
                            box.setText(att.name);
                            box.setDetail(att.hitAndDamageText());
                        } else {
                            box.setText(att.hitAndDamageText());
                        }
                    }
                }
            });
            RecyclerView attackList = findViewById(R.id.attacks_list);
            attackList.setLayoutManager(new LinearLayoutManager(baseContext));
            attackList.setAdapter(attackAdapter);
            attackList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds the editor's vertical gap under every row, rounded to whole pixels.
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
            // Wraps the adapter in DragSwipeCallback and attaches it through ItemTouchHelper so
            // rows can be dragged, which isDragEnabled allows.
            DragSwipeCallback callback = new DragSwipeCallback(attackAdapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(attackList);
        }
    }

    @Override
    protected void updateViews() {
        if (AppManager.action != null) {
            nameInput.text.setText(AppManager.action.name);
            bodyInput.text.setText(AppManager.action.text);
            // charges is shown as text here and parsed back in saveData.
            chargesInput.text.setText(AppManager.action.charges.toString());
            rechargeSpinner.spinner.setSelection(AppManager.action.recharge.ordinal());
            attackAdapter.setItems(AppManager.action.components);
            // Called directly rather than waiting for the spinner listener, so the charges field
            // matches the loaded recharge.
            updateChargesVisibility();
            addAttackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Detaches itself so that repeated taps cannot start several editors; each run
                    // of updateViews installs a new listener.
                    v.setOnClickListener(null);
                    // A blank Attack is handed to EditAttackActivity through AppManager; code 1000
                    // tells onActivityResult to append it.
                    AppManager.setAttack(new Attack());
                    Intent newActivity = new Intent(EditMonsterActionActivity.this, EditAttackActivity.class);
                    newActivity.putExtra("CREATE", true);
                    startActivityForResult(newActivity, 1000);
                }
            });
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Restores from the bundle only when no action is live; the key must match the one used in
        // saveExtraState.
        if (AppManager.action == null) {
            AppManager.action = (Monster.Action)savedInstanceState.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean saveData(boolean stopping) {
        if (AppManager.action != null) {
            // All fields are written to the action before validation, so a false result still
            // leaves the typed values in it.
            AppManager.action.name = nameInput.text.getText().toString();
            AppManager.action.text = bodyInput.text.getText().toString();
            // Blank or non-numeric input falls back to 1, and values below 1 are raised to 1: "0"
            // or "-2" gives 1, and "3" gives 3.
            AppManager.action.charges = UiUtils.parseIntOrDefault(chargesInput.text.getText().toString(), 1);
            AppManager.action.recharge = Monster.Recharge.fromIndex(rechargeSpinner.spinner.getSelectedItemPosition());
            if (AppManager.action.charges < 1) {
                AppManager.action.charges = 1;
            }
            // Keeps remaining charges within the maximum: with chargesCurrent 3 and charges
            // lowered to 2, chargesCurrent becomes 2.
            if (AppManager.action.chargesCurrent > AppManager.action.charges || (stopping && forceFlag)) {
                AppManager.action.chargesCurrent = AppManager.action.charges;
            }
            // The name is checked before the description, so only the first missing field is
            // reported through requiredFieldMessage.
            if (AppManager.action.name.isEmpty()) {
                requiredFieldMessage = "Please fill in the " + typeName.toLowerCase() + "'s name";
                return false;
            } else if (AppManager.action.text.isEmpty()) {
                requiredFieldMessage = "Please fill in the " + typeName.toLowerCase() + "'s description";
                return false;
            }
        }
        // With no action loaded, the method reports success.
        return true;
    }

    @Override
    protected void saveExtraState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("OBJECT", AppManager.action);
    }

    protected void updateChargesVisibility() {
        // The charges field is shown only for the DAILY recharge; GONE also removes its space from
        // the layout.
        chargesInput.setVisibility(AppManager.action.recharge == Monster.Recharge.DAILY ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child editor changes nothing here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000 && AppManager.attack != null) {
                // A new attack takes the action's monster as its ability before it is appended; an
                // edited attack (1001) is not appended again.
                AppManager.attack.ability = AppManager.action.monster;
                AppManager.action.components.add(AppManager.attack);
            }
            // Every successful child result, whether new or edited, is followed by
            // commitAndRefresh(true).
            commitAndRefresh(true);
        }
    }
}

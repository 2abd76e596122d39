/*
 * Edits the attack held in AppManager.attack: its name, attack type and damage type through
 * spinners, and its attack-bonus and damage formulas through the calculator panel. The formula
 * fields are written into the attack as soon as the calculator returns, while the name and types
 * are copied back only in saveData. The attack also goes into the saved instance state under the
 * key OBJECT, so restoreState can restore it when AppManager.attack is null after the activity is
 * recreated.
 */
package com.belvatix.fightclub5.ui;

import android.os.Bundle;
import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

public class EditAttackActivity extends BaseEditActivity {

    private EditBoxText nameInput;
    private EditBoxSpinner typeInput, damageTypeInput;
    private EditBoxSelect attackInput, damageInput;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_attack;
    }

    @Override
    protected String getDefaultTitle() {
        return "Attack";
    }

    @Override
    protected void initViews() {
        // The early return keeps the listeners below from being wired when there is no attack to
        // edit.
        if (AppManager.attack == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        nameInput = findViewById(R.id.input_name);
        typeInput = findViewById(R.id.input_type);
        damageTypeInput = findViewById(R.id.input_damageType);
        attackInput = findViewById(R.id.input_attack);
        damageInput = findViewById(R.id.input_damage);
        // The type spinner lists labels in enum order, so an ordinal doubles as the spinner
        // position. The damage spinner uses sorted names, so it must be read and written through
        // sortedIndex and fromSortedIndex.
        UiUtils.setupSpinnerAdapter(this, typeInput.spinner, Attack.AttackType.labelList(), 0);
        UiUtils.setupSpinnerAdapter(this, damageTypeInput.spinner, Attack.DamageType.sortedNames(), 0);
        attackInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                CalculatorPanel.showWithExpression(view, "Attack", CalculatorPanel.InputMode.INPUT_FORMULA, AppManager.attack.attackBonus, null, new CalculatorPanel.ResultListener() {
                    @Override
                    public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                        // The formula is stored in the attack right away, not in saveData. The
                        // field then shows it with symbols replaced using the attack's ability.
                        AppManager.attack.attackBonus = expression.getText();
                        attackInput.setText(DiceExpression.replaceSymbols(AppManager.attack.attackBonus, AppManager.attack.ability));
                    }
                });
            }
        });
        damageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                CalculatorPanel.showWithExpression(view, "Damage", CalculatorPanel.InputMode.INPUT_FORMULA, AppManager.attack.damage, null, new CalculatorPanel.ResultListener() {
                    @Override
                    public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                        AppManager.attack.damage = expression.getText();
                        damageInput.setText(DiceExpression.replaceSymbols(AppManager.attack.damage, AppManager.attack.ability));
                    }
                });
            }
        });
    }

    @Override
    protected void updateViews() {
        if (AppManager.attack != null) {
            nameInput.text.setText(AppManager.attack.name);
            typeInput.spinner.setSelection(AppManager.attack.type.ordinal());
            damageTypeInput.spinner.setSelection(AppManager.attack.damageType.sortedIndex());
            attackInput.setText(DiceExpression.replaceSymbols(AppManager.attack.attackBonus, AppManager.attack.ability));
            damageInput.setText(DiceExpression.replaceSymbols(AppManager.attack.damage, AppManager.attack.ability));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (AppManager.attack == null) {
            // The bundle is read only when the shared attack is gone, so a live AppManager.attack
            // is never overwritten by an older saved copy.
            AppManager.attack = (Attack)savedInstanceState.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean saveData(boolean commit) {
        if (AppManager.attack != null) {
            AppManager.attack.name = nameInput.text.getText().toString();
            // Positions map back to enum values using the same orderings that set up the adapters
            // in initViews.
            AppManager.attack.type = Attack.AttackType.fromIndex(typeInput.spinner.getSelectedItemPosition());
            AppManager.attack.damageType = Attack.DamageType.fromSortedIndex(damageTypeInput.spinner.getSelectedItemPosition());
            if (AppManager.attack.name.isEmpty()) {

            }
            // An attack needs at least an attack bonus or a damage roll; having either one is
            // enough. The name may stay empty.
            if (AppManager.attack.attackBonus.isEmpty() && AppManager.attack.damage.isEmpty()) {
                requiredFieldMessage = "Please fill in the attack bonus and/or damage roll";
                return false;
            }
        }
        // With no attack, saving reports success.
        return true;
    }

    @Override
    protected void saveExtraState(Bundle outState) {
        // The key OBJECT must match the key restoreState reads back.
        outState.putSerializable("OBJECT", AppManager.attack);
        AppManager.setAttack(AppManager.attack);
    }

}

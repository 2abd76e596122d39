/*
 * Edits the tracker held in AppManager.tracker. Its type spinner decides which one of the number,
 * counter or roll sections is visible. A roll formula is picked in CalculatorPanel and written
 * into the tracker as soon as it is confirmed. saveData copies the label, type and reset type
 * back, fills the value and formula according to the type, and requires a non-empty label. The
 * tracker is kept in the saved Bundle under "OBJECT", and the activity finishes with
 * RESULT_CANCELED when no tracker is set.
 */
package com.belvatix.fightclub5.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

public class EditTrackerActivity extends BaseEditActivity
{
    private EditBoxText nameInput;
    private EditBoxText numberInput;
    private EditBoxText counterInput;
    private EditBoxSelect rollInput;

    private EditBoxSpinner typeSpinner;
    private EditBoxSpinner resetSpinner;

    /**
     * Turns the spinner position into a TrackerType through values()[position], so the spinner's
     * names must follow enum order. Exactly one of the three sections is left visible.
     */
    private void updateFieldVisibility() {
        View numberLayout = findViewById(R.id.layout_number);
        View counterLayout = findViewById(R.id.layout_counter);
        View rollLayout = findViewById(R.id.layout_roll);
        Tracker.TrackerType type = Tracker.TrackerType.values()[typeSpinner.spinner.getSelectedItemPosition()];
        switch(type)
        {
            case NUMBER:
                numberLayout.setVisibility(View.VISIBLE);
                counterLayout.setVisibility(View.GONE);
                rollLayout.setVisibility(View.GONE);
                break;
            case COUNTER:
                numberLayout.setVisibility(View.GONE);
                counterLayout.setVisibility(View.VISIBLE);
                rollLayout.setVisibility(View.GONE);
                break;
            case ROLL:
                numberLayout.setVisibility(View.GONE);
                counterLayout.setVisibility(View.GONE);
                rollLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getDefaultTitle() {
        return "Tracker";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_tracker;
    }

    @Override
    protected void initViews() {
        if (AppManager.tracker == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        nameInput = findViewById(R.id.input_name);
        numberInput = findViewById(R.id.input_number);
        counterInput = findViewById(R.id.input_counter);
        rollInput = findViewById(R.id.input_roll);
        typeSpinner = findViewById(R.id.input_type);
        resetSpinner = findViewById(R.id.input_reset);
        // Unlike the other fields, the formula is written into the tracker when the calculator
        // returns, not in saveData. The label is then built with displayFor for the tracker's
        // character.
        rollInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                CalculatorPanel.showWithExpression(
                        view,
                        "Roll",
                        CalculatorPanel.InputMode.INPUT_FORMULA,
                        AppManager.tracker.formula,
                        null,
                        new CalculatorPanel.ResultListener() {
                            @Override
                            public void onResult(DiceExpression.RollResult rr, DiceExpression expression) {
                                AppManager.tracker.formula = expression.getText();
                                rollInput.setText(expression.displayFor(AppManager.tracker.character));
                            }
                        }
                );
            }
        });
        // Every change of selection, including the one made by setSelection in updateViews, shows
        // the matching section again.
        typeSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateFieldVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        UiUtils.setupSpinnerAdapter(this, typeSpinner.spinner, Tracker.TrackerType.getNames(), 0);
        UiUtils.setupSpinnerAdapter(this, resetSpinner.spinner, Tracker.ResetType.getNames(), 0);
        // Called directly so the sections are correct before the spinner delivers its first
        // selection callback.
        updateFieldVisibility();
    }

    @Override
    protected void updateViews() {
        if (AppManager.tracker != null) {
            nameInput.text.setText(AppManager.tracker.label);
            numberInput.text.setText(AppManager.tracker.value.toString());
            // The counter field shows the tracker's formula text, not its current value.
            counterInput.text.setText(AppManager.tracker.formula);
            typeSpinner.spinner.setSelection(AppManager.tracker.type.ordinal());
            resetSpinner.spinner.setSelection(AppManager.tracker.resetType.ordinal());
            // The roll label replaces symbols using the tracker's character, matching the label
            // set after a calculator result.
            rollInput.setText(DiceExpression.replaceSymbols(AppManager.tracker.formula, AppManager.tracker.character));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (AppManager.tracker == null) {
            AppManager.tracker = (Tracker) savedInstanceState.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean saveData(boolean applyChanges) {
        if (AppManager.tracker != null) {
            // Copy data back from the UI
            AppManager.tracker.label = ((EditBoxText) findViewById(R.id.input_name)).text.getText().toString();
            AppManager.tracker.type = Tracker.TrackerType.fromIndex(typeSpinner.spinner.getSelectedItemPosition());
            AppManager.tracker.resetType = Tracker.ResetType.fromIndex(resetSpinner.spinner.getSelectedItemPosition());
            // For NUMBER, unparsable text becomes 0 (for example "abc" gives value 0 and formula
            // "0"). For COUNTER, the typed text is the formula, and the value is set from it only
            // when creating, so editing an existing counter keeps its current count. ROLL has no
            // case here because its formula was already stored by the calculator callback.
            switch (AppManager.tracker.type) {
                case NUMBER:
                    AppManager.tracker.value = UiUtils.parseIntOrDefault(numberInput.text.getText().toString(), 0);
                    AppManager.tracker.formula = AppManager.tracker.value.toString();
                    break;
                case COUNTER:
                    AppManager.tracker.formula = counterInput.text.getText().toString();
                    if (isCreating) {
                        AppManager.tracker.value = UiUtils.parseIntOrDefault(AppManager.tracker.formula, 0);
                    }
                    break;
            }

            // Validate input
            if (AppManager.tracker.label.isEmpty()) {
                requiredFieldMessage = "Please fill in the tracker's name";
                return false;
            }
        }

        return true;
    }

    @Override
    protected void saveExtraState(Bundle savedInstanceState) {
        // Stores the tracker under the same "OBJECT" key that restoreState reads.
        savedInstanceState.putSerializable("OBJECT", AppManager.tracker);
        AppManager.setTracker(AppManager.tracker);
    }
}

/*
 * Edits the Modifier held in the static `modifier` field through a name box and three linked
 * spinners: category, type (stored as target) and value. Changing the category clamps the target
 * and rebuilds the type and value lists; changing the type rebuilds only the values, whose spinner
 * position p stands for the value p − 30. The spinners write into the modifier as they change,
 * while the name is read only in saveData. The modifier is serialised under "OBJECT" so it
 * survives the activity being recreated.
 */
package com.belvatix.fightclub5.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class EditModifierActivity extends BaseEditActivity {
    /**
     * The caller must set this before starting the activity; when it is null, initViews and
     * updateViews cancel and finish.
     */
    public static Modifier modifier = null;

    private EditBoxText nameInput;
    private EditBoxSpinner categorySpinner;
    private EditBoxSpinner typeSpinner;
    private EditBoxSpinner valueSpinner;

    private void populateTypes() {
        UiUtils.setupSpinnerAdapter(this, typeSpinner.spinner, modifier.category.getOptions(), modifier.target);
    }

    // Values range from -30 to +30; index 30 is the zero entry
    private void populateValues() {
        ArrayList<String> valueOptions = new ArrayList<>();
        for (int value = -30; value <= -1; ++value) {
            valueOptions.add(UiUtils.signedString(value));
        }
        // The middle entry still means 0; only its label changes, to "+ Proficiency Bonus" when
        // the category uses proficiency for this target.
        valueOptions.add(modifier.category.usesProficiency(modifier.target) ? "+ Proficiency Bonus" : "+0");
        for (int value = 1; value <= 30; ++value) {
            valueOptions.add(UiUtils.signedString(value));
        }
        // The selected index is value + 30, so −2 selects entry 28; this expects a value between
        // −30 and 30.
        UiUtils.setupSpinnerAdapter(this, valueSpinner.spinner, valueOptions.toArray(new String[valueOptions.size()]), modifier.value + 30);
    }

    @Override
    protected String getDefaultTitle() {
        return "Modifier";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_modifier;
    }

    @Override
    protected void initViews() {
        if (modifier == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        nameInput = findViewById(R.id.input_name);
        categorySpinner = findViewById(R.id.input_category);
        categorySpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                modifier.category = Modifier.Category.fromIndex(position);
                // Keeps the target a valid position in the new category's option list before the
                // type spinner is rebuilt.
                modifier.target = modifier.category.clampIndex(modifier.target);
                populateTypes();
                populateValues();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        typeSpinner = findViewById(R.id.input_type);
        typeSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                modifier.target = position;
                populateValues();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        valueSpinner = findViewById(R.id.input_value);
        valueSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reverses the +30 offset: position 33 stores +3 and position 30 stores 0.
                modifier.value = position - 30;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The category list starts on entry 0; updateViews then selects the modifier's real
        // category.
        UiUtils.setupSpinnerAdapter(this, categorySpinner.spinner, Modifier.Category.getLabels(), 0);

        populateTypes();
        populateValues();
    }

    @Override
    protected void updateViews() {
        if (modifier == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        nameInput.text.setText(modifier.name);
        categorySpinner.spinner.setSelection(modifier.category.ordinal());
        typeSpinner.spinner.setSelection(modifier.target);
        valueSpinner.spinner.setSelection(modifier.value + 30);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // A static modifier that is still set wins; the saved copy is used only when the field has
        // been lost.
        if (modifier == null) {
            modifier = (Modifier) savedInstanceState.getSerializable("OBJECT");
        }
    }

    @Override
    protected void saveExtraState(Bundle outState) {
        outState.putSerializable("OBJECT", modifier);
    }

    @Override
    protected boolean saveData(boolean finishing) {
        if (modifier != null) {
            // Only the name needs copying here, because the three spinners have already written
            // their values into the modifier.
            modifier.name = ((EditBoxText) findViewById(R.id.input_name)).text.getText().toString();
        }
        return true;
    }
}

package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.PopupBase;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

/**
 * Popup to select a modifier (category, type and value) and add it to the character.
 */
public class HelpPopup extends PopupBase {
    // Fields in the dialog
    private EditBoxSpinner categorySpinner;
    private EditBoxSpinner typeSpinner;
    private EditBoxSpinner valueSpinner;

    // Buttons of the dialog
    private Button addButton;

    // Items controlled by the dialog
    Modifier condition;

    /**
     * Creates a popup to add a condition
     *
     * @param context Context to use for the dialog
     */
    HelpPopup(Context context) {
        // Construct using the base class
        this.context = context;

        // Load all controls used by this dialog
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_condition, null);
        categorySpinner = contentView.findViewById(R.id.input_category);
        typeSpinner = contentView.findViewById(R.id.input_type);
        valueSpinner = contentView.findViewById(R.id.input_value);
        addButton = contentView.findViewById(R.id.button_add);

        // The condition is created internal to the popup and exposed to caller after apply
        condition = new Modifier();
        // Every new popup starts in the CONDITION category, which keeps the value spinner hidden
        // until the user picks another category.
        condition.category = Modifier.Category.CONDITION;
    }

    /**
     * Refresh the type spinner list for the current category
     */
    private void refreshTypeSpinner() {
        // Initialize the type spinner content from the options of the category
        UiUtils.setupSpinnerAdapter(context, typeSpinner.spinner,
                condition.category.getOptions(), condition.target);
    }

    /**
     * Refresh the value spinner list
     */
    private void refreshValueSpinner() {
        // The value list holds 61 entries for -30..+30, and value v sits at index v + 30. For
        // example, -2 is at index 28, 0 at index 30 and +5 at index 35. condition.value must stay
        // within -30..30 to select a valid entry.
        ArrayList<String> derived = new ArrayList<>();
        for (int currValue = -30; currValue <= -1; ++currValue) {
            derived.add(UiUtils.signedString(currValue));
        }
        // The zero entry shows the proficiency label when the category uses proficiency for the
        // current target. The stored value is still 0.
        derived.add(condition.category.usesProficiency(condition.target)? "+ Proficiency Bonus" : "+0");
        for (int currValue = 1; currValue <= 30; ++currValue) {
            derived.add(UiUtils.signedString(currValue));
        }
        UiUtils.setupSpinnerAdapter(context, valueSpinner.spinner,
                derived.toArray(new String[derived.size()]), condition.value + 30);
    }

    /**
     * Shows the popup
     * @param anchor Anchor for the popup
     */
    public void showPopup(View anchor) {
        // Initialize the category text spinners
        UiUtils.setupSpinnerAdapter(context, categorySpinner.spinner,
                Modifier.Category.getLabels(), condition.category.ordinal());

        // Set up the callbacks
        categorySpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The target is clamped before the spinners refresh, so the type and value lists are
            // never built with an index that is out of range for the new category.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Update the category as selected
                condition.category = Modifier.Category.fromIndex(position);

                // Clamp the index to the limit of the new category
                condition.target = condition.category.clampIndex(condition.target);

                // Hide the value spinner for conditions
                valueSpinner.setVisibility((condition.category == Modifier.Category.CONDITION) ? View.GONE : View.VISIBLE);

                // Refresh views
                refreshTypeSpinner();
                refreshValueSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        typeSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value list is rebuilt because the label of its zero entry depends on the
                // target.
                condition.target = position;
                refreshValueSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        valueSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is the inverse of the index mapping. Position 35 stores +5 and position 30
                // stores 0.
                condition.value = position - 30;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add the condition to the modifiers of the character
                condition.valueSource = AppManager.character;
                // valueSource is set before the modifier joins the character's list, so the stored
                // modifier always carries its source.
                AppManager.character.modifiers.add(condition);
                // The view refresh comes before the character state is reset, and the popup closes
                // last.
                MainActivity.getInstance().refreshView();
                AppManager.saveCharacterChanges();
                popup.dismiss();
            }
        });

        // Determine the number of pixels between dp values;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float pixels = metrics.density;
        // Example: at density 2.0, padding is 32 px and maxWidth is 680 px. On a 720 px wide
        // screen, the width is min(680, 720 - 64) = 656 px.
        int padding = (int)(16 * pixels);

        // Determine how to place the dialog
        int maxWidth = (int)(340 * pixels);
        int width = Math.min(maxWidth, metrics.widthPixels - padding * 2);

        // Show the popup below the anchor
        showAt(anchor, width, ViewGroup.LayoutParams.WRAP_CONTENT, padding, Placement.BELOW);
    }
}

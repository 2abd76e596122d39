/*
 * Wraps a label and two spinners from view_edit_box_spinner, keeping one of them visible and
 * exposing it through the spinner field. The label text and spinner mode come from the EditBox
 * styleable; with no attributes the mode stays 0.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvatix.fc5.R;

public class EditBoxSpinner extends LinearLayout
{
    public TextView label;
    /**
     * Set by init to the visible spinner, so code using this field never touches the hidden one.
     */
    public Spinner spinner;

    public EditBoxSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        final Context context = getContext();
        inflate(context, R.layout.view_edit_box_spinner, this);

        label = findViewById(R.id.edit_label);

        int spinnerMode = 0;
        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes
                    (attrs, R.styleable.EditBox, 0, 0);
            try
            {
                label.setText(a.getString(R.styleable.EditBox_editTextLabel));
                // An unset mode reads as 0, picking the dropdown spinner.
                spinnerMode = a.getInt(R.styleable.EditBox_editTextSpinnerMode, 0);
            }
            finally
            {
                a.recycle();
            }
        }

        //Mode 1 uses the dialog-style spinner, anything else the dropdown one.
        Spinner textSpinner = findViewById(R.id.edit_spinner);
        Spinner dialogSpinner = findViewById(R.id.edit_spinner_dialog);
        if (spinnerMode == 1)
        {
            spinner = dialogSpinner;
            dialogSpinner.setVisibility(VISIBLE);
            // The unused spinner is set GONE so it takes no layout space.
            textSpinner.setVisibility(GONE);
        }
        else
        {
            spinner = textSpinner;
            textSpinner.setVisibility(VISIBLE);
            dialogSpinner.setVisibility(GONE);
        }
    }
}

/*
 * Shows a label and a value from view_labeled_box, aligned and padded alike from the
 * LabeledBoxView styleable. Both texts share one alignment, picked by the arrow-position
 * attribute, and one horizontal padding.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvatix.fc5.R;

public class LabeledBoxView extends ConstraintLayout
{
    public TextView label;
    public TextView value;
    public ImageView arrow;

    public LabeledBoxView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        final Context context = getContext();
        inflate(context, R.layout.view_labeled_box, this);

        label = this.findViewById(R.id.label);
        value = this.findViewById(R.id.value);
        arrow = this.findViewById(R.id.arrow);

        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabeledBoxView, 0, 0);
            try
            {
                final String labelString = a.getString(R.styleable.LabeledBoxView_boxLabel);
                final String valueString = a.getString(R.styleable.LabeledBoxView_boxValue);
                // Position 1 aligns text to the start, 2 to the end, and 0 (the unset default) or
                // any other value centres it.
                final Integer position   = a.getInteger(R.styleable.LabeledBoxView_boxArrowPosition, 0);
                // Passed straight to setPadding, which takes pixels, so 8 gives 8 px on the left
                // and right and none on top or bottom.
                final Integer padding    = a.getInteger(R.styleable.LabeledBoxView_boxPadding, 0);

                label.setText(labelString);
                // The same alignment and padding go to value below, keeping both lines matched.
                label.setTextAlignment( position == 1 ? TEXT_ALIGNMENT_TEXT_START : (position == 2 ? TEXT_ALIGNMENT_TEXT_END : TEXT_ALIGNMENT_CENTER));
                label.setPadding(padding, 0 , padding, 0);
                value.setText(valueString);
                value.setTextAlignment( position == 1 ? TEXT_ALIGNMENT_TEXT_START : (position == 2 ? TEXT_ALIGNMENT_TEXT_END : TEXT_ALIGNMENT_CENTER));
                value.setPadding(padding, 0 , padding, 0);
            }
            finally
            {
                a.recycle();
            }
        }
    }
}

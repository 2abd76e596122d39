package com.belvatix.fightclub5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.Styleable;

/**
 * Reads only the title, at index 0 of the HeaderView styleable, the same index HeaderView uses. An
 * unset title leaves the text empty.
 */
public class FeatureHeaderView extends ConstraintLayout
{
    public TextView title;

    public FeatureHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        final Context context = getContext();
        inflate(context, R.layout.view_feature_header, this);

        title = this.findViewById(R.id.title);

        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleable.HeaderView, 0, 0);
            try
            {
                final String titleString = a.getString(0);
                title.setText(titleString);
            }
            finally
            {
                a.recycle();
            }
        }
    }
}

/*
 * Inflates view_feature_header into this ConstraintLayout and fills its title view from the XML
 * caption when attributes are present.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvatix.fc5.R;

/**
 * Reads only the title, the HeaderView styleable's caption as HeaderView reads it. An
 * unset title leaves the text empty.
 */
public class FeatureHeaderView extends ConstraintLayout
{
    /**
     * With null attributes this keeps whatever text the layout gives it.
     */
    public TextView title;

    public FeatureHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        final Context context = getContext();
        // Inflation comes first because the title lookup below searches the inflated children.
        inflate(context, R.layout.view_feature_header, this);

        title = this.findViewById(R.id.title);

        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HeaderView, 0, 0);
            try
            {
                final String titleString = a.getString(R.styleable.HeaderView_headerCaption);
                title.setText(titleString);
            }
            finally
            {
                // Recycling in finally returns the TypedArray even if setText throws.
                a.recycle();
            }
        }
    }
}

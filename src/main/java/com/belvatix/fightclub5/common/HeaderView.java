/*
 * Builds a screen header from view_header with a title and a button on each side, configured from
 * the HeaderView styleable. Each button is shown only when its icon attribute is set; a missing
 * left icon removes that button from the layout, while a missing right icon only hides it. The
 * buttons are public fields and get no listeners here.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvatix.fc5.R;

public class HeaderView extends ConstraintLayout
{
    public TextView title;
    public ImageButton leftButton;
    public ImageButton rightButton;

    public HeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        final Context context = getContext();
        inflate(context, R.layout.view_header, this);

        title = this.findViewById(R.id.title);
        leftButton = this.findViewById(R.id.button_left);
        rightButton = this.findViewById(R.id.button_right);

        // With null attributes nothing below runs, so both buttons keep the visibility the layout
        // gives them.
        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HeaderView, 0, 0);
            try
            {
                final String titleString      = a.getString(R.styleable.HeaderView_headerCaption);
                final Drawable leftButtonIcon = a.getDrawable(R.styleable.HeaderView_headerIconLeft);
                final Drawable rightButtonIcon = a.getDrawable(R.styleable.HeaderView_headerIconRight);
                title.setText(titleString);
                if (leftButtonIcon != null)
                {
                    leftButton.setImageDrawable(leftButtonIcon);
                    leftButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    // GONE drops the left button from layout measurement entirely.
                    leftButton.setVisibility(View.GONE);
                }
                if (rightButtonIcon != null)
                {
                    rightButton.setImageDrawable(rightButtonIcon);
                    rightButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE keeps the right button's space reserved, unlike the GONE used for
                    // the left one.
                    rightButton.setVisibility(View.INVISIBLE);
                }
            }
            finally
            {
                a.recycle();
            }
        }
    }
}

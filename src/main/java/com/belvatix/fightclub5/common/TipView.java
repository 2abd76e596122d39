/*
 * Inflates view_tip into this LinearLayout and fills its text and image from XML attributes when
 * they are present.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.fc5.R;

/**
 * Text comes from the TipView styleable's caption and the image from its image.
 */
public class TipView extends LinearLayout
{
    public TextView text;
    public ImageView image;

    public TipView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        final Context context = getContext();
        inflate(context, R.layout.view_tip, this);

        text = findViewById(R.id.text);
        // Both lookups need the inflate call above to have run.
        image = findViewById(R.id.image);

        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TipView, 0, 0);
            try
            {
                final String textString = a.getString(R.styleable.TipView_tipCaption);
                final Drawable imageDrawable = a.getDrawable(R.styleable.TipView_tipImage);

                // An unset caption passes null, which leaves the text empty.
                text.setText(textString);
                // A missing image attribute leaves the image the layout supplies, instead of
                // clearing or hiding it.
                if (imageDrawable != null)
                {
                    image.setImageDrawable(imageDrawable);
                }
            }
            finally
            {
                // Recycled in finally so the TypedArray is returned even if a setter throws.
                a.recycle();
            }
        }
    }
}

/*
 * Builds a labelled, read-only selection row from view_edit_box_select: a label, a value text, a
 * detail line and optional icons on both sides. The constructor inflates the layout, binds the
 * child views, then applies the EditBox styleable attributes through the public setters, so values
 * from XML and values set in code go through the same methods. The text setters hide their view
 * when given null or an empty string, the icon setters hide an icon on null, and the tint and
 * background setters ignore null.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.fc5.R;

public class EditBoxSelect extends LinearLayout
{
    /**
     * Right-hand icon; setIcon shows it for a drawable and hides it with GONE for null.
     */
    public ImageView iconButton;
    public ImageView leftIconButton;

    /**
     * The three text views are public, but setting their text directly skips the empty-string
     * hiding that setLabel, setText and setDetail apply.
     */
    public TextView label;
    public TextView text;
    public TextView detail;

    public EditBoxSelect(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        final Context context = getContext();
        // Inflating into this must come before the findViewById calls, which look up children of
        // the inflated layout.
        inflate(context, R.layout.view_edit_box_select, this);

        label         = findViewById(R.id.edit_label);
        text          = findViewById(R.id.edit_text);
        detail        = findViewById(R.id.edit_detail);
        iconButton    = findViewById(R.id.edit_button);
        leftIconButton = findViewById(R.id.edit_button_left);

        // With null attributes no setter runs, so each child keeps the text and visibility the
        // layout gives it.
        if (attrs != null)
        {
            //Indices refer to attributes of the EditBox styleable.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditBox, 0, 0);
            try
            {
                setLabel(a.getString(R.styleable.EditBox_editTextLabel));
                setText(a.getString(R.styleable.EditBox_editTextValue));
                setDetail(a.getString(R.styleable.EditBox_editTextDetail));
                setIcon(a.getDrawable(R.styleable.EditBox_editRightIcon));
                setIconBackground(a.getColorStateList(R.styleable.EditBox_editRightIconTint));
                setIconBackground(a.getDrawable(R.styleable.EditBox_editIconBackground));
                setLeftIcon(a.getDrawable(R.styleable.EditBox_editLeftIconSrc));
                setLeftIconBackground(a.getDrawable(R.styleable.EditBox_editLeftIconBackground));
                setLeftIconBackground(a.getColorStateList(R.styleable.EditBox_editLeftIconTint));
                // An unset value colour falls back to black.
                text.setTextColor(a.getColor(R.styleable.EditBox_editTextValueColor, Color.BLACK));
            }
            finally
            {
                // Recycling in finally returns the TypedArray even when a setter throws.
                a.recycle();
            }
        }
    }

    public void setLabel(String value)
    {
        label.setText(value);
        // Null or "" collapses the label with GONE so it takes no space; any other value shows it,
        // e.g. "Class" makes it VISIBLE.
        label.setVisibility(value == null || value.isEmpty() ? GONE : VISIBLE);
    }

    public void setText(String value)
    {
        text.setText(value);
        text.setVisibility(value == null || value.isEmpty() ? GONE : VISIBLE);
    }

    public void setDetail(String value)
    {
        detail.setText(value);
        detail.setVisibility(value == null || value.isEmpty() ? GONE : VISIBLE);
    }

    public void setIcon(Drawable drawable)
    {
        // A null drawable only hides the icon; the previous image stays set, so a later non-null
        // call replaces it.
        if (drawable != null)
        {
            iconButton.setImageDrawable(drawable);
            iconButton.setVisibility(VISIBLE);
        }
        else
        {
            iconButton.setVisibility(GONE);
        }
    }

    public void setLeftIcon(Drawable drawable)
    {
        if (drawable != null)
        {
            leftIconButton.setImageDrawable(drawable);
            leftIconButton.setVisibility(VISIBLE);
        }
        else
        {
            leftIconButton.setVisibility(GONE);
        }
    }

    public void setIconTint(ColorStateList tint)
    {
        // Null is ignored rather than clearing the tint, so an existing tint stays in place.
        if (tint != null)
        {
            iconButton.setImageTintList(tint);
        }
    }

    public void setLeftIconTint(ColorStateList tint)
    {
        if (tint != null)
        {
            leftIconButton.setImageTintList(tint);
        }
    }

    /**
     * Like the other background setters, null leaves the current background untouched.
     */
    public void setIconBackground(Drawable background)
    {
        if (background != null)
        {
            iconButton.setBackground(background);
        }
    }

    public void setIconBackground(ColorStateList background)
    {
        if (background != null)
        {
            iconButton.setBackgroundTintList(background);
        }
    }

    public void setLeftIconBackground(Drawable background)
    {
        if (background != null)
        {
            leftIconButton.setBackground(background);
        }
    }

    public void setLeftIconBackground(ColorStateList background)
    {
        if (background != null)
        {
            leftIconButton.setBackgroundTintList(background);
        }
    }
}

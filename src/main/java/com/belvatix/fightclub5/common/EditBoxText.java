/*
 * Builds an editable form row from view_edit_box_text: a label, an EditText and optional icons on
 * either side. The constructor inflates the layout, binds the children and, when attributes are
 * given, applies the label, keyboard type and icon settings of the EditBox styleable. The icon
 * setters hide an icon on null, while the tint and background setters ignore null and keep what is
 * already set. Unlike the selection row, the label text is set with no change to its visibility.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.fc5.R;

public class EditBoxText extends LinearLayout
{
    public ImageView iconButton;
    public ImageView leftIconButton;

    public TextView label;
    /**
     * Public, so its content and listeners are reached through this field; the class itself offers
     * no getter for the typed value.
     */
    public EditText text;

    public EditBoxText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        final Context context = getContext();
        // Must run before the lookups below, which find children of the inflated layout.
        inflate(context, R.layout.view_edit_box_text, this);

        label         = this.findViewById(R.id.edit_label);
        text          = this.findViewById(R.id.edit_text);

        iconButton     = this.findViewById(R.id.edit_button);
        leftIconButton = this.findViewById(R.id.edit_button_left);

        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditBox, 0, 0);
            try
            {
                // An unset label passes null, which leaves the label empty.
                label.setText(a.getString(R.styleable.EditBox_editTextLabel));

                // The input type attribute picks the keyboard: 0 is multi-line text capitalizing words, 1 is
                // multi-line text capitalizing sentences, 2 is signed integers, 3 is unsigned
                // integers and 4 is decimals. Any other value keeps the input type from the
                // layout.
                Integer inputMode = a.getInteger(R.styleable.EditBox_editTextInputType, 0);
                switch (inputMode)
                {
                    case 0: { text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE); break;}
                    case 1: { text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); break;}
                    // Signed allows a leading minus, e.g. -3; case 3 below accepts only digits.
                    case 2: { text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); break;}
                    case 3: { text.setInputType(InputType.TYPE_CLASS_NUMBER); break;}
                    case 4: { text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); break;}
                }

                setIcon(a.getDrawable(R.styleable.EditBox_editRightIcon));
                setIconBackground(a.getDrawable(R.styleable.EditBox_editIconBackground));
                setIconBackground(a.getColorStateList(R.styleable.EditBox_editRightIconTint));
                setLeftIcon(a.getDrawable(R.styleable.EditBox_editLeftIconSrc));
                setLeftIconBackground(a.getDrawable(R.styleable.EditBox_editLeftIconBackground));
                setLeftIconBackground(a.getColorStateList(R.styleable.EditBox_editLeftIconTint));
            }
            finally
            {
                // Recycled in finally so the TypedArray is returned even if a setter throws.
                a.recycle();
            }
        }
    }

    public void setIcon(Drawable drawable)
    {
        // Null hides the icon with GONE but leaves the old drawable on it.
        if (drawable != null)
        {
            iconButton.setImageDrawable(drawable);
            iconButton.setVisibility(View.VISIBLE);
        }
        else
        {
            iconButton.setVisibility(View.GONE);
        }
    }

    public void setLeftIcon(Drawable drawable)
    {
        if (drawable != null)
        {
            leftIconButton.setImageDrawable(drawable);
            leftIconButton.setVisibility(View.VISIBLE);
        }
        else
        {
            leftIconButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null is ignored, so an existing image tint can't be cleared through this method.
     */
    public void setIconTint(ColorStateList tint)
    {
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
     * Replaces the whole background; a background-tint call then colours this new background.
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

package com.belvatix.fightclub5;

import com.belvatix.fc5.R;

/**
 * Stands in for R.styleable, so the custom views read their attributes by these arrays. The index
 * order is the attribute order in res/values/attrs.xml.
 */
public final class Styleable {
    public static final int[] HeaderView = R.styleable.HeaderView;
    public static final int[] TipView = R.styleable.TipView;
    public static final int[] LabeledBoxView = R.styleable.LabeledBoxView;
    public static final int[] EditBox = R.styleable.EditBox;

    private Styleable() {
    }
}

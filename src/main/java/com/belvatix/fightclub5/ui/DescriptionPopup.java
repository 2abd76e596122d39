/*
 * Shows a popup holding styled description text below an anchor view, using PopupBase's showAt.
 * The constructor inflates the layout once and keeps its text view; each show call replaces the
 * text and recomputes the width.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.common.PopupBase;

public class DescriptionPopup extends PopupBase {

    private TextView descriptionView;

    DescriptionPopup(Context context) {
        super();
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        contentView = layoutInflater.inflate(R.layout.popup_description, null);
        descriptionView = contentView.findViewById(R.id.text);
    }

    public void show(View anchor, SpannableString description) {
        descriptionView.setText(description);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        // At density 2.0 the margin is 32px. On a 1080px screen the width is min(640, 1016) = 640;
        // on a 600px screen it is min(640, 536) = 536.
        int marginPx = (int)(16 * density);
        // At most 320dp wide, leaving a margin on both sides of the screen
        final int width = (int)Math.min(320 * density, metrics.widthPixels - 2 * marginPx);
        showAt(anchor, width, LinearLayout.LayoutParams.WRAP_CONTENT, marginPx, Placement.BELOW);
    }
}

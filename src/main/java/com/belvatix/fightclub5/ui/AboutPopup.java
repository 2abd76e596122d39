/*
 * Inflates the popup_about layout once in the constructor and shows it with showCentered each time
 * showPopup is called. Each showPopup call first attaches handlers to two entries that open store
 * listings through market: URIs. It then passes a width fitted to the screen and orientation to
 * showCentered.
 */
package com.belvatix.fightclub5.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.PopupBase;

public class AboutPopup extends PopupBase {

    AboutPopup(Context context){
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_about,null);
    }

    public void showPopup(View anchor){
        contentView.findViewById(R.id.app_gm5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no activity can handle the market: URI, for example on a device without a
                // store app, the exception is printed and the click has no other effect.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.gamemaster5")));
                }catch (ActivityNotFoundException e){
                    e.printStackTrace();
                }
            }
        });
        contentView.findViewById(R.id.app_calculator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.d20calc")));
                }catch (ActivityNotFoundException e){
                    e.printStackTrace();
                }
            }
        });

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width in dp, capped to the screen width minus a 16dp margin on each side
        int width = AppManager.isLandscape() ? 480 : 384;
        float density = metrics.density;
        // The pixel width is the smaller of the dp width times density and the screen width less
        // the margins. For example, at density 2.0 in portrait on a 720px-wide screen, 384*2 = 768
        // against 720 - 32*2 = 656, so 656 is used.
        showCentered(anchor, (int) Math.min(width * density, metrics.widthPixels - (int) (16.0F * density) * 2), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

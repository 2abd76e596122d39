/*
 * Base for popups that wrap a subclass's contentView in a focusable white PopupWindow with
 * elevation and a bounce animation. Subclasses must set context and contentView before calling
 * showAt or showCentered. Each show call creates a new window and stores it in popup, which
 * subclasses use to dismiss it. showAt measures the content, takes the explicit size or the
 * overridable measured size, centres the popup horizontally on the anchor, picks a vertical
 * placement and clamps the result to the screen margins.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;

public class PopupBase {
    public enum Placement {
        AUTO, ABOVE, BELOW, CENTER
    }

    protected Context context;
    protected View contentView;
    protected DismissablePopupWindow popup;

    protected int getContentWidth() {
        return contentView.getMeasuredWidth();
    }

    protected int getContentHeight() {
        return contentView.getMeasuredHeight();
    }

    protected void showAt(View anchor, int width, int height, int minMargin, Placement placement) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        try {
            popup = new DismissablePopupWindow(contentView, width, height, true);

            ColorDrawable dw = new ColorDrawable(Color.WHITE);
            popup.setBackgroundDrawable(dw);
            popup.setElevation(24.0f * dm.density);
            popup.setAnimationStyle(R.style.BouncePopupAnim);

            // Measures with no limits so getContentWidth and getContentHeight return the content's
            // natural size.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Only positive sizes are taken as given; WRAP_CONTENT and MATCH_PARENT are negative
            // and fall back to the measured size.
            int actualWidth = width > 0 ? width : getContentWidth();
            int actualHeight = (height > 0 ? height : getContentHeight());

            int[] buttonLoc = new int[2];
            anchor.getLocationOnScreen(buttonLoc);
            // Centres the popup on the anchor, e.g. anchor x=100, width 200 and popup width 300
            // give xc = 100 + (200-300)/2 = 50.
            int xc = buttonLoc[0] + (anchor.getWidth()-actualWidth)/2;
            int yc = buttonLoc[1];

            Placement actual = placement;
            if ( placement == Placement.AUTO ) {
                // Compares the anchor's middle with the screen's middle, e.g. a 1920 px screen and
                // an anchor at y=1000, 100 px high: 1050 > 960 gives ABOVE.
                if ( anchor.getHeight()/2+yc > (dm.heightPixels/2) )
                    actual = Placement.ABOVE; // too close to the bottom
                else
                    actual = Placement.BELOW;
            }
            if ( actual == Placement.ABOVE ) {
                yc -= actualHeight;
            } else if ( actual == Placement.BELOW ) {
                yc += anchor.getHeight();
            } else if ( actual == Placement.CENTER ) {
                yc += anchor.getHeight()/2 - actualHeight/2;
            }
            // On screens with density 2 or less, the vertical margin is dropped when
            // AppManager.isLandscape() is true, leaving more room for the popup.
            int marginY = dm.density <= 2 && AppManager.isLandscape() ? 0 : minMargin;
            int marginX = minMargin;
            // Left edge is checked first, so only one side is corrected, e.g. width 1080, margin
            // 32, popup 300 at xc=900: 1200 > 1048 moves xc to 748.
            if ( xc < marginX )
                xc = marginX;
            else if ( xc+actualWidth > dm.widthPixels-marginX )
                xc = dm.widthPixels-marginX-actualWidth;
            if ( yc < marginY )
                yc = marginY;
            else if ( yc+actualHeight > dm.heightPixels-marginY )
                yc = dm.heightPixels-marginY-actualHeight;
            // xc and yc are screen coordinates from getLocationOnScreen, so gravity is NO_GRAVITY.
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xc, yc);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike showAt, this does no measuring, margins or placement; the window is centred with the
     * given width and height.
     */
    protected void showCentered(View anchor, int width, int height) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        try {
            popup = new DismissablePopupWindow(contentView, width, height, true);

            ColorDrawable dw = new ColorDrawable(Color.WHITE);
            popup.setBackgroundDrawable(dw);
            popup.setElevation(24.0f*dm.density);
            popup.setAnimationStyle(R.style.BouncePopupAnim);
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public static class DismissablePopupWindow extends PopupWindow {
        /**
         * Return false to keep the popup open.
         */
        public interface OnDismissListener {
            boolean onDismiss();
        }

        private OnDismissListener listener = null;

        public DismissablePopupWindow(View contentView, int width, int height, boolean focusable) {
            super(contentView, width, height, focusable);
        }

        public void setOnDismissListener(OnDismissListener l) {
            listener = l;
        }

        @Override
        public void dismiss() {
            // Don't dismiss if listener says no
            if ( listener != null && !listener.onDismiss() )
                return;
            super.dismiss();
        }
    }
}

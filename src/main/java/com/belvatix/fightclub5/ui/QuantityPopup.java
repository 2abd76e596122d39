/*
 * Lets the user choose how many of an item to move, from 0 up to the item's current quantity. The
 * constructor inflates the layout and finds its views, and showPopup must follow it. showPopup
 * sets the seek bar's range and value from item.quantity, wires the bar, the minus and plus
 * buttons and the move button, then shows the popup below an anchor view. The chosen count reaches
 * the caller only through OnQuantityListener when move is pressed, after which the popup dismisses
 * itself.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.common.PopupBase;

public class QuantityPopup extends PopupBase {

    /**
     * Receives the item and the seek bar's value at the moment move is pressed.
     */
    public interface OnQuantityListener {
        void onQuantityChosen(Item item, Integer quantity);
    }

    private Item item = null;
    private OnQuantityListener listener = null;

    private TextView quantityText;
    private SeekBar quantitySeekBar;
    private ImageButton decreaseButton;
    private ImageButton increaseButton;
    private Button moveButton;

    /**
     * Assigns the inherited context and contentView fields, and showPopup later reads context for
     * display metrics. With a null parent, the inflater ignores the layout params of the layout's
     * root.
     */
    QuantityPopup(Context context, Item item, OnQuantityListener listener) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_quantity,null);
        this.item = item;
        this.listener = listener;

        quantityText = contentView.findViewById(R.id.quantity_value);
        quantitySeekBar = contentView.findViewById(R.id.quantity_bar);
        decreaseButton = contentView.findViewById(R.id.decrease);
        increaseButton = contentView.findViewById(R.id.increase);
        moveButton = contentView.findViewById(R.id.button_move);
    }

    public void showPopup(View position) {
        // item.quantity is an Integer that is unboxed for the seek bar, so a null quantity fails
        // here.
        quantityText.setText(item.quantity.toString());
        // The bar runs from 0 to the full quantity and starts at the maximum, so the default is to
        // move everything. For example, a quantity of 5 gives a range of 0..5 starting at 5.
        quantitySeekBar.setMax(item.quantity);
        quantitySeekBar.setProgress(item.quantity);

        quantitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text follows the bar both for user drags and for the buttons' setProgress
                // calls, so the buttons never set the text themselves.
                quantityText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = quantitySeekBar.getProgress();
                // Stops at 0. The increase button likewise stops at item.quantity, the bar's own
                // maximum.
                if (progress > 0)
                    quantitySeekBar.setProgress(progress - 1);
            }
        });

        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = quantitySeekBar.getProgress();
                if (progress < item.quantity)
                    quantitySeekBar.setProgress(progress + 1);
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, and the popup is dismissed whether or not one was
                // given. popup is the inherited window field.
                if (listener != null) listener.onQuantityChosen(item, quantitySeekBar.getProgress());
                popup.dismiss();
            }
        });

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // A 16dp margin converted to pixels. For example, a density of 2 gives 32px.
        int pad = (int)(displayMetrics.density * 16);
        // The width is 340dp, capped at the screen width minus the margin on both sides. For
        // example, at density 2 on a 600px screen: min(680, 600 - 64) = 536px.
        showAt(position, (int)Math.min(displayMetrics.density * 340, displayMetrics.widthPixels - 2 * pad), ViewGroup.LayoutParams.WRAP_CONTENT, pad, Placement.BELOW);
    }

}

/*
 * Popup for buying several units of one item within a budget. The constructor inflates the layout,
 * finds its views and sets the item's quantity to 1 if one unit is affordable, or 0 otherwise.
 * showPopup wires the minus, plus and purchase buttons; these change item.quantity directly and
 * refresh the quantity, total and budget texts through updateTotals. A purchase reports the item
 * and quantity to the listener and closes the popup.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.common.PopupBase;

public class PurchaseDialog extends PopupBase {

    public interface PurchaseListener {
        void onPurchase(Item item, Integer quantity);
    }

    private Item item = null;
    private float budget = 0.0f;
    private PurchaseListener listener = null;

    private TextView quantityView = null;
    private TextView totalView = null;
    private TextView moneyView = null;
    private ImageButton decreaseButton = null;
    private ImageButton increaseButton = null;
    private Button purchaseButton = null;

    PurchaseDialog(Context ctx, Item item, float budget, PurchaseListener listener) {
        super();
        context = ctx;
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_purchase_item, null);

        this.item = item;
        this.budget = budget;
        this.listener = listener;

        quantityView = contentView.findViewById(R.id.quantity_value);
        totalView = contentView.findViewById(R.id.total);
        moneyView = contentView.findViewById(R.id.money);
        decreaseButton = contentView.findViewById(R.id.decrease);
        increaseButton = contentView.findViewById(R.id.increase);
        purchaseButton = contentView.findViewById(R.id.button_purchase);

        // Writes to the caller's Item object. A value of 15 against a budget of 10 starts at 0,
        // and the plus button can never raise it.
        if (this.item != null) { this.item.quantity = this.item.value <= this.budget ? 1 : 0; }
    }

    private void updateTotals() {
        if (item != null) {
            quantityView.setText(item.quantity.toString());
            // The total is value times quantity, formatted as coins.
            totalView.setText(Item.formatCoins(item.value * item.quantity));
            moneyView.setText(Item.formatCoins(budget));
        }
    }

    public void showPopup(View v) {

        quantityView.setText(item.quantity.toString());

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.quantity > 0) {
                    item.quantity--;
                    updateTotals();
                }
            }
        });

        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quantity grows only while the new total fits the budget: with value 15,
                // budget 50 and quantity 3, the next total is 60 > 50, so the total shakes
                // instead.
                if (item.value * (item.quantity + 1) <= budget) {
                    item.quantity++;
                    updateTotals();
                } else {
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.negative);
                    totalView.startAnimation(shake);
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a listener and at least one unit; otherwise the quantity text shakes and
                // the popup stays open.
                if (listener != null && item.quantity > 0) {
                    listener.onPurchase(item, item.quantity);
                    popup.dismiss();
                } else {
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.negative);
                    quantityView.startAnimation(shake);
                }
            }
        });

        updateTotals();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int maxWidth = 340;
        int margin = (int) (16 * displayMetrics.density);
        // The width is 340dp, capped at the screen width minus a 16dp margin on each side; at
        // density 2 on a 720px-wide screen, min(680, 656) gives 656px.
        int width = (int) Math.min(maxWidth * displayMetrics.density, displayMetrics.widthPixels - 2 * margin);

        showAt(v, width, ViewGroup.LayoutParams.WRAP_CONTENT, margin, Placement.BELOW);
    }

}

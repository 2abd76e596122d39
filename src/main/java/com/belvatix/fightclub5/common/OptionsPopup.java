/*
 * Shows a list of options in a popup anchored to a view, where each row shows a label and an
 * optional icon, and tapping a row closes the popup and passes that option to the listener. The
 * constructor inflates the popup layout and wires its RecyclerView with a vertical linear layout,
 * dividers and the adapter. showWithPlacement then hands sizing and positioning to
 * PopupBase.showAt. The adapter and its holders use the inherited popup and contentView fields,
 * and getContentHeight relies on a holder having replaced contentView with a row.
 */
package com.belvatix.fightclub5.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;

import java.util.ArrayList;

public class OptionsPopup extends PopupBase {

    /**
     * Called after the popup has been dismissed, with the Option whose row was tapped.
     */
    public interface OptionListener {
        void onOptionSelected(Option option);
    }

    /**
     * Plain data for one row; an iconRes of 0 means the row shows no icon.
     */
    public static class Option {
        public Option(String label, int iconRes, int id) {
            this.label = label;
            this.iconRes = iconRes;
            this.id = id;
        }
        public String label;
        public int iconRes;
        public int id;
    }

    /**
     * Inner (non-static) class, so its click handlers reach the enclosing popup and listener
     * fields.
     */
    public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionHolder> {
        private ArrayList<Option> items;
        private LayoutInflater inflater;

        public class OptionHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public ImageView iconView;

            OptionHolder(View itemView) {
                super(itemView);
                // The row view is measured to size the popup
                contentView = itemView;
                this.titleView = itemView.findViewById(R.id.text);
                this.iconView = itemView.findViewById(R.id.icon);
            }
        }

        OptionsAdapter(Context c, ArrayList<Option> op) {
            inflater = LayoutInflater.from(c);
            items = op;
        }

        @Override
        public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View viewItem = inflater.inflate(R.layout.item_option, parent, false);
            return new OptionHolder(viewItem);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(OptionHolder holder, int position) {
            final Option option = items.get(position);
            holder.titleView.setText(option.label);
            // A zero resource id hides the icon view so the label has the row to itself.
            if ( option.iconRes != 0 ) {
                holder.iconView.setImageResource(option.iconRes);
            } else
                holder.iconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissal comes first, so the listener runs with the popup already closing.
                    popup.dismiss();
                    if (listener != null)
                        listener.onOptionSelected(option);
                }
            });
        }
    }

    /**
     * Same list the adapter shows; its size is the row count used to compute the popup height.
     */
    private ArrayList<Option> options;
    private OptionListener listener;

    @Override
    protected int getContentHeight() {
        // Row height times option count, e.g. 48 px rows and 5 options give 240 px.
        return contentView.getMeasuredHeight()*options.size();
    }

    public OptionsPopup(Context c, ArrayList<Option> options, OptionListener listener) {
        this.context = c;

        LayoutInflater inflater = LayoutInflater.from(c);
        // Inflated with no parent, because PopupBase wraps it in its own window.
        contentView = inflater.inflate(R.layout.popup_options, null);

        this.options = options;

        this.listener = listener;

        RecyclerView list = contentView.findViewById(R.id.list);
        OptionsAdapter adapter = new OptionsAdapter(c, options);
        list.setLayoutManager(new LinearLayoutManager(c));
        list.setAdapter(adapter);
        list.addItemDecoration(new DividerItemDecoration(c, DividerItemDecoration.VERTICAL));
    }

    public void showAuto(View anchor) {
        showWithPlacement(anchor, Placement.AUTO);
    }

    public void showWithPlacement(View anchor, Placement placement) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Placement actual = placement;
        // On API 25 and later AUTO is forced to BELOW; on older versions AUTO reaches showAt,
        // which chooses by the anchor's screen position.
        if ( placement == Placement.AUTO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 )
            actual = Placement.BELOW;
        // WRAP_CONTENT is negative, so showAt falls back to measured sizes; the 16 dp margin is 32
        // px at density 2.0.
        showAt(anchor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int)(16.0f*dm.density), actual);
    }
}

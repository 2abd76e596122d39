package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;

import java.util.ArrayList;

/**
 * Adapter for selecting items from a list for the {@link BaseListActivity}.
 * Each item consists of a title with optional detail text, followed by an optional summary.
 */
public class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceHolder> {
    /**
     * Interface for notifications of view events
     */
    public interface ChoiceListener {
        /**
         * Used to further initialize the item layout after binding the item to the view
         * @param holder Holder to be initialized
         * @param item Item to associate with the holder
         */
        void onItemBound(ChoiceHolder holder, Object item);

        /**
         * Called when an item is clicked
         * @param holder Holder that contains the view
         * @param item Item that was clicked
         */
        void onItemClick(ChoiceHolder holder, Object item);
    }

    /**
     * Inflater for items
     */
    private LayoutInflater inflater;

    /**
     * Callback for notifications
     */
    private ChoiceListener listener;

    /**
     * Data item of the adapter
     */
    private ArrayList<?> items;

    /**
     * Current view holders associated with each item
     */
    private ArrayList<ChoiceHolder> holders;

    /**
     * Summary for the end of the list
     */
    private SpannableStringBuilder summary;

    /**
     * Creates an empty view of selectable items
     * @param context The current activity or application context
     * @param listener Callback to notify user of interaction
     */
    ChoiceAdapter(Context context, ChoiceListener listener) {
        this(context, new ArrayList<Object>(), listener);
    }

    /**
     * Creates a view of selectable items
     *
     * @param context   The current activity or application context
     * @param items     The list of items
     * @param listener  Callback to notify user of interaction
     */
    ChoiceAdapter(Context context, ArrayList<?> items, ChoiceListener listener) {
        // Initialize inflater for wrapper
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        // The list is kept, not copied, so later changes by the caller show up only after a notify
        // call.
        this.items = items;

        // Clear the holders list
        holders = new ArrayList<>();
        // holders runs parallel to items, one slot per item, and stays null until that row is
        // first bound.
        for (Object item : items)
            holders.add(null);
    }

    /**
     * Gets the item identified by the specified position
     *
     * @param pos Position of the item
     * @return Associated item
     */
    public Object getItem(int pos) {
        // An out-of-range position, including the summary row, gives null instead of throwing.
        return ((pos >= 0) && (pos < items.size())) ? items.get(pos) : null;
    }

    /**
     * Gets the holder for the item at the given position. May be null if not initialized
     * @param pos Position of the holder requested
     * @return Associated holder, if present
     */
    public ChoiceHolder getHolder(int pos) {
        return ((pos >= 0) && (pos < holders.size())) ? holders.get(pos) : null;
    }

    /**
     * Binds the two holders together.
     *
     * @param holder Holder being bound to
     * @param pos    Position in the list of data items
     */
    @Override
    public void onBindViewHolder(ChoiceHolder holder, int pos) {
        // Check limits of the data
        if ((pos >= 0) && (pos < items.size())) {
            // Associate the holder with the data item at this spot and vice versa
            holders.set(pos, holder);
            holder.item = items.get(pos);
            // The holder handles its own clicks. A subclass may remove this listener in its
            // callback, and the next bind attaches it again.
            holder.rootView.setOnClickListener(holder);

            // Allow caller to further initialize the view
            if (listener != null)
                listener.onItemBound(holder, holder.item);

            // Hide the text views that have no content
            holder.titleText.setVisibility(holder.titleText.getText().length() == 0 ? View.GONE : View.VISIBLE);
            // Visibility is decided after the listener has run, so the text it set is what counts.
            // An empty title or detail is hidden.
            holder.detailText.setVisibility(holder.detailText.getText().length() == 0 ? View.GONE : View.VISIBLE);
        } else if (summary != null) {
            // The only position past the items is items.size(), the summary row. Its holder slot
            // is the extra one added in setItemsWithSummary.
            holders.set(pos, holder);
            holder.item = summary;
            // The summary row never reacts to taps.
            holder.rootView.setOnClickListener(null);
            holder.titleText.setVisibility(View.GONE);
            holder.detailText.setVisibility(View.VISIBLE);
            holder.detailText.setText(summary);
        }
    }

    /**
     * Called when our hook requests a layout for this item.
     *
     * @param parent   Parent view this holder is attached to
     * @param viewType Type of view to create
     * @return A new view holder
     */
    @Override
    public ChoiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a view for the item
        View view = inflater.inflate(
                (viewType == 1) ? R.layout.item_select : R.layout.item_select_icon, parent, false);

        // Create our wrapper view and hook up the selector
        return new ChoiceHolder(view);
    }

    /**
     * Updates the list of values for the adapter
     * @param items Loaded items
     */
    public void setItems(ArrayList<?> items) {
        // holders is not resized here. setItemsWithSummary is the call that keeps holders the same
        // size as the list.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Updates the list of values for the adapter
     *
     * @param items   Loaded items
     * @param summary Summary to show in a fake control
     */
    public void setItemsWithSummary(
            ArrayList<?> items, SpannableStringBuilder summary) {
        this.items = items;
        // Old holders are dropped because positions may now refer to different items. There is one
        // slot per item plus one for the summary.
        this.holders = new ArrayList<>();
        this.summary = summary;
        for (Object item : items)
            holders.add(null);
        if (this.summary != null)
            holders.add(null);
        notifyDataSetChanged();
    }

    /**
     * Gets the number of items in the list, including the summary
     *
     * @return Number of items in the list
     */
    @Override
    public int getItemCount() {
        // Example: with 5 items and a summary, there are 6 rows and the summary is at position 5.
        return items.size() + ((summary != null) ?  1 : 0);
    }

    /**
     * Determines the view type associated with the item
     * @param position Position of the item
     * @return Type associated with the item
     */
    @Override
    public int getItemViewType(int position) {
        // View type 1 marks the summary row and gets item_select. Every other row is type 0 and
        // gets item_select_icon.
        return ((summary != null) && (position == items.size())) ? 1 : 0;
    }

    /**
     * Describes a wrapper for a particular item
     */
    public class ChoiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * View we wrap
         */
        public View rootView;

        /**
         * Selection box for the item
         */
        public CheckBox checkBox;

        /**
         * Item icon
         */
        public ImageView icon;

        /**
         * Main text element
         */
        public TextView titleText;

        /**
         * Details for the item (if text is displayed)
         */
        public TextView detailText;

        /**
         * Item associated with the holder
         */
        public Object item = null;

        /**
         * Creates a new holder for the 'Select' activity
         * @param view View to wrap
         */
        ChoiceHolder(View view) {
            super(view);

            // Wrap the views
            rootView = view;
            checkBox = view.findViewById(R.id.checkbox);
            icon = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.text);
            detailText = view.findViewById(R.id.detail);
        }

        /**
         * Called when the item is clicked
         * @param view View that was clicked
         */
        @Override
        public void onClick(View view) {
            // A plain tap is forwarded through onItemClick, which BaseListActivity handles as
            // a click.
            if (listener != null)
                listener.onItemClick(this, item);
        }
    }
}

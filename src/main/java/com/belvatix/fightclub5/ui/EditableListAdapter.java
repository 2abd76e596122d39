package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.dice.TouchActionListener;

import java.util.ArrayList;

/**
 * Adapter for a list of editable items that can be reordered by dragging.
 * Each item is shown in a select box with a side button.
 */
public class EditableListAdapter extends RecyclerView.Adapter<EditableListAdapter.EditViewHolder> implements TouchActionListener {
    /**
     * Interface for notifications of view events
     */
    public interface Listener {
        /**
         * Used to further initialize the item layout after binding the item to the view
         *
         * @param box  Edit box to be initialized
         * @param item Item to associate with the holder
         */
        void onItemBound(EditBoxSelect box, Object item);

        /**
         * Called when an item's clicked. Return true to stop accepting clicks on the item
         *
         * @param box  Edit box that contains the view
         * @param item Item that was clicked
         * @return True to stop accepting clicks on the item
         */
        boolean onItemClick(EditBoxSelect box, Object item);

        /**
         * Called when the side button of an item's clicked
         *
         * @param box      Edit box that contains the view
         * @param item     Item that was clicked
         * @param position Position within the list
         */
        void onItemButtonClick(EditBoxSelect box, Object item, int position);

        /**
         * True if items may be dragged with a long press
         *
         * @return True to allow dragging the items
         */
        boolean isDragEnabled();

        /**
         * Called when the item was moved to a new position
         *
         * @param fromPosition Prior position
         * @param toPosition   New position
         */
        void onItemMoved(int fromPosition, int toPosition);
    }

    /**
     * Inflater for items
     */
    private LayoutInflater inflater;

    /**
     * Callback for notifications
     */
    private Listener listener;

    /**
     * Data item of the adapter
     */
    private ArrayList<?> items;

    /**
     * Creates an empty view of simple items
     *
     * @param context  The current activity or application context
     * @param listener Callback to notify user of interaction
     */
    EditableListAdapter(Context context, Listener listener) {
        // The default list is owned by the adapter until setItems replaces it.
        this(context, new ArrayList<>(), listener);
    }

    /**
     * Creates a view of simple items
     *
     * @param context  The current activity or application context
     * @param items    The list of items
     * @param listener Callback to notify user of interaction
     */
    EditableListAdapter(Context context, ArrayList<?> items, Listener listener) {
        // Initialize inflater for wrapper
        inflater = LayoutInflater.from(context);
        // The caller's list is kept, not copied. Reordering from drag events changes the same list
        // only through the listener's onItemMoved.
        this.items = items;
        this.listener = listener;
    }

    /**
     * Binds the two holders together.
     *
     * @param holder Holder being bound to
     * @param pos    Position in the list of data items
     */
    @Override
    public void onBindViewHolder(EditViewHolder holder, int pos) {
        // Check limits of the data
        if ((pos >= 0) && (pos < items.size())) {
            // Get the new item to bind
            final Object item = items.get(pos);

            // Associate the holder with the data item at this spot and vice versa
            holder.item = item;
            // The row click is reattached on every bind, which undoes an earlier removal made by
            // onClick.
            holder.rootView.setOnClickListener(holder);

            // Set up the editor
            final EditBoxSelect selectBox = holder.selectBox;
            selectBox.text.setVisibility(View.VISIBLE);
            holder.selectBox.iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up again at click time because the item may have been
                    // dragged since the row was bound. indexOf matches by equals, so when items
                    // are duplicated the first match's position is reported.
                    int pos = items.indexOf(item);
                    // A removed item gives -1 and the click is ignored.
                    if ((pos >= 0) && (pos < items.size()) && (listener != null))
                        listener.onItemButtonClick(selectBox, item, pos);
                }});

            // Allow caller to further initialize the view
            if (listener != null)
                listener.onItemBound(holder.selectBox, item);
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
    public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a view for the item
        View view = inflater.inflate(R.layout.item_select_edit, parent, false);

        // Create our wrapper view and hook up the selector
        return new EditViewHolder(view);
    }

    /**
     * Updates the list of values for the adapter
     * @param items Loaded items
     */
    public void setItems(ArrayList<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Called when an item has been dragged far enough to trigger a move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   Then resolved position of the moved item.
     * @return Always false
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The listener is told about the move before the adapter's own move handling, with the
        // same from and to positions.
        if (listener != null)
            listener.onItemMoved(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return false;
    }

    /**
     * Called when an item has been dismissed by a swipe. Swiping is not handled.
     *
     * @param position The position of the item dismissed.
     * @see #isSwipeEnabled()
     */
    @Override
    public void onItemSwiped(int position) { }

    /**
     * Returns whether there should be Long Press to Drag or not. Defaults to {@code true}
     * when there is no listener.
     *
     * @return {@code true} if there should be Long Press to Drag, {@code false} otherwise
     */
    @Override
    public boolean isLongPressDragEnabled() {
        // Dragging follows isDragEnabled. Without a listener, dragging
        // is always allowed.
        if (listener != null)
            return listener.isDragEnabled();
        return true;
    }

    /**
     * Swiping is not supported.
     *
     * @return {@code false}
     */
    @Override
    public boolean isSwipeEnabled() { return false; }

    /**
     * Gets the number of items in the list
     *
     * @return Number of items in the list
     */
    @Override
    public int getItemCount() {
        // A null list or any failure while reading the size counts as an empty list.
        try {
            return (items != null) ? items.size() : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Describes a wrapper for a particular item
     */
    public class EditViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * View we wrap
         */
        public View rootView;

        /**
         * Selection & Main text element
         */
        public EditBoxSelect selectBox;


        /**
         * Item associated with the holder
         */
        public Object item = null;

        /**
         * Creates a new holder for the editable list
         *
         * @param view View to wrap
         */
        EditViewHolder(View view) {
            super(view);

            // Wrap the views
            rootView = view;
            selectBox = view.findViewById(R.id.select);
        }

        /**
         * Called when the item is clicked
         * @param view View that was clicked
         */
        @Override
        public void onClick(View view) {
            // When onItemClick returns true, clicks on this row stop until the row is bound again.
            if ((listener != null) && listener.onItemClick(selectBox, item))
                view.setOnClickListener(null);
        }
    }
}

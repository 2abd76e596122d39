/*
 * Adapts RecyclerView's ItemTouchHelper to a TouchActionListener: the listener decides whether
 * long-press drags and swipes are on, and receives each move and swipe as adapter positions.
 */
package com.belvatix.fightclub5.dice;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragSwipeCallback extends ItemTouchHelper.Callback
{
    /**
     * Each override calls into it, so a null listener fails on the first callback.
     */
    private final TouchActionListener listener;

    public DragSwipeCallback(TouchActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return listener.isLongPressDragEnabled();
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return listener.isSwipeEnabled();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        //Drag in any direction, swipe towards start or end.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
    {
        // The listener's result is returned as is; true tells ItemTouchHelper the item moved to
        // the target position.
        return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }
}

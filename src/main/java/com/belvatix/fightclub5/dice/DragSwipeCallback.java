package com.belvatix.fightclub5.dice;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.g;

/**
 * Forwards every decision to the listener and keeps no other state.
 */
public class DragSwipeCallback extends g.f
{
    private final TouchActionListener listener;

    public DragSwipeCallback(TouchActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean r()
    {
        return listener.isLongPressDragEnabled();
    }

    @Override
    public boolean q()
    {
        return listener.isSwipeEnabled();
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.d0 viewHolder)
    {
        //Drag in any direction, swipe towards start or end.
        return g.f.t(15, 48);
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.d0 source, RecyclerView.d0 target)
    {
        // The listener's result is returned as is, so the listener alone decides what this
        // returns.
        return listener.onItemMove(source.j(), target.j());
    }

    @Override
    public void B(RecyclerView.d0 viewHolder, int direction)
    {
        listener.onItemSwiped(viewHolder.j());
    }
}

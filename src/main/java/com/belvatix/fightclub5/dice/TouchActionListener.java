/*
 * Receives item moves and swipes, and says which gestures DragSwipeCallback enables.
 */
package com.belvatix.fightclub5.dice;

public interface TouchActionListener
{
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemSwiped(int position);

    boolean isSwipeEnabled();
    boolean isLongPressDragEnabled();
}

/*
 * Builds the inventory page of the character editor: one reorderable list of items and one of
 * containers, both backed by lists on AppManager.character. onCreateView inflates the layout and
 * creates an EditableListAdapter per list. Each adapter's listener confirms deletions, reorders
 * entries by adjacent swaps, opens the item or container editor and labels rows. loadFields, run
 * on every resume by the base class, arms the two add buttons and hands the adapters
 * character.items and character.itemGroups.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.dice.DragSwipeCallback;

import java.util.Collections;

public class EditItemsFragment extends EditBaseFragment {

    /**
     * Tap target for a new item. Its click listener is set in loadFields.
     */
    private EditBoxSelect addItemInput;
    /**
     * Tap target for a new container, armed in loadFields.
     */
    private EditBoxSelect addContainerInput;
    /**
     * Adapter for character.items; it is only filled in loadFields.
     */
    private EditableListAdapter itemsAdapter;
    /**
     * Adapter for character.itemGroups, which holds Container entries.
     */
    private EditableListAdapter containersAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_main_items, container, false);

        final Context context = getContext();
        // Captured once for the listeners below, whereas loadFields reads AppManager.character
        // again each time.
        final Character character = AppManager.character;

        addItemInput = v.findViewById(R.id.add_item);
        itemsAdapter = new EditableListAdapter(context, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect input, Object data, int position) {
                // Rejects stale positions. The Item itself is kept so the dialog still targets it
                // if the list changes before confirmation.
                if (position >= 0 && position < character.items.size()) {
                    final Item item = character.items.get(position);
                    AlertDialog dlg = new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to delete this item?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Finds the item's index at the moment Delete is pressed. If
                                    // it is gone, indexOf returns -1 and nothing is removed or
                                    // notified.
                                    int index = character.items.indexOf(item);
                                    if (index >= 0 && index < character.items.size()) {
                                        character.items.remove(index);
                                        itemsAdapter.notifyItemRemoved(index);
                                    }
                                }
                            }).create();
                    dlg.show();
                }
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Shifts the entry one neighbour at a time. For example, [A,B,C] moved from 2 to 0
                // swaps (2,1) giving [A,C,B], then (1,0) giving [C,A,B]. Equal positions do
                // nothing.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++)
                        Collections.swap(character.items, i, i + 1);
                } else {
                    for (int i = fromPosition; i > toPosition; i--)
                        Collections.swap(character.items, i, i - 1);
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect input, Object data) {
                // Only Item rows open the item editor and report true.
                if (data instanceof Item) {
                    // Edit an existing item
                    EditMainActivity.getInstance().openItemEditor((Item) data);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemBound(EditBoxSelect inputView, Object data) {
                // Each row shows the item name, with its description as detail.
                if (data instanceof Item) {
                    Item item = (Item) data;
                    inputView.setText(item.name);
                    inputView.setDetail(item.getDescription());
                }
            }
        });

        RecyclerView list = v.findViewById(R.id.items_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(itemsAdapter);
        // Adds the rounded editor gap in pixels below each row.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(
                        getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        // Attaches a DragSwipeCallback around the items adapter through ItemTouchHelper.
        DragSwipeCallback drag = new DragSwipeCallback(itemsAdapter);
        new ItemTouchHelper(drag).attachToRecyclerView(list);

        addContainerInput = v.findViewById(R.id.add_container);
        // Same pattern as the item list, but over character.itemGroups and Container objects.
        containersAdapter = new EditableListAdapter(context, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect input, Object data, int position) {
                // Captures the Container before the dialog so a later reorder cannot change which
                // one is deleted.
                if (position >= 0 && position < character.itemGroups.size()) {
                    final Container container = character.itemGroups.get(position);
                    AlertDialog dlg = new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to delete this container?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Re-resolves the container's index on confirmation; -1 skips
                                    // the removal.
                                    int index = character.itemGroups.indexOf(container);
                                    if (index >= 0 && index < character.itemGroups.size()) {
                                        character.itemGroups.remove(index);
                                        containersAdapter.notifyItemRemoved(index);
                                    }
                                }
                            }).create();
                    dlg.show();
                }
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Same adjacent-swap move as for items, applied to character.itemGroups.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++)
                        Collections.swap(character.itemGroups, i, i + 1);
                } else {
                    for (int i = fromPosition; i > toPosition; i--)
                        Collections.swap(character.itemGroups, i, i - 1);
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect input, Object data) {
                if (data instanceof Container) {
                    // Edit an existing container
                    EditMainActivity.getInstance().openContainerEditor((Container) data);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemBound(EditBoxSelect inputView, Object data) {
                // Container rows show only the name, with no detail line.
                if (data instanceof Container) {
                    inputView.setText(((Container) data).name);
                }
            }
        });

        // The list variable is reused for the containers view.
        list = v.findViewById(R.id.containers_submenu);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(containersAdapter);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        drag = new DragSwipeCallback(containersAdapter);
        new ItemTouchHelper(drag).attachToRecyclerView(list);

        return v;
    }

    @Override
    public int getIconResId() {
        // Supplies this page's drawable in place of the base class's 0.
        return R.drawable.ic_treasure_chest;
    }

    @Override
    public void loadFields() {
        // With no current character, nothing is loaded and the views keep their earlier state.
        final Character character = AppManager.character;
        if (character != null) {
            // The handler clears itself before opening the editor, so repeat taps are ignored
            // until the next resume runs loadFields again.
            addItemInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    EditMainActivity.getInstance().openItemEditor(null);
                }
            });
            addContainerInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    EditMainActivity.getInstance().openContainerEditor(null);
                }
            });
            // The adapters get the same lists that the callbacks above remove from and reorder.
            itemsAdapter.setItems(character.items);
            containersAdapter.setItems(character.itemGroups);
        }
    }

    @Override
    public void saveFields(boolean notify) {
        // List edits are applied directly to the character.
    }
}

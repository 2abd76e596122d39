/*
 * Edits the Container held in AppManager.container: its name, weight, value, text body, carried
 * and ignored flags, and a reorderable list of Items. initViews finds the widgets and builds an
 * EditableListAdapter directly over the container's items list, with drag handling. updateViews
 * copies the model into the widgets, and saveData copies them back, failing when the name is
 * empty. New items come from SelectItemCategoryActivity under request code 1000 and are appended
 * in onActivityResult. Existing items open in EditItemActivity under request code 2000, through
 * AppManager.setItem.
 */
package com.belvatix.fightclub5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.Collections;

public class EditContainerActivity extends BaseEditActivity {

    private EditBoxText nameBox;
    private EditBoxText weightBox;
    private EditBoxText valueBox;
    private EditBoxText bodyBox;
    private CheckBox carryBox;
    private CheckBox ignoreBox;
    private EditBoxSelect addItemBox;
    private RecyclerView itemsList;
    private EditableListAdapter itemAdapter;

    @Override
    protected String getDefaultTitle() { return "Container"; }

    @Override
    protected int getLayoutResId() { return R.layout.activity_edit_container; }

    @Override
    protected void initViews() {
        // Without a container there is nothing to edit, so the activity ends as cancelled before
        // the views are looked up.
        if (AppManager.container == null) {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }
        nameBox = findViewById(R.id.input_name);
        weightBox = findViewById(R.id.input_weight);
        valueBox = findViewById(R.id.input_value);
        bodyBox = findViewById(R.id.input_body);
        carryBox = findViewById(R.id.input_carry);
        ignoreBox = findViewById(R.id.input_ignore);
        addItemBox = findViewById(R.id.add_item);

        // The adapter is built on the container's own items list, so list changes here show after
        // notifyDataSetChanged() and need no setItems call.
        itemAdapter = new EditableListAdapter(this, AppManager.container.items, new EditableListAdapter.Listener() {

            @Override
            public void onItemBound(EditBoxSelect itemBox, Object item) {
                if (item instanceof Item) { // bind the items
                    Item i = (Item)item;
                    itemBox.setText(i.name);
                    // Each row shows the item's name, with its description as the detail text.
                    itemBox.setDetail(i.getDescription());
                }
            }

            @Override
            public boolean isDragEnabled() { return true; } // allow rearrangement

            @Override
            public void onItemMoved(int pos1, int pos2) { // re-order items
                // Adjacent swaps move the dragged item from pos1 to pos2. For example, pos1=3 and
                // pos2=0 swaps 3↔2, 2↔1 and 1↔0, so the old item 3 lands first and items 0 to 2
                // move down one place.
                if (pos1 < pos2)
                    for (int i = pos1; i < pos2; ++i) Collections.swap(AppManager.container.items, i, i + 1);
                else for (int i = pos1; i > pos2; --i) Collections.swap(AppManager.container.items, i, i - 1);
            }

            @Override
            public boolean onItemClick(EditBoxSelect itemBox, Object item) { // edit an object
                if (item instanceof Item) {
                    AppManager.setItem((Item)item);
                    Intent in = new Intent(EditContainerActivity.this, EditItemActivity.class);
                    in.putExtra("SLIDE", true);
                    // Request code 2000 marks an edit of an existing item; onActivityResult makes
                    // no list change for it and only refreshes on success.
                    startActivityForResult(in, 2000);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect itemBox, final Object item, int pos) { // delete an object
                // A position outside the list is ignored.
                if (pos < 0 || pos >= AppManager.container.items.size()) return;
                final Item i = AppManager.container.items.get(pos);

                AlertDialog.Builder ab = new AlertDialog.Builder(EditContainerActivity.this);
                ab.setMessage("Are you sure you want to delete this item?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The item is found again on confirmation, since its index may
                                // have changed while the dialog was open; nothing is removed if it
                                // is gone.
                                int pos = AppManager.container.items.indexOf(i);
                                if (pos < 0 || pos >= AppManager.container.items.size()) return;
                                AppManager.container.items.remove(pos);
                                itemAdapter.notifyItemRemoved(pos);
                            }
                        });
                ab.create().show();
            }
        });
        itemsList = findViewById(R.id.items_list);
        itemsList.setLayoutManager(new LinearLayoutManager(this));
        itemsList.setAdapter(itemAdapter);
        itemsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Rows are separated by a bottom gap of editor_vertical_gap, rounded to whole
                // pixels.
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // Attaches drag handling to the item list through DragSwipeCallback, built over the same
        // adapter.
        DragSwipeCallback dmcb = new DragSwipeCallback(itemAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(dmcb);
        touchHelper.attachToRecyclerView(itemsList);
    }

    @Override
    protected void updateViews() {
        if (AppManager.container == null) {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }
        nameBox.text.setText(AppManager.container.name);
        // Weight and value are shown through toString, so a zero shows as "0.0" rather than as an
        // empty box.
        weightBox.text.setText(AppManager.container.weight.toString());
        valueBox.text.setText(AppManager.container.value.toString());
        bodyBox.text.setText(AppManager.container.text);
        carryBox.setChecked(AppManager.container.carried);
        ignoreBox.setChecked(AppManager.container.ignored);
        // Redraws all rows, which picks up items added or changed since the adapter last bound
        // them.
        itemAdapter.notifyDataSetChanged();
        addItemBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener removes itself so a double tap cannot open two selectors;
                // updateViews puts it back.
                v.setOnClickListener(null);
                // Clears the shared item slot first, so that for request 1000 onActivityResult
                // adds an item only if one was set while the selector was open.
                AppManager.setItem(null);
                Intent in = new Intent(EditContainerActivity.this, SelectItemCategoryActivity.class);
                startActivityForResult(in, 1000);
            }
        });
    }

    @Override
    protected void restoreState(Bundle state) {
        // The container still held in AppManager takes priority; the bundle copy is read only when
        // that field is null.
        if (AppManager.container == null)
            AppManager.container = (Container)state.getSerializable("OBJECT");
    }

    @Override
    protected boolean saveData(boolean inFull) {
        if (AppManager.container != null) {
            AppManager.container.name = nameBox.text.getText().toString();
            // Weight and value are parsed with 0 as the fallback value.
            AppManager.container.weight = UiUtils.parseFloatOrDefault(weightBox.text.getText().toString(),
                    0);
            AppManager.container.value = UiUtils.parseFloatOrDefault(valueBox.text.getText().toString(),
                    0);
            AppManager.container.text = bodyBox.text.getText().toString();
            AppManager.container.carried = carryBox.isChecked();
            AppManager.container.ignored = ignoreBox.isChecked();

            // The name check comes after all fields are written, so a failed save still keeps the
            // other edits in the model; requiredFieldMessage holds the text for the failure.
            if (AppManager.container.name.isEmpty()) {
                requiredFieldMessage = "Please fill in the container's name";
                return false;
            }
        }
        return true;
    }

    @Override
    protected void saveExtraState(Bundle outState) {
        // Keeps the container in the saved state so restoreState can reload it when
        // AppManager.container is null.
        outState.putSerializable("OBJECT", AppManager.container);
        AppManager.setContainer(AppManager.container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result adds a new item and refreshes; a cancelled selection changes
        // nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    if (AppManager.item != null) {
                        // A new item gets the current character as its creature and this container
                        // as its container before it is added.
                        AppManager.item.creature = AppManager.character;
                        AppManager.item.container = AppManager.container;
                        // Appended at the end of the container's items, the same list the adapter
                        // shows.
                        AppManager.container.items.add(AppManager.item);
                    }
                    break;
            }
            commitAndRefresh(true); // refresh to show changes
        }
    }
}

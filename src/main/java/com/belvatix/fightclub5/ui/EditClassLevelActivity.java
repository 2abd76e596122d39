/*
 * Edits the ClassLevel held in the shared AppManager.classLevel field: spell slot counts per slot
 * level, two flags, and two reorderable lists of Feat features and Tracker extras. initViews looks
 * up the widgets and builds one EditableListAdapter per list, each with drag handling through
 * DragSwipeCallback and ItemTouchHelper. updateViews copies the model into those widgets, and
 * saveData copies the inputs back. Adding or editing an entry hands the object to a child editor
 * through AppManager.setFeat or AppManager.setTracker with a request code; onActivityResult then
 * appends new entries, refreshes, and clears that shared slot. Both initViews and updateViews end
 * the activity as cancelled when there is no class level to edit.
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
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.ClassLevel;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.Collections;

public class EditClassLevelActivity extends BaseEditActivity {

    /**
     * One text input per slot level, indexed from 0; filled in initViews from slotIds, then read
     * in updateViews and saveData.
     */
    private EditBoxText[] slotInputs = new EditBoxText[CharacterClass.MAX_SLOT_LEVEL];
    private CheckBox spellsOptionalBox;
    private CheckBox scoreIncreaseBox;
    private EditBoxSelect addFeatureBox;
    private RecyclerView featureList;
    private EditableListAdapter featureAdapter;
    private EditBoxSelect addTrackerBox;
    private RecyclerView trackerList;
    private EditableListAdapter trackerAdapter;

    @Override
    protected int getLayoutResId() { return R.layout.activity_edit_class_level; }

    @Override
    protected void initViews() {
        // With no class level there is nothing to show, so the activity ends as cancelled before
        // any view lookup.
        if (AppManager.classLevel == null) {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }
        // Maps each slot index to its layout id; the loop below reads only the first
        // MAX_SLOT_LEVEL entries.
        int[] slotIds = {R.id.input_slot_0, R.id.input_slot_1, R.id.input_slot_2, R.id.input_slot_3, R.id.input_slot_4,
                R.id.input_slot_5, R.id.input_slot_6, R.id.input_slot_7, R.id.input_slot_8, R.id.input_slot_9};
        for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; ++i) {
            slotInputs[i] = findViewById(slotIds[i]);
        }
        spellsOptionalBox = findViewById(R.id.input_spells_optional);
        scoreIncreaseBox = findViewById(R.id.input_score_increase);
        addFeatureBox = findViewById(R.id.add_feature);
        // Feature list adapter; its rows mirror AppManager.classLevel.features, which updateViews
        // passes in with setItems.
        featureAdapter = new EditableListAdapter(this, new EditableListAdapter.Listener() {
            @Override
            public void onItemBound(EditBoxSelect itemBox, Object item) {
                if (item instanceof Feat) { // bind the items
                    Feat f = (Feat)item;
                    itemBox.setText(f.name);
                }
            }

            @Override
            public boolean isDragEnabled() { return true; } // allow rearrangement

            @Override
            public void onItemMoved(int pos1, int pos2) { // re-order items
                // Moves one element from pos1 to pos2 by adjacent swaps so the list matches the
                // dragged order. For example, pos1=1 and pos2=3 swaps 1↔2 then 2↔3, which puts the
                // old element 1 at index 3 and shifts the old elements 2 and 3 down one place.
                if (pos1 < pos2)
                    for (int i = pos1; i < pos2; ++i) Collections.swap(AppManager.classLevel.features, i, i + 1);
                else for (int i = pos1; i > pos2; --i) Collections.swap(AppManager.classLevel.features, i, i - 1);
            }

            @Override
            public boolean onItemClick(EditBoxSelect itemBox, Object item) { // edit an object
                if (item instanceof Feat) {
                    // The feature editor reads the feat from AppManager; request code 2001 lets
                    // onActivityResult clear that slot afterwards.
                    AppManager.setFeat((Feat)item);
                    Intent in = new Intent(EditClassLevelActivity.this, EditFeatActivity.class);
                    in.putExtra("TITLE", "Feature");
                    in.putExtra("SLIDE", true);
                    in.putExtra("OPTIONAL", true);
                    startActivityForResult(in, 2001);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect itemBox, final Object item, int pos) { // delete an object
                // A position outside the list, as from a stale row, is ignored.
                if (pos < 0 || pos >= AppManager.classLevel.features.size()) return;
                final Feat f = AppManager.classLevel.features.get(pos);

                AlertDialog.Builder ab = new AlertDialog.Builder(EditClassLevelActivity.this);
                ab.setMessage("Are you sure you want to delete this feature?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The feature is looked up again when Delete is pressed, since the
                                // list may have been reordered while the dialog was open; if it is
                                // gone, nothing is removed.
                                int pos = AppManager.classLevel.features.indexOf(f);
                                if (pos < 0 || pos >= AppManager.classLevel.features.size()) return;
                                AppManager.classLevel.features.remove(pos);
                                // Tells the adapter which single row went away, so only that row
                                // is removed from the view.
                                featureAdapter.notifyItemRemoved(pos);
                            }
                        });
                ab.create().show();
            }
        });
        featureList = findViewById(R.id.feature_list);
        featureList.setLayoutManager(new LinearLayoutManager(this));
        featureList.setAdapter(featureAdapter);
        // Adds the editor_vertical_gap dimension, rounded to whole pixels, below every row.
        featureList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // Attaches drag handling for the feature list through DragSwipeCallback, built over the
        // same adapter.
        DragSwipeCallback dmcb = new DragSwipeCallback(featureAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(dmcb);
        touchHelper.attachToRecyclerView(featureList);
        addTrackerBox = findViewById(R.id.add_tracker);
        // Tracker list adapter, built like the feature one but over AppManager.classLevel.extras,
        // and showing each tracker's label.
        trackerAdapter = new EditableListAdapter(this, new EditableListAdapter.Listener() {
            @Override
            public void onItemBound(EditBoxSelect itemBox, Object item) {
                if (item instanceof Tracker) { // bind the items
                    Tracker t = (Tracker)item;
                    itemBox.setText(t.label);
                }
            }

            @Override
            public boolean isDragEnabled() { return true; } // allow rearrangement

            @Override
            public void onItemMoved(int pos1, int pos2) { // re-order items
                // The same adjacent-swap reorder as for features, applied to extras.
                if (pos1 < pos2)
                    for (int i = pos1; i < pos2; ++i) Collections.swap(AppManager.classLevel.extras, i, i + 1);
                else for (int i = pos1; i > pos2; --i) Collections.swap(AppManager.classLevel.extras, i, i - 1);
            }

            @Override
            public boolean onItemClick(EditBoxSelect itemBox, Object item) { // edit an object
                if (item instanceof Tracker) {
                    // Request code 2002 marks an edit of an existing tracker, so onActivityResult
                    // makes no list change for it and only refreshes and clears the tracker slot.
                    AppManager.setTracker((Tracker)item);
                    Intent in = new Intent(EditClassLevelActivity.this, EditTrackerActivity.class);
                    in.putExtra("SLIDE", true);
                    in.putExtra("OPTIONAL", true);
                    startActivityForResult(in, 2002);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect itemBox, final Object item, int pos) { // delete an object
                if (pos < 0 || pos >= AppManager.classLevel.extras.size()) return;
                final Tracker t = AppManager.classLevel.extras.get(pos);

                AlertDialog.Builder ab = new AlertDialog.Builder(EditClassLevelActivity.this);
                ab.setMessage("Are you sure you want to delete this tracker?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The tracker is found again by object once Delete is confirmed,
                                // as its position may have shifted while the dialog was open.
                                int pos = AppManager.classLevel.extras.indexOf(t);
                                if (pos < 0 || pos >= AppManager.classLevel.extras.size()) return;
                                AppManager.classLevel.extras.remove(pos);
                                trackerAdapter.notifyItemRemoved(pos);
                            }
                        });
                ab.create().show();
            }
        });
        trackerList = findViewById(R.id.tracker_list);
        trackerList.setLayoutManager(new LinearLayoutManager(this));
        trackerList.setAdapter(trackerAdapter);
        trackerList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        DragSwipeCallback dmcb2 = new DragSwipeCallback(trackerAdapter);
        ItemTouchHelper touchHelper2 = new ItemTouchHelper(dmcb2);
        touchHelper2.attachToRecyclerView(trackerList);
    }

    @Override
    protected String getDefaultTitle() {
        // Falls back to a plain "Level" title when there is no class level.
        return AppManager.classLevel != null ? UiUtils.ordinalSuffix(AppManager.classLevel.level) + " Level" : "Level";
    }

    @Override
    protected void updateViews() {
        if (AppManager.classLevel == null) {
            setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }
        // A count of 0 or less shows as an empty box; saveData turns an empty box back into 0, so
        // blank and zero map to the same stored value.
        for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; ++i)
            slotInputs[i].text.setText(AppManager.classLevel.slots[i] > 0
                    ? AppManager.classLevel.slots[i].toString() : "");
        spellsOptionalBox.setChecked(AppManager.classLevel.spellSlotsOptional);
        scoreIncreaseBox.setChecked(AppManager.classLevel.scoreImprovement);

        // Rebinds the adapter to the features list on each update, so the rows reflect entries
        // appended in onActivityResult.
        featureAdapter.setItems(AppManager.classLevel.features);
        addFeatureBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener removes itself so a second tap cannot start another editor; the
                // next updateViews installs it again.
                v.setOnClickListener(null);
                AppManager.setFeat(new Feat());
                Intent in = new Intent(EditClassLevelActivity.this, EditFeatActivity.class);
                in.putExtra("CREATE", true); // open the editor for the new feature
                in.putExtra("TITLE", "Feature");
                in.putExtra("OPTIONAL", true);
                startActivityForResult(in, 1001);
                // Writes the current slot and flag inputs into the model while the new feature's
                // editor is opening, with inFull set to false.
                saveData(false); // preserve changes
            }
        });
        trackerAdapter.setItems(AppManager.classLevel.extras);
        addTrackerBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                AppManager.setTracker(new Tracker());
                Intent in = new Intent(EditClassLevelActivity.this, EditTrackerActivity.class);
                in.putExtra("CREATE", true); // open the editor for the new tracker
                startActivityForResult(in, 1002);
                saveData(false); // preserve changes
            }
        });
    }

    @Override
    protected void restoreState(Bundle state) {
        // A class level still held in AppManager takes priority; the serialized copy from the
        // bundle is used only when that field is null.
        if (AppManager.classLevel == null)
            AppManager.classLevel = (ClassLevel)state.getSerializable("OBJECT");
    }

    @Override
    protected boolean saveData(boolean inFull) {
        if (AppManager.classLevel != null) {
            AppManager.classLevel.spellSlotsOptional = spellsOptionalBox.isChecked();
            AppManager.classLevel.scoreImprovement = scoreIncreaseBox.isChecked();
            // Each slot input is parsed with 0 as the fallback value, so an empty box stores 0 and
            // shows blank again in updateViews.
            for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; ++i)
                AppManager.classLevel.slots[i] = UiUtils.parseIntOrDefault(slotInputs[i].text.getText().toString(), 0);
        }
        // Always reports success, because no input in this editor is required.
        return true;
    }

    @Override
    protected void saveExtraState(Bundle outState) {
        // Stores the class level in the bundle so restoreState can bring it back if
        // AppManager.classLevel is null at that point.
        outState.putSerializable("OBJECT", AppManager.classLevel);
        AppManager.setClassLevel(AppManager.classLevel);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result adds a new entry and refreshes; the shared slot is cleared
        // below in every case.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    if (AppManager.feat != null) {
                        // The new feature is tied to the current character before it
                        // joins the list.
                        AppManager.feat.character = AppManager.character;
                        // The new feature is appended at the end of the list, and the refresh
                        // below then shows it.
                        AppManager.classLevel.features.add(AppManager.feat);
                    }
                    break;
                case 1002:
                    if (AppManager.tracker != null) {
                        // A new tracker is likewise tied to the current character and appended to
                        // extras.
                        AppManager.tracker.character = AppManager.character;
                        AppManager.classLevel.extras.add(AppManager.tracker);
                    }
                    break;
            }
            // Runs for every successful result, including the edits 2001 and 2002, where no list
            // change is made here.
            commitAndRefresh(true); // refresh to show changes
        }
        // Clears the shared Feat or Tracker slot for each request code, whether the child editor
        // succeeded or was cancelled, so a later editor does not pick up the previous object.
        switch (requestCode) {
            case 2001: AppManager.setFeat(null); break;
            case 2002: AppManager.setTracker(null); break;
            case 1001: AppManager.setFeat(null); break;
            case 1002: AppManager.setTracker(null); break;
        }
    }
}

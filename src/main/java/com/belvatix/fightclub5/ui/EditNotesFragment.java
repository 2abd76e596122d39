/*
 * Builds the notes page of the character editor as a single reorderable list over character.notes.
 * onCreateView wires an EditableListAdapter whose listener confirms deletions, reorders notes by
 * adjacent swaps, opens the note editor and labels rows by name, then attaches drag handling.
 * loadFields, run on every resume by the base class, arms the add button and gives the adapter the
 * notes list.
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
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.dice.DragSwipeCallback;

import java.util.Collections;

/**
 * Editor page for the character's notes, which are held in character.notes.
 */
public class EditNotesFragment extends EditBaseFragment {

    /**
     * Tap target for a new note. Its click listener is set in loadFields.
     */
    private EditBoxSelect addNoteInput;
    /**
     * Adapter for character.notes; it is only filled in loadFields.
     */
    private EditableListAdapter notesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_main_notes, container, false);

        final Context context = getContext();
        // Captured once for the listeners, while loadFields reads AppManager.character again each
        // time.
        final Character character = AppManager.character;

        addNoteInput = v.findViewById(R.id.add_note);
        notesAdapter = new EditableListAdapter(context, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect input, Object data, int position) {
                // The adapter position is checked against character.notes before the dialog is
                // shown.
                if (position >= 0 && position < character.notes.size()) {
                    // The Note itself is kept so the dialog deletes that note even if the list is
                    // reordered first.
                    final Note note = character.notes.get(position);
                    AlertDialog dlg = new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to delete this note?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Looks the note up again when Delete is pressed; -1 means it
                                    // is gone and nothing happens.
                                    int index = character.notes.indexOf(note);
                                    if (index >= 0 && index < character.notes.size()) {
                                        character.notes.remove(index);
                                        notesAdapter.notifyItemRemoved(index);
                                    }
                                }
                            }).create();
                    dlg.show();
                }
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Moves the note by adjacent swaps. For example, [A,B,C] moved from 0 to 1 gives
                // [B,A,C]. Equal positions leave the list unchanged.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++)
                        Collections.swap(character.notes, i, i + 1);
                } else {
                    for (int i = fromPosition; i > toPosition; i--)
                        Collections.swap(character.notes, i, i - 1);
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect input, Object data) {
                // Only Note rows open the note editor and return true.
                if (data instanceof Note) {
                    // Edit an existing note
                    EditMainActivity.getInstance().openNoteEditor((Note) data);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemBound(EditBoxSelect inputView, Object data) {
                if (data instanceof Note)
                    inputView.setText(((Note) data).name);
            }
        });

        RecyclerView list = v.findViewById(R.id.notes_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(notesAdapter);
        // Adds the rounded editor gap in pixels below every row.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(
                        getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        // Attaches a DragSwipeCallback around the notes adapter through ItemTouchHelper.
        DragSwipeCallback drag = new DragSwipeCallback(notesAdapter);
        new ItemTouchHelper(drag).attachToRecyclerView(list);

        return v;
    }

    @Override
    public int getIconResId() {
        // Supplies this page's drawable in place of the base class's 0.
        return R.drawable.ic_notes;
    }

    @Override
    public void loadFields() {
        final Character character = AppManager.character;
        if (character != null) {
            // The handler clears itself before opening the editor, so extra taps do nothing until
            // loadFields re-arms it on the next resume.
            addNoteInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    EditMainActivity.getInstance().openNoteEditor(null);
                }
            });
            notesAdapter.setItems(character.notes);
        }
    }

    @Override
    public void saveFields(boolean notify) {
        // List edits are applied directly to the character.
    }
}

/*
 * Provides the spells tab of the character editor: spell slot counts per level sit in a row of
 * text boxes, and below them a list of sections shows the racial spells followed by each class's
 * spells. loadFields copies slots from AppManager.character into the boxes and hands the race and
 * classes to SpellSectionAdapter. saveFields copies only the slots back, because each section
 * edits its Spellcasting.spells list in place and opens the spell editor for adds and edits.
 * onCreateView must run before loadFields, which uses the boxes and adapter created there.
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
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Spellcasting;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class SpellsEditFragment extends EditBaseFragment {
    /**
     * One view id per slot level, indexed by level; it needs at least MAX_SLOT_LEVEL entries for
     * the lookup loop in onCreateView.
     */
    private int slotIds[] = {R.id.input_slot_0, R.id.input_slot_1, R.id.input_slot_2,
            R.id.input_slot_3, R.id.input_slot_4, R.id.input_slot_5, R.id.input_slot_6,
            R.id.input_slot_7, R.id.input_slot_8, R.id.input_slot_9};
    /**
     * Filled in onCreateView; index i holds the box for slot level i.
     */
    private EditBoxText slotBoxes[] = new EditBoxText[CharacterClass.MAX_SLOT_LEVEL];
    private SpellSectionAdapter spellAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.fragment_edit_main_spells, container, false);

        // Find slot input boxes
        for(int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++) {
            slotBoxes[i] = baseView.findViewById(slotIds[i]);
        }

        spellAdapter = new SpellSectionAdapter(getContext());

        RecyclerView spellSectionList = baseView.findViewById(R.id.spells_sections);
        spellSectionList.setLayoutManager(new LinearLayoutManager(getContext()));
        spellSectionList.setAdapter(spellAdapter);

        // Puts a fixed gap below each section card.
        spellSectionList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        return baseView;
    }


    @Override
    public int getIconResId() {
        return R.drawable.ic_spells;
    }

    @Override
    public void loadFields() {
        Character character = AppManager.character;
        // With no character loaded, the boxes and sections keep whatever they already show.
        if(character == null) return;

        // Slots
        for(int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++) {
            // A count of 0 shows as an empty box rather than the digit.
            slotBoxes[i].text.setText(character.slots[i] > 0 ? character.slots[i].toString() : "");
        }

        // The race goes first, so its section is at position 0 and the classes follow in the
        // character's order.
        ArrayList<Spellcasting> groups = new ArrayList<>();
        groups.add(character.race);
        groups.addAll(character.classes);

        spellAdapter.setGroups(groups);
    }

    @Override
    public void saveFields(boolean forParsing) {
        // Skips saving when the view is gone, since the slot boxes belong to it.
        if(getView() == null) return;
        Character character = AppManager.character;
        if(character == null) return;

        // Slots
        for(int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++) {
            // Text that can't be parsed, including a blank box, is stored as 0, which matches the
            // blank that loadFields shows for 0.
            character.slots[i] = UiUtils.parseIntOrDefault(
                    slotBoxes[i].text.getText().toString(), 0);
        }
    }


    /**
     * Builds one card per Spellcasting group with a title, an add button and a nested list of its
     * spells. The nested adapter and touch helper are rebuilt on every bind.
     */
    public class SpellSectionAdapter extends RecyclerView.Adapter<SpellSectionAdapter.SpellSectionHolder> {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<Spellcasting> groups = new ArrayList<>();

        SpellSectionAdapter(Context context) {
            this(context, new ArrayList<Spellcasting>());
        }

        SpellSectionAdapter(Context context, ArrayList<Spellcasting> groups) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.groups = groups;
        }

        @Override
        public void onBindViewHolder(final SpellSectionHolder holder,
                                     int pos) {

            // The same position always maps to the group order built in loadFields: the race, then
            // the classes.
            final Spellcasting spellcasting = groups.get(pos);

            // Update title
            if(spellcasting.name.isEmpty()) {
                if(spellcasting instanceof Race)
                    holder.titleView.setText("RACIAL SPELLS");
                else if(spellcasting instanceof CharacterClass)
                    holder.titleView.setText("CLASS SPELLS");
                else
                    holder.titleView.setText("SPELLS");
            }
            else {
                // Example: a class named Wizard gets the title WIZARD SPELLS.
                holder.titleView.setText(spellcasting.name.toUpperCase() + " SPELLS");
            }

            // Open spell editor when Add is clicked
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the listener stops a double tap from opening two editors, and the
                    // next bind sets it again. The spell argument is null here, unlike the edit
                    // path below.
                    v.setOnClickListener(null);
                    EditMainActivity.getInstance().openSpellEditor(null, spellcasting);
                }
            });

            // Adapter for this section's spell list, working on the list itself
            holder.spellAdapter = new EditableListAdapter(context, spellcasting.spells,
                new EditableListAdapter.Listener() {
                    // Item moved (drag)
                    @Override
                    public void onItemMoved(int fromPos, int toPos) {
                    }

                    // Item delete requested
                    @Override
                    public void onItemButtonClick(EditBoxSelect selectBox, Object item, int pos) {
                        // The tapped position is checked against the current list before the
                        // dialog opens.
                        if(pos >= 0 && pos < spellcasting.spells.size()) {
                            final Spell spell = spellcasting.spells.get(pos);
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // Keep has no listener, so it only closes the dialog.
                            builder.setMessage("Are you sure you want to delete this spell?")
                                    .setPositiveButton("Keep", null)
                                    .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface alertDialog, int which) {
                                            // The spell is looked up again on confirm because the
                                            // list may have changed while the dialog was open; if
                                            // it is gone, indexOf gives -1 and nothing is removed.
                                            int pos = spellcasting.spells.indexOf(spell);
                                            if(pos >= 0 && pos < spellcasting.spells.size()) {
                                                spellcasting.spells.remove(pos);
                                                // Only the nested list is notified; the section list
                                                // keeps its cards.
                                                holder.spellAdapter.notifyItemRemoved(pos);
                                            }
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                    // Item clicked
                    @Override
                    public boolean onItemClick(EditBoxSelect selectBox, Object item) {
                        // Open editor
                        if(item instanceof Spell) {
                            EditMainActivity.getInstance()
                                    .openSpellEditor((Spell)item, spellcasting);
                            // Returning true reports that the click was handled; any other item
                            // type returns false.
                            return true;
                        }
                        return false;
                    }

                    // Item view needs update
                    @Override
                    public void onItemBound(EditBoxSelect selectBox, Object item) {
                        // Spell info
                        if(item instanceof Spell) {
                            // Each row shows the spell name with its full description as the
                            // detail line.
                            Spell spell = (Spell) item;
                            selectBox.setText(spell.name);
                            selectBox.setDetail(spell.getFullDescription());
                        }
                    }

                    @Override
                    public boolean isDragEnabled() {
                        // Dragging stays off, since onItemMoved above does not reorder the spells.
                        // Deleting always goes through the confirmation dialog.
                        return false;
                    }
                });

            holder.spellList.setAdapter(holder.spellAdapter);

            // Holders are reused across binds, so the helper from an earlier bind is detached
            // first; otherwise several helpers would drive the same list, each holding an older
            // adapter.
            if(holder.touchHelper != null) holder.touchHelper.attachToRecyclerView(null);
            ItemTouchHelper helper = new ItemTouchHelper(new DragSwipeCallback(holder.spellAdapter));
            helper.attachToRecyclerView(holder.spellList);
            holder.touchHelper = helper;
        }

        @Override
        public SpellSectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fragment_edit_main_spells_class, parent, false);
            return new SpellSectionHolder(view);
        }

        /**
         * Replaces all sections and rebinds them, which also rebuilds every nested adapter.
         */
        public void setGroups(ArrayList<Spellcasting> spellGroups) {
            groups = spellGroups;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        public class SpellSectionHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public EditBoxSelect addButton;
            public RecyclerView spellList;
            public EditableListAdapter spellAdapter;
            ItemTouchHelper touchHelper;

            /**
             * The layout manager and gap decoration are set once here rather than in
             * onBindViewHolder, so rebinding does not stack decorations on the nested list.
             */
            SpellSectionHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.title);
                addButton = itemView.findViewById(R.id.add);

                spellList = itemView.findViewById(R.id.list);
                spellList.findViewById(R.id.list);
                spellList.setLayoutManager(new LinearLayoutManager(context));

                spellList.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                    }
                });
            }
        }
    }
}

/*
 * Lists a character's spells in a RecyclerView with row taps, long-press option menus, a per-row
 * button for preparation or concentration, and drag reordering through TouchActionListener. The
 * adapter holds a Spellcasting and a spell list, which updateData replaces together. Row actions
 * change Spell flags directly, then refresh MainActivity or notify this adapter, and most then
 * save through AppManager.saveCharacterChanges. Choosing Concentrate first clears the spell
 * returned by getConcentrationSpell, so the character concentrates on at most one spell. Menus are
 * OptionsPopup lists whose integer ids select the action.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Spellcasting;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.dice.TouchActionListener;

import java.util.ArrayList;
import java.util.Collections;

public class SpellListAdapter extends RecyclerView.Adapter<SpellListAdapter.SpellViewHolder>
        implements TouchActionListener {

    private LayoutInflater inflater;
    /**
     * Null when built through the single-argument constructor, until updateData supplies a value.
     * Row taps copy it onto the character, and deletes remove from its spells list.
     */
    private Spellcasting spellcasting;
    /**
     * Stored by reference, so drags and deletes change the caller's list as well.
     */
    private ArrayList<Spell> spells;

    SpellListAdapter(Context context) {
        this(context, null, new ArrayList<Spell>());
    }

    SpellListAdapter(Context context, Spellcasting spellcasting, ArrayList<Spell> spells) {
        this.inflater = LayoutInflater.from(context);
        this.spellcasting = spellcasting;
        this.spells = spells;
    }

    public class SpellViewHolder extends RecyclerView.ViewHolder {
        public View rowLayout;
        public TextView nameView;
        public TextView detailView;
        public ImageButton preparedButton;

        SpellViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.layout);
            nameView = itemView.findViewById(R.id.name);
            detailView = itemView.findViewById(R.id.detail);
            preparedButton = itemView.findViewById(R.id.prepared);
        }
    }

    /**
     * Handles taps on the concentration icon. It is static and holds the spell and character
     * captured at bind time, offering roll save (id 2) and end concentration (id 1).
     */
    static class PreparedClickListener implements View.OnClickListener {

        final Spell spell;
        final Character character;

        PreparedClickListener(SpellListAdapter outer, Spell spell, Character character) {
            this.spell = spell;
            this.character = character;
        }

        private static class ConcentrationMenuListener implements OptionsPopup.OptionListener {

            final PreparedClickListener outer;
            /**
             * The tapped view is kept so the dice roll can be anchored to it.
             */
            final View view;

            ConcentrationMenuListener(PreparedClickListener outer, View view) {
                this.outer = outer;
                this.view = view;
            }

            @Override
            public void onOptionSelected(OptionsPopup.Option selected) {
                switch (selected.id) {
                    case 1:
                        // Ending concentration refreshes and saves. Rolling in case 2 changes no
                        // data and does not save.
                        outer.spell.concentrating = false;
                        MainActivity.getInstance().refreshView();
                        AppManager.saveCharacterChanges();
                        break;
                    case 2:
                        DiceRoll.showCheck(view,
                                "Constitution Saving Throw",
                                outer.character.getSavingThrow(Stats.Ability.CONSTITUTION));
                        break;
                }
            }
        }

        @Override
        public void onClick(View view) {
            ArrayList<OptionsPopup.Option> options = new ArrayList<>();
            options.add(new OptionsPopup.Option("Roll Constitution Saving Throw",
                    R.drawable.ic_roll, 2));
            options.add(new OptionsPopup.Option("End Concentration",
                    R.drawable.ic_concentration_off, 1));

            new OptionsPopup(MainActivity.getInstance(), options, new ConcentrationMenuListener(this, view))
                    .showAuto(view);
        }
    }

    @Override
    public void onBindViewHolder(SpellViewHolder holder, final int position) {
        // The character is read at bind time, and every listener below captures that instance.
        final Character character = AppManager.character;
        final Spell spell = spells.get(position);
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The character's spellcasting is set to this list's source before the popup
                // opens, so the popup is based on the same source as the row.
                character.spellcasting = spellcasting;
                MainActivity.getInstance().showPopup(view, spell);
            }
        });
        holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                // A concentrating spell offers roll and end; any other spell offers Concentrate.
                // Delete is always offered.
                if (spell.concentrating) {
                    options.add(new OptionsPopup.Option("Roll Constitution Saving Throw",
                            R.drawable.ic_roll, 2));
                    options.add(new OptionsPopup.Option("End Concentration",
                            R.drawable.ic_concentration_off, 1));
                }
                else {
                    options.add(new OptionsPopup.Option("Concentrate",
                            R.drawable.ic_concentration_on, 0));
                }
                options.add(new OptionsPopup.Option("Delete",
                        R.drawable.ic_delete_forever_white_24dp, 3));
                // Option ids: 0 concentrate, 1 end concentration, 2 roll save, 3 delete
                new OptionsPopup(MainActivity.getInstance(), options, new OptionsPopup.OptionListener() {
                    @Override
                    public void onOptionSelected(OptionsPopup.Option selected) {
                        switch (selected.id) {
                            case 0:
                                // Clearing the previous spell keeps concentration on at most one
                                // spell.
                                Spell concentrationSpell = character.getConcentrationSpell();
                                if (concentrationSpell != null) {
                                    concentrationSpell.concentrating = false;
                                }
                                spell.concentrating = true;
                                AppManager.consumeUse("tip_concentration", true);
                                MainActivity.getInstance().refreshView();
                                MainActivity.getInstance().refreshTips();
                                break;
                            case 1:
                                spell.concentrating = false;
                                MainActivity.getInstance().refreshView();
                                break;
                            case 2:
                                DiceRoll.showCheck(view,
                                        "Constitution Saving Throw",
                                        character.getSavingThrow(Stats.Ability.CONSTITUTION));
                                // Rolling returns early, so saveCharacterChanges is skipped.
                                // Delete returns too, and removal happens only if the dialog's
                                // Delete button is pressed.
                                return;
                            case 3:
                                AlertDialog.Builder builder = new
                                        AlertDialog.Builder(MainActivity.getInstance());
                                builder.setMessage("Are you sure you want to delete this spell?");
                                builder.setPositiveButton("Keep", null);
                                builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The index is looked up at confirm time because drags or
                                        // earlier deletes may have moved the spell since binding.
                                        // The spell is then removed from both the source list and
                                        // the shown list.
                                        int index = spells.indexOf(spell);
                                        if (index >= 0 && index < spells.size()) {
                                            notifyItemRemoved(index);
                                        }
                                        spellcasting.spells.remove(spell);
                                        spells.remove(spell);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                return;
                            default:
                                return;
                        }
                        AppManager.saveCharacterChanges();
                    }
                }).showAuto(view);
                return true;
            }
        });
        holder.nameView.setText(spell.name);
        holder.detailView.setText(spell.getSchoolAndComponents());
        // Button state: a concentrating spell shows the concentration icon and menu. A level 0 or
        // lower spell not from a Race hides the button, and INVISIBLE keeps its space. Any other
        // spell gets a prepared toggle, so a level 0 Race spell shows the toggle.
        if (spell.concentrating) {
            holder.preparedButton.setVisibility(View.VISIBLE);
            holder.preparedButton.setImageResource(R.drawable.ic_concentration_on);
            holder.preparedButton.setOnClickListener(new PreparedClickListener(this, spell, character));
        }
        else if (spell.level <= 0 && !(spell.spellcasting instanceof Race)) {
            holder.preparedButton.setVisibility(View.INVISIBLE);
            // Holders are recycled, so a listener left from an earlier row must be cleared.
            holder.preparedButton.setOnClickListener(null);
        }
        else {
            holder.preparedButton.setVisibility(View.VISIBLE);
            holder.preparedButton.setImageResource(
                    spell.prepared ? R.drawable.ic_radio_button_checked_white_24dp :
                            R.drawable.ic_radio_button_unchecked_white_24dp);
            holder.preparedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index check confirms the spell is still listed before toggling it,
                    // redrawing its row and saving.
                    int index = spells.indexOf(spell);
                    if (index >= 0 && index < spells.size()) {
                        spell.prepared = !spell.prepared;
                        notifyItemChanged(index);
                        AppManager.saveCharacterChanges();
                    }
                }
            });
        }
    }

    @Override
    public SpellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_spell, parent, false);
        return new SpellViewHolder(itemView);
    }

    public void updateData(ArrayList<Spell> spells, Spellcasting spellcasting) {
        this.spellcasting = spellcasting;
        this.spells = spells;
        notifyDataSetChanged();
    }

    /**
     * Adjacent swaps shift the items in between. Moving from 1 to 4 swaps (1,2), (2,3) and (3,4),
     * so the item ends at 4 and the old items 2 to 4 move up one.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(spells, i, i + 1);
            }
        }
        else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(spells, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public void onItemSwiped(int position) {
    }

    @Override
    public int getItemCount() {
        return spells.size();
    }
}

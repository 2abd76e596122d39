/*
 * Shows a list of compendium entries or plain strings as rows with a name and an optional detail
 * line, and sends taps to the compendium screen. Entries that implement Sourced take their name
 * from their concrete type and open through CompendiumActivity.showEntry. Strings are treated as
 * class names and open the spell list page for that class. The list given to the constructor is
 * copied, while setItems keeps the caller's list and redraws every row.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Sourced;
import com.belvatix.fightclub5.character.Spell;

import java.util.ArrayList;

public class CompendiumSubmenuAdapter extends RecyclerView.Adapter<CompendiumSubmenuAdapter.SubmenuViewHolder> {
    public class SubmenuViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView name, detail;
        public Object item;

        SubmenuViewHolder(View v) {
            super(v);

            root = v;
            name = v.findViewById(R.id.text);
            detail = v.findViewById(R.id.detail);
        }
    }

    @NonNull
    private LayoutInflater inflater;
    @NonNull
    private ArrayList<Object> items;
    /**
     * showDetails only affects Monster and Spell rows, since those are the only types that fill
     * the detail line.
     */
    private Boolean showDetails = true;

    CompendiumSubmenuAdapter(@NonNull Context context) {
        this(context, true, new ArrayList<>());
    }

    CompendiumSubmenuAdapter(@NonNull Context context, boolean showDetails, @NonNull ArrayList<Object> items) {
        inflater = LayoutInflater.from(context);
        this.showDetails = showDetails;
        // The list is copied, so later changes to the caller's list do not reach the rows
        // unannounced; setItems, by contrast, stores the list it is given.
        this.items = new ArrayList<Object>(items);
    }

    @NonNull
    @Override
    public SubmenuViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = inflater.inflate(R.layout.item_compendium_submenu, viewGroup, false);
        return new SubmenuViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final SubmenuViewHolder viewHolder, int position) {
        // A position outside the list leaves the holder as it was instead of throwing.
        if (position < 0 || position >= items.size()) {
            return;
        }

        final Object item = items.get(position);
        viewHolder.item = item;
        View.OnClickListener onClickListener = null;

        // Each Sourced subtype is cast to read its own name field. A Sourced object of none of
        // these types keeps the holder's previous text but still gets the click listener below.
        if (item instanceof Sourced) {
            if (item instanceof Background) {
                viewHolder.name.setText(((Background) item).name);
            } else if (item instanceof CharacterClass) {
                viewHolder.name.setText(((CharacterClass) item).name);
            } else if (item instanceof Feat) {
                viewHolder.name.setText(((Feat) item).name);
            } else if (item instanceof Item) {
                viewHolder.name.setText(((Item) item).name);
            } else if (item instanceof Monster) {
                viewHolder.name.setText(((Monster) item).name);
                // The detail line is filled and made visible only when showDetails is set.
                if (showDetails) {
                    viewHolder.detail.setText(((Monster) item).getSummaryLine());
                    viewHolder.detail.setVisibility(View.VISIBLE);
                }
            } else if (item instanceof Race) {
                viewHolder.name.setText(((Race) item).name);
            } else if (item instanceof Spell) {
                viewHolder.name.setText(((Spell) item).name);
                if (showDetails) {
                    viewHolder.detail.setText(((Spell) item).getSchoolAndComponents());
                    viewHolder.detail.setVisibility(View.VISIBLE);
                }
            }

            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CompendiumActivity is reached through its static instance, so this tap
                    // relies on that activity existing.
                    CompendiumActivity.getInstance().showEntry((Sourced) item);
                }
            };
        } else if (item instanceof String) {
            viewHolder.name.setText((String) item);

            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CompendiumActivity.getInstance().openPageWithClass(CompendiumActivity.PageType.LIST_SPELLS, (String) item);
                }
            };
        }

        // A row whose item is neither Sourced nor a String gets no new listener here.
        if (onClickListener != null) {
            viewHolder.root.setOnClickListener(onClickListener);
        }
    }

    public void setItems(@NonNull ArrayList<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

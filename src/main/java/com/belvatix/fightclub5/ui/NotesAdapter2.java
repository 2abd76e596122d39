/*
 * Adapts a list of Feat notes from one named group into expandable cards in a RecyclerView.
 * Binding shows the name and text, and opens or collapses the body from each feat's own expanded
 * flag. A header tap flips that flag with an animation, and a body tap opens the feat editor for
 * the group. Long-press drag reorders the backing list through onItemMove, while swiping is off.
 * The adapter keeps the list reference it is given, so reorders and expand flags change the
 * caller's objects.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.dice.TouchActionListener;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

public class NotesAdapter2 extends RecyclerView.Adapter<NotesAdapter2.NoteHolder> implements TouchActionListener {
    private LayoutInflater inflater;
    private String groupName;
    private ArrayList<Feat> notes;

    NotesAdapter2(Context context, String group) {
        this(context, group, new ArrayList<Feat>());
    }

    NotesAdapter2(Context context, String group, ArrayList<Feat> items) {
        inflater = LayoutInflater.from(context);
        groupName = group;
        notes = items;
    }

    /**
     * All visual state comes from feat.expanded, so recycled holders are reset on every bind:
     * rotation 0 with a full-height body when expanded, and 180 with zero height when collapsed.
     */
    @Override
    public void onBindViewHolder(final NoteHolder holder, int pos) {
        final Feat feat = notes.get(pos);

        holder.nameView.setText(feat.name);
        holder.bodyView.setText(feat.text);
        holder.expandButton.setRotationX(feat.expanded ? 0.0f : 180.0f);
        UiUtils.setViewHeight(holder.bodyView, feat.expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips before the animation starts, and the full rebind after it ends
                // reapplies the static rotation and height set above.
                feat.expanded = !feat.expanded;
                UiUtils.animateFlipReveal(feat.expanded, holder.expandButton, holder.bodyView,
                        new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
            }
        });

        holder.bodyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prevent repeated clicks
                view.setOnClickListener(null);
                // The removed listener is set again the next time this holder is bound.
                MainActivity.getInstance().openFeatEditor(feat, groupName);
            }
        });
    }

    @Override
    public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.item_note, parent, false);
        return new NoteHolder(convertView);
    }

    /**
     * Replaces the whole list and redraws every row; the list is held by reference.
     */
    public void setNotes(ArrayList<Feat> items) {
        notes = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(notes, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(notes, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return false;
    }

    @Override
    public void onItemSwiped(int position) {
    }

    @Override
    public boolean isLongPressDragEnabled() { return true; }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * Caches the row's views once so binding does not search the layout again.
     */
    public class NoteHolder extends RecyclerView.ViewHolder {
        public View header;
        public TextView nameView;
        public TextView bodyView;
        public ImageView expandButton;

        NoteHolder(View itemView) {
            super(itemView);

            header = itemView.findViewById(R.id.header);
            nameView = itemView.findViewById(R.id.name);
            bodyView = itemView.findViewById(R.id.body);
            expandButton = itemView.findViewById(R.id.expand_button);
        }
    }
}

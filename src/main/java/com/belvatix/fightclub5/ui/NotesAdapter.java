/*
 * Displays a notebook's notes as collapsible cards, each with a title, a body and a grid of the
 * note's pictures. Each card holder owns its own ImageStripAdapter and GridLayoutManager.
 * onBindViewHolder filters the note's entries down to pictures that have a bitmap, hands them to
 * that inner adapter, and sets the grid's column count once the list has been laid out. Tapping
 * the header animates the note's expanded flag, tapping the body opens the note editor through
 * MainActivity, and tapping a picture opens its stored PNG in WebActivity. Drag moves are applied
 * both to the displayed list and to notebook.notes.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.character.Picture;
import com.belvatix.fightclub5.dice.TouchActionListener;
import com.belvatix.fightclub5.dice.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the notes of one notebook. Long-press drag reorders them, swipe is off, and each move is
 * copied into notebook.notes.
 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> implements TouchActionListener {
    public class NoteViewHolder extends RecyclerView.ViewHolder {
        public View header;
        public TextView name, body;
        public ImageView expandButton;
        public RecyclerView picturesList;
        public ImageStripAdapter picturesAdapter;
        public GridLayoutManager picturesLayoutManager;

        NoteViewHolder(View v) {
            super(v);
            header = v.findViewById(R.id.header);
            name = v.findViewById(R.id.name);
            body = v.findViewById(R.id.body);
            expandButton = v.findViewById(R.id.expand_button);
            picturesList = v.findViewById(R.id.pictures_list);
            // The inner adapter and a four-column grid are created once per holder and reused
            // across binds; onBindViewHolder recalculates the column count.
            picturesAdapter = new ImageStripAdapter(context);
            picturesLayoutManager = new GridLayoutManager(context, 4);
            picturesList.setLayoutManager(picturesLayoutManager);
            picturesList.setAdapter(picturesAdapter);
            picturesList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, @NonNull View itemView, RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, itemView, parent, state);
                    // Each picture cell gets the editor's vertical gap below it, rounded from the
                    // dimension resource to whole pixels.
                    outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
        }
    }

    public class ImageStripAdapter extends RecyclerView.Adapter<ImageStripAdapter.ImageViewHolder> {
        public class ImageViewHolder extends RecyclerView.ViewHolder {
            public View root;
            public ImageView image;
            public Picture picture;

            ImageViewHolder(View v) {
                super(v);
                root = v;
                image = v.findViewById(R.id.image);
            }
        }

        private Context context;
        private LayoutInflater inflater;
        /**
         * Both the constructor and setPictures store the list they are given rather than a copy.
         */
        private ArrayList<Picture> pictures;

        ImageStripAdapter(Context context) {
            this(context, new ArrayList<Picture>());
        }

        ImageStripAdapter(Context context, ArrayList<Picture> pictures) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.pictures = pictures;
        }

        @NonNull
        @Override
        public NotesAdapter.ImageStripAdapter.ImageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View v = inflater.inflate(R.layout.item_select_image, viewGroup, false);
            return new ImageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final NotesAdapter.ImageStripAdapter.ImageViewHolder viewHolder, int position) {
            if (position >= 0 && position < pictures.size()) {
                final Picture picture = pictures.get(position);
                viewHolder.picture = picture;

                viewHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picture file is looked up in app storage as "saveImage" + id +
                        // ".png" and handed to WebActivity as a file URI string.
                        File file = new File(context.getFilesDir(), "saveImage" + picture.id + ".png");
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("URI", file.toURI().toString());
                        context.startActivity(intent);
                    }
                });

                // A picture without a bitmap leaves the ImageView as it is; the outer adapter
                // passes only pictures whose bitmap is non-null.
                if (picture.getBitmap() != null) {
                    viewHolder.image.setImageBitmap(picture.getBitmap());
                }
            }
        }

        public void setPictures(ArrayList<Picture> data) {
            pictures = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return pictures.size();
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private Character notebook;
    /**
     * This is the list shown in the cards. notebook.notes is a separate list that onItemMove keeps
     * in the same relative order.
     */
    private ArrayList<Note> notes;

    /**
     * notebook stays null until setData, and onItemMove reads notebook.notes, so data must be
     * set before a drag.
     */
    NotesAdapter(Context context) {
        this(context, null, new ArrayList<Note>());
    }

    NotesAdapter(Context context, Character notebook, ArrayList<Note> notes) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.notebook = notebook;
        this.notes = notes;
    }

    @Override
    public void onBindViewHolder(@NonNull final NoteViewHolder viewHolder, int position) {
        final Note note = notes.get(position);

        viewHolder.name.setText(note.name);
        viewHolder.body.setText(note.text);

        // A collapsed note shows the arrow flipped 180 degrees about the X axis and a body of zero
        // height. An expanded note shows the arrow unrotated and the body at its natural height.
        viewHolder.expandButton.setRotationX(note.expanded? 0 : 180);
        UiUtils.setViewHeight(viewHolder.body, note.expanded? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
        viewHolder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                note.expanded = !note.expanded;
                UiUtils.animateFlipReveal(note.expanded, viewHolder.expandButton, viewHolder.body, new Runnable() {
                    @Override
                    public void run() {
                        // After the animation every row is rebound, so the picture grid's
                        // visibility follows the new expanded state.
                        notifyDataSetChanged();
                    }
                });
            }
        });

        viewHolder.body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener removes itself before opening the editor, so further taps on the
                // same view do nothing until the row is bound again and gets a fresh listener.
                v.setOnClickListener(null);
                MainActivity.getInstance().openNoteEditor(note);
            }
        });

        ArrayList<Picture> pictures = new ArrayList<Picture>();

        // Only pictures with a loaded bitmap are shown, so a note whose pictures all lack bitmaps
        // hides the grid.
        for (Picture picture : note.entries) {
            if (picture.getBitmap() != null) {
                pictures.add(picture);
            }
        }

        final RecyclerView picturesList = viewHolder.picturesList;
        final GridLayoutManager manager = viewHolder.picturesLayoutManager;
        // The grid is visible only when the note is expanded and has at least one displayable
        // picture.
        picturesList.setVisibility(note.expanded && pictures.size() > 0 ? View.VISIBLE : View.GONE);
        picturesList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed at once, so the span count is computed a single time per
                // bind rather than on every later layout pass.
                picturesList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = picturesList.getMeasuredWidth();
                // The column count is the measured width divided by one image size, rounded down
                // and kept at least 1. For example, a 1000 px width with a 240 px image size gives
                // 4 columns, and a width of 0 gives 1.
                int count = (int) Math.floor(width / context.getResources().getDimension(R.dimen.editor_select_image_size));
                manager.setSpanCount(Math.max(count, 1));
                manager.requestLayout();
            }
        });

        viewHolder.picturesAdapter.setPictures(pictures);
    }

    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = inflater.inflate(R.layout.item_note, viewGroup, false);
        return new NoteViewHolder(v);
    }

    /**
     * Both references are stored as given, and every row is rebound.
     */
    public void setData(Character notebook, ArrayList<Note> notes) {
        this.notebook = notebook;
        this.notes = notes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onItemMove(int oldPosition, int newPosition) {
        // Both lookups use adapter positions, so oldPosition and newPosition must be valid indexes
        // into notes.
        Note movedNote = notes.get(oldPosition);
        Note newPositionNote = notes.get(newPosition);

        // If either note is null, notebook.notes is left alone, but the displayed list is still
        // reordered below.
        if (movedNote == null || newPositionNote == null) {

            // Don't update datasets

        } else {

            // Positions in notes and in notebook.notes can differ, so both notes are found there
            // by indexOf.
            int oldIndex = notebook.notes.indexOf(movedNote);
            // If both notes sit at the same index, neither loop below does anything.
            int newIndex = notebook.notes.indexOf(newPositionNote);

            // Adjacent swaps carry the moved note one step at a time. Moving from index 1 to 3
            // swaps 1 with 2, then 2 with 3, so the note ends at 3 and the two notes it passed
            // each move up by one.
            if (oldIndex < newIndex) {

                // DOWN
                for (int index = oldIndex; index < newIndex; index++) {
                    Collections.swap(notebook.notes, index, index + 1);
                }

            } else {

                // UP
                for (int index = oldIndex; index > newIndex; index--) {
                    Collections.swap(notebook.notes, index, index - 1);
                }
            }
        }

        // The same shifting is repeated on the displayed list by adapter position, and
        // notifyItemMoved then animates just that one move.
        if (oldPosition < newPosition) {

            // DOWN
            for (int index = oldPosition; index < newPosition; index ++) {
                Collections.swap(notes, index, index + 1);
            }

        } else {

            // UP
            for (int index = oldPosition; index > newPosition; index --) {
                Collections.swap(notes, index, index - 1);
            }

        }

        notifyItemMoved(oldPosition, newPosition);

        // Always returns false to the drag callback, after the move has already been applied to
        // both lists.
        return false;
    }

    /**
     * Swipe is turned off by isSwipeEnabled, so this callback does nothing.
     */
    @Override
    public void onItemSwiped(int position) {
        // Nothing
    }
}

/*
 * Edits the note held in AppManager.note: its title, body, archived flag and a grid of pictures.
 * updateViews copies the note into the inputs and gives the adapter the note's pictures plus one
 * blank Picture that serves as the add tile. saveData copies the inputs back and requires both
 * title and body. Tapping any tile stores it in pendingPicture and opens the system image picker
 * with request code 2; onActivityResult decodes the chosen image into that picture and appends it
 * to the note only when it was the blank tile. Long-pressing a stored picture asks before deleting
 * it, and a null note makes the screen cancel.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.character.Picture;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.TouchActionListener;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class EditNoteActivity extends BaseEditActivity {
    private EditBoxText nameInput;
    private EditBoxText bodyInput;
    private TextView picturesHelp;
    private PictureAdapter pictureAdapter;
    private CheckBox archiveCheckBox;
    /**
     * Holds the tile whose picker is open; it is set on tap and read when the picker returns, so
     * it must still be set when onActivityResult runs.
     */
    private Picture pendingPicture = null;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_note;
    }

    @Override
    protected String getDefaultTitle() {
        return "Note";
    }

    @Override
    protected void initViews() {
        if (AppManager.note == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            nameInput = findViewById(R.id.input_name);
            bodyInput = findViewById(R.id.input_body);
            archiveCheckBox = findViewById(R.id.input_archive);
            picturesHelp = findViewById(R.id.pictures_help);
            pictureAdapter = new PictureAdapter(baseContext);
            // Starts with 4 columns; the layout listener below replaces this count once the list's
            // width is known.
            final GridLayoutManager pictureLayout = new GridLayoutManager(baseContext, 4);
            final RecyclerView pictureList = findViewById(R.id.pictures_list);
            pictureList.setLayoutManager(pictureLayout);
            pictureList.setAdapter(pictureAdapter);
            pictureList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds the editor's vertical gap below each tile, rounded to whole pixels.
                    outRect.bottom = Math.round(baseContext.getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
            pictureList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so that the column count is computed only once, on the first
                    // layout pass.
                    pictureList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Columns are the number of whole image tiles that fit across the width: 1000
                    // px with 240 px tiles gives floor(4.17) = 4.
                    int availableColumns = (int)Math.floor(pictureList.getMeasuredWidth() /
                            baseContext.getResources().getDimension(R.dimen.editor_select_image_size));
                    pictureLayout.setSpanCount(availableColumns);
                    pictureLayout.requestLayout();
                }
            });
        }
    }

    @Override
    protected void updateViews() {
        if (AppManager.note != null) {
            nameInput.text.setText(AppManager.note.name);
            bodyInput.text.setText(AppManager.note.text);
            archiveCheckBox.setChecked(AppManager.note.archived);
            // Copied so that the blank add tile never enters note.entries; with two pictures the
            // adapter gets three items, and the last is the add tile.
            ArrayList<Picture> withNew = new ArrayList<>(AppManager.note.entries);
            withNew.add(new Picture()); // Add dummy item for "Add picture" button
            pictureAdapter.setPictures(withNew);
            // The help text appears only once the note has at least one real picture.
            picturesHelp.setVisibility(AppManager.note.entries.size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Restores from the bundle only when no note is live; the key must match the one used in
        // saveExtraState.
        if (AppManager.note == null) {
            AppManager.note = (Note)savedInstanceState.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean saveData(boolean stopping) {
        if (AppManager.note != null) {
            // Inputs are written to the note before validation, so a false result still leaves the
            // typed values in it.
            AppManager.note.name = nameInput.text.getText().toString();
            AppManager.note.text = bodyInput.text.getText().toString();
            AppManager.note.archived = archiveCheckBox.isChecked();
            // The title is checked before the body, so only the first missing field is reported
            // through requiredFieldMessage.
            if (AppManager.note.name.isEmpty()) {
                requiredFieldMessage = "Please fill in the note's title";
                return false;
            } else if (AppManager.note.text.isEmpty()) {
                requiredFieldMessage = "Please fill in the note's body";
                return false;
            }
        }
        return true;
    }

    @Override
    protected void saveExtraState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("OBJECT", AppManager.note);
        AppManager.setNote(AppManager.note);
    }

    // When the picture selection returns, set the image into the note
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Handles only the picker's request code 2 when data is returned; the chosen image URI
            // is decoded through UiUtils.
            if (requestCode == 2 && data != null) {
                try {
                    Uri dataUri = data.getData();
                    Bitmap decoded = UiUtils.decodeImage(dataUri);
                    // A picture with no bitmap yet is the blank add tile and must be appended; a
                    // tile that already had an image is replaced in place.
                    boolean wasEmpty = pendingPicture.bitmap == null;
                    if (decoded != null) {
                        pendingPicture.bitmap = decoded;
                        // The new bitmap replaces any stored path, and both isNew and dirty are
                        // set on the picture.
                        pendingPicture.path = null;
                        pendingPicture.isNew = true;
                        pendingPicture.dirty = true;
                        if (wasEmpty) {
                            AppManager.note.entries.add(pendingPicture); // Store it in the note
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs for every OK result so that the grid rebuilds, including the add tile.
            commitAndRefresh(true);
        }
    }

    /**
     * Binds pictures to grid tiles. The list it holds may include the trailing blank tile, and
     * each bind replaces the holder's own click listener with per-picture handlers.
     */
    public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.PictureHolder> implements TouchActionListener {
        private LayoutInflater inflater;
        private ArrayList<Picture> pictures;

        public class PictureHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView imageView;
            public View itemRoot;
            public Picture picture;
            PictureHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemRoot = itemView;
                imageView = itemView.findViewById(R.id.image);
            }

            @Override
            public void onClick(View v) {
                // Currently unused; handled by click listener assigned in bind
            }
        }

        /**
         * Starts empty until updateViews calls setPictures.
         */
        PictureAdapter(Context c) { this(c, new ArrayList<Picture>()); }
        PictureAdapter(Context c, ArrayList<Picture> pictures) {
            inflater = LayoutInflater.from(c);
            this.pictures = pictures;
        }

        @Override
        public PictureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_select_image, parent, false);
            return new PictureHolder(view);
        }

        public void setPictures(ArrayList<Picture> pictures) {
            this.pictures = pictures;
            // Refreshes the whole list, since the add tile and every position may change.
            notifyDataSetChanged();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
            return false;
        }

        @Override
        public void onItemSwiped(int position) {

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
        public int getItemCount() { return pictures.size(); }

        @Override
        public void onBindViewHolder(PictureHolder holder, int position) {
            // Ignores positions outside the current list.
            if (position >= 0 && position < pictures.size()) {
                final Picture picture = pictures.get(position);
                holder.picture = picture;
                holder.itemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembered so that onActivityResult knows which tile to fill: the blank
                        // tile becomes an added picture, and a real one is replaced.
                        pendingPicture = picture;
                        Intent newActivity = new Intent(Intent.ACTION_PICK);
                        newActivity.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(newActivity, 2);
                        // Cleared after launching so that a second tap cannot open another picker;
                        // a later bind attaches a new listener.
                        v.setOnClickListener(null); // Deactivate the listener
                    }
                });
                holder.itemRoot.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Looked up in note.entries rather than in the adapter list, so the blank
                        // add tile gets -1, shows no dialog and returns false.
                        final int index = AppManager.note.entries.indexOf(picture);
                        if (index >= 0 && index < AppManager.note.entries.size()) {
                            AlertDialog alert = new AlertDialog.Builder(EditNoteActivity.this)
                                    .setMessage("Are you sure you want to delete this picture?")
                                    .setPositiveButton("Keep", null)
                                    .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The picture is cleared before it is removed, and
                                            // then the grid is rebuilt through commitAndRefresh.
                                            AppManager.note.entries.get(index).clear();
                                            AppManager.note.entries.remove(index);
                                            commitAndRefresh(true);
                                        }
                                    })
                                    .create();
                            alert.show();
                            return true;
                        }
                        return false;
                    }
                });
                // Shows whatever getBitmap returns for this picture, including for the blank add
                // tile.
                holder.imageView.setImageBitmap(picture.getBitmap());
            }
        }
    }
}

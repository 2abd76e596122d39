/*
 * Recovers characters whose save files are still in the app's files directory but whose uid is not
 * in the data manager's character list. findDeletedCharacters scans files whose names contain
 * "saveCharacter" and loads each with CharacterLoader. For each such file it keeps the first
 * character when that character is named and unknown, recording a map per row. Tapping a row
 * offers Recover, which adds the character back to the data manager, or Delete, which removes the
 * file after confirmation. Both actions rescan and refresh the list, and changes are saved when
 * the activity stops.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterLoader;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SelectFileActivity extends BaseListActivity {

    /**
     * One map per recoverable file, with keys "file" (the File), "character" (the loaded
     * Character) and "date" (a formatted last-modified string).
     */
    private ArrayList<Map<String,Object>> fileEntries = new ArrayList<>();


    private void findDeletedCharacters() {
        SaveManager dataManager = AppManager.getDataManager();

        // Each scan starts from empty, so a rescan replaces the rows instead of appending to them.
        fileEntries.clear();
        Context context = AppManager.getInstance().getApplicationContext();
        File directory = new File(context.getFilesDir().getAbsolutePath());
        for (File file : directory.listFiles()) {
            if (file.getName().contains("saveCharacter"))
            {
                try (FileInputStream stream = new FileInputStream(file)) {
                    // Load the characters
                    CharacterLoader loader = new CharacterLoader();
                    if (loader.load(stream)) {
                        if (loader.characters.size() > 0) {
                            Character character = loader.characters.get(0);
                            // Unnamed characters and those whose uid the data manager already
                            // knows are skipped. This is why a recovered character drops out on
                            // the next scan.
                            if (!character.name.isEmpty() && dataManager.findCharacter(character.uid) == null) {
                                Date modified = new Date(file.lastModified());
                                DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
                                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                                Map<String, Object> entry = new HashMap<>();
                                entry.put("file", file);
                                entry.put("character", character);
                                // The date shows the locale's long date format followed by " at "
                                // and the locale's time format.
                                entry.put("date", dateFormat.format(modified) + " at " + timeFormat.format(modified));
                                fileEntries.add(entry);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A file that fails to read is logged and skipped, and the loop goes on with
                    // the next file.
                    e.printStackTrace();
                    Log.e("LOAD PC", e.getMessage());
                }
            }
        }

        // When nothing is found, a dialog that cannot be cancelled offers only Close, which
        // finishes the activity.
        if (fileEntries.size() == 0) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage("No deleted characters found");
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    @Override
    protected SpannableStringBuilder buildSummary() {
        return null;
    }


    @Override
    protected ArrayList<?> getItems() {
        return fileEntries;
    }


    @Override
    protected String getDefaultTitle() {
        return "Recover";
    }


    @Override
    protected boolean isSearchEnabled() {
        return false;
    }


    @Override
    protected void loadItems() {
        findDeletedCharacters();
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onAddClicked(View view) {
    }


    @Override
    protected void onQueryChanged(String search) {
    }


    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item) {
        boolean isBound = false;
        // Each row is a map; every field is checked by key and type, so an entry lacking one
        // leaves that text unchanged.
        if (item instanceof HashMap) {
            HashMap record = (HashMap)item;
            if (record.containsKey("character")) {
                Object entry = record.get("character");
                if (entry instanceof Character)
                    holder.titleText.setText(((Character)entry).name);
            }
            if (record.containsKey("date")) {
                Object entry = record.get("date");
                if (entry instanceof String)
                    holder.detailText.setText("Last modified: " + entry);
            }
            isBound = true;
        }
        return isBound;
    }


    @Override
    protected boolean onItemClicked(final ChoiceAdapter.ChoiceHolder holder, Object item) {
        if (item instanceof HashMap) {
            HashMap record = (HashMap) item;
            if (record.containsKey("character") && record.containsKey("file"))
            {
                Object o1 = record.get("character");
                Object o2 = record.get("file");
                if (o1 instanceof Character) {
                    final Character character = (Character) o1;
                    final File file = (File)o2;
                    ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                    options.add(new OptionsPopup.Option("Recover", R.drawable.ic_replay_white_24dp, 0));
                    options.add(new OptionsPopup.Option("Delete", R.drawable.ic_delete_forever_white_24dp, 1));
                    new OptionsPopup(this, options, new OptionsPopup.OptionListener() {
                        @Override
                        public void onOptionSelected(OptionsPopup.Option option) {
                            if (option.id == 0)
                            {
                                // Recovery is allowed when the key is valid or when the data
                                // manager has no characters; otherwise the premium dialog is shown
                                // instead.
                                if (AppManager.isKeyValid() || AppManager.getDataManager().characters.size() == 0) {
                                    character.recalculated = true;
                                    AppManager.getDataManager().characters.add(character);
                                    findDeletedCharacters();
                                    // Rescanning after the add drops the recovered character,
                                    // since its uid is now known.
                                    adapter.setItemsWithSummary(getItems(), buildSummary());
                                }
                                else
                                    AppManager.getInstance().showPremiumDialog(SelectFileActivity.this);
                            }
                            else if (option.id == 1) {
                                // "Keep" has no listener, so it only dismisses the dialog; the
                                // destructive choice is the negative "Delete" button.
                                AlertDialog dialog  = new AlertDialog.Builder(SelectFileActivity.this)
                                        .setMessage("Are you sure you want to permanently delete this character?")
                                        .setPositiveButton("Keep", null)
                                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                file.delete();
                                                findDeletedCharacters();
                                                // After the file is removed, the rescan no longer
                                                // finds it and the row disappears.
                                                adapter.setItemsWithSummary(getItems(), buildSummary());
                                            }
                                        }).create();
                                dialog.show();
                            }
                        }
                    }).showAuto(holder.itemView);
                }
            }
        }

        // Always reports the click as unhandled; the action happens later, through the popup.
        return false;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Saving on stop writes out any characters recovered while this screen was open.
        AppManager.saveCharacterChanges();
    }

}

/*
 * Runs the compendium browser: one activity class that shows a main menu, filtered lists or a
 * single entry's text, depending on the PageType it holds, and hosts the matching fragment. When
 * AppManager.isTablet() is true, pages swap fragments in place: lists go in content_layout and the
 * entry text goes in content_layout_text. Otherwise every page change starts a new instance of
 * this class, passing PAGE and SPELL_CLASS extras and waiting on request code 1000 or 1001. The
 * static selectedEntry carries the chosen entry between instances and fragments. Edits, copies and
 * new entries go through AppManager holder fields and editor activities, and onActivityResult
 * stores and sorts the result before it saves. Sharing writes compendium XML into the cache
 * directory and hands it out through a FileProvider URI.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Sourced;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Every instance reads its page from its launching intent, so several instances can be stacked,
 * each returning its result to the one below it.
 */
public class CompendiumActivity extends AppCompatActivity {
    /**
     * Each value picks a fragment in createFragment and a menu in onCreateOptionsMenu. MAIN and
     * TEXT have their own fragments. Every other value shares CompendiumFragment and differs only
     * in the PAGE and TITLE arguments. The value travels between instances as a serializable
     * intent extra.
     */
    public enum PageType {
        MAIN,
        BOOKMARKS,
        LIST_ITEMS,
        LIST_ARMOR,
        LIST_WEAPONS,
        LIST_GEAR,
        LIST_WONDROUS,
        LIST_WEALTH,
        LIST_SPELLS,
        LIST_MONSTERS,
        LIST_MONSTERS_CR,
        LIST_MONSTERS_TYPE,
        TEXT,
    }

    /**
     * onCreate overwrites this default with the intent's PAGE extra. On the in-place path,
     * openPageWithClass and onBackPressed change it later, and the add button, menu and back
     * handling all branch on it.
     */
    private PageType page = PageType.MAIN;
    /**
     * Spell class filter for LIST_SPELLS pages, where empty means no filter. createFragment reads
     * this field rather than a parameter, so it must be set before a spell list fragment is built.
     */
    private String spellClass = "";
    /**
     * Fragment in content_layout. refreshFragments and the search listener check its runtime type
     * to decide which refresh or search method to call.
     */
    private androidx.fragment.app.Fragment primaryFragment = null;
    /**
     * Only showEntry sets this, and only on the in-place path, where it holds the detail fragment
     * in content_layout_text beside the list.
     */
    private androidx.fragment.app.Fragment textFragment = null;
    /**
     * Kept as a field so the bulk-delete popup can anchor to it, since onOptionsItemSelected has
     * no view for the menu item.
     */
    private Toolbar toolbar;

    /**
     * Its icon and click action depend on page: edit on TEXT, hidden on BOOKMARKS, and add
     * everywhere else (set up in onCreate).
     */
    private FloatingActionButton addButton;
    private FloatingActionButton copyButton;
    private FloatingActionButton deleteButton;
    private FloatingActionButton editButton;
    private FloatingActionButton bookmarkButton;
    /**
     * Container for the entry action buttons. It is made INVISIBLE, which keeps its layout space,
     * whenever no entry is selected.
     */
    private View buttonsView;

    /**
     * Static, so it is shared by every instance and by the fragments. showEntry sets it before
     * opening a TEXT page, and the new instance's detail fragment and action handlers read it.
     * copyEntry repoints it at the new copy, and the bulk actions and share read it at click time.
     */
    public static Sourced selectedEntry = null;

    /**
     * Set in onCreate, so with stacked instances it refers to the most recently created one, not
     * necessarily the one on screen.
     */
    private static CompendiumActivity instance;

    public static CompendiumActivity getInstance() {
        return instance;
    }

    /**
     * Opens an explanation dialog before the picker. Choosing a file returns through
     * onActivityResult with request code 2000, where the file's URI goes to importFileAsync. The
     * neutral button opens the tutorial page instead.
     */
    private void importFile() {
        new AlertDialog.Builder(this)
                .setTitle("Import")
                .setMessage("You can add content to your compendium by importing a compendium file. View " +
                        "the tutorial for information on how to create a file yourself.")
                .setPositiveButton("Import", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent;
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // The wildcard MIME type lets the user pick any file. Checking the content
                        // is left to the import code, not to the picker.
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        // If no app can handle the chooser, the exception is only logged, and the
                        // user sees nothing further because the dialog has already closed.
                        try {
                            startActivityForResult(
                                    Intent.createChooser(intent, "Select a File to Import"),
                                    2000);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                            Log.e("IMPORT", ex.toString());
                        }
                    }
                })
                .setNeutralButton("View Tutorial", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(CompendiumActivity.this, WebActivity.class);
                        // WebActivity picks its page from this PAGE extra. This reuses the extra
                        // name this class uses for PageType, but with a string value.
                        intent.putExtra("PAGE", "tutorial_import");
                        startActivity(intent);
                    }
                })
                .create()
                .show();
    }

    /**
     * Exports the whole compendium as one file rather than the selected entry. The body runs only
     * after the user presses Share.
     */
    private void shareCompendium() {
        new AlertDialog.Builder(this)
                .setTitle("Share")
                .setMessage("You can create a file that can be imported into a Fight Club or Game " +
                        "Master 5th Edition Compendium. Do you want to share this compendium entry?")
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // Each kind has its own serializer method, the same ones shareEntry
                            // uses, so an exported entry looks the same whether it is shared alone
                            // or with the rest.
                            SaveManager mgr = AppManager.getDataManager();
                            StringBuilder sb = new StringBuilder();
                            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                            // Root element opened here and closed after the last loop. The entries
                            // are written directly inside it with no separators.
                            sb.append("<compendium version=\"5\">");
                            // Kinds are written in a fixed order: races, classes, backgrounds,
                            // items, feats, spells, then monsters. An empty list adds nothing, so
                            // an empty compendium still gives a valid root with no children.
                            for (Race exportEntry : mgr.races) {
                                sb.append(exportEntry.toExportXml());
                            }
                            for (CharacterClass exportEntry : mgr.classes) {
                                sb.append(exportEntry.toSummaryXml());
                            }
                            for (Background exportEntry : mgr.backgrounds) {
                                sb.append(exportEntry.toCompactXml());
                            }
                            for (Item exportEntry : mgr.items) {
                                sb.append(exportEntry.toXmlSummary());
                            }
                            for (Feat exportEntry : mgr.feats) {
                                sb.append(exportEntry.toXmlWithTag("feat"));
                            }
                            for (Spell exportEntry : mgr.spells) {
                                sb.append(exportEntry.toXml());
                            }
                            for (Monster exportEntry : mgr.monsters) {
                                sb.append(exportEntry.toSimpleXml());
                            }
                            sb.append("</compendium>");
                            // Subdirectory of the app cache, created on first use. The file keeps
                            // the same name, and FileWriter without append truncates it, so each
                            // share replaces the previous export.
                            File path = new File(getCacheDir(), "xml");
                            if (!path.exists()) {
                                path.mkdirs();
                            }
                            File xmlFile = new File(path, "FC5 Compendium.xml");
                            FileWriter fileWriter = new FileWriter(xmlFile.getAbsoluteFile());
                            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                            bufferedWriter.write(sb.toString());
                            // Closing flushes the buffered text. It must happen before the URI
                            // goes out, or the receiving app could read a short file.
                            bufferedWriter.close();
                            // The authority comes from a string resource and must match the app's
                            // FileProvider declaration. getUriForFile throws
                            // IllegalArgumentException for a file outside the provider's
                            // configured paths, which goes to the catch below.
                            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                                    getResources().getString(R.string.file_provider), xmlFile);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // Grants the chosen receiving app read access to the content URI.
                            // Without it, the receiver could not open a file in this app's private
                            // cache.
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Fight Club 5th Edition Compendium");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Import the attached into Fight Club 5th Edition by " +
                                    "pressing the import button in the Compendium.");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            shareIntent.setDataAndType(contentUri, "text/html");
                            startActivity(Intent.createChooser(shareIntent, "Send file to..."));
                            // Marks the file for deletion only when the VM exits, not right away,
                            // because the receiving app reads it after startActivity has already
                            // returned.
                            xmlFile.deleteOnExit();
                        } catch (Exception e) {
                            String exception_message = e.getMessage();
                            e.printStackTrace();
                            Log.e("SAVE EXCEPTION", exception_message);
                            Toast.makeText(CompendiumActivity.this, "Unable to share the compendium",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Works out the entry's name first, checking the concrete types in order. A null selection or
     * an unlisted type leaves the name empty, and then no dialog appears.
     */
    private void shareEntry() {
        String name = "";
        if (selectedEntry instanceof Background) {
            name = ((Background) selectedEntry).name;
        } else if (selectedEntry instanceof CharacterClass) {
            name = ((CharacterClass) selectedEntry).name;
        } else if (selectedEntry instanceof Item) {
            name = ((Item) selectedEntry).name;
        } else if (selectedEntry instanceof Feat) {
            name = ((Feat) selectedEntry).name;
        } else if (selectedEntry instanceof Monster) {
            name = ((Monster) selectedEntry).name;
        } else if (selectedEntry instanceof Race) {
            name = ((Race) selectedEntry).name;
        } else if (selectedEntry instanceof Spell) {
            name = ((Spell) selectedEntry).name;
        }
        // An empty name stops the share entirely, because the name becomes both the file name and
        // the mail subject.
        if (!name.isEmpty()) {
            // Copied to a final local so the anonymous click listener can capture it.
            final String fileName = name;
            new AlertDialog.Builder(this)
                    .setTitle("Share")
                    .setMessage("You can create a file that can be imported into a Fight Club or Game " +
                            "Master 5th Edition Compendium. Do you want to share this compendium entry?")
                    .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                StringBuilder sb = new StringBuilder();
                                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                                sb.append("<compendium version=\"5\">");
                                // Checks selectedEntry again when Share is pressed, and uses the
                                // same per-kind serializer as shareCompendium, so the file holds
                                // one entry inside the same root element.
                                if (selectedEntry instanceof Background) {
                                    sb.append(((Background) selectedEntry).toCompactXml());
                                } else if (selectedEntry instanceof CharacterClass) {
                                    sb.append(((CharacterClass) selectedEntry).toSummaryXml());
                                } else if (selectedEntry instanceof Item) {
                                    sb.append(((Item) selectedEntry).toXmlSummary());
                                } else if (selectedEntry instanceof Feat) {
                                    sb.append(((Feat) selectedEntry).toXmlWithTag("feat"));
                                } else if (selectedEntry instanceof Monster) {
                                    sb.append(((Monster) selectedEntry).toSimpleXml());
                                } else if (selectedEntry instanceof Race) {
                                    sb.append(((Race) selectedEntry).toExportXml());
                                } else if (selectedEntry instanceof Spell) {
                                    sb.append(((Spell) selectedEntry).toXml());
                                }
                                sb.append("</compendium>");
                                File path = new File(getCacheDir(), "xml");
                                if (!path.exists()) {
                                    path.mkdirs();
                                }
                                // Slashes and backslashes in the name become underscores, so the
                                // name cannot form a subdirectory path. For example, "Fire/Ice
                                // Arrow" gives "Fire_Ice Arrow.xml" in the xml cache folder.
                                File xmlFile = new File(path, fileName.replaceAll("[\\\\/]", "_") + ".xml");
                                FileWriter fileWriter = new FileWriter(xmlFile.getAbsoluteFile());
                                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                bufferedWriter.write(sb.toString());
                                bufferedWriter.close();
                                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                                        getResources().getString(R.string.file_provider), xmlFile);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The subject uses the raw name, before the slash replacement that
                                // the file name gets.
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Import the attached into Fight Club 5th Edition by " +
                                        "pressing the import button in the Compendium.");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                shareIntent.setDataAndType(contentUri, "text/html");
                                startActivity(Intent.createChooser(shareIntent, "Send file to..."));
                                // As in shareCompendium, deletion is put off to VM exit so the
                                // receiver can still open the file.
                                xmlFile.deleteOnExit();
                            } catch (Exception e) {
                                String exception_message = e.getMessage();
                                e.printStackTrace();
                                Log.e("SAVE EXCEPTION", exception_message);
                                Toast.makeText(CompendiumActivity.this, "Unable to share the entry",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Copies the selected entry into a new object through each type's copy constructor, stores it
     * in the AppManager holder and opens the editor in create mode with the kind's copy request
     * code. onActivityResult adds the copy to the data lists only if the editor returns RESULT_OK.
     */
    private void copyEntry() {
        new AlertDialog.Builder(this)
                .setMessage("Would you like to copy this compendium entry?")
                .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (selectedEntry instanceof Background) {
                            // startEditorActivity returns right after launching, so the next line
                            // runs before any editing happens. selectedEntry then points at the
                            // holder's copy, and the detail page will show that copy.
                            AppManager.background = new Background((Background) selectedEntry);
                            startEditorActivity(EditBackgroundActivity.class, 1012);
                            selectedEntry = AppManager.background;
                        } else if (selectedEntry instanceof CharacterClass) {
                            // Classes, feats, items, monsters and spells go through AppManager
                            // setters, but backgrounds and races are assigned to the fields
                            // directly. The line after each launch reads the field back.
                            AppManager.setCharacterClass(new CharacterClass((CharacterClass) selectedEntry));
                            startEditorActivity(EditClassActivity.class, 1022);
                            selectedEntry = AppManager.characterClass;
                        } else if (selectedEntry instanceof Feat) {
                            AppManager.setFeat(new Feat((Feat) selectedEntry));
                            startEditorActivity(EditFeatActivity.class, 1042);
                            selectedEntry = AppManager.feat;
                        } else if (selectedEntry instanceof Item) {
                            AppManager.setItem(new Item((Item) selectedEntry));
                            startEditorActivity(EditItemActivity.class, 1052);
                            selectedEntry = AppManager.item;
                        } else if (selectedEntry instanceof Monster) {
                            AppManager.setMonster(new Monster((Monster) selectedEntry));
                            startEditorActivity(EditMonsterActivity.class, 1062);
                            selectedEntry = AppManager.monster;
                        } else if (selectedEntry instanceof Race) {
                            AppManager.race = new Race((Race) selectedEntry);
                            startEditorActivity(EditRaceActivity.class, 1082);
                            selectedEntry = AppManager.race;
                        } else if (selectedEntry instanceof Spell) {
                            AppManager.setSpell(new Spell((Spell) selectedEntry));
                            // Cleared before the spell editor opens; editEntry does the same for
                            // in-place spell edits.
                            AppManager.spellSource = null;
                            startEditorActivity(EditSpellActivity.class, 1092);
                            selectedEntry = AppManager.spell;
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * The buttons are swapped: "Keep" is the positive button and does nothing, and "Delete" is the
     * negative one. This puts the destructive action in the negative slot.
     */
    private void deleteEntry() {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete this compendium entry?")
                .setPositiveButton("Keep", null)
                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SaveManager dataManager = AppManager.getDataManager();
                        // Each branch first puts the entry in its AppManager holder, then removes
                        // it from its list. List.remove(Object) removes the first element equal to
                        // it, and nothing changes if it is not in the list.
                        if (selectedEntry instanceof Background) {
                            AppManager.background = (Background) selectedEntry;
                            dataManager.backgrounds.remove(selectedEntry);
                        } else if (selectedEntry instanceof CharacterClass) {
                            AppManager.setCharacterClass((CharacterClass) selectedEntry);
                            dataManager.classes.remove(selectedEntry);
                        } else if (selectedEntry instanceof Feat) {
                            AppManager.setFeat((Feat) selectedEntry);
                            dataManager.feats.remove(selectedEntry);
                        } else if (selectedEntry instanceof Item) {
                            AppManager.setItem((Item) selectedEntry);
                            dataManager.items.remove(selectedEntry);
                        } else if (selectedEntry instanceof Monster) {
                            AppManager.setMonster((Monster) selectedEntry);
                            dataManager.monsters.remove(selectedEntry);
                        } else if (selectedEntry instanceof Race) {
                            AppManager.race = (Race) selectedEntry;
                            dataManager.races.remove(selectedEntry);
                        } else if (selectedEntry instanceof Spell) {
                            AppManager.setSpell((Spell) selectedEntry);
                            dataManager.spells.remove(selectedEntry);
                        }
                        // Marks the data dirty before saving so the save writes the removal.
                        AppManager.getDataManager().dirty = true;
                        AppManager.saveCharacterChanges();
                        // On the in-place path, the lists are redrawn and showEntry(null) empties
                        // the detail pane and hides the buttons. Otherwise onBackPressed closes
                        // this TEXT instance, saving and returning RESULT_OK so the list below
                        // refreshes.
                        if (AppManager.isTablet()) {
                            refreshFragments();
                            showEntry(null);
                        } else {
                            onBackPressed();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Edits the selected entry itself, not a copy. The holder points at the object already in its
     * data list, and the editor opens with COMPENDIUM but no CREATE, under the kind's edit code.
     * onActivityResult therefore only sorts on return and does not add anything.
     */
    private void editEntry() {
        Intent intent = null;
        int requestActivity = 0;
        if (selectedEntry instanceof Background) {
            AppManager.background = (Background) selectedEntry;
            intent = new Intent(this, EditBackgroundActivity.class);
            intent.putExtra("COMPENDIUM", true);
            requestActivity = 1011;
        } else if (selectedEntry instanceof CharacterClass) {
            AppManager.setCharacterClass((CharacterClass) selectedEntry);
            intent = new Intent(this, EditClassActivity.class);
            intent.putExtra("COMPENDIUM", true);
            requestActivity = 1021;
        } else if (selectedEntry instanceof Item) {
            AppManager.setItem((Item) selectedEntry);
            intent = new Intent(this, EditItemActivity.class);
            intent.putExtra("COMPENDIUM", true);
            requestActivity = 1051;
        } else if (selectedEntry instanceof Feat) {
            AppManager.setFeat((Feat) selectedEntry);
            intent = new Intent(this, EditFeatActivity.class);
            intent.putExtra("COMPENDIUM", true);
            requestActivity = 1041;
        } else if (selectedEntry instanceof Monster) {
            AppManager.setMonster((Monster) selectedEntry);
            intent = new Intent(this, EditMonsterActivity.class);
            intent.putExtra("COMPENDIUM", true);
            requestActivity = 1061;
        } else if (selectedEntry instanceof Race) {
            AppManager.race = (Race) selectedEntry;
            intent = new Intent(this, EditRaceActivity.class);
            intent.putExtra("COMPENDIUM", true);
            requestActivity = 1081;
        } else if (selectedEntry instanceof Spell) {
            AppManager.setSpell((Spell) selectedEntry);
            AppManager.spellSource = null;
            intent = new Intent(this, EditSpellActivity.class);
            intent.putExtra("COMPENDIUM", true);
            requestActivity = 1091;
        }
        // A null selection or an unlisted type leaves intent null, so the button does nothing.
        if (intent != null) {
            startActivityForResult(intent, requestActivity);
        }
    }

    /**
     * Toolbar up arrow behaves exactly like the back key, including going back to MAIN in place
     * and saving on close.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Redraws whichever fragments are present, choosing the method by runtime type. Because
     * onResume calls this, every return to the activity refreshes its lists.
     */
    public void refreshFragments() {
        if (primaryFragment != null) {
            if (primaryFragment instanceof CompendiumFragment2) {
                ((CompendiumFragment2) primaryFragment).refreshLists();
            } else if (primaryFragment instanceof CompendiumFragment) {
                ((CompendiumFragment) primaryFragment).refreshList();
            } else if (primaryFragment instanceof CompendiumDetailFragment2) {
                // A detail page with nothing selected cannot show anything, so the instance closes
                // with RESULT_CANCELED instead of populating. For example, a TEXT instance resumed
                // after its entry was cleared finishes here.
                if (selectedEntry == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                ((CompendiumDetailFragment2) primaryFragment).populateViews();
            }
        }
        // textFragment is only set on the in-place path, so this is a no-op for instances that
        // have only a primary fragment.
        if (textFragment != null) {
            if (textFragment instanceof CompendiumFragment2) {
                ((CompendiumFragment2) textFragment).refreshLists();
            } else if (textFragment instanceof CompendiumFragment) {
                ((CompendiumFragment) textFragment).refreshList();
            } else if (textFragment instanceof CompendiumDetailFragment2) {
                ((CompendiumDetailFragment2) textFragment).populateViews();
            }
        }
        // Keeps the buttons in step with the selection after any refresh, using the same null rule
        // as showEntry.
        if (buttonsView != null) {
            buttonsView.setVisibility(selectedEntry == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Shows the filled bookmark icon when the entry is marked and the outlined icon when it is
     * not. A null menu item or null entry leaves the icon unchanged.
     */
    public void updateBookmarkIcon(MenuItem item, Sourced sourcedItem) {
        if (item != null && sourcedItem != null) {
            item.setIcon(getResources().getDrawable(sourcedItem.marked ?
                    R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp));
        }
    }

    /**
     * Flips the mark and saves right away. Callers update their own icon afterwards, the menu item
     * through updateBookmarkIcon and the button through setImageResource. A null selection does
     * nothing.
     */
    private void toggleBookmark() {
        if (selectedEntry != null) {
            selectedEntry.marked = !selectedEntry.marked;
            AppManager.getDataManager().dirty = true;
            AppManager.saveCharacterChanges();
        }
    }

    public void showEntry(Sourced entry) {
        // Set first on both paths: the in-place detail fragment and the new TEXT instance both
        // read this static rather than receiving the entry as an argument.
        selectedEntry = entry;
        if (AppManager.isTablet()) {
            // createFragment always returns a fragment for TEXT, so a null entry still replaces
            // the pane, giving an empty detail view with the buttons hidden.
            textFragment = createFragment(PageType.TEXT);
            if (textFragment != null) {
                androidx.fragment.app.FragmentManager supportFragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.replace(R.id.content_layout_text, textFragment);
                // commit only schedules the replacement, so the new fragment's views do not exist
                // yet when this method returns.
                transaction.commit();
                if (buttonsView != null) {
                    buttonsView.setVisibility(entry == null ? View.INVISIBLE : View.VISIBLE);
                    if (entry != null) {
                        // Syncs the bookmark button with the new entry's mark so it does not keep
                        // showing the previous entry's state.
                        bookmarkButton.setImageResource(entry.marked ? R.drawable.ic_bookmark_white_24dp
                                : R.drawable.ic_bookmark_border_white_24dp);
                    }
                }
            }
        } else {
            // Opens a new instance on the TEXT page under code 1001. When it closes with
            // RESULT_OK, this instance saves and refreshes in onActivityResult.
            Intent intent = new Intent(this, CompendiumActivity.class);
            intent.putExtra("PAGE", PageType.TEXT);
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Opening a page without a class gives an empty spellClass, which means an unfiltered spell
     * list.
     */
    public void openPage(PageType pageType) {
        openPageWithClass(pageType, "");
    }

    /**
     * Moves to another page. On the in-place path, page and spellClass are stored before
     * createFragment, because createFragment reads spellClass for the spell title, and
     * invalidateOptionsMenu rebuilds the menu for the new page type. Otherwise both values go to a
     * new instance under code 1000, and that instance reads them in onCreate. For example,
     * LIST_SPELLS with "Wizard" gets the title "Wizard Spells".
     */
    public void openPageWithClass(final PageType pageType, final String className) {
        if (AppManager.isTablet()) {
            page = pageType;
            spellClass = className;
            primaryFragment = createFragment(page);
            if (primaryFragment != null) {
                androidx.fragment.app.FragmentManager supportFragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.replace(R.id.content_layout, primaryFragment);
                transaction.commit();
                invalidateOptionsMenu();
            }
        } else {
            Intent intent = new Intent(this, CompendiumActivity.class);
            intent.putExtra("PAGE", pageType);
            intent.putExtra("SPELL_CLASS", className);
            startActivityForResult(intent, 1000);
        }
    }

    /**
     * Every PageType value has a case, so a non-null page always yields a fragment, and the later
     * null checks never skip. Each fragment gets PAGE, list pages also get TITLE, and spell lists
     * also get SPELL_CLASS. MAIN and TEXT get no title.
     */
    private androidx.fragment.app.Fragment createFragment(PageType pageType) {
        androidx.fragment.app.Fragment fragment = null;
        switch (pageType) {
            case MAIN:
                fragment = new CompendiumFragment2();
                break;
            case BOOKMARKS:
            // All list-like pages share CompendiumFragment, which tells them apart only by the
            // PAGE argument set below.
            case LIST_ARMOR:
            case LIST_GEAR:
            case LIST_ITEMS:
            case LIST_MONSTERS:
            case LIST_MONSTERS_CR:
            case LIST_MONSTERS_TYPE:
            case LIST_SPELLS:
            case LIST_WEALTH:
            case LIST_WEAPONS:
            case LIST_WONDROUS:
                fragment = new CompendiumFragment();
                break;
            case TEXT:
                fragment = new CompendiumDetailFragment2();
                break;
        }
        if (fragment != null) {
            Bundle args = new Bundle();
            args.putSerializable("PAGE", pageType);
            switch (pageType) {
                case BOOKMARKS:
                    args.putString("TITLE", "Bookmarks");
                    break;
                case LIST_ARMOR:
                    args.putString("TITLE", "Armor and Shields");
                    break;
                case LIST_GEAR:
                    args.putString("TITLE", "Adventuring Gear");
                    break;
                case LIST_WEALTH:
                    args.putString("TITLE", "Coins and Gemstones");
                    break;
                case LIST_MONSTERS:
                // The three monster pages share the title "Bestiary" and differ only in the PAGE
                // argument.
                case LIST_MONSTERS_CR:
                case LIST_MONSTERS_TYPE:
                    args.putString("TITLE", "Bestiary");
                    break;
                case LIST_SPELLS:
                    // Built from the spellClass field: an empty class gives "Spells", and "Cleric"
                    // gives "Cleric Spells".
                    String title = spellClass.isEmpty() ? "Spells" : spellClass + " Spells";
                    args.putString("TITLE", title);
                    args.putString("SPELL_CLASS", spellClass);
                    break;
                case LIST_WEAPONS:
                    args.putString("TITLE", "Weapons");
                    break;
                case LIST_WONDROUS:
                    args.putString("TITLE", "Wondrous Items");
                    break;
                case LIST_ITEMS:
                    args.putString("TITLE", "Equipment");
                    break;
            }
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Used for new entries and copies. CREATE and COMPENDIUM are both set, while editEntry builds
     * its own intent with COMPENDIUM only.
     */
    private void startEditorActivity(Class<?> newClass, int requestCode) {
        Intent intent = new Intent(this, newClass);
        intent.putExtra("CREATE", true);
        intent.putExtra("COMPENDIUM", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Request codes follow one scheme per entry kind. The tens give the kind: 101x backgrounds,
     * 102x classes, 104x feats, 105x items, 106x creatures, 108x races, 109x spells. The last
     * digit gives the action: 0 for create, 1 for edit, 2 for copy. 2000 is the import picker, and
     * 1000 and 1001 are child compendium pages, which only reach the dirty flag, save and refresh
     * at the end. For example, 1042 adds AppManager.feat to the feats list, sorts that list,
     * clears the feat holder and then, being a copy, refreshes or leaves the page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK changes data. Result code 100 is passed on down the stack, and any other
        // result, such as a cancelled editor, does nothing.
        if (resultCode == RESULT_OK) {
            SaveManager dataManager = AppManager.getDataManager();
            // First pass: create and copy codes add the holder's object to its list. Edit codes
            // are missing because the edited object is already in the list. A null holder adds
            // nothing.
            switch (requestCode) {
                case 1010:
                case 1012:
                    if (AppManager.background != null) {
                        dataManager.backgrounds.add(AppManager.background);
                    }
                    break;
                case 1020:
                case 1022:
                    if (AppManager.characterClass != null) {
                        dataManager.classes.add(AppManager.characterClass);
                    }
                    break;
                case 1040:
                case 1042:
                    if (AppManager.feat != null) {
                        dataManager.feats.add(AppManager.feat);
                    }
                    break;
                case 1050:
                case 1052:
                    if (AppManager.item != null) {
                        dataManager.items.add(AppManager.item);
                    }
                    break;
                case 1060:
                case 1062:
                    if (AppManager.monster != null) {
                        dataManager.monsters.add(AppManager.monster);
                    }
                    break;
                case 1080:
                case 1082:
                    if (AppManager.race != null) {
                        dataManager.races.add(AppManager.race);
                    }
                    break;
                case 1090:
                case 1092:
                    if (AppManager.spell != null) {
                        dataManager.spells.add(AppManager.spell);
                    }
                    break;
                case 2000:
                    // Passes the picked file's URI and this activity to the data manager's import
                    // method.
                    dataManager.importFileAsync(this, data.getData());
                    break;
                default:
                    break;
            }
            // Second pass runs for every action of a kind, keeping each list sorted after adds and
            // edits. It also clears the class, feat, item, monster and spell holders, while the
            // background and race holders stay set.
            switch (requestCode) {
                case 1010:
                case 1011:
                case 1012:
                    dataManager.sortBackgrounds();
                    break;
                case 1020:
                case 1021:
                case 1022:
                    AppManager.setCharacterClass(null);
                    dataManager.sortClasses();
                    break;
                case 1040:
                case 1041:
                case 1042:
                    AppManager.setFeat(null);
                    dataManager.sortFeats();
                    break;
                case 1050:
                case 1051:
                case 1052:
                    AppManager.setItem(null);
                    dataManager.sortItems();
                    break;
                case 1060:
                case 1061:
                case 1062:
                    AppManager.setMonster(null);
                    dataManager.sortMonsters();
                    break;
                case 1080:
                case 1081:
                case 1082:
                    dataManager.sortRaces();
                    break;
                case 1090:
                case 1091:
                case 1092:
                    AppManager.setSpell(null);
                    dataManager.sortSpells();
                    break;
                default:
                    break;
            }
            // Any spell create, edit or copy rebuilds the source name list, which can change with
            // a spell's content.
            switch (requestCode) {
                case 1090:
                case 1091:
                case 1092:
                    dataManager.rebuildSourceNames();
                    break;
                default:
                    break;
            }
            if (requestCode == 1012
                    || requestCode == 1022
                    || requestCode == 1042
                    || requestCode == 1052
                    || requestCode == 1062
                    || requestCode == 1082
                    || requestCode == 1092) {
                // On the new-instance path, onBackPressed closes the TEXT instance the copy was
                // started from. finish only schedules the close, so the save and refresh below
                // still run in this instance.
                if (AppManager.isTablet()) {
                    refreshFragments();
                } else {
                    onBackPressed();
                }
            }
            // Every successful result reaches this point, so one save covers adds, edits, copies,
            // imports and child pages. The save takes the argument true here and false in
            // onBackPressed.
            AppManager.getDataManager().dirty = true;
            AppManager.getDataManager().save(true);
            refreshFragments();
        } else if (resultCode == 100) {
            setResult(100);
            finish();
        }
    }

    /**
     * On the in-place path, back from any page other than MAIN goes back to MAIN in the same
     * activity and clears spellClass. Otherwise it clears the new flags, saves, returns RESULT_OK
     * and finishes, so the instance below saves and refreshes in onActivityResult.
     */
    @Override
    public void onBackPressed() {
        if (AppManager.isTablet() && page != PageType.MAIN) {
            page = PageType.MAIN;
            spellClass = "";
            // Only the primary pane is replaced. textFragment and the selection are kept.
            primaryFragment = createFragment(page);
            if (primaryFragment != null) {
                androidx.fragment.app.FragmentManager supportFragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.replace(R.id.content_layout, primaryFragment);
                transaction.commit();
                invalidateOptionsMenu();
            }
        } else {
            AppManager.getDataManager().clearNewFlags();
            AppManager.getDataManager().save(false);
            setResult(RESULT_OK);
            finish();
            if (page != PageType.MAIN) {
                // Reverses the slide used when this page opened in onCreate. MAIN instances use
                // the default animation both ways.
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, or the views would
        // inflate with the manifest theme.
        setTheme(AppManager.isDarkMode() ? R.style.MainTheme_Dark : R.style.MainTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compendium);
        // Recorded so getInstance returns this newest instance.
        instance = this;
        getBaseContext();
        AppManager.getDataManager();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Compendium");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        AppManager.applyStatusBarPadding(this, toolbar);
        // The PAGE extra decides what this instance shows. The sub-page slide animation runs only
        // when it is not MAIN.
        page = (PageType) getIntent().getSerializableExtra("PAGE");
        spellClass = getIntent().getStringExtra("SPELL_CLASS");
        if (page != PageType.MAIN) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        // The primary fragment goes into content_layout on both paths, and only showEntry fills
        // the text pane.
        primaryFragment = createFragment(page);
        if (primaryFragment != null) {
            androidx.fragment.app.FragmentManager supportFragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.content_layout, primaryFragment);
            transaction.commit();
        }

        // The copy, delete, edit and bookmark buttons are wired below only when found in the
        // layout.
        addButton = findViewById(R.id.button_add);
        copyButton = findViewById(R.id.button_copy);
        deleteButton = findViewById(R.id.button_delete);
        editButton = findViewById(R.id.button_edit);
        bookmarkButton = findViewById(R.id.button_bookmark);
        buttonsView = findViewById(R.id.content_buttons);
        // On a TEXT page, the add button becomes an edit button for the shown entry.
        if (page == PageType.TEXT) {
            addButton.setImageResource(R.drawable.ic_create_white_24dp);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editEntry();
                }
            });
        } else if (page == PageType.BOOKMARKS) {
            // Bookmarks only collect marked entries, so this page offers nothing to add.
            addButton.hide();
        } else {
            addButton.setImageResource(R.drawable.ic_add_white_24dp);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On MAIN, or whenever isTablet is true, a popup offers every kind plus
                    // Import. Otherwise the list page decides which kind of entry is created, with
                    // no popup.
                    if (page == PageType.MAIN || AppManager.isTablet()) {
                        ArrayList<OptionsPopup.Option> items = new ArrayList<>();
                        // The popup order differs from the ids. For example, "Add Creature" is
                        // fourth in the list but has id 4, and Import is first with id 7. The
                        // switch below goes by id, not position.
                        items.add(new OptionsPopup.Option("Import", R.drawable.ic_download_white_24dp, 7));
                        items.add(new OptionsPopup.Option("Add Background", R.drawable.ic_add_circle_white_24dp, 0));
                        items.add(new OptionsPopup.Option("Add Class", R.drawable.ic_add_circle_white_24dp, 1));
                        items.add(new OptionsPopup.Option("Add Creature", R.drawable.ic_add_circle_white_24dp, 4));
                        items.add(new OptionsPopup.Option("Add Feat", R.drawable.ic_add_circle_white_24dp, 2));
                        items.add(new OptionsPopup.Option("Add Item", R.drawable.ic_add_circle_white_24dp, 3));
                        items.add(new OptionsPopup.Option("Add Race", R.drawable.ic_add_circle_white_24dp, 5));
                        items.add(new OptionsPopup.Option("Add Spell", R.drawable.ic_add_circle_white_24dp, 6));
                        OptionsPopup popup = new OptionsPopup(CompendiumActivity.this, items,
                                new OptionsPopup.OptionListener() {
                                    @Override
                                    public void onOptionSelected(OptionsPopup.Option selectedOption) {
                                        // Each id puts a new blank object in its holder and
                                        // launches the editor with that kind's create code, so
                                        // onActivityResult adds it on RESULT_OK.
                                        switch (selectedOption.id) {
                                            case 0:
                                                AppManager.background = new Background();
                                                startEditorActivity(EditBackgroundActivity.class, 1010);
                                                break;
                                            case 1:
                                                AppManager.setCharacterClass(new CharacterClass());
                                                startEditorActivity(EditClassActivity.class, 1020);
                                                break;
                                            case 2:
                                                AppManager.setFeat(new Feat());
                                                startEditorActivity(EditFeatActivity.class, 1040);
                                                break;
                                            case 3:
                                                AppManager.setItem(new Item());
                                                startEditorActivity(EditItemActivity.class, 1050);
                                                break;
                                            case 4:
                                                AppManager.setMonster(new Monster());
                                                startEditorActivity(EditMonsterActivity.class, 1060);
                                                break;
                                            case 5:
                                                AppManager.race = new Race();
                                                startEditorActivity(EditRaceActivity.class, 1080);
                                                break;
                                            case 6:
                                                AppManager.setSpell(new Spell());
                                                startEditorActivity(EditSpellActivity.class, 1090);
                                                break;
                                            case 7:
                                                importFile();
                                                break;
                                        }
                                    }
                                });
                        popup.showAuto(view);
                    } else if (page == PageType.LIST_ARMOR) {
                        // Armor pages start a new item as ARMOR_LIGHT and weapon pages as
                        // WEAPON_MELEE. The type is set after setItem, so it applies to the
                        // holder's object.
                        AppManager.setItem(new Item());
                        AppManager.item.type = Item.ItemType.ARMOR_LIGHT;
                        startEditorActivity(EditItemActivity.class, 1050);
                    } else if (page == PageType.LIST_WEAPONS) {
                        AppManager.setItem(new Item());
                        AppManager.item.type = Item.ItemType.WEAPON_MELEE;
                        startEditorActivity(EditItemActivity.class, 1050);
                    } else if (page == PageType.LIST_ITEMS || page == PageType.LIST_GEAR) {
                        AppManager.setItem(new Item());
                        AppManager.item.type = Item.ItemType.GEAR;
                        startEditorActivity(EditItemActivity.class, 1050);
                    } else if (page == PageType.LIST_ITEMS || page == PageType.LIST_WONDROUS) {
                        AppManager.setItem(new Item());
                        AppManager.item.type = Item.ItemType.WONDROUS_ITEM;
                        startEditorActivity(EditItemActivity.class, 1050);
                    } else if (page == PageType.LIST_ITEMS || page == PageType.LIST_WEALTH) {
                        AppManager.setItem(new Item());
                        AppManager.item.type = Item.ItemType.MONEY;
                        startEditorActivity(EditItemActivity.class, 1050);
                    } else if (page == PageType.LIST_SPELLS) {
                        AppManager.setSpell(new Spell());
                        // A filtered spell list pre-fills its class, so a spell added from the
                        // "Wizard" list already has "Wizard" in classes.
                        if (!spellClass.isEmpty()) AppManager.spell.classes.add(spellClass);
                        startEditorActivity(EditSpellActivity.class, 1090);
                    } else if (page == PageType.LIST_MONSTERS
                            || page == PageType.LIST_MONSTERS_CR
                            || page == PageType.LIST_MONSTERS_TYPE) {
                        AppManager.setMonster(new Monster());
                        startEditorActivity(EditMonsterActivity.class, 1060);
                    }
                }
            });
        }
        if (copyButton != null) {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyEntry();
                }
            });
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteEntry();
                }
            });
        }
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editEntry();
                }
            });
        }
        // Toggles the mark and then redraws the button icon from the new state of the same
        // selected entry.
        if (bookmarkButton != null) {
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBookmark();
                    if (selectedEntry != null && selectedEntry instanceof Sourced) {
                        bookmarkButton.setImageResource(selectedEntry.marked ? R.drawable.ic_bookmark_white_24dp
                                : R.drawable.ic_bookmark_border_white_24dp);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (page == PageType.MAIN) {
            // Each page type has its own menu. invalidateOptionsMenu in openPageWithClass and
            // onBackPressed makes this run again after a page change on the in-place path.
            getMenuInflater().inflate(R.menu.menu_compendium, menu);
        } else if (page == PageType.TEXT) {
            getMenuInflater().inflate(R.menu.menu_compendium_bookmark, menu);
            // Sets the bookmark icon from the selected entry's mark when the menu is built. With
            // no selection, the layout's default icon stays.
            if (selectedEntry != null) {
                updateBookmarkIcon(menu.findItem(R.id.action_bookmark), selectedEntry);
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_compendium_search, menu);
            SearchView searchView =
                    (SearchView) menu.findItem(R.id.action_search).getActionView();
            // Every keystroke sends the lowercased query to the primary fragment, using the method
            // that matches its type. The fragment filters as the user types rather than on submit.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String text) {
                    if (primaryFragment instanceof CompendiumFragment2) {
                        ((CompendiumFragment2) primaryFragment).onSearchTextChanged(text.toLowerCase());
                    } else if (primaryFragment instanceof CompendiumFragment) {
                        ((CompendiumFragment) primaryFragment).setSearchText(text.toLowerCase());
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String text) {
                    // Returning false leaves submit to the SearchView's default handling, since
                    // filtering already happened on each change.
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * Actions depend on page: MAIN has compendium-wide actions, TEXT has actions on the selected
     * entry, and list pages have only the search view. The method always returns the superclass
     * result, even after handling an item itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (page == PageType.MAIN) {
            if (id == R.id.action_import) {
                importFile();
            } else if (id == R.id.action_share) {
                shareCompendium();
            } else if (id == R.id.action_update) {
                new AlertDialog.Builder(this)
                        .setTitle("Update Compendium")
                        .setMessage("Updating the compendium will undo any changes you have made to the default content. Are you sure want to continue?")
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Runs only after confirmation, then refreshes so the lists show
                                // the merged content.
                                AppManager.getDataManager().mergeDefaults();
                                refreshFragments();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else if (id == R.id.action_reset) {
                new AlertDialog.Builder(this)
                        .setTitle("Reset Compendium")
                        .setMessage("Resetting will remove all changes you have made and all custom content you have added to your compendium. Are you sure you want to continue?")
                        .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Replaces the compendium with the defaults after confirmation,
                                // then refreshes.
                                AppManager.getDataManager().resetFromDefaults();
                                refreshFragments();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else if (id == R.id.action_delete) {
                // The delete ids use the same kind mapping as the add popup (0 backgrounds up to 6
                // spells), and 7 means everything.
                ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                options.add(new OptionsPopup.Option("Delete All", R.drawable.ic_remove_circle_white_24dp, 7));
                options.add(new OptionsPopup.Option("Delete Backgrounds", R.drawable.ic_remove_circle_white_24dp, 0));
                options.add(new OptionsPopup.Option("Delete Classes", R.drawable.ic_remove_circle_white_24dp, 1));
                options.add(new OptionsPopup.Option("Delete Creatures", R.drawable.ic_remove_circle_white_24dp, 4));
                options.add(new OptionsPopup.Option("Delete Feats", R.drawable.ic_remove_circle_white_24dp, 2));
                options.add(new OptionsPopup.Option("Delete Items", R.drawable.ic_remove_circle_white_24dp, 3));
                options.add(new OptionsPopup.Option("Delete Races", R.drawable.ic_remove_circle_white_24dp, 5));
                options.add(new OptionsPopup.Option("Delete Spells", R.drawable.ic_remove_circle_white_24dp, 6));
                OptionsPopup popup = new OptionsPopup(this, options, new OptionsPopup.OptionListener() {
                    @Override
                    public void onOptionSelected(OptionsPopup.Option selectedOption) {
                        // Stays null for an id with no case, so no dialog appears.
                        AlertDialog.Builder builder = null;
                        switch (selectedOption.id) {
                            case 0:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Backgrounds")
                                        .setMessage("Deleting will remove all backgrounds from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Empties the list and marks the data dirty without
                                                // saving here. The write happens at the next save
                                                // call, such as the one in onBackPressed or
                                                // onActivityResult.
                                                AppManager.getDataManager().backgrounds.clear();
                                                AppManager.getDataManager().dirty = true;
                                                refreshFragments();
                                            }
                                        });
                                break;
                            case 1:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Classes")
                                        .setMessage("Deleting will remove all classes from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppManager.getDataManager().classes.clear();
                                                AppManager.getDataManager().dirty = true;
                                                refreshFragments();
                                            }
                                        });
                                break;
                            case 2:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Feats")
                                        .setMessage("Deleting will remove all feats from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppManager.getDataManager().feats.clear();
                                                AppManager.getDataManager().dirty = true;
                                                refreshFragments();
                                            }
                                        });
                                break;
                            case 3:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Items")
                                        .setMessage("Deleting will remove all items from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppManager.getDataManager().items.clear();
                                                AppManager.getDataManager().dirty = true;
                                                refreshFragments();
                                            }
                                        });
                                break;
                            case 4:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Creatures")
                                        .setMessage("Deleting will remove all creatures from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppManager.getDataManager().monsters.clear();
                                                AppManager.getDataManager().dirty = true;
                                                refreshFragments();
                                            }
                                        });
                                break;
                            case 5:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Races")
                                        .setMessage("Deleting will remove all races from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppManager.getDataManager().races.clear();
                                                AppManager.getDataManager().dirty = true;
                                                refreshFragments();
                                            }
                                        });
                                break;
                            case 6:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Spells")
                                        .setMessage("Deleting will remove all spells from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppManager.getDataManager().spells.clear();
                                                // Source names are also cleared along with the
                                                // spells, since rebuildSourceNames only runs after
                                                // spell edits.
                                                AppManager.getDataManager().sourceNames.clear();
                                                AppManager.getDataManager().dirty = true;
                                                refreshFragments();
                                            }
                                        });
                                break;
                            case 7:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Compendium")
                                        .setMessage("Are you sure you want to delete all the entire compendium?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppManager.getDataManager().clearAll();
                                                AppManager.getDataManager().dirty = true;
                                                refreshFragments();
                                            }
                                        });
                                break;
                        }
                        // Each confirmation dialog gets the same Cancel button here, so the cases
                        // only set the title, message and Delete action.
                        if (builder != null) {
                            builder.setNegativeButton("Cancel", null)
                                    .create()
                                    .show();
                        }
                    }
                });
                // Anchored to the toolbar because the menu item gives no view to anchor to.
                popup.showAuto(toolbar);
            }
        } else if (page == PageType.TEXT) {
            // Toggles the mark and updates this menu item's icon from the entry's new state.
            if (id == R.id.action_bookmark) {
                toggleBookmark();
                updateBookmarkIcon(item, selectedEntry);
            } else if (id == R.id.action_delete) {
                deleteEntry();
            } else if (id == R.id.action_copy) {
                copyEntry();
            } else if (id == R.id.action_share) {
                // Shares only the selected entry, unlike the MAIN page's share, which exports
                // everything.
                shareEntry();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long-pressing back closes this instance with result 100, and onActivityResult passes
        // that code down through every compendium instance below. Other keys return false so
        // default handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(100);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points AppManager's context at this instance whenever it becomes visible again, since
        // stacked instances replace each other in the foreground.
        AppManager.setContext(this);
        // Refreshing on every resume shows changes made by child pages or editors. It also closes
        // a TEXT instance whose selection has been cleared.
        refreshFragments();
    }
}

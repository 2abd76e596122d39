/*
 * Keeps the app's characters and compendium lists (backgrounds, classes, containers, feats, items,
 * monsters, races, spells) in memory and stores them as XML and PNG files in the app's private
 * files directory. Loading starts at loadSaveData, which passes saveData.xml to loadStream. With
 * reloadData set, loadStream then replaces the index's characters with those read from each
 * saveCharacter<uid>.xml file and appends saveCompendium.xml, all through addParsed, which
 * re-sorts. Saving runs save, then assignIds, then saveAll, which writes the index, each
 * recalculated character, the compendium when dirty, the dirty images, and finally removes image
 * files no picture refers to. The static nextId and dataVersion are shared by every instance and
 * round-trip through the index file, while dirty, each character's recalculated flag and each
 * picture's dirty flag decide which files get rewritten.
 */
package com.belvatix.fightclub5.character;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.collection.ArraySet;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.dice.UiUtils;
import com.belvatix.fightclub5.ui.CompendiumActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SaveManager implements Serializable {
    /**
     * Shared id counter for both characters and pictures. nextId() pre-increments it, so from the
     * default 1000 the first id handed out is 1001. loadStream overwrites it with the saved
     * counter, and assignIds raises it above every id in use.
     */
    public static int nextId = 1000;
    /**
     * Version of the stored data. loadStream reads it from the index, saveAll and saveCompendium
     * write it back, and upgradeDataVersion raises anything below 37 to 37.
     */
    public static int dataVersion = 0;

    /**
     * Bundled asset names that loadDefaults feeds, in this order, into one CompendiumParser.
     */
    private static String defaultFiles[] = {
            "default_backgrounds.xml",
            "default_bestiary.xml",
            "default_classes.xml",
            "default_feats.xml",
            "default_items.xml",
            "default_magic_items.xml",
            "default_races.xml",
            "default_spells.xml"
    };

    /**
     * Set whenever the compendium lists change. saveCompendium writes only while it is true and
     * clears it only after the whole file has been written, so a failed write is retried on the
     * next save.
     */
    public Boolean dirty = false;
    /**
     * Guards saveAll against running twice at once. It is tested and set inside
     * synchronized(this), then cleared at the end of saveAll and again by reloadAll.
     */
    private volatile Boolean saving = false;
    /**
     * The lists are transient, so Java serialization skips them and they persist only through the
     * XML files. A character's uid names its file, saveCharacter<uid>.xml.
     */
    public transient ArrayList<Character> characters = new ArrayList<>();
    public transient ArrayList<Background> backgrounds = new ArrayList<>();
    public transient ArrayList<CharacterClass> classes = new ArrayList<>();
    public transient ArrayList<Container> containers = new ArrayList<>();
    public transient ArrayList<Feat> feats = new ArrayList<>();
    public transient ArrayList<Item> items = new ArrayList<>();
    public transient ArrayList<Monster> monsters = new ArrayList<>();
    public transient ArrayList<Race> races = new ArrayList<>();
    public transient ArrayList<Spell> spells = new ArrayList<>();
    /**
     * Distinct class names taken from every spell's classes list. rebuildSourceNames rebuilds it
     * at the end of each sortAll.
     */
    public transient ArraySet<String> sourceNames = new ArraySet<>();

    /**
     * The characters built from the index file carry uids. This method swaps them for the full
     * characters read from each uid's own file.
     */
    private void loadCharacters() {
        ArrayList<Integer> characterUids = new ArrayList<>();
        // A character with uid 0 has no file of its own. It is marked recalculated so that the
        // next save writes it.
        for(Character ch : characters)
            if(ch.uid != 0)
                characterUids.add(ch.uid);
            else
                ch.recalculated = true;

        // When every uid is 0 the list is left as it is. Otherwise the clear below also drops the
        // uid-0 characters.
        if(characterUids.size() <= 0) {
            return;
        }
        characters.clear();

        for (Integer c : characterUids) {
            try {
                // A uid whose file is missing is skipped without a message, so that character is
                // absent after loading.
                File chars = new File(AppManager.getContext().getFilesDir(), "saveCharacter" + c.toString() + ".xml");
                if (chars.exists()) {
                    FileInputStream fis = new FileInputStream(chars);
                    CharacterLoader cl = new CharacterLoader();
                    // addParsed appends and re-sorts every list once per file. Any compendium
                    // entries stored in a character file are therefore added to the shared lists
                    // too.
                    if(cl.load(fis)) {
                        addParsed(cl);
                    }
                }
            }
            catch(FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                Log.e("LOAD PC", fnfe.getMessage());
            }
        }
    }

    /**
     * Appends the entries from saveCompendium.xml to the lists already present.
     */
    private void loadCompendium() {
        try {
            File compendiumData = new File(AppManager.getContext().getFilesDir(), "saveCompendium.xml");
            if(compendiumData.exists()) {
                FileInputStream fis = new FileInputStream(compendiumData);
                CharacterLoader cl = new CharacterLoader();
                if(cl.load(fis)) {
                    addParsed(cl);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            // The file was found by exists() but could not be opened. Setting dirty makes the next
            // saveCompendium rewrite it from memory.
            dirty = true;
            fnfe.printStackTrace();
            Log.e("LOAD COMPENDIUM", fnfe.getMessage());
        }
    }

    public static int nextId() {
        return ++nextId;
    }

    /**
     * Characters and pictures share one id space, so both groups are checked. The owner being
     * renumbered is excluded by reference, and the scan runs to the end without stopping early.
     * Each call rebuilds the image-owner list, so assignIds does work quadratic in the number of
     * owners.
     */
    private boolean isIdTaken(int id, Object currentObj) {
        boolean found = false;
        List<Picture> picHolders = getImageOwners();
        for(Character ch : characters)
            if(ch != currentObj && ch.uid == id)
                found = true;
        for(Picture p : picHolders)
            if(p != currentObj && p.id == id)
                found = true;
        return found;
    }

    /**
     * Treats the content at the Uri as a complete save that replaces everything, passing
     * reloadData false. It returns false when the Uri cannot be opened.
     */
    public boolean loadFromUri(Uri uri) {
        try {
            return loadStream(AppManager.getContext().getContentResolver().openInputStream(uri), false);
        }
        catch(FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            Log.e("LOAD URI", fnfe.getMessage());
        }
        return false;
    }

    /**
     * If parsing fails it returns false and memory is left unchanged. Only after a successful
     * parse are the current lists emptied and refilled.
     */
    public boolean loadStream(InputStream input, boolean reloadData) {
        CharacterLoader cl = new CharacterLoader();
        if(cl.load(input)) {
            // clearAll leaves characters and containers alone, so they are cleared here separately.
            clearAll();
            characters.clear();
            containers.clear();

            // The version and the id counter come from the loaded data, so new ids continue from
            // the saved counter rather than restarting.
            dataVersion = cl.version;
            nextId = cl.uid;

            addParsed(cl);

            // For the local index, the characters and compendium live in separate files and are
            // pulled in here. The image dirty flags are then cleared because those PNGs already
            // exist on disk.
            if(reloadData) {
                loadCharacters();
                loadCompendium();
                this.clearImageDirty();
            }
            else {
                // An external file holds everything inline. Marking every character recalculated
                // and the compendium dirty makes the next save copy it all into local files.
                for(Character c : this.characters) {
                    c.recalculated = true;
                }
                this.dirty = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Pictures with id 0 have never been saved, so they keep their dirty flag.
     */
    public void clearImageDirty() {
        List<Picture> picHolders = this.getImageOwners();
        for (Picture p : picHolders) {
            if (p.id != 0)
                p.dirty = false;
        }
    }

    /**
     * Merges incoming entries by name, ignoring case, and skips entries with empty names. A
     * matched existing entry is removed, and a copy of the incoming one, carrying over the old
     * marked flag, is added in its place. Unmatched entries are simply appended. Each kind of
     * entry follows this pattern, with the differences noted below.
     */
    public void mergeImport(Context context, CompendiumParser cp) {
        for (Background b1 : cp.backgrounds) {
            if (b1.name.isEmpty())
                continue;
            Background remove = null;
            for (Background b2 : backgrounds) {
                // Only the first match is replaced. Any further entries with the same name stay in
                // the list.
                if (b1.name.compareToIgnoreCase(b2.name) == 0) {
                    remove = b2;
                    break;
                }
            }
            if (remove != null) {
                // The replacement comes from the Background copy constructor applied to the
                // incoming entry, not from the parser's own object.
                b1 = new Background(b1);
                b1.marked = remove.marked;
                backgrounds.remove(remove);
                backgrounds.add(b1);
            }
            else
                backgrounds.add(b1);
        }
        // Unlike the other kinds, classes are placed in sorted position. The scan stops at the
        // first class whose name sorts at or after the incoming one, which assumes the list is
        // already sorted by sortClasses. Example: with [Bard, Wizard], "Cleric" compares greater
        // than Bard and less than Wizard, so it breaks at i = 1 and inserts to give [Bard, Cleric,
        // Wizard].
        for (CharacterClass c1 : cp.classes) {
            if (c1.name.isEmpty())
                continue;
            CharacterClass remove = null;
            int i;
            for (i = 0; i < classes.size(); ++i) {
                int cc = c1.name.compareToIgnoreCase(classes.get(i).name);
                if (cc == 0)
                    remove = classes.get(i);
                if (cc <= 0)
                    break;
            }
            // A replaced class is appended at the end. The order is restored later by sortAll.
            if (remove != null) {
                c1 = new CharacterClass(c1);
                c1.marked = remove.marked;
                classes.remove(remove);
                classes.add(c1);
            }
            else
                classes.add(i, c1);
        }
        for (Container c1 : cp.containers) {
            if (c1.name.isEmpty())
                continue;
            Container remove = null;
            for (Container c2 : containers) {
                if (c1.name.compareToIgnoreCase(c2.name) == 0) {
                    remove = c2;
                    break;
                }
            }
            // Containers have no marked flag, so nothing is carried over.
            if (remove != null) {
                c1 = new Container(c1);
                containers.remove(remove);
                containers.add(c1);
            }
            else
                containers.add(c1);
        }
        for (Feat f1 : cp.feats) {
            if (f1.name.isEmpty())
                continue;
            Feat remove = null;
            for (Feat f2 : feats) {
                if (f1.name.compareToIgnoreCase(f2.name) == 0) {
                    remove = f2;
                    break;
                }
            }
            if (remove != null) {
                f1 = new Feat(f1);
                f1.marked = remove.marked;
                feats.remove(remove);
                feats.add(f1);
            }
            else
                feats.add(f1);
        }
        for (Item i1 : cp.items) {
            if (i1.name.isEmpty())
                continue;
            Item remove = null;
            for (Item i2 : items) {
                if (i1.name.compareToIgnoreCase(i2.name) == 0) {
                    remove = i2;
                    break;
                }
            }
            if (remove != null) {
                i1 = new Item(i1);
                i1.marked = remove.marked;
                items.remove(remove);
                items.add(i1);
            }
            else
                items.add(i1);
        }
        for (Monster m1 : cp.monsters) {
            if (m1.name.isEmpty())
                continue;
            Monster remove = null;
            for (Monster m2 : monsters) {
                if (m1.name.compareToIgnoreCase(m2.name) == 0) {
                    remove = m2;
                    break;
                }
            }
            if (remove != null) {
                m1 = new Monster(m1);
                m1.marked = remove.marked;
                // An incoming environments value of 0 counts as unset, so the existing monster's
                // value is kept.
                if(m1.environments == 0 && remove.environments != 0)
                    m1.environments = remove.environments;
                monsters.remove(remove);
                monsters.add(m1);
            }
            else
                monsters.add(m1);
        }
        for (Race r1 : cp.races) {
            if (r1.name.isEmpty())
                continue;
            Race remove = null;
            for (Race r2 : races) {
                if (r1.name.compareToIgnoreCase(r2.name) == 0) {
                    remove = r2;
                    break;
                }
            }
            if (remove != null) {
                r1 = new Race(r1);
                r1.marked = remove.marked;
                races.remove(remove);
                races.add(r1);
            }
            else
                races.add(r1);
        }
        for (Spell s1 : cp.spells) {
            if (s1.name.isEmpty())
                continue;
            Spell remove = null;
            for (Spell s2 : spells) {
                if (s1.name.compareToIgnoreCase(s2.name) == 0) {
                    remove = s2;
                    break;
                }
            }
            if (remove != null) {
                s1 = new Spell(s1);
                s1.marked = remove.marked;
                spells.remove(remove);
                spells.add(s1);
            }
            else
                spells.add(s1);
        }
        // With a context, the re-sort and fragment refresh wait until the user taps OK, and the
        // dialog cannot be cancelled. The lists stay unsorted until then, although dirty is set
        // right away. Callers without a context, such as mergeDefaults and importBestiary, sort
        // immediately.
        if (context != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setTitle("Import Complete");
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SaveManager.this.sortAll();
                    CompendiumActivity.getInstance().refreshFragments();
                }
            });
            dlg.setCancelable(false);
            dlg.create().show();
        } else {
            sortAll();
        }
        dirty = true;
    }

    /**
     * ArraySet removes only exact duplicates, so "Wizard" and "wizard" are both kept.
     */
    public void rebuildSourceNames() {
        sourceNames.clear();
        for (Spell spell : spells)
            sourceNames.addAll(spell.classes);
    }

    /**
     * Also empties sourceNames, which stays empty until the next sortAll rebuilds it.
     */
    public void clearAll() {
        backgrounds.clear();
        classes.clear();
        feats.clear();
        items.clear();
        monsters.clear();
        races.clear();
        spells.clear();
        sourceNames.clear();
    }

    /**
     * Replaces all compendium lists, containers included, with the bundled defaults and leaves
     * characters as they are. dirty makes the next save rewrite saveCompendium.xml.
     */
    public void resetFromDefaults() {
        clearAll();
        containers.clear();
        CompendiumParser cp = loadDefaults();
        backgrounds.addAll(cp.backgrounds);
        classes.addAll(cp.classes);
        containers.addAll(cp.containers);
        feats.addAll(cp.feats);
        items.addAll(cp.items);
        monsters.addAll(cp.monsters);
        races.addAll(cp.races);
        spells.addAll(cp.spells);

        sortAll();
        dirty = true;
    }

    /**
     * assignIds runs on the calling thread first, so ids are settled before any file name is
     * built. With forceSync everything is written before the call returns; otherwise the writing
     * happens on a new thread. A save requested while another is still running is dropped by
     * saveAll's saving guard.
     */
    public void save(boolean forceSync) {
        // check ids
        assignIds();

        // save everything
        if(forceSync) {
            saveAll(true);
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    saveAll(false);
                }
            });
            thread.start();
        }
    }

    /**
     * saveCharacter writes only characters marked recalculated, so the active character is flagged
     * first to force a rewrite.
     */
    public void saveActiveCharacter() {
        if(AppManager.character != null) {
            AppManager.character.recalculated = true;
        }
        save(false);
    }

    /**
     * A character without a uid gets one here, because its file name depends on it. The file is
     * written only when recalculated is set, and that flag is cleared only after a successful
     * write, so a failed write is retried on the next save.
     */
    public void saveCharacter(Character character) {
        if(character != null) {
            Context context = AppManager.getContext();

            if(character.uid == 0) {
                character.uid = SaveManager.nextId();
                character.recalculated = true;
            }

            String error = "";
            if(character.recalculated) {
                FileOutputStream fos = null;
                try {
                    String saveData = character.toXml();
                    fos = context.openFileOutput("saveCharacter" + character.uid.toString() + ".xml", Context.MODE_PRIVATE);
                    // The character XML is wrapped in an XML header and a data element. getBytes
                    // uses the platform default charset, which is UTF-8 on Android and matches the
                    // declared encoding.
                    fos.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n" + saveData + "</data>").getBytes());
                    fos.close();
                    character.recalculated = false;
                }
                catch(OutOfMemoryError err) {
                    err.printStackTrace();
                    error = "Unable to save character (out of memory)";
                }
                catch(Exception e) {
                    e.printStackTrace();
                    error = "Unable to save character";
                }
                finally {
                    // This also closes the stream when toXml or write throws before the explicit
                    // close.
                    closeQuietly(fos);
                }
            }
        }
    }

    public void saveCharacters() {
        for (Character ch : characters)
            saveCharacter(ch);
    }

    /**
     * Accepts null and only logs a failed close, so it can run in finally blocks without masking
     * an earlier exception.
     */
    private static void closeQuietly(FileOutputStream fos) {
        if (fos == null)
            return;
        try {
            fos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is written in four chunks so that no single StringBuilder holds the whole
     * compendium. The chunks are backgrounds, classes, feats and races; then containers and items;
     * then monsters; then spells with the closing tag. Spells use toFullXml. OutOfMemoryError is
     * an Error rather than an Exception, so it needs its own catch, and either failure leaves
     * dirty set.
     */
    public void saveCompendium() {
        if(dirty == true) {
            FileOutputStream fos = null;
            try {
                fos = AppManager.getContext().openFileOutput("saveCompendium.xml", Context.MODE_PRIVATE);
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
                sb.append("<version>");
                sb.append(dataVersion);
                sb.append("</version>");
                for(Background b : backgrounds)
                    sb.append(b.toXml());
                for(CharacterClass c : classes)
                    sb.append(c.toXml());
                for(Feat f : feats)
                    sb.append(f.toXml());
                for(Race r : races)
                    sb.append(r.toXml());
                fos.write(sb.toString().getBytes());
                sb = new StringBuilder();
                for(Container c : containers)
                    sb.append(c.toXml());
                for(Item i : items)
                    sb.append(i.toXml());
                fos.write(sb.toString().getBytes());
                sb = new StringBuilder();
                for(Monster m : monsters)
                    sb.append(m.toXml());
                fos.write(sb.toString().getBytes());
                sb = new StringBuilder();
                for(Spell s : spells)
                    sb.append(s.toFullXml());
                sb.append("</data>");
                fos.write(sb.toString().getBytes());
                fos.close();

                dirty = false;
            }
            catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                closeQuietly(fos);
            }
        }
    }

    /**
     * The index file holds only the character uids, dataVersion and the nextId counter. The
     * characters and compendium are written to their own files afterwards.
     */
    public void saveAll(boolean forceSync) {
        // The check and the set happen under one lock, so two threads cannot both pass the guard.
        synchronized (this) {
            if(saving) {
                return;
            }
            saving = true;
        }
        try {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
            for(Character chara : characters) {
                // Covers callers that reach saveAll without going through save and assignIds. A
                // character without a uid must get one before its uid is listed.
                if(chara.uid == 0) {
                    chara.uid = SaveManager.nextId();
                    chara.recalculated = true;
                }
                sb.append("<character><uid>" + chara.uid + "</uid></character>");
            }
            sb.append("<version>").append(dataVersion).append("</version>");
            sb.append("<uid>").append(nextId).append("</uid>");
            sb.append("</data>");

            // If the index cannot be opened, the exception goes to the outer catch, which also
            // skips the character, compendium and image saves.
            FileOutputStream fos = AppManager.getContext().openFileOutput("saveData.xml", Context.MODE_PRIVATE);
            try {
                fos.write(sb.toString().getBytes());
            }
            finally {
                closeQuietly(fos);
            }

            saveCharacters();
            saveCompendium();

            if(forceSync) {
                saveImages();
                deleteStaleFiles();
            } else {
                // Images are written on another thread. deleteStaleFiles is posted to the main
                // looper only after saveImages returns, so newly written images are not taken for
                // stale files.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        saveImages();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                deleteStaleFiles();
                            }
                        });
                    }
                });
                thread.start();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Because exceptions are caught above, this always runs. In the asynchronous case it runs
        // before the image thread finishes, so a new save can start while images are still being
        // written.
        saving = false;
    }

    /**
     * Writes a PNG named saveImage<id>.png for each picture that has a bitmap and is dirty. PNG is
     * lossless, so the quality argument of 100 has no effect. A failed write leaves dirty set, so
     * clear() is skipped and the write is retried later.
     */
    public void saveImages() {
        Context context = AppManager.getContext();
        List<Picture> picHolders = getImageOwners();
        for(Picture p : picHolders) {
            if (p.bitmap != null) {
                if (p.dirty) {
                    FileOutputStream fos = null;
                    try {
                        fos = context.openFileOutput("saveImage" + p.id + ".png", Context.MODE_PRIVATE);
                        p.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        p.dirty = false;
                    }
                    catch (OutOfMemoryError err) {
                        err.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        closeQuietly(fos);
                    }
                }
                // Pictures that are saved and not marked isNew have clear() called on them.
                if(p.dirty == false && p.isNew == false)
                    p.clear();
            }
        }
    }

    /**
     * Sorts every list, then rebuilds sourceNames. addParsed, mergeImport, appendImport and
     * resetFromDefaults all finish through here.
     */
    public void sortAll() {
        sortBackgrounds();
        sortClasses();
        sortContainers();
        sortFeats();
        sortItems();
        sortMonsters();
        sortRaces();
        sortSpells();
        rebuildSourceNames();
    }

    /**
     * Sorts by name ignoring case. Collections.sort is stable, so entries with equal names keep
     * their relative order. The sorts that follow work the same way for their own lists.
     */
    public void sortBackgrounds() {
        Collections.sort(backgrounds, new Comparator<Background>() {
            @Override
            public int compare(Background b1, Background b2) {
                return b1.name.compareToIgnoreCase(b2.name);
            }
        });
    }

    public void sortClasses() {
        Collections.sort(classes, new Comparator<CharacterClass>() {
            @Override
            public int compare(CharacterClass c1, CharacterClass c2) {
                return c1.name.compareToIgnoreCase(c2.name);
            }
        });
    }

    public void sortContainers() {
        Collections.sort(containers, new Comparator<Container>() {
            @Override
            public int compare(Container c1, Container c2) {
                return c1.name.compareToIgnoreCase(c2.name);
            }
        });
    }

    public void sortFeats() {
        Collections.sort(feats, new Comparator<Feat>() {
            @Override
            public int compare(Feat f1, Feat f2) {
                return f1.name.compareToIgnoreCase(f2.name);
            }
        });
    }

    public void sortItems() {
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item i1, Item i2) {
                return i1.name.compareToIgnoreCase(i2.name);
            }
        });
    }

    public void sortMonsters() {
        Collections.sort(monsters, new Comparator<Monster>() {
            @Override
            public int compare(Monster m1, Monster m2) {
                return m1.name.compareToIgnoreCase(m2.name);
            }
        });
    }

    public void sortRaces() {
        Collections.sort(races, new Comparator<Race>() {
            @Override
            public int compare(Race r1, Race r2) {
                return r1.name.compareToIgnoreCase(r2.name);
            }
        });
    }

    public void sortSpells() {
        Collections.sort(spells, new Comparator<Spell>() {
            @Override
            public int compare(Spell d1, Spell d2) {
                return d1.name.compareToIgnoreCase(d2.name);
            }
        });
        // Collections.sort is stable, so this second pass leaves spells ordered by level and,
        // within one level, by the name order set by the first pass. Swapping the two sorts would
        // lose the level grouping.
        Collections.sort(spells, new Comparator<Spell>() {
            @Override
            public int compare(Spell d1, Spell d2) {
                return d1.level.compareTo(d2.level);
            }
        });
    }

    /**
     * Clears isNew on the item identity and monster resources pictures, so saveImages may call
     * clear() on them once they are saved.
     */
    public void clearNewFlags() {
        for (Item item : items)
            item.identity.isNew = false;
        for (Monster monster : monsters)
            monster.resources.isNew = false;
    }

    /**
     * Adds every incoming entry without checking names, so entries with equal names can coexist.
     * Sorting and refreshing happen at once, and the dialog only reports that the import finished.
     */
    public void appendImport(Context context, CompendiumParser cp) {
        backgrounds.addAll(cp.backgrounds);
        classes.addAll(cp.classes);
        containers.addAll(cp.containers);
        feats.addAll(cp.feats);
        items.addAll(cp.items);
        monsters.addAll(cp.monsters);
        races.addAll(cp.races);
        spells.addAll(cp.spells);
        sortAll();
        CompendiumActivity.getInstance().refreshFragments();
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle("Import Complete");
        dlg.setPositiveButton("OK", null);
        dlg.create().show();
        dirty = true;
    }

    /**
     * Merges the bundled defaults by name without a dialog. Entries whose names are not in the
     * defaults are kept.
     */
    public void mergeDefaults() {
        mergeImport(null, loadDefaults());
    }

    /**
     * Only an Item's identity and a Monster's resources that report hasImage count as image
     * owners.
     */
    public List<Picture> getImageOwners() {
        // Character pictures come from getImages without a hasImage check. The list is rebuilt on
        // each call, but changing an id or flag on its elements changes the owners' own Picture
        // objects.
        List<Picture> ret = new ArrayList<>();
        for (Character ch : characters)
            ret.addAll(ch.getImages());
        for (Item t : items) {
            if(t.identity.hasImage())
                ret.add(t.identity);
        }
        for (Monster m : monsters) {
            if(m.resources.hasImage())
                ret.add(m.resources);
        }
        return ret;
    }

    /**
     * Merges only the bundled bestiary asset, matching monsters by name and keeping their marked
     * flags.
     */
    public void importBestiary() {
        CompendiumParser cp = new CompendiumParser();
        cp.loadAsset("default_bestiary.xml");
        mergeImport(null, cp);
    }

    /**
     * Appends with no de-duplication, then re-sorts. sortAll does not reorder characters, so they
     * stay in load order.
     */
    public void addParsed(CharacterLoader cl) {
        characters.addAll(cl.characters);

        backgrounds.addAll(cl.backgrounds);
        classes.addAll(cl.classes);
        containers.addAll(cl.containers);
        feats.addAll(cl.feats);
        items.addAll(cl.items);
        monsters.addAll(cl.monsters);
        races.addAll(cl.races);
        spells.addAll(cl.spells);

        sortAll();
    }

    /**
     * Any version below 37 is upgraded once and then stored as 37. Version 0 means there is no
     * usable data, so everything is reset from the defaults. Otherwise each class gets a slot
     * reset type, SHORT_REST for "warlock" in any case and LONG_REST for all others. Each level
     * also gains copies of the trackers from the default class with exactly the same name. The
     * copies are appended to the existing extras, and both levelEntries lists are expected to hold
     * at least MAX_LEVEL entries. Update notices are then queued through AppManager depending on
     * the stored version.
     */
    public void upgradeDataVersion() {
        if(dataVersion < 37) {
            if (dataVersion == 0)
                reloadAll();
            else {
                if (dataVersion < 37) {
                    CompendiumParser cp = new CompendiumParser("default_classes.xml");
                    for (CharacterClass c : classes) {
                        c.slotsReset = c.name.toLowerCase().equals("warlock") ? Tracker.ResetType.SHORT_REST : Tracker.ResetType.LONG_REST;
                        for (CharacterClass cx : cp.classes) {
                            if (c.name.equals(cx.name)) {
                                for (int l = 0; l < CharacterClass.MAX_LEVEL; ++l) {
                                    ClassLevel classLevel = c.levelEntries.get(l);
                                    ClassLevel defaultClassLevel = cx.levelEntries.get(l);
                                    for (Tracker t : defaultClassLevel.extras) {
                                        classLevel.extras.add(new Tracker(t));
                                    }
                                }
                            }
                        }
                    }
                }
                if (dataVersion < 37) {
                    AppManager.getInstance().queueUpdate(AppManager.NoticeType.V1_43);
                }
                else if (dataVersion < 36) {
                    AppManager.getInstance().queueUpdate(AppManager.NoticeType.V1_41);
                }
                else if (dataVersion < 35) {
                    AppManager.getInstance().queueUpdate(AppManager.NoticeType.V1_40);
                }

                if (dataVersion < 33) {
                    AppManager.getInstance().queueUpdate(AppManager.NoticeType.COMPENDIUM_BESTIARY_UPDATE);
                }
                else if (dataVersion == 30) {
                    AppManager.getInstance().queueUpdate(AppManager.NoticeType.COMPENDIUM_FIXES);
                }
            }
            dataVersion = 37;
        }

        // Character upgrades run on every call, not only when the stored version is below 37.
        for(Character ch : characters)
            ch.upgrade();
    }

    /**
     * Matching here is exact and case-sensitive, while mergeImport ignores case. For example, an
     * incoming "fireball" against an existing "Fireball" reports no duplicate, so ImportTask
     * appends it. Every kind of entry is checked in a nested loop, and the method returns true on
     * the first match.
     */
    public boolean hasDuplicateEntries(CompendiumParser cp) {
        for (Background b1 : cp.backgrounds) {
            for (Background b2 : backgrounds) {
                if (!b1.name.isEmpty() && b1.name.equals(b2.name))
                    return true;
            }
        }
        for (CharacterClass c1 : cp.classes) {
            for (CharacterClass c2 : classes) {
                if (!c1.name.isEmpty() && c1.name.equals(c2.name))
                    return true;
            }
        }
        for (Container c1 : cp.containers) {
            for (Container c2 : containers) {
                if (!c1.name.isEmpty() && c1.name.equals(c2.name))
                    return true;
            }
        }
        for (Feat f1 : cp.feats) {
            for (Feat f2 : feats) {
                if (!f1.name.isEmpty() && f1.name.equals(f2.name))
                    return true;
            }
        }
        for (Item i1 : cp.items) {
            for (Item i2 : items) {
                if (!i1.name.isEmpty() && i1.name.equals(i2.name))
                    return true;
            }
        }
        for (Monster m1 : cp.monsters) {
            for (Monster m2 : monsters) {
                if (!m1.name.isEmpty() && m1.name.equals(m2.name))
                    return true;
            }
        }
        for (Race r1 : cp.races) {
            for (Race r2 : races) {
                if (!r1.name.isEmpty() && r1.name.equals(r2.name))
                    return true;
            }
        }
        for (Spell s1 : cp.spells) {
            for (Spell s2 : spells) {
                if (!s1.name.isEmpty() && s1.name.equals(s2.name))
                    return true;
            }
        }
        return false;
    }

    /**
     * Scans the files directory and matches numbered save files against ids in memory. Only image
     * files are actually deleted.
     */
    public void deleteStaleFiles() {
        File[] files = AppManager.getContext().getFilesDir().listFiles();
        List<Picture> picHolders = getImageOwners();
        for(File f : files) {
            String name = f.getName();
            boolean found = false;
            if(name.contains("saveCharacter")) {
                // The prefix and extension are stripped and the rest parsed. For example,
                // "saveCharacter1005.xml" gives 1005, and a name that does not parse gives -1 and
                // is skipped.
                int id = UiUtils.parseIntOrDefault(name.replace("saveCharacter", "").replace(".xml", ""), -1);
                if(id >= 0) {
                    for (Character chara : characters) {
                        if (chara.uid == id) {
                            found = true;
                            break;
                        }
                    }
                    // orphaned character files are only logged, not deleted
                    if(!found) {
                        Log.d("FILES", "DELETE " + f.getName());
                    }
                }
            }
            else if(name.contains("saveImage")) {
                // "saveImage42.png" gives 42. An image file is deleted only when no current
                // picture owner has that id.
                int id = UiUtils.parseIntOrDefault(name.replace("saveImage", "").replace(".png", ""),-1);
                if(id >= 0) {
                    for(Picture p : picHolders) {
                        if(p.id == id) {
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        Log.d("FILES", "DELETE " + f.getName());
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Case-insensitive exact name match that returns the first hit, or null if there is none. name
     * must not be null, since toLowerCase is called on it. findRace and findClassByName work the
     * same way.
     */
    public Background findBackground(String name) {
        name = name.toLowerCase();
        for(Background b : backgrounds) {
            if(b.name.toLowerCase().compareTo(name)==0)
                return b;
        }
        return null;
    }

    public Character findCharacter(int uid) {
        for(Character c : characters) {
            if(c.uid == uid)
                return c;
        }
        return null;
    }

    /**
     * Returns the first class whose hashCode equals the given value, or null if none does.
     * findItem, findMonster and findSpell look up their lists the same way.
     */
    public CharacterClass findClass(int hash) {
        for(CharacterClass c : classes) {
            if(c.hashCode() == hash)
                return c;
        }
        return null;
    }

    public CharacterClass findClassByName(String name) {
        name = name.toLowerCase();
        for (CharacterClass c : classes) {
            if (c.name.toLowerCase().compareTo(name) == 0)
                return c;
        }
        return null;
    }

    /**
     * Searches top-level feats first, then background feature groups, class feature groups and
     * per-level features, and finally race traits. The first feat with an equal hashCode wins.
     */
    public Feat findFeat(int hash) {
        for(Feat f : feats) {
            if(f.hashCode() == hash)
                return f;
        }
        for(Background b : backgrounds) {
            for(Feat f : b.featureGroups) {
                if(f.hashCode() == hash)
                    return f;
            }
        }
        for(CharacterClass cc : classes) {
            for(Feat f : cc.featureGroups) {
                if(f.hashCode() == hash)
                    return f;
            }
            for(ClassLevel cl : cc.levelEntries) {
                for(Feat f : cl.features) {
                    if(f.hashCode() == hash)
                        return f;
                }
            }
        }
        for(Race r : races) {
            for(Feat f : r.traits) {
                if(f.hashCode() == hash)
                    return f;
            }
        }
        return null;
    }

    public Item findItem(int hash) {
        for(Item t : items) {
            if(t.hashCode() == hash)
                return t;
        }
        return null;
    }

    public Monster findMonster(int hash) {
        for(Monster m : monsters) {
            if(m.hashCode() == hash)
                return m;
        }
        return null;

    }

    public Race findRace(String name) {
        name = name.toLowerCase();
        for(Race r : races) {
            if(r.name.toLowerCase().compareTo(name)==0)
                return r;
        }
        return null;
    }

    public Spell findSpell(int hash) {
        for(Spell s : spells) {
            if(s.hashCode() == hash)
                return s;
        }
        return null;
    }

    /**
     * Case-insensitive name lookup that returns the first spell in the current sort order (level,
     * then name).
     */
    public Spell findSpellByName(String name) {
        name = name.toLowerCase();
        for(Spell s : spells) {
            if(s.name.toLowerCase().equals(name))
                return s;
        }
        return null;
    }

    /**
     * First raises the counter above every id in use, then renumbers owners whose id is 0 or
     * shared. Example: with nextId 1000, character uids 1003 and 0, and a picture id 1005, maxId
     * is 1005, so nextId becomes 1006 and the uid-0 character gets 1007.
     */
    public void assignIds() {
        List<Picture> picHolders = getImageOwners();
        int maxId = -1;
        for(Character ch : characters) {
            if (maxId < ch.uid)
                maxId = ch.uid;
        }
        for (Picture p : picHolders) {
            if (maxId < p.id)
                maxId = p.id;
        }
        if (maxId > nextId)
            nextId = maxId + 1;
        for(Character ch : characters) {
            // When two characters share a uid, the first one checked collides and is renumbered,
            // after which the second no longer collides and keeps its uid. Renumbered characters
            // are flagged recalculated so they are written under their new file name.
            if(ch.uid == 0 || isIdTaken(ch.uid, ch)) {
                ch.uid = nextId();
                ch.recalculated = true;
            }
        }
        for(Picture p : picHolders) {
            if(p.id == 0 || isIdTaken(p.id, p)) {
                p.id = nextId();
                // A renumbered picture is marked dirty so saveImages writes it under its new name.
                p.dirty = true;
            }
        }
    }

    /**
     * Loads every bundled asset into one parser and logs the count of each kind. Containers are
     * loaded but their count is not logged.
     */
    public CompendiumParser loadDefaults() {
        CompendiumParser cp = new CompendiumParser();
        for(String defaultFile : defaultFiles) {
            cp.loadAsset(defaultFile);
        }
        Log.d("REPORT", cp.backgrounds.size()+ " backgrounds imported");
        Log.d("REPORT", cp.classes.size() + " classes imported");
        Log.d("REPORT", cp.feats.size() + " feats imported");
        Log.d("REPORT", cp.items.size() + " items imported");
        Log.d("REPORT", cp.monsters.size() + " monsters imported");
        Log.d("REPORT", cp.races.size() + " races imported");
        Log.d("REPORT", cp.spells.size() + " spells imported");
        return cp;
    }

    /**
     * BOOKMARK selects marked items, ALL selects every item, and any other category keeps items
     * whose type it contains. filterMagic true excludes magic items in every case. The result is a
     * new list in the current item order.
     */
    public ArrayList<Item> getItemsFor(Item.Category category, boolean filterMagic) {
        ArrayList<Item> filtered = new ArrayList<Item>();
        if(category == Item.Category.BOOKMARK) {
            for(Item item : items) {
                if(item.marked == true && (filterMagic == false || item.magic == false)) {
                    filtered.add(item);
                }
            }
        }
        else if(category == Item.Category.ALL) {
            for(Item item : items) {
                if(filterMagic == false || item.magic == false) {
                    filtered.add(item);
                }
            }
        }
        else {
            for(Item item : items) {
                if(category.contains(item.type) == true && (filterMagic == false || item.magic == false)) {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }

    /**
     * Uses case-sensitive natural order, so capitalized names come before lowercase ones. For
     * example, "Wizard" sorts before "bard".
     */
    public ArrayList<String> getSourceNames() {
        ArrayList<String> names = new ArrayList<String>(sourceNames);
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        return names;
    }

    /**
     * Matching ignores case, and the result keeps the spells' current level-then-name order.
     */
    public ArrayList<Spell> findSpellsByClass(String name) {
        ArrayList<Spell> filtered = new ArrayList<>();

        for (Spell spell : spells) {
            // A spell listing the same class more than once, ignoring case, is added once per
            // match.
            for (String source : spell.classes) {
                if (source.compareToIgnoreCase(name) == 0) {
                    filtered.add(spell);
                }
            }
        }
        return filtered;
    }

    /**
     * Takes only the first character from the file, relinks its owners and upgrades it. It gets a
     * fresh uid and fresh image ids so it cannot collide with stored files, and is marked for
     * writing. The character is returned but not added to characters, and null comes back when the
     * Uri cannot be opened or holds no character.
     */
    public Character importCharacter(Uri uri) {
        try {
            CharacterLoader cl = new CharacterLoader();
            if (cl.load(AppManager.getContext().getContentResolver().openInputStream(uri)) && cl.characters.size() > 0) {
                Character chara = cl.characters.get(0);
                if (chara != null) {
                    chara.relinkOwners();
                    chara.upgrade();
                    chara.uid = nextId();
                    chara.recalculated = true;
                    // give the imported character's images fresh ids
                    for (Picture pic : chara.getImages()) {
                        pic.id = nextId();
                        pic.dirty = true;
                    }
                    return chara;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses one or more Uris on a background thread into a single parser, stopping at the first
     * failure. onPreExecute blocks touches and shows a centered spinner over the content view.
     * onPostExecute runs on the main thread and either appends, asks whether to merge, or shows
     * the error, then restores touch and removes the spinner.
     */
    private class ImportTask extends AsyncTask<Uri, Void, Boolean> {
        private Context context = null;
        private CompendiumParser importData = new CompendiumParser();
        private ProgressBar progressBar = null;

        ImportTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {
            Boolean success = false;
            for (Uri uri : uris) {
                success = importData.importUri(uri);
                if (!success)
                    break;
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (success) {
                    // With no exact name clashes, the entries are appended directly.
                    if (!hasDuplicateEntries(importData)) {
                        appendImport(context, importData);
                    }
                    else {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                        dlg.setTitle("Import");
                        dlg.setMessage("Duplicate compendium entries exist. Would you like to overwrite the existing entries?");
                        // "Keep Existing" appends, so existing entries stay and the incoming ones
                        // with the same names are added beside them. "Overwrite" merges by name
                        // and replaces them.
                        dlg.setPositiveButton("Keep Existing", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                appendImport(context, importData);
                            }
                        });
                        dlg.setNegativeButton("Overwrite", new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               mergeImport(context, importData);
                           }
                        });
                        dlg.setCancelable(false);
                        dlg.create().show();
                    }
                } else {
                    StringBuilder err = new StringBuilder();
                    if (importData.errorMessage != null && !importData.errorMessage.isEmpty()) {
                        // An error mentioning permission, in any case, gets a hint about storage
                        // access instead of the raw message.
                        if (importData.errorMessage.toLowerCase().contains("permission")) {
                            err.append("Unable to import file. Please verify in the App Info that the app has permission to access Storage.");
                        } else {
                            err.append(importData.errorMessage);
                        }
                    } else {
                        err.append("Unable to parse file. Formatting errors found.");
                    }
                    AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                    dlg.setTitle("Import Failed");
                    dlg.setMessage(err.toString());
                    dlg.setPositiveButton("OK", null);
                    dlg.create().show();
                }
            }
            catch (WindowManager.BadTokenException e) {
                // Showing a dialog fails with BadTokenException once the activity's window is
                // gone. Catching it here lets the cleanup below still run.
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // This cleanup runs whatever the outcome, because the exceptions above are caught. It
            // undoes the touch block and spinner added in onPreExecute.
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The spinner is created only when the context is an Activity, so it may be null.
                if (progressBar != null)
                    ((ContentFrameLayout) activity.findViewById(android.R.id.content)).removeView(progressBar);
            }
        }

        @Override
        protected void onPreExecute() {
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                progressBar.setLayoutParams(params);
                progressBar.setIndeterminate(true);
                progressBar.setKeepScreenOn(true);
                ((ContentFrameLayout) activity.findViewById(android.R.id.content)).addView(progressBar);
            }
        }
    }

    /**
     * AsyncTask.execute must be called from the main thread. The context is used for the dialogs,
     * and for the spinner when it is an Activity.
     */
    public void importFileAsync(Context context, Uri uri) {
        ImportTask task = new ImportTask(context);
        task.execute(uri);
    }

    /**
     * Also clears the saving guard, so a save that was interrupted cannot block later saves.
     */
    public void reloadAll() {
        resetFromDefaults();
        saving = false;
    }

    /**
     * Returns false when there is no saveData.xml yet or when it fails to parse. On success, the
     * characters and compendium are loaded from their own files as well.
     */
    public boolean loadSaveData() {
        try {
            File data = new File(AppManager.getContext().getFilesDir(), "saveData.xml");
            if (data.exists()) {
                FileInputStream fis = new FileInputStream(data);
                return loadStream(fis, true);
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            Log.e("LOAD", fnfe.getMessage());
        }
        return false;
    }
}

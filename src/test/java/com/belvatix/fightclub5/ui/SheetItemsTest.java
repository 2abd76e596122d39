/*
 * Drives the character sheet end to end under Robolectric, from the launcher's card to each tab,
 * popup, editor and menu action. Each test writes a wizard as save-file XML, imports it through
 * SaveManager and saves it, then opens the sheet through the launcher's intent. It works the views
 * the way a finger would and checks both the screen and the Character model. Several tests leave
 * the sheet and reload the saved data to prove changes reach disk. The helpers share the menu,
 * sheetIntent and main fields, so openSheet must run before any helper that reads main.
 */
package com.belvatix.fightclub5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.LauncherTest;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Picture;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.common.HeaderView;
import com.belvatix.fightclub5.common.LabeledBoxView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The character sheet's attacks, creatures, items, spells, notes, entry popup and menu. */
@RunWith(RobolectricTestRunner.class)
public class SheetItemsTest {
    /**
     * The launcher activity from the last openSheet; leaveAndReopen hands the sheet's result back
     * to it.
     */
    Activity menu;
    /**
     * The intent the launcher started for the sheet, kept so the same intent can be both rebuilt
     * and answered with a result.
     */
    Intent sheetIntent;
    /**
     * The sheet activity from the last openSheet; tab, nextEditor and menuItem all read it.
     */
    MainActivity main;

    /** A process start: the statics start over, so AppManager.init loads the bundled compendium. */
    @Before
    public void freshStart() {
        // Resetting these statics gives every test the same starting ids and data version, so ids
        // such as a picture's do not depend on which tests ran before.
        SaveManager.dataVersion = 0;
        SaveManager.nextId = 1000;
        AppManager.getInstance().init();
    }

    // ---- the character, the way the app keeps one -------------------------------------------

    static <T> T named(List<T> list, String name) throws Exception {
        // Reads the public field called name by reflection, so the helper works on races,
        // backgrounds, items, containers and monsters alike; a type without such a field fails
        // with an exception.
        for (T t : list)
            if (name.equals(t.getClass().getField("name").get(t))) return t;
        throw new AssertionError("no " + name + " in the compendium");
    }

    /**
     * Builds a new Item from the compendium entry, sets where it is worn and how many there are,
     * and returns it as the XML fragment addCharacter splices into the file.
     */
    static String item(String name, Item.Slot slot, int quantity) throws Exception {
        Item item = new Item(named(AppManager.getDataManager().items, name));
        item.slot = slot;
        item.quantity = quantity;
        return item.toXml();
    }

    /** A level-3 wizard in saveCharacter's format, built from the bundled compendium and loaded by SaveManager.importCharacter. */
    Character addCharacter() throws Exception {
        // The XML is assembled in the order the sheet later lists it, so the inventory starts as
        // Longsword, Leather Armor, Dagger, Arrow and the creatures start with Ash Wolf; the drag
        // test counts on that order.
        SaveManager dm = AppManager.getDataManager();
        // The abilities are a comma-terminated list, and hpMax and hpCurrent are both 17, so the
        // profile tab shows 17/17.
        StringBuilder x = new StringBuilder("<data><character><name>Vex</name><abilities>10,14,12,16,10,8,</abilities>"
                + "<hpMax>17</hpMax><hpCurrent>17</hpCurrent>");
        x.append(new Race(named(dm.races, "Human")).toXml()).append(new Background(named(dm.backgrounds, "Sailor")).toXml());
        x.append("<class><name>Wizard</name><level>3</level><hdCurrent>3</hdCurrent><hd>1</hd>"
                + "<slots>0,4,2,</slots><slotsCurrent>0,4,2,</slotsCurrent>"
                + "<feat><name>Arcane Recovery</name><text>Recover spell slots on a short rest.</text></feat><spellAbility>3</spellAbility>");
        // Full spell XML comes from the compendium, so the sheet later shows each spell's real
        // casting time and rolls.
        for (String s : new String[]{"Fire Bolt", "Magic Missile", "Detect Magic", "Misty Step"})
            x.append(dm.findSpellByName(s).toFullXml());
        x.append("</class>");
        // Two daggers and twenty arrows give the stacks that the quantity, move and delete tests
        // count up and down.
        x.append(item("Longsword", Item.Slot.ONE_HAND, 1)).append(item("Leather Armor", Item.Slot.ARMOR, 1))
                .append(item("Dagger", Item.Slot.UNEQUIPPED, 2)).append(item("Arrow", Item.Slot.UNEQUIPPED, 20));
        // The pack becomes pc.itemGroups.get(0), the container the move and put-down steps use.
        x.append(new Container(named(dm.containers, "Traveler's Pack")).toXml());
        x.append("<feat><name>Alert</name><text>You gain +5 to initiative.</text></feat>");
        x.append("<note><name>Journal</name><text>Owes the harbormaster 5 gp.</text></note>");
        // The single companion; the deletion test expects the list to be empty once it is gone.
        x.append(new Monster(named(dm.monsters, "Ash Wolf")).toXml());
        x.append("<slots>0,4,2,</slots><slotsCurrent>0,4,2,</slotsCurrent></character></data>");
        // The file goes to the app's cache dir so importCharacter can read it through a file Uri,
        // the same way it reads a picked file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vex.xml");
        try (FileWriter w = new FileWriter(file)) { w.write(x.toString()); }
        // importCharacter only parses; the character reaches the launcher only after it is added
        // to the list and saved.
        Character pc = dm.importCharacter(Uri.fromFile(file));
        assertNotNull("the character file did not load", pc);
        // save(true) writes the data before the launcher starts, so the launcher lists this
        // character and leaveAndReopen has a file to reread.
        dm.characters.add(pc);
        dm.save(true);
        return pc;
    }

    /** Launcher, tap the character's card, and the sheet it starts. */
    MainActivity openSheet() throws Exception {
        menu = LauncherTest.startApp();
        RecyclerView list = menu.findViewById(R.id.characters_grid);
        // With no measure and layout the grid has no child views, and getChildAt(0) would have
        // nothing to tap; the 1000 by 2000 box is big enough for the first card.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Tapping the first card works because addCharacter put a single character in the list.
        list.getChildAt(0).performClick();
        // Robolectric records started activities instead of running them, so the sheet has to be
        // built by hand from the recorded intent.
        sheetIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sheetIntent.getComponent().getClassName());
        // visible() attaches the views to a window, which click needs because it asserts isShown.
        main = Robolectric.buildActivity(MainActivity.class, sheetIntent).setup().visible().get();
        settle();
        return main;
    }

    // ---- the views --------------------------------------------------------------------------

    /** Waits for SaveManager's worker threads (plain new Threads) and what they post to the main looper. */
    static void awaitSaves() throws InterruptedException {
        // Only threads with the default Thread- name are joined, each for at most five seconds,
        // and never the test thread itself, so a stuck save cannot hang the run.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Thread-") && t.isAlive() && t != Thread.currentThread()) t.join(5000);
        settle();
    }

    static void settle() {
        // Runs every task posted to the paused main looper that is due within 600 ms of virtual
        // time, which lets posted redraws and popups appear before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Looks up the tab by fragment class among the fragments the sheet has added and returns its
     * root view; a tab that is not there fails the test.
     */
    View tab(Class<? extends Fragment> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return f.getView();
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    static void texts(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so text in a collapsed section or a
        // gone view is never reported as shown.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty text views are skipped, so blank labels do not crowd the list printed in failure
        // messages.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Collects the visible text of a subtree depth-first, in layout order, for assertShows and the
     * failure messages.
     */
    static List<String> shown(View root) {
        List<String> out = new ArrayList<>();
        texts(root, out);
        return out;
    }

    /**
     * Checks only that each value appears somewhere under root, not where or how often, so a value
     * like 17 is satisfied by any view showing it.
     */
    static void assertShows(View root, String... values) {
        List<String> out = shown(root);
        for (String v : values)
            assertTrue("'" + v + "' not shown in " + out, out.contains(v));
    }

    /** The row of a list (under root) that shows this text. */
    static View row(View root, String text) {
        // The view whose text matches is climbed up to the child of the nearest RecyclerView,
        // which is the row's item view; the text must therefore sit inside a list row.
        View found = find(root, text);
        if (found == null) throw new AssertionError("no row '" + text + "' in " + shown(root));
        while (!(found.getParent() instanceof RecyclerView)) found = (View) found.getParent();
        return found;
    }

    static View find(View v, String text) {
        // Visibility is checked first, so a match hidden in a gone section is never returned,
        // which is what lets the filter test see that Detect Magic was hidden.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters of any CharSequence, so styled or spanned text
        // still matches a plain string; the first match depth-first wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static String text(View root, int id) {
        // Throws a ClassCastException if the id is not a TextView, and a NullPointerException if
        // the id is missing under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a view a user can see. */
    static void click(View v) {
        // A tap on a hidden view would pass in Robolectric without a user being able to make it,
        // so the helper demands the view be on screen and that a click listener handled it.
        assertTrue("not on screen: " + v, v.isShown());
        assertTrue(v.performClick());
        settle();
    }

    /** A finger held on the view past the long-press time, then lifted, as the framework sees it. */
    static void longPress(View v) {
        long down = SystemClock.uptimeMillis();
        // Touches at a point two pixels in, which lies inside any laid-out view, with no meta keys
        // held.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        // Holding the looper past the long-press timeout lets the framework's posted long-press
        // check run while the finger is still down; the extra 300 ms is margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        // The up event reuses the down time, so the framework reads the two events as one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2, 2, 0));
        settle();
    }

    static View popup() {
        // Robolectric keeps the last PopupWindow the app showed, so this reads whichever popup
        // opened most recently; it must still be showing.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", window);
        assertTrue("the popup is closed", window.isShowing());
        return window.getContentView();
    }

    /** The labels of the OptionsPopup on screen. */
    static List<String> options() {
        // OptionsPopup lays its choices out as a list with id list; any other popup fails with its
        // visible text in the message.
        RecyclerView list = popup().findViewById(R.id.list);
        assertNotNull("the popup on screen is no options list: " + shown(popup()), list);
        List<String> labels = new ArrayList<>();
        // Reads only rows that have been laid out as children, so the labels come back in screen
        // order, which option relies on when it taps by index.
        for (int i = 0; i < list.getChildCount(); i++) labels.add(text(list.getChildAt(i), R.id.text));
        return labels;
    }

    /** Taps a row of the OptionsPopup on screen. */
    static void option(String label) {
        // The index into the labels is also the child index in the list, since both come from the
        // same laid-out rows.
        int index = options().indexOf(label);
        if (index < 0) fail("no option '" + label + "' in " + options());
        // The popup is looked up again rather than kept, so the click reaches the window that is
        // showing now.
        click(((RecyclerView) popup().findViewById(R.id.list)).getChildAt(index));
    }

    /** Presses calculator keys in the CalculatorPanel on screen. */
    static void keys(int... ids) {
        View calc = popup();
        // Each key is clicked and settled in turn, so the panel sees one press at a time as a user
        // would make them.
        for (int id : ids) click(calc.findViewById(id));
    }

    static void dialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be a framework or an AppCompat AlertDialog; both expose getButton
        // with the same which constants, such as DialogInterface.BUTTON_NEGATIVE.
        View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        click(button);
    }

    Intent nextEditor(Class<?> cls, int requestCode) {
        // Takes the next activity the sheet started for a result, checks its class and request
        // code, and returns the intent so the caller can build that screen or read its extras.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no screen started", started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // The request code is compared as given, so each test pins which action of the sheet
        // started the editor.
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    void menuItem(String title) {
        // Searches the toolbar menu by title rather than by id, so a renamed entry fails with its
        // title in the message.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // Calls the activity's handler directly with the item; the assertion requires that
                // the sheet handled it.
                assertTrue(main.onOptionsItemSelected(item));
                settle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    static Item itemNamed(List<Item> items, String name) {
        // Returns the first item with that name, or null when none is left, which the delete and
        // move tests assert.
        for (Item i : items) if (i.name.equals(name)) return i;
        return null;
    }

    static Spell spellNamed(Character pc, String name) {
        // Looks only at the first class's spells, which is the only class addCharacter gives the
        // wizard.
        for (Spell s : pc.classes.get(0).spells) if (s.name.equals(name)) return s;
        return null;
    }

    /**
     * Leaves the sheet as a user does, waits for the save leaving starts (earlier saves may already hold the
     * values while it rewrites saveData.xml), then reads the saved files and opens the sheet again, as at the next start.
     */
    Character leaveAndReopen(Character pc) throws Exception {
        awaitSaves();   // a save asked for while another runs is skipped, so leave as a user would, after a pause
        // Going back finishes the sheet, and the assertion makes sure back was not consumed by an
        // open popup instead.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Robolectric does not deliver results itself, so the sheet's result code is handed to the
        // launcher by hand, as onActivityResult would receive it.
        shadowOf(menu).receiveResult(sheetIntent, shadowOf(main).getResultCode(), null);
        awaitSaves();
        // loadSaveData rereads the saved files into fresh objects and must report success.
        assertTrue(AppManager.getDataManager().loadSaveData());
        openSheet();
        // The reopened sheet must hold a different object than the one the test changed, so every
        // later check reads values that came back from disk.
        assertTrue(AppManager.character != pc);
        return AppManager.character;
    }

    /** One step of a long-press drag: the ItemTouchHelper attached to the list calls its callback's onMove. */
    static void drag(RecyclerView list, int from, int to) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // ItemTouchHelper is itself an item decoration of the list it is attached to, and
                // its callback sits in the private field mCallback, read here by reflection.
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                // Requiring long-press drag to be enabled ties the test to the gesture a user
                // actually makes.
                ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
                assertTrue(callback.isLongPressDragEnabled());
                // Calling onMove directly stands in for the finger moving one row over another;
                // both view holders must be laid out, or the lookups return null.
                callback.onMove(list, list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
                settle();
                return;
            }
        fail("no drag on this list");
    }

    static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads every adapter position through its bound view holder, so the whole list must fit
        // on screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.name));
        return names;
    }

    static List<String> names(List<?> list) {
        List<String> names = new ArrayList<>();
        try {
            // Reads the public field name of each element by reflection, so one helper serves both
            // items and monsters.
            for (Object o : list) names.add((String) o.getClass().getField("name").get(o));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return names;
    }

    // ---- the tests --------------------------------------------------------------------------

    @Test
    public void tabsOpenWithTheCharactersValues() throws Exception {
        // The character is added before the launcher starts, so its card is the one openSheet
        // taps.
        addCharacter();
        openSheet();
        // The action bar title is the character's name.
        assertEquals("Vex", main.getSupportActionBar().getTitle());
        // The spell tab's Intelligence, 13 and +5 and the spell attack roll of 1d20 + 5 checked
        // elsewhere all come from this same ability score.
        assertShows(tab(MainStatsFragment.class), "Int", "17", "+3");
        assertShows(tab(CharacterProfileFragment.class), "17/17", "Longsword", "1d8 Slashing", "Ash Wolf", "HP 13/13", "AC 13");
        // The total load shows 41 lbs.; deleting the twenty arrows later leaves 40, so together
        // they weigh 1 lb.
        assertShows(tab(ItemsFragment.class), "41 lbs.", "165", "1H", "Longsword", "A", "Leather Armor", "Dagger", "2",
                "Arrow", "20", "Traveler's Pack", "Torch", "10");
        // Slot counts show per level: four level 1 and two level 2, matching the 0,4,2 lists in
        // the file.
        assertShows(tab(SpellsFragment.class), "Wizard Spells", "Intelligence", "13", "+5", "Fire Bolt", "Magic Missile",
                "Detect Magic", "slots 4/4", "Misty Step", "slots 2/2");
        assertShows(tab(NotesFragment.class), "Journal", "Owes the harbormaster 5 gp.", "Human Traits", "Versatile",
                "Wizard Features", "Arcane Recovery", "Background: Sailor", "Feature: Free Passage", "Alert");
    }

    @Test
    public void equipQuantitySlotAndNoteSurviveLeavingAndReopening() throws Exception {
        // The changes are made by taps and then read back after a save and reload, so each must
        // reach both the model and the saved file.
        Character pc = addCharacter();
        openSheet();
        View items = tab(ItemsFragment.class);
        // Tapping the dagger's equip cell with the sword in one hand puts it in the off hand,
        // shown as OH.
        click(row(items, "Dagger").findViewById(R.id.equip));
        click(row(items, "Arrow").findViewById(R.id.quantity));
        // Pressing 5 then = on the arrows' quantity ends at 20 + 5 = 25.
        keys(R.id.n5, R.id.equals);
        View spells = tab(SpellsFragment.class);
        // With all four level 1 slots full, the cell offers only Spend, and one spend leaves 3 of
        // 4.
        click(spells.findViewById(R.id.slots_1));
        option("Spend");
        // Tapping the note's header toggles it; the reloaded note must not be expanded.
        click(row(tab(NotesFragment.class), "Journal").findViewById(R.id.header));
        // the sheet shows what the code computed: dagger in the free off hand, 20+5 arrows, 3 of 4 slots
        assertEquals("OH", text(row(items, "Dagger"), R.id.equip));
        assertEquals("25", text(row(items, "Arrow"), R.id.quantity));
        assertEquals("slots 3/4", text(spells, R.id.slots_1));

        // leaveAndReopen waits on the save threads, so every value checked next was read from
        // disk.
        Character reopened = leaveAndReopen(pc);
        items = tab(ItemsFragment.class);
        assertEquals("OH", text(row(items, "Dagger"), R.id.equip));
        assertEquals("25", text(row(items, "Arrow"), R.id.quantity));
        assertEquals("slots 3/4", text(tab(SpellsFragment.class), R.id.slots_1));
        // The expanded flag of the first note survives the reload as false.
        assertFalse(reopened.notes.get(0).expanded);
    }

    @Test
    public void dragReordersInventoryAndCreaturesAndTheOrderIsSaved() throws Exception {
        Character pc = addCharacter();
        // Added to the in-memory character after it was saved, so the sheet lists two creatures:
        // Ash Wolf, then Goblin Scout.
        pc.monsters.add(new Monster(named(AppManager.getDataManager().monsters, "Goblin Scout")));
        openSheet();
        RecyclerView items = tab(ItemsFragment.class).findViewById(R.id.items_list);
        // From Longsword, Leather Armor, Dagger, Arrow, moving position 3 to 0 gives Arrow,
        // Longsword, Leather Armor, Dagger.
        drag(items, 3, 0);
        // Moving position 2 onto 3 swaps the last two rows, giving Arrow, Longsword, Dagger,
        // Leather Armor.
        drag(items, 2, 3);
        List<String> order = Arrays.asList("Arrow", "Longsword", "Dagger", "Leather Armor");
        assertEquals(order, names(pc.items));
        assertEquals(order, rowNames(items));
        RecyclerView creatures = tab(CharacterProfileFragment.class).findViewById(R.id.creatures_list);
        // Moving the second creature to the top gives Goblin Scout, Ash Wolf.
        drag(creatures, 1, 0);
        List<String> companions = Arrays.asList("Goblin Scout", "Ash Wolf");
        assertEquals(companions, names(pc.monsters));
        assertEquals(companions, rowNames(creatures));

        Character reopened = leaveAndReopen(pc);
        // The model, the item rows and the creature rows must all keep the dragged order after the
        // reload.
        assertEquals(order, names(reopened.items));
        assertEquals(order, rowNames(tab(ItemsFragment.class).findViewById(R.id.items_list)));
        assertEquals(companions, rowNames(tab(CharacterProfileFragment.class).findViewById(R.id.creatures_list)));
    }

    @Test
    public void notePictureOpensItsSavedFileInTheWebPage() throws Exception {
        Character pc = addCharacter();
        Picture picture = new Picture();   // as the note editor keeps a picked picture
        // A 6 by 4 bitmap; the width of 6 is checked again after the file is decoded.
        picture.bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        picture.isNew = true;
        picture.dirty = true;
        pc.notes.get(0).entries.add(picture);
        // With isNew and dirty set, the save writes the bitmap to its own png file and gives the
        // picture an id above zero.
        AppManager.getDataManager().save(true);
        // The file name is saveImage followed by the picture id and .png.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveImage" + picture.id + ".png");
        // The file name is the assertion message, so a failure shows which file was missing.
        assertTrue(file.getName(), picture.id > 0 && file.exists());
        picture.clear();   // the sheet then draws it from that file
        openSheet();
        RecyclerView strip = row(tab(NotesFragment.class), "Journal").findViewById(R.id.pictures_list);
        assertEquals(1, strip.getAdapter().getItemCount());
        // Tapping the note's only picture starts WebActivity rather than a popup.
        click(strip.getChildAt(0));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The page is checked by the URL its WebView last loaded, a file Uri whose path must be
        // the saved png.
        Uri loaded = Uri.parse(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("file", loaded.getScheme());
        assertEquals(file.getPath(), loaded.getPath());
        // Decoding the loaded path back to a 6-pixel-wide bitmap shows the page points at the very
        // file the save wrote.
        assertEquals(6, BitmapFactory.decodeFile(loaded.getPath()).getWidth());
    }

    @Test
    public void attacksRollDamageCritAdvantageAndEquip() throws Exception {
        Character pc = addCharacter();
        openSheet();
        View attacks = tab(CharacterProfileFragment.class).findViewById(R.id.attacks_list);
        View longsword = row(attacks, "Longsword");
        // A tap rolls at once: the popup title names the weapon and the roll, and one d20 lands
        // between 1 and 20.
        click(longsword.findViewById(R.id.attack));
        assertEquals("Longsword Attack", text(popup(), R.id.title));
        int d20 = Integer.parseInt(text(popup(), R.id.result_value));
        // The roll is random, so only its range is checked: 1 to 20 here, and 1 to 8 for the 1d8
        // damage.
        assertTrue(d20 >= 1 && d20 <= 20);
        click(longsword.findViewById(R.id.damage));
        assertEquals("Longsword Damage", text(popup(), R.id.title));
        int damage = Integer.parseInt(text(popup(), R.id.result_value));
        assertTrue(damage >= 1 && damage <= 8);
        // A long press on the damage cell opens an options list instead of rolling.
        longPress(longsword.findViewById(R.id.damage));
        option("Crit Damage");
        assertEquals("Longsword Crit", text(popup(), R.id.title));
        // The crit formula doubles the dice count of the 1d8 slashing damage the row shows.
        assertEquals("2d8 slashing", text(popup(), R.id.formula));
        // The long press on the attack cell offers Advantage, which rolls two d20s and keeps the
        // higher.
        longPress(longsword.findViewById(R.id.attack));
        option("Advantage");
        String details = text(popup(), R.id.result_details);   // a kept 20 or 1 shows its verdict instead
        assertTrue(details, details.contains(" vs ") || details.equals("CRITICAL HIT!") || details.equals("AUTOMATIC MISS"));
        assertEquals("HIGH", text(popup(), R.id.right_detail_label));
        // The HIGH value on the right must equal the kept result.
        assertEquals(text(popup(), R.id.right_detail_value), text(popup(), R.id.result_value));
        // the weapon's name offers its hands; unequipped, the sheet falls back to an unarmed strike
        longPress(longsword.findViewById(R.id.name));
        option("Unequip");
        // Unequip sets the slot in the model; with no weapon in hand the attack list shows Unarmed
        // Strike.
        assertEquals(Item.Slot.UNEQUIPPED, itemNamed(pc.items, "Longsword").slot);
        assertShows(attacks, "Unarmed Strike");
        // The attacks header's right button opens the attack editor for a new attack.
        click(((HeaderView) tab(CharacterProfileFragment.class).findViewById(R.id.header_attacks)).rightButton);
        nextEditor(EditAttackActivity.class, 1000);
    }

    @Test
    public void attacksRollWithDisadvantageFromExhaustionThree() throws Exception {
        Character pc = addCharacter();
        // Set on the in-memory character after the save and before the sheet opens.
        pc.exhaustion = 3;
        openSheet();
        View longsword = row(tab(CharacterProfileFragment.class).findViewById(R.id.attacks_list), "Longsword");
        // At this exhaustion level the attack row shows its arrow marker.
        assertEquals(View.VISIBLE, longsword.findViewById(R.id.arrow).getVisibility());
        click(longsword.findViewById(R.id.attack));
        // A plain tap already rolls with disadvantage: the LOW value on the left equals the
        // result.
        assertEquals("LOW", text(popup(), R.id.left_detail_label));
        assertEquals(text(popup(), R.id.left_detail_value), text(popup(), R.id.result_value));
        // the long press then offers the plain roll in place of disadvantage
        longPress(longsword.findViewById(R.id.attack));
        // Since disadvantage is now the default roll, the long press offers exactly Advantage and
        // Normal, in that order.
        assertEquals(Arrays.asList("Advantage", "Normal"), options());
    }

    @Test
    public void companionHitPointsDetailAndAdd() throws Exception {
        Character pc = addCharacter();
        openSheet();
        View profile = tab(CharacterProfileFragment.class);
        View wolf = row(profile.findViewById(R.id.creatures_list), "Ash Wolf");
        // Tapping the HP section opens the calculator on the wolf's hit points.
        click(wolf.findViewById(R.id.hp_section));
        // Pressing 5 then the damage key takes 5 from 13, leaving 8 in the model and HP 8/13 on
        // the row.
        keys(R.id.n5, R.id.damage);
        assertEquals(8, (int) pc.monsters.get(0).hpCurrent);
        // The row is looked up again because the list redraws after the change.
        assertEquals("HP 8/13", text(row(profile.findViewById(R.id.creatures_list), "Ash Wolf"), R.id.select_hp));
        // Tapping the row itself opens the creature's details in the sheet's own popup layout, not
        // a PopupWindow.
        click(row(profile.findViewById(R.id.creatures_list), "Ash Wolf"));
        View detail = main.findViewById(R.id.popup_content);
        assertEquals(View.VISIBLE, main.findViewById(R.id.popup_layout).getVisibility());
        assertShows(detail, "Ash Wolf", "Hit Points 8/13", "Traits", "Actions");
        // Back closes that popup layout first; the sheet stays open.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.popup_layout).getVisibility());
        // Not finishing shows the back press went to the popup.
        assertFalse(main.isFinishing());
        click(((HeaderView) profile.findViewById(R.id.header_creatures)).rightButton);
        nextEditor(SelectMonsterCategoryActivity.class, 1060);
    }

    @Test
    public void inventoryMovesIntoContainerDropsAndCountsLoad() throws Exception {
        Character pc = addCharacter();
        openSheet();
        View items = tab(ItemsFragment.class);
        Container pack = pc.itemGroups.get(0);
        // a long press on the slot cell moves one of the two daggers into the pack, and equips nothing
        longPress(row(items.findViewById(R.id.items_list), "Dagger").findViewById(R.id.equip));
        // The move option names the target pack and opens a count popup.
        option("Move to Traveler's Pack");
        // After one decrease the move takes a single dagger, leaving one loose and one in the
        // pack, both unequipped.
        click(popup().findViewById(R.id.decrease));
        click(popup().findViewById(R.id.button_move));
        assertEquals(1, (int) itemNamed(pc.items, "Dagger").quantity);
        assertEquals(Item.Slot.UNEQUIPPED, itemNamed(pc.items, "Dagger").slot);
        assertEquals(1, (int) itemNamed(pack.items, "Dagger").quantity);
        assertShows(row(items.findViewById(R.id.containers_list), "Traveler's Pack"), "Dagger");
        // a single one goes back at once and joins the loose stack of the same name
        longPress(row(items.findViewById(R.id.containers_list), "Dagger").findViewById(R.id.equip));
        option("Take from Traveler's Pack");
        // Taking the lone dagger back merges it into the loose stack, 1 + 1 = 2, and removes its
        // pack entry.
        assertEquals(2, (int) itemNamed(pc.items, "Dagger").quantity);
        assertNull(itemNamed(pack.items, "Dagger"));
        // a long press on the quantity deletes, after asking
        longPress(row(items.findViewById(R.id.items_list), "Arrow").findViewById(R.id.quantity));
        option("Delete Arrow");
        // In this dialog the negative button is the one that deletes, as the missing arrows
        // afterward show.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(itemNamed(pc.items, "Arrow"));
        // 41 lbs. less the twenty arrows gives 40.
        assertEquals("40 lbs.", ((LabeledBoxView) items.findViewById(R.id.load)).value.getText().toString());
        // a pack put down no longer counts: 5 + 10 torches + 10 rope
        longPress(row(items.findViewById(R.id.containers_list), "Traveler's Pack").findViewById(R.id.header_layout));
        option("Put Down");
        assertFalse(pack.carried);
        // 40 lbs. less the 25 the pack held gives 15.
        assertEquals("15 lbs.", ((LabeledBoxView) items.findViewById(R.id.load)).value.getText().toString());
        click(((HeaderView) items.findViewById(R.id.header_items)).leftButton);
        // The items header's left button opens the item category picker.
        nextEditor(SelectItemCategoryActivity.class, 1050);
    }

    @Test
    public void equipCellFollowsTheHandRulesAndAnEmptyStackOffersDelete() throws Exception {
        Character pc = addCharacter();
        openSheet();
        View items = tab(ItemsFragment.class);
        // one hand with the off hand free becomes two hands, then unequipped
        click(row(items, "Longsword").findViewById(R.id.equip));
        // With the off hand free, a tap on a one-handed sword moves it to two hands.
        assertEquals(Item.Slot.TWO_HAND, itemNamed(pc.items, "Longsword").slot);
        // a weapon in two hands gives way to the next weapon, which takes the main hand
        click(row(items, "Dagger").findViewById(R.id.equip));
        assertEquals(Item.Slot.UNEQUIPPED, itemNamed(pc.items, "Longsword").slot);
        assertEquals(Item.Slot.ONE_HAND, itemNamed(pc.items, "Dagger").slot);
        // With the dagger in the main hand, the sword now goes to the off hand and, on the next
        // tap, comes off.
        click(row(items, "Longsword").findViewById(R.id.equip));
        assertEquals(Item.Slot.OFF_HAND, itemNamed(pc.items, "Longsword").slot);
        click(row(items, "Longsword").findViewById(R.id.equip));
        assertEquals(Item.Slot.UNEQUIPPED, itemNamed(pc.items, "Longsword").slot);
        // gear is just equipped; armor comes off
        click(row(items, "Arrow").findViewById(R.id.equip));
        // Gear that is not a weapon or armor shows E once equipped.
        assertEquals("E", text(row(items, "Arrow"), R.id.equip));
        click(row(items, "Leather Armor").findViewById(R.id.equip));
        assertEquals(Item.Slot.UNEQUIPPED, itemNamed(pc.items, "Leather Armor").slot);
        // counting a stack down to nothing asks whether to delete it
        click(row(items, "Dagger").findViewById(R.id.quantity));
        // Erasing twice, typing 0 and pressing = sets the daggers' count to zero, which opens the
        // delete dialog.
        keys(R.id.del, R.id.del, R.id.n0, R.id.equals);
        // The negative button confirms the delete here too, so the daggers are gone from the
        // model.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(itemNamed(pc.items, "Dagger"));
    }

    @Test
    public void spellsRollPrepareFilterAndConcentrate() throws Exception {
        Character pc = addCharacter();
        openSheet();
        View spells = tab(SpellsFragment.class);
        click(((LabeledBoxView) row(spells, "Wizard Spells").findViewById(R.id.attack_bonus)).value);
        assertEquals("Spell Attack Bonus", text(popup(), R.id.title));
        // Tapping the header's attack bonus opens a roll whose formula adds the +5 the header
        // shows.
        assertEquals("1d20 + 5", text(popup(), R.id.formula));
        // slots offer Spend when full, Regain when empty, both between
        click(spells.findViewById(R.id.slots_2));
        // Each full level-2 slot offers only Spend; after two spends the cell shows 0/2 and offers
        // only Regain.
        assertEquals(Arrays.asList("Spend"), options());
        option("Spend");
        click(spells.findViewById(R.id.slots_2));
        option("Spend");
        assertEquals("slots 0/2", text(spells, R.id.slots_2));
        click(spells.findViewById(R.id.slots_2));
        assertEquals(Arrays.asList("Regain"), options());
        option("Regain");
        click(spells.findViewById(R.id.slots_2));
        assertEquals(Arrays.asList("Regain", "Spend"), options());
        // slotsCurrent is indexed by spell level, so index 2 holds 2 − 2 + 1 = 1 after two spends
        // and one regain.
        assertEquals(1, (int) pc.slotsCurrent[2]);
        // The prepared cell toggles the spell's prepared flag in the model.
        click(row(spells, "Magic Missile").findViewById(R.id.prepared));
        assertTrue(spellNamed(pc, "Magic Missile").prepared);
        // A long press on the spell row offers Concentrate, which marks the spell and names it on
        // the profile tab.
        longPress(row(spells, "Detect Magic").findViewById(R.id.layout));
        option("Concentrate");
        assertTrue(spellNamed(pc, "Detect Magic").concentrating);
        assertEquals("Detect Magic", text(tab(CharacterProfileFragment.class), R.id.concentration_spell));
        // the filter keeps cantrips and prepared spells
        click(((HeaderView) row(spells, "Wizard Spells").findViewById(R.id.header)).leftButton);
        // The header's left button turns on the class filter; afterward the cantrip Fire Bolt and
        // the prepared Magic Missile stay listed while Detect Magic is hidden.
        assertTrue(pc.classes.get(0).filter);
        List<String> listed = shown(spells);
        assertTrue(listed.containsAll(Arrays.asList("Fire Bolt", "Magic Missile")));
        assertFalse(listed.contains("Detect Magic"));
        click(((HeaderView) row(spells, "Wizard Spells").findViewById(R.id.header)).rightButton);
        // The header's right button opens the spell picker and sets AppManager.spellSource to this
        // class.
        nextEditor(SelectSpellClassActivity.class, 1090);
        assertEquals(pc.classes.get(0), AppManager.spellSource);
    }

    @Test
    public void notesFeatsAndTraitsOpenTheirEditorsAndDetails() throws Exception {
        Character pc = addCharacter();
        openSheet();
        View notes = tab(NotesFragment.class);
        // Tapping a note's body opens the note editor with AppManager.note pointing at that note.
        click(row(notes, "Journal").findViewById(R.id.body));
        Intent edit = nextEditor(EditNoteActivity.class, 1071);
        assertEquals(pc.notes.get(0), AppManager.note);
        // The editor is built from the recorded intent, edited and backed out of, which finishes
        // it with a result code.
        Activity editor = Robolectric.buildActivity(EditNoteActivity.class, edit).setup().get();
        ((com.belvatix.fightclub5.common.EditBoxText) editor.findViewById(R.id.input_body)).text.setText("Paid the harbormaster.");
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // The editor's result is handed back to the sheet by hand; the sheet then shows the edited
        // text, and the model holds it.
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        settle();
        assertEquals("Paid the harbormaster.", pc.notes.get(0).text);
        assertShows(notes, "Paid the harbormaster.");
        click(row(notes, "Alert").findViewById(R.id.body));
        // A feat opens the feat editor, titled by its TITLE extra.
        assertEquals("Feat", nextEditor(EditFeatActivity.class, 1041).getStringExtra("TITLE"));
        click(((HeaderView) notes.findViewById(R.id.header_race)).rightButton);
        // The race header's right button shows the appearance content in the sheet's popup layout;
        // back closes it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_appearance).getVisibility());
        main.onBackPressed();
        click(((HeaderView) notes.findViewById(R.id.header_notes)).rightButton);
        // The notes header's right button starts the note editor with the CREATE extra set.
        assertTrue(nextEditor(EditNoteActivity.class, 1070).getBooleanExtra("CREATE", false));
    }

    @Test
    public void entryPopupEquipsCountsDeletesAndEdits() throws Exception {
        Character pc = addCharacter();
        openSheet();
        View items = tab(ItemsFragment.class);
        Item dagger = itemNamed(pc.items, "Dagger");
        click(row(items, "Dagger").findViewById(R.id.layout));
        View detail = main.findViewById(R.id.content_item);
        // Tapping the item row opens its detail content, which shows the slot and the count of 2.
        assertShows(detail, "Dagger", "Slot: Unequipped", "Quantity: 2");
        click(detail.findViewById(R.id.slot));
        option("Equip in off hand");
        assertEquals(Item.Slot.OFF_HAND, dagger.slot);
        assertEquals("OH", text(row(items, "Dagger"), R.id.equip));
        click(detail.findViewById(R.id.quantity));
        // Pressing 1 then = on the popup's quantity ends at 2 + 1 = 3.
        keys(R.id.n1, R.id.equals);
        assertEquals(3, (int) dagger.quantity);
        click(main.findViewById(R.id.button_edit));
        nextEditor(EditItemActivity.class, 1051);
        // The edit button opens the item editor with AppManager.item pointing at this very dagger.
        assertEquals(dagger, AppManager.item);
        main.onBackPressed();
        // a spell's rolls roll from its popup
        click(row(tab(SpellsFragment.class), "Magic Missile").findViewById(R.id.layout));
        View spell = main.findViewById(R.id.content_spell);
        assertShows(spell, "Magic Missile", "Casting Time: 1 action");
        // The first roll in the spell's rolls list opens a Dice Roll popup.
        click(((RecyclerView) spell.findViewById(R.id.rolls_list)).getChildAt(0));
        assertEquals("Dice Roll", text(popup(), R.id.title));
        main.onBackPressed();
        // a creature's popup rolls its abilities and offers Delete
        click(row(tab(CharacterProfileFragment.class).findViewById(R.id.creatures_list), "Ash Wolf"));
        click(main.findViewById(R.id.content_monster).findViewById(R.id.ability_dex));
        assertEquals("Dexterity Modifier", text(popup(), R.id.title));
        // The wolf's Dexterity check adds its modifier of +2 to a d20.
        assertEquals("1d20 + 2", text(popup(), R.id.formula));
        click(main.findViewById(R.id.button_options));
        option("Delete");
        // Confirming the delete empties the creature list and closes the popup layout.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pc.monsters.isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.popup_layout).getVisibility());
    }

    @Test
    public void menuRestsAndSharesAFileTheEditorLoads() throws Exception {
        Character pc = addCharacter();
        // Lowered after the save so the rests have something to restore.
        pc.hpCurrent = 4;
        pc.exhaustion = 2;
        pc.classes.get(0).currentHitDice = 0;
        openSheet();
        click(tab(SpellsFragment.class).findViewById(R.id.slots_1));
        option("Spend");
        // shortRest as the model writes it: full hit points, one exhaustion level, half the level in hit dice, every slot
        menuItem("Short Rest");
        assertEquals(17, (int) pc.hpCurrent);
        assertEquals(1, (int) pc.exhaustion);
        // Half of level 3 rounded down gives 1 hit die back.
        assertEquals(1, (int) pc.classes.get(0).currentHitDice);
        assertEquals("slots 4/4", text(tab(SpellsFragment.class), R.id.slots_1));
        menuItem("Long Rest");
        assertEquals(0, (int) pc.exhaustion);
        // A long rest restores all 3 hit dice and takes the last exhaustion level away, 1 to 0.
        assertEquals(3, (int) pc.classes.get(0).currentHitDice);
        menuItem("Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share wraps an ACTION_SEND carrying a file stream inside a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared copy lives at xml/FC5 Character.xml in the cache dir; importing it back must
        // give the same name, item count and single creature.
        File shared = new File(new File(main.getCacheDir(), "xml"), "FC5 Character.xml");
        Character loaded = AppManager.getDataManager().importCharacter(Uri.fromFile(shared));
        assertNotNull("the shared file does not load", loaded);
        assertEquals("Vex", loaded.name);
        assertEquals(pc.items.size(), loaded.items.size());
        assertEquals(1, loaded.monsters.size());
    }

    @Test
    public void menuExportsTheGameMasterFileAsPcOrNpc() throws Exception {
        addCharacter();
        openSheet();
        // Both kinds run in one test: the XML element and the end tag change with the kind, while
        // the label stays the character's name.
        for (String kind : new String[]{"pc", "npc"}) {
            menuItem(kind.equals("pc") ? "Export PC" : "Export NPC");
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            String file;
            // The file is read through the content resolver from the chooser's stream Uri, as a
            // receiving app would read it.
            try (InputStream in = main.getContentResolver().openInputStream(uri)) {
                file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The header, the characters element with version 5 and the first lines are compared
            // exactly, tabs and newlines included.
            assertTrue(file, file.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<characters version=\"5\">\n\t<"
                    + kind + ">\n\t\t<label>Vex</label>\n"));
            assertTrue(file, file.endsWith("\t</" + kind + ">\n</characters>\n"));
        }
    }

    @Test
    public void menuSendsTheSummaryAsText() throws Exception {
        addCharacter();
        openSheet();
        menuItem("Share Summary");
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The summary opens with the name on its own line, carries the hit points and contains no
        // <b> tags.
        assertTrue(text, text.startsWith("Vex\n") && text.contains("Hit Points 17/17") && !text.contains("<b>"));
    }
}

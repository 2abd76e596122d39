/*
 * Robolectric tests for the launcher screen (MenuActivity) and the SaveManager data behind it:
 * character loading at start, saving, list display, search, reordering, creation, copying,
 * deletion, update notices, backups and recovery of deleted characters. Each test first writes XML
 * save files into the app's private files folder with the pc/saved/write helpers, then calls
 * processStart to imitate a fresh process that loads them, and only then calls launch. The
 * context, controller and menu fields are shared by the helpers; controller and menu stay null
 * until launch runs. The main looper is paused, so helpers call idle after every click to run the
 * work it posts.
 */
package com.belvatix.fightclub5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.dice.TouchActionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Character list, saving/loading, backups and recovery, driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class CharacterListTest {
    /**
     * The application set in setUp; write, file and read all work in its private files folder.
     */
    private Context context;
    /**
     * Set by launch; tests drive the menu's lifecycle through it, so it must not be used before
     * launch.
     */
    private ActivityController<MenuActivity> controller;
    /**
     * The launched activity that list, card, menuItem and nextStarted look into.
     */
    private MenuActivity menu;

    /**
     * Runs before each test, ahead of any file writing or processStart.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The app's AsyncTasks (backup export/import) run their background step in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps the folders of the first test's app in a static cache; this test's app has its own
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, hence setAccessible; get(null) works because it is static.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    // ---- data as the app stores it ----

    /** A character element as Character.toXml writes it. */
    private static String pc(int uid, String name, String race, String cls, int level, String background, String more) {
        // The character's own uid comes before the extra text in more, so saved finds it first
        // even when more carries an imageData uid. A null background leaves out the background
        // element, as the unfinished Draft character needs. Example: pc(1002, "Borin", "Dwarf",
        // "Fighter", 2, "Soldier", "") gives version, uid 1002, name, race Dwarf, background
        // Soldier and class Fighter level 2.
        return "<character><version>37</version><uid>" + uid + "</uid><name>" + name + "</name>" + more
                + "<race><name>" + race + "</name></race>"
                + (background == null ? "" : "<background><name>" + background + "</name></background>")
                + "<class><name>" + cls + "</name><level>" + level + "</level></class></character>";
    }

    /**
     * MODE_PRIVATE replaces any earlier file of that name; try-with-resources closes the stream so
     * the bytes are on disk before the app reads them.
     */
    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the whole file as UTF-8, the encoding write uses.
     */
    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The same folder openFileOutput writes into, so write and file name the same files.
     */
    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    /** Writes saveCharacter<uid>.xml for each character and saveData.xml listing them in order, as SaveManager.saveAll does. */
    private void saved(int version, String... characters) throws Exception {
        // The index file starts with the same header each character file gets.
        StringBuilder index = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
        for (String c : characters) {
            // Takes the text between the first <uid> and </uid>; 5 skips the length of "<uid>".
            // For pc(1001, ...) this yields "1001", so the file is saveCharacter1001.xml.
            String uid = c.substring(c.indexOf("<uid>") + 5, c.indexOf("</uid>"));
            // Each character file holds its one element inside a data root.
            write("saveCharacter" + uid + ".xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n" + c + "</data>");
            // The index lists only uids, in the order given, and that order is the list order
            // after loading.
            index.append("<character><uid>").append(uid).append("</uid></character>");
        }
        // Passing an older version, as the update test does with 32, makes the load take its
        // upgrade path.
        write("saveData.xml", index + "<version>" + version + "</version><uid>1020</uid></data>");
    }

    /** A process start: the statics start over and AppManager.init loads what is on disk. */
    private static void processStart() {
        // These statics outlive one init call in the same JVM, so they are reset here to look like
        // a new process before init reads the disk.
        SaveManager.dataVersion = 0;
        SaveManager.nextId = 1000;
        // init reads saveData.xml, each listed character file and the stored compendium when
        // present.
        AppManager.getInstance().init();
    }

    private static SaveManager data() {
        // Returns the data manager built by the last processStart.
        return AppManager.getDataManager();
    }

    /**
     * Keeps list order, so toString gives strings such as "[Aria, Borin]" for order checks.
     */
    private static ArrayList<String> names(ArrayList<Character> list) {
        ArrayList<String> names = new ArrayList<>();
        for (Character c : list) names.add(c.name);
        return names;
    }

    /** Two finished characters (Aria with a stored portrait) and the app restarted on them. */
    private void twoCharacters() throws Exception {
        // 40 pixels wide, so later width checks tell Aria's portrait apart from Borin's 20-pixel
        // one.
        Bitmap portrait = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The image file's number matches the imageData uid 1003 in Aria's extra text; the load
        // links them, as the resources.id and width checks show.
        try (FileOutputStream out = context.openFileOutput("saveImage1003.png", Context.MODE_PRIVATE)) {
            portrait.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Borin has no imageData, so his card shows no portrait.
        saved(37,
                pc(1001, "Aria", "Elf", "Wizard", 3, "Sage", "<keywords>archer</keywords><imageData><uid>1003</uid></imageData>"),
                pc(1002, "Borin", "Dwarf", "Fighter", 2, "Soldier", ""));
        processStart();
    }

    // ---- the launcher screen ----

    private MenuActivity launch() throws Exception {
        // Takes the manifest's launcher intent and checks it names MenuActivity, so the tests
        // start the screen the way the launcher does.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, resume and makes the window visible.
        controller = Robolectric.buildActivity(MenuActivity.class, launch).setup();
        menu = controller.get();
        // Lets dialogs or popups posted during resume appear before the test looks for them.
        idle();
        return menu;
    }

    private static void idle() {
        // In paused looper mode posted tasks run only when the looper is idled; without this,
        // clicks would have no visible effect yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return menu.findViewById(R.id.characters_grid);
    }

    private View card(int position) {
        // RecyclerView binds rows only during layout, so each call measures and lays out a 1080 by
        // 1920 area first.
        RecyclerView rv = list();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition gives null for a position not laid out, so a card past
        // the laid-out area would fail here.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String cardText(int position, int id) {
        return ((TextView) card(position).findViewById(id)).getText().toString();
    }

    private ArrayList<String> shownNames() {
        ArrayList<String> shown = new ArrayList<>();
        // Uses the adapter's count, which follows the search filter, so this gives the names on
        // screen rather than data().characters.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) shown.add(cardText(i, R.id.text));
        return shown;
    }

    /** Picks a row of the options popup most recently shown (card menu, recover menu). */
    private void choose(String label) {
        // The popup must still be showing, so a stale closed popup fails at once instead of giving
        // wrong rows.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView rows = popup.getContentView().findViewById(R.id.list);
        // AT_MOST lets the rows take their own size; the layout call creates the row views that
        // the loop below scans.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 800, 1200);
        // Only laid-out children are checked, and the label must match the row text exactly.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                row.performClick();
                // Runs what the click posts, such as a dialog or a started activity, before
                // returning.
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    private static Dialog dialog() {
        // This may be a dismissed dialog; press checks isShowing before clicking.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    /** All texts of the latest dialog (title, message, buttons). */
    private static String dialogText() {
        ArrayList<String> texts = new ArrayList<>();
        // Walks the whole window so the title, message and button texts all go into one string.
        collect(dialog().getWindow().getDecorView(), texts);
        // Joined with a bar; tests check with contains, so the order of texts does not matter.
        return String.join("|", texts);
    }

    private static void collect(View v, ArrayList<String> out) {
        // Hidden subtrees are skipped, so buttons a dialog does not show are left out.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static void press(int which) {
        Dialog d = dialog();
        assertTrue(d.isShowing());
        // The app shows both platform and AppCompat alert dialogs, so the cast follows the
        // dialog's class; which is one of the DialogInterface BUTTON constants.
        View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        button.performClick();
        idle();
    }

    private void menuItem(int id) {
        // Clicks an options menu item through the shadow, as a toolbar tap would.
        shadowOf(menu).clickMenuItem(id);
        idle();
    }

    private ShadowActivity.IntentForResult nextStarted(Activity from) {
        // Takes and removes the next activity started for a result; null means nothing was
        // started, which the premium checks rely on.
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** The child screen finishes: the menu comes back to the front and gets its result. */
    private void returnTo(Intent started, int resultCode, Intent data) {
        // The menu goes to the back and returns as it would behind a child screen; the result is
        // delivered before resume, in the platform's order.
        controller.pause().stop().restart();
        shadowOf(menu).receiveResult(started, resultCode, data);
        controller.resume();
        idle();
    }

    /** The Play store answers that the premium upgrade was bought (the user chose Upgrade in the premium dialog). */
    private static void storeCompletesPurchase() throws Exception {
        // Fails unless the premium offer is the latest dialog; its positive button is Upgrade.
        assertTrue(dialogText().contains("Premium Version"));
        press(DialogInterface.BUTTON_POSITIVE);
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.0001\",\"packageName\":\"com.belvatix.fc5\",\"productId\":\"fc5_premium\","
                + "\"purchaseTime\":1600000000000,\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
        // Response code 0 is the billing library's OK code; the purchase goes straight to
        // AppManager as the store's callback would deliver it.
        AppManager.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        idle();
        assertTrue(dialogText().contains("Upgrade Complete"));
        // After this, actions that need premium go ahead in the rest of the test.
        assertTrue(AppManager.isKeyValid());
    }

    /** Waits for a background save (save(false)) to reach the disk. */
    private void awaitFile(String name, String expected, boolean contains) throws Exception {
        // save(false) writes on another thread, so this polls up to 100 times at 50 ms until the
        // file's match for expected equals contains.
        for (int i = 0; i < 100; i++) {
            if (file(name).exists() && read(file(name)).contains(expected) == contains) break;
            Thread.sleep(50);
        }
        // A short extra wait lets the write finish after the first matching read; idle then runs
        // any callbacks it posted.
        Thread.sleep(100);
        idle();
        // Fails if the deadline passed without the expected state.
        assertEquals(contains, read(file(name)).contains(expected));
    }

    // ---- first run ----

    @Test
    public void firstRunLoadsTheBundledCompendiumAndSavesIt() throws Exception {
        // With no save files, the load falls back on the data bundled with the app and starts with
        // no characters.
        processStart();
        assertEquals(37, SaveManager.dataVersion);
        assertTrue(data().characters.isEmpty());
        assertNotNull(data().findRace("Dwarf"));
        assertNotNull(data().findClassByName("Wizard"));
        assertFalse(data().backgrounds.isEmpty() || data().feats.isEmpty() || data().items.isEmpty()
                || data().spells.isEmpty() || data().monsters.isEmpty());
        int spells = data().spells.size(), monsters = data().monsters.size();

        // The saved compendium must reload with the same spell and monster counts after a restart.
        data().save(true);
        assertTrue(file("saveCompendium.xml").exists());
        processStart();
        assertEquals(spells, data().spells.size());
        assertEquals(monsters, data().monsters.size());
    }

    // ---- load at start and save ----

    @Test
    public void savedCharactersLoadAtStartAndSaveWritesThemBack() throws Exception {
        // A stored compendium with only Halfling; finding Halfling after the load shows the stored
        // file is read.
        write("saveCompendium.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n<version>37</version><race><name>Halfling</name></race></data>");
        twoCharacters();
        assertEquals(37, SaveManager.dataVersion);
        assertEquals("[Aria, Borin]", names(data().characters).toString());
        Character aria = data().characters.get(0);
        assertEquals("archer", aria.keywords);
        // The imageData uid links Aria to saveImage1003.png.
        assertEquals(1003, aria.resources.id);
        assertEquals(40, aria.getPortrait().getWidth());
        assertNotNull(data().findRace("Halfling"));

        // Borin gets hit and a new portrait; the app saves
        Character borin = data().characters.get(1);
        // Hit points and flags are set as the app would set them after edits and a new portrait.
        borin.hpCurrent = 7;
        borin.recalculated = true;
        borin.resources.bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        borin.resources.path = null;
        borin.resources.isNew = true;
        // With no path and the new and dirty flags set, save writes a fresh image file for Borin.
        borin.resources.dirty = true;
        data().save(true);
        int picture = borin.resources.id;
        // The new picture gets an id greater than Aria's 1003.
        assertTrue(picture > 1003);
        assertTrue(file("saveImage" + picture + ".png").exists());
        // The index keeps the uids in list order.
        assertTrue(read(file("saveData.xml")).contains("<character><uid>1001</uid></character><character><uid>1002</uid></character>"));

        processStart();
        borin = data().findCharacter(1002);
        // After a restart Borin keeps 7 hit points and the 20-pixel portrait, while Aria keeps
        // hers.
        assertEquals(Integer.valueOf(7), borin.hpCurrent);
        assertEquals(20, borin.getPortrait().getWidth());
        assertEquals(40, data().findCharacter(1001).getPortrait().getWidth());
    }


    @Test
    public void listShowsPortraitNameAndFullName() throws Exception {
        twoCharacters();
        launch();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Aria", cardText(0, R.id.text));
        // The detail line is race, class and level, for example "Elf Wizard 3".
        assertEquals("Elf Wizard 3", cardText(0, R.id.detail));
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.image).getVisibility());
        assertEquals("Borin", cardText(1, R.id.text));
        assertEquals("Dwarf Fighter 2", cardText(1, R.id.detail));
        // Borin has no portrait, so his image view is GONE.
        assertEquals(View.GONE, card(1).findViewById(R.id.image).getVisibility());
    }


    @Test
    public void searchFiltersOnNameRaceClassAndKeywords() throws Exception {
        twoCharacters();
        launch();
        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Matching ignores case: "ARCHER" finds Aria's keyword archer. Passing false filters on
        // text change without submitting.
        search.setQuery("ARCHER", false);
        assertEquals("[Aria]", shownNames().toString());
        search.setQuery("dwarf", false);
        assertEquals("[Borin]", shownNames().toString());
        search.setQuery("wizard", false);
        assertEquals("[Aria]", shownNames().toString());
        search.setQuery("nobody", false);
        assertEquals(0, list().getAdapter().getItemCount());
        // An empty query brings back the whole list.
        search.setQuery("", false);
        assertEquals("[Aria, Borin]", shownNames().toString());
    }


    @Test
    public void dragReordersTheListAndTheOrderIsSaved() throws Exception {
        twoCharacters();
        launch();
        // The list adapter also handles drag moves; onItemMove(0, 1) is the same as dragging the
        // first card onto the second.
        TouchActionListener drag = (TouchActionListener) list().getAdapter();
        assertTrue(drag.isLongPressDragEnabled());
        drag.onItemMove(0, 1);
        assertEquals("[Borin, Aria]", shownNames().toString());
        // The move reorders the stored list too, not only the screen.
        assertEquals("[Borin, Aria]", names(data().characters).toString());

        // no dragging while a search shows part of the list
        SearchView search = (SearchView) ((Toolbar) menu.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("aria", false);
        // With a filter showing part of the list, long-press dragging is off, since positions on
        // screen would not match the full list.
        assertFalse(drag.isLongPressDragEnabled());

        // The new order must survive a save and restart.
        data().save(true);
        processStart();
        assertEquals("[Borin, Aria]", names(data().characters).toString());
    }


    @Test
    public void addButtonCreatesFirstCharacterFreeThenNeedsPremium() throws Exception {
        // No save files, so the list is empty and the first character is free.
        processStart();
        launch();
        View add = menu.findViewById(R.id.button_add);
        // Adding creates a character and opens the builder with the CREATE extra and request 2000.
        add.performClick();
        ShadowActivity.IntentForResult builder = nextStarted(menu);
        assertEquals(CharacterBuilderActivity.class.getName(), builder.intent.getComponent().getClassName());
        assertTrue(builder.intent.getBooleanExtra("CREATE", false));
        assertEquals(2000, builder.requestCode);
        Character first = AppManager.character;
        // The new character is already in the list and still needs ability scores and hit points.
        assertTrue(first.needsAbilityScores && first.needsHitPoints);
        assertEquals(1, data().characters.size());
        first.name = "Cora";
        // A finished build (RESULT_OK) makes the menu open the sheet with request 2002.
        returnTo(builder.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult sheet = nextStarted(menu);
        assertEquals(MainActivity.class.getName(), sheet.intent.getComponent().getClassName());
        assertEquals(2002, sheet.requestCode);
        // Leaving the sheet keeps Cora.
        returnTo(sheet.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[Cora]", shownNames().toString());

        // a second character needs the premium version
        add.performClick();
        idle();
        // With one character and no premium, a second add starts nothing and shows the premium
        // offer instead.
        assertNull(nextStarted(menu));
        storeCompletesPurchase();
        add.performClick();
        builder = nextStarted(menu);
        assertEquals(CharacterBuilderActivity.class.getName(), builder.intent.getComponent().getClassName());
        assertEquals(2, data().characters.size());
        // leaving the builder drops the new character
        returnTo(builder.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[Cora]", names(data().characters).toString());
    }


    @Test
    public void tapOpensTheSheetOrResumesAnUnfinishedBuild() throws Exception {
        // Draft has no background, which the menu treats as an unfinished build.
        saved(37, pc(1001, "Aria", "Elf", "Wizard", 3, "Sage", ""), pc(1002, "Draft", "Gnome", "Bard", 1, null, ""));
        processStart();
        launch();
        card(0).performClick();
        ShadowActivity.IntentForResult sheet = nextStarted(menu);
        assertEquals(MainActivity.class.getName(), sheet.intent.getComponent().getClassName());
        // A finished character opens the sheet with the SLIDE extra and request 2002.
        assertTrue(sheet.intent.getBooleanExtra("SLIDE", false));
        assertEquals(2002, sheet.requestCode);
        // The same object, so edits on the sheet change the list entry directly.
        assertSame(data().characters.get(0), AppManager.character);

        // back from the sheet: the character is saved
        AppManager.character.hpCurrent = 4;
        returnTo(sheet.intent, Activity.RESULT_OK, null);
        // Returning from the sheet starts a background save, so the file is polled.
        awaitFile("saveCharacter1001.xml", "<hpCurrent>4</hpCurrent>", true);

        card(1).performClick();
        ShadowActivity.IntentForResult builder = nextStarted(menu);
        assertEquals(CharacterBuilderActivity.class.getName(), builder.intent.getComponent().getClassName());
        assertTrue(builder.intent.getBooleanExtra("CREATE", false));
        // An unfinished build reopens the builder with request 2001, not the 2000 used for a new
        // character.
        assertEquals(2001, builder.requestCode);
        assertEquals("Draft", AppManager.character.name);
    }



    @Test
    public void copyNeedsPremiumAndOpensTheEditorOnTheCopy() throws Exception {
        twoCharacters();
        launch();
        // The card's button opens the options popup.
        card(0).findViewById(R.id.button).performClick();
        choose("Copy");
        // Copy without premium starts nothing.
        assertNull(nextStarted(menu));
        storeCompletesPurchase();
        // Money is set here to check that the copy carries Aria's current values.
        data().characters.get(0).money = 12.5f;

        card(0).findViewById(R.id.button).performClick();
        choose("Copy");
        // With premium, Copy asks for confirmation first.
        assertTrue(dialogText().contains("create a copy"));
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult edit = nextStarted(menu);
        assertEquals(EditMainActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertTrue(edit.intent.getBooleanExtra("CREATE", false));
        assertEquals(2001, edit.requestCode);
        Character copy = AppManager.character;
        Character aria = data().characters.get(0);
        assertEquals(3, data().characters.size());
        assertEquals("Aria", copy.name);
        assertEquals("Wizard", copy.classes.get(0).name);
        // The copy has its own objects down to the class entries, so editing it cannot change
        // Aria.
        assertTrue(copy != aria && copy.classes.get(0) != aria.classes.get(0));
        // The copy gets a new nonzero uid, so its save file does not clash with Aria's.
        assertTrue(copy.uid != 0 && !copy.uid.equals(aria.uid));
        assertEquals(12.5f, copy.money, 0.001f);

        // cancelling the editor drops the copy
        returnTo(edit.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[Aria, Borin]", names(data().characters).toString());
    }


    @Test
    public void deleteRemovesTheCardButKeepsItsFile() throws Exception {
        twoCharacters();
        launch();
        card(0).findViewById(R.id.button).performClick();
        choose("Delete");
        // The positive button keeps the character; the list still has two cards.
        press(DialogInterface.BUTTON_POSITIVE); // Keep
        assertEquals(2, list().getAdapter().getItemCount());

        card(0).findViewById(R.id.button).performClick();
        choose("Delete");
        press(DialogInterface.BUTTON_NEGATIVE); // Delete
        assertEquals("[Borin]", shownNames().toString());
        assertEquals("[Borin]", names(data().characters).toString());
        // The index is rewritten in the background without Aria's uid.
        awaitFile("saveData.xml", "<uid>1001</uid>", false);
        // The character's own file stays on disk, which is what lets Recover list it.
        assertTrue(file("saveCharacter1001.xml").exists());
    }


    @Test
    public void updateNoticesUpgradeOldDataAndRefreshTheCompendium() throws Exception {
        // An older stored compendium: Warlock with no reset setting, a Dwarf with speed 99 and
        // marked, and a custom Homebrew race.
        write("saveCompendium.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n<version>32</version><class><name>Warlock</name></class>"
                + "<race><name>Dwarf</name><speed>99</speed><marked>1</marked></race><race><name>Homebrew</name></race></data>");
        // Data version 32, the character's version set to 0, and an old-style alignment number in
        // the background that the upgrade must convert.
        saved(32, pc(1001, "Aria", "Elf", "Wizard", 3, "Sage", "").replace("<version>37</version>", "<version>0</version>")
                .replace("<name>Sage</name>", "<name>Sage</name><alignment>4</alignment>"));
        processStart();
        // The load upgrades the data to version 37.
        assertEquals(37, SaveManager.dataVersion);
        assertEquals(Tracker.ResetType.SHORT_REST, data().findClassByName("Warlock").slotsReset);
        Character aria = data().characters.get(0);
        assertEquals("Neutral", aria.background.alignment);
        assertEquals(Integer.valueOf(37), aria.version);
        // The stored compendium has no monsters and the load adds none.
        assertTrue(data().monsters.isEmpty());

        launch();
        // The upgrade queues notices that show on launch: New Features first, then the bestiary
        // update.
        assertTrue(dialogText().contains("New Features"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText().contains("Compendium Bestiary Update"));
        press(DialogInterface.BUTTON_POSITIVE); // Update
        assertFalse(data().monsters.isEmpty());
        // Accepting the update adds the bundled monsters and marks the data for saving.
        assertTrue(data().dirty);

        // the compendium fixes notice merges the defaults over the stored entries
        AppManager.getInstance().queueUpdate(AppManager.NoticeType.COMPENDIUM_FIXES);
        // A queued notice shows on the next resume.
        controller.pause().resume();
        idle();
        assertTrue(dialogText().contains("Compendium Update"));
        press(DialogInterface.BUTTON_POSITIVE); // Update
        Race dwarf = data().findRace("Dwarf");
        // The merge takes the bundled speed but keeps the stored marked flag, keeps Homebrew and
        // adds missing races such as Elf.
        assertEquals(Integer.valueOf(25), dwarf.speed);
        assertTrue(dwarf.marked);
        assertNotNull(data().findRace("Homebrew"));
        assertNotNull(data().findRace("Elf"));

        // no notice left: the About popup shows once
        controller.pause().resume();
        idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(AppManager.hasUsesLeft("tip_gm5_release"));
    }


    /** Backup Data > Create; returns the shared file's address. */
    private Uri createBackup() {
        // The options menu's data item opens the Backup Data dialog; its positive button is
        // Create.
        menuItem(R.id.action_data);
        assertTrue(dialogText().contains("Backup Data"));
        press(DialogInterface.BUTTON_POSITIVE); // Create
        // setUp makes AsyncTasks run in place, so the share chooser has already started.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The backup file is shared as the stream of the SEND intent inside the chooser.
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void createBackupWritesCharactersAndCompendiumAndSharesTheFile() throws Exception {
        write("saveCompendium.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n<version>37</version><race><name>Halfling</name></race></data>");
        twoCharacters();
        launch();
        Uri uri = createBackup();
        // The address comes from the FileProvider named in the string resource and points at
        // xml/FightClub5.backup in the cache folder.
        assertEquals(context.getString(R.string.file_provider), uri.getAuthority());
        File backup = new File(new File(context.getCacheDir(), "xml"), "FightClub5.backup");
        assertTrue(uri.getPath().endsWith("FightClub5.backup"));
        String text = read(backup);
        // The backup is one XML document holding characters and compendium.
        assertTrue(text.startsWith("<?xml") && text.endsWith("</data>"));
        assertTrue(text.contains("<name>Aria</name>") && text.contains("<name>Borin</name>") && text.contains("<name>Halfling</name>"));
        assertTrue(text.contains("<encoded>")); // Aria's portrait travels with the backup
    }


    @Test
    public void loadBackupReplacesCharactersAndCompendium() throws Exception {
        write("saveCompendium.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n<version>37</version><race><name>Halfling</name></race></data>");
        twoCharacters();
        launch();
        createBackup();
        // the user keeps the shared backup elsewhere
        File stored = new File(context.getExternalFilesDir(null), "FightClub5.backup");
        Files.copy(new File(new File(context.getCacheDir(), "xml"), "FightClub5.backup").toPath(), stored.toPath());
        Uri backup = Uri.fromFile(stored);

        // later: Borin is deleted, the Halfling race removed, Aria renamed
        data().characters.remove(1);
        data().races.clear();
        data().characters.get(0).name = "Aria the Grey";
        data().save(true);
        // Removing the portrait file shows that the load rebuilds it from the backup's encoded
        // image.
        assertTrue(file("saveImage1003.png").delete());

        menuItem(R.id.action_data);
        // The negative button is Load; it opens a file picker with request 1000 wrapping
        // GET_CONTENT.
        press(DialogInterface.BUTTON_NEGATIVE); // Load
        ShadowActivity.IntentForResult pick = nextStarted(menu);
        assertEquals(1000, pick.requestCode);
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // The picker returns the backup's address as the result data.
        returnTo(pick.intent, Activity.RESULT_OK, new Intent().setData(backup));

        assertTrue(dialogText().contains("Load Complete"));
        assertEquals("[Aria, Borin]", shownNames().toString());
        assertNotNull(data().findRace("Halfling"));
        assertEquals(40, data().findCharacter(1001).getPortrait().getWidth());
        // After the load, both characters are written back to disk.
        assertTrue(read(file("saveData.xml")).contains("<uid>1002</uid>"));
        processStart();
        assertEquals("[Aria, Borin]", names(data().characters).toString());
    }

    @Test
    public void loadingAFileThatIsNotABackupKeepsTheData() throws Exception {
        twoCharacters();
        launch();
        File notes = new File(context.getCacheDir(), "notes.txt");
        // Plain text, not XML, so parsing fails.
        Files.write(notes.toPath(), "shopping: rope, torches".getBytes(StandardCharsets.UTF_8));
        menuItem(R.id.action_data);
        press(DialogInterface.BUTTON_NEGATIVE); // Load
        ShadowActivity.IntentForResult pick = nextStarted(menu);
        returnTo(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertTrue(dialogText().contains("Load Failed"));
        // A failed load leaves the current list untouched.
        assertEquals("[Aria, Borin]", shownNames().toString());
    }


    @Test
    public void recoverNeedsPremiumAndDeleteFileRemovesIt() throws Exception {
        twoCharacters();
        // two characters deleted earlier (files kept), and a damaged file
        write("saveCharacter1005.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n" + pc(1005, "Cyra", "Human", "Rogue", 4, "Urchin", "") + "</data>");
        write("saveCharacter1006.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n" + pc(1006, "Dane", "Human", "Cleric", 1, "Acolyte", "") + "</data>");
        write("saveCharacter1007.xml", "not a character");
        launch();
        menuItem(R.id.action_data);
        // The neutral button is Recover; it starts the recovery screen without asking for a
        // result, so it is built here by hand.
        press(DialogInterface.BUTTON_NEUTRAL); // Recover
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(SelectFileActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SelectFileActivity> recover = Robolectric.buildActivity(SelectFileActivity.class, started).setup();
        idle();
        RecyclerView rows = recover.get().findViewById(R.id.list);
        ChoiceAdapter adapter = (ChoiceAdapter) rows.getAdapter();
        // Holders exist only after layout, so the rows are measured and laid out first.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        ArrayList<String> found = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) found.add(adapter.getHolder(i).titleText.getText().toString());
        // Cyra's adapter position is kept before sorting, since sorting reorders only this copy.
        int cyra = found.indexOf("Cyra");
        Collections.sort(found);
        // Only the two readable files not in the index are listed; the damaged one is left out.
        assertEquals("[Cyra, Dane]", found.toString());

        adapter.getHolder(cyra).rootView.performClick();
        choose("Recover");
        // Without premium, Recover adds nothing.
        assertNull(data().findCharacter(1005));
        storeCompletesPurchase();
        adapter.getHolder(cyra).rootView.performClick();
        choose("Recover");
        assertEquals("Cyra", data().findCharacter(1005).name);

        // After Cyra's row is removed the rows are laid out again so holder 0 is Dane.
        rows.layout(0, 0, 1080, 1920);
        assertEquals(1, adapter.getItemCount());
        adapter.getHolder(0).rootView.performClick();
        choose("Delete");
        press(DialogInterface.BUTTON_NEGATIVE); // Delete
        // Delete in this screen removes the file itself.
        assertFalse(file("saveCharacter1006.xml").exists());
        // With the list empty the screen says so, and Close finishes it.
        assertTrue(dialogText().contains("No deleted characters found"));
        press(DialogInterface.BUTTON_POSITIVE); // Close
        assertTrue(recover.get().isFinishing());

        recover.pause().stop();
        // Stopping the recovery screen leads to a background save whose index includes Cyra.
        awaitFile("saveData.xml", "<uid>1005</uid>", true);
        controller.pause().stop().restart().resume();
        idle();
        // Back at the front, the menu shows Cyra after the two loaded characters.
        assertEquals("[Aria, Borin, Cyra]", shownNames().toString());
    }
}

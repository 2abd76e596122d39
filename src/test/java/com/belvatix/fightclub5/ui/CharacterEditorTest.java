/*
 * Robolectric tests that drive the character editors through their real screens, starting from the
 * launcher's list card, its Edit and Copy menu, or the character sheet. They then check each
 * result twice: on the in-memory character shared through AppManager, and on a fresh copy read
 * back from the saved files. Each test follows the same chain: next() builds the activity the
 * caller just started and records who started it, the form is filled through its views or the
 * calculator popup, and returned() waits for the app's threads and hands the result back,
 * innermost screen first. backToListAndReload() then closes the top editor and reloads from disk.
 * setUp() must have saved and listed the character before any of the list helpers can find row 0.
 */
package com.belvatix.fightclub5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.google.android.material.tabs.TabLayout;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.TabPagerAdapter;
import com.belvatix.fightclub5.ui.CalculatorPanel.CalcKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The character editors, reached as a user does: the list card's menu (Edit, Copy)
 * or the character sheet. Each save is checked in the files the app writes, read back by its loader.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterEditorTest {
    /**
     * The launcher activity, built through its full lifecycle in setUp(); every list-card action
     * and every editor opened from the list reports back to it.
     */
    private MenuActivity menu;
    /**
     * The app's data manager, taken from AppManager after the launcher starts; it is both where pc
     * is registered and the loader that reload() calls.
     */
    private SaveManager dm;
    /**
     * The single character on the list; editors opened from its card work on this same object, so
     * assertions on pc before saving see the edits directly.
     */
    private Character pc;
    /**
     * Filled by next(), keyed by the child activity: the intent that started it, which returned()
     * must pass back so the caller can match the result to its request.
     */
    private final Map<Activity, Intent> startIntent = new HashMap<>();
    /**
     * Filled by next(), keyed by the child activity: the activity that started it and that
     * receives its result in returned().
     */
    private final Map<Activity, Activity> starter = new HashMap<>();

    /** Starts the launcher and lists one finished level-1 dwarf fighter built from the bundled compendium. */
    @Before
    public void setUp() {
        // The launch intent comes from the package manager, so the test starts whichever activity
        // the manifest marks as the launcher.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        menu = (MenuActivity) Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        dm = AppManager.getDataManager();
        // Race, class and background are each wrapped around the compendium entry that setUp()
        // looks up by name, so the lookups need the bundled compendium to be loaded by the
        // launcher's start.
        pc = new Character();
        pc.name = "Brann";
        pc.race = new Race(dm.findRace("Dwarf"));
        pc.classes.add(new CharacterClass(dm.findClassByName("Fighter")));
        pc.background = new Background(dm.findBackground("Acolyte"));
        // hpMax and hpCurrent both start at 12; the level-up test later checks that hpMax grows
        // beyond 12.
        pc.hpMax = pc.hpCurrent = 12;
        Attack bite = new Attack();
        bite.name = "Bite";
        bite.attackBonus = "4";
        bite.damage = "1d6";
        pc.attacks.add(bite);
        Tracker rage = new Tracker();
        rage.label = "Rage";
        pc.trackers.add(rage);
        // Copies each compendium item named Longsword; the inventory and item tests rely on
        // exactly one item being present (index 0).
        for (Item item : dm.items) if (item.name.equals("Longsword")) pc.items.add(new Item(item));
        // The first compendium container, whose name the sheet and container picker tests then
        // look up again from dm.containers.get(0).
        pc.itemGroups.add(new Container(dm.containers.get(0)));
        Note note = new Note();
        note.name = "Journal";
        note.text = "Day one";
        pc.notes.add(note);
        // Called after every part has been added.
        pc.relinkOwners();
        dm.characters.add(pc);
        // Writes the files before the first reload, so reload() can find pc by uid in what was
        // saved.
        dm.save(true);
        // The launcher built its list before pc existed; refreshing and idling makes the card
        // appear at adapter position 0.
        menu.refreshList();
        idle();
    }

    /** SaveManager keeps its counters in statics; a new process starts them afresh (first start loads the bundled compendium). */
    @After
    public void tearDown() {
        SaveManager.dataVersion = 0;
        SaveManager.nextId = 1000;
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every message posted to the main looper until it is empty; Robolectric's paused
        // looper runs nothing on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's background work (AsyncTask, save thread) while running the main looper. */
    private static void waitFor(String what, BooleanSupplier done) {
        // At most 500 rounds with a 10 ms sleep each, about five seconds plus the time spent
        // idling, before the check is given up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after the loop so work posted by the final step runs before the result is
        // checked.
        idle();
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    /**
     * Waits for the app's own worker threads (SaveManager's save and image threads are plain
     * {@code new Thread}s), running what they post to the main looper, as a user's pause would.
     */
    private static void awaitAppThreads() {
        // Up to 20 rounds: joining one thread may let it start another, and idling may post work
        // that starts more, so the scan repeats until a round finds none.
        for (int round = 0; round < 20; round++) {
            boolean any = false;
            // Threads started with a plain new Thread and no name are named "Thread-" plus a
            // number by Java, which is how the scan picks out the app's own workers.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().startsWith("Thread-") && t.isAlive() && t != Thread.currentThread()) {
                    any = true;
                    try {
                        // Each join waits at most five seconds, so a thread that never ends slows
                        // the test but does not hang it.
                        t.join(5000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            idle();
            // Returns only after a round that found no such thread alive, with the looper already
            // idled.
            if (!any) return;
        }
    }

    /** Reloads everything from the saved files, as the app does at start, and returns the character. */
    private Character reload(Character c) {
        // The uid is kept first because loadSaveData() replaces the characters in dm with new
        // objects, and c stops being one of them.
        int uid = c.uid;
        assertTrue(dm.loadSaveData());
        Character loaded = dm.findCharacter(uid);
        assertNotNull("character " + uid + " not in the saved files", loaded);
        // A same-instance result would mean nothing was read from the files, so the test requires
        // a distinct object.
        assertNotSame(c, loaded);
        return loaded;
    }

    /** Lays a view tree out tall enough that every RecyclerView row is made. */
    private static void layout(View v) {
        // The width is exact and the height is at most 60000 pixels, so a RecyclerView binds every
        // row; without this step getChildAt and findViewHolderForAdapterPosition return null for
        // rows never laid out.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /**
     * Depth-first search for the first visible TextView whose text equals the given string;
     * contentEquals also matches styled CharSequence text, and the result is null when nothing
     * matches.
     */
    private static View findText(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the row of root (laid out first) that shows the text: the nearest clickable ancestor. */
    private static void tap(View root, String text) {
        layout(root);
        View row = findText(root, text);
        assertNotNull("nothing shows " + text, row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle();
    }

    /** Taps the option of the latest OptionsPopup. */
    private static void option(String label) {
        // Robolectric records each popup window shown; the latest one is the menu just opened by
        // the preceding click.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        tap(popup.getContentView(), label);
    }

    /** Presses calculator keys on the latest CalculatorPanel (EQUALS hands the result back). */
    private static void keys(CalcKey... keys) {
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (CalcKey key : keys) {
            View button = panel.findViewById(key.resId());
            assertNotNull("no key " + key, button);
            // DEL is long-pressed and every other key is clicked. The tests press DEL before
            // entering a replacement value, and the old value is gone afterwards: an attack bonus
            // of 4 followed by DEL, 6 and = is saved as "6".
            if (key == CalcKey.DEL) button.performLongClick();
            else button.performClick();
        }
        // One idle after all keys, so what EQUALS hands back reaches the form before the caller
        // checks it.
        idle();
    }

    private static Dialog dialog() {
        // Robolectric's record of the most recently shown dialog, which may already be dismissed;
        // dialogMessage() checks isShowing for that reason.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        Dialog d = dialog();
        // An empty string rather than null when no dialog is showing, so an equality assertion
        // fails with a readable difference and returned() can append the message to its failure
        // text.
        if (d == null || !d.isShowing()) return "";
        View message = d.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : "";
    }

    private static void dialogButton(int which) {
        Dialog d = dialog();
        // The app shows both framework and AppCompat alert dialogs, and the two classes share no
        // getButton method, so each is cast by its own type.
        View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        button.performClick();
        idle();
    }

    /** Builds the activity that caller just started, remembering how to hand its result back. */
    private <T extends Activity> T next(Activity caller, Class<T> cls) {
        // Takes the next queued start intent off the caller's shadow, so each started activity is
        // consumed once; a second call for the same start fails with "not started".
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the new screen's views and lists exist before
        // the test touches them.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        startIntent.put(activity, intent);
        starter.put(activity, caller);
        return activity;
    }

    /** Hands a finished activity's result to the activity that started it. */
    private void returned(Activity child) {
        // Waits first, so the save or image thread the child started on finishing is done before
        // its result reaches the caller.
        awaitAppThreads();
        // A child that refused to close usually shows why in a dialog, so that message is put into
        // the failure text.
        assertTrue(child.getClass().getSimpleName() + " still open: " + dialogMessage(), child.isFinishing());
        // Delivers the child's result code and data to the starter's onActivityResult, together
        // with the original request intent.
        shadowOf(starter.get(child)).receiveResult(startIntent.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    private static void type(View parent, int id, String text) {
        EditBoxText box = parent.findViewById(id);
        // Sets the inner EditText directly, without key events, and reads nothing back; the form
        // picks the value up when it next reads its fields.
        box.text.setText(text);
    }

    /** The list card's menu button -> "Edit" -> EditMainActivity on that character, showing page. */
    private EditMainActivity editFromList(int page) {
        RecyclerView list = menu.findViewById(R.id.characters_grid);
        layout(list);
        // Position 0 is the only card because setUp() lists a single character; the card's own
        // menu button opens an OptionsPopup, not the card itself.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();
        option("Edit");
        EditMainActivity editor = next(menu, EditMainActivity.class);
        // The editor works on the listed object itself rather than on a copy; this is what lets
        // tests assert on pc before anything is saved.
        assertSame(pc, AppManager.character);
        ((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(page);
        idle();
        return editor;
    }

    /**
     * The card's menu -> "Copy": a second character needs premium, so the premium dialog comes
     * first and the store answers the purchase (already owned); then Copy -> confirm.
     */
    private EditMainActivity copyFromList() {
        RecyclerView list = menu.findViewById(R.id.characters_grid);
        layout(list);
        View menuButton = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button);
        menuButton.performClick();
        option("Copy");
        // The first Copy offers premium instead of copying, because a second character needs a
        // valid key.
        assertTrue(dialogMessage().startsWith("Thank you for downloading"));
        // The purchase callback gets response code 7, which the helper's description calls the
        // store's "already owned" answer, and no purchase list; afterwards AppManager must report
        // a valid key.
        AppManager.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(7).build(), null);
        idle();
        assertTrue(AppManager.isKeyValid());
        // The menu is opened again because the first Copy was spent on the premium dialog.
        menuButton.performClick();
        option("Copy");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        EditMainActivity editor = next(menu, EditMainActivity.class);
        // A copy opens the editor in create mode, which the load-file tests rely on to replace the
        // character being created.
        assertTrue(startIntent.get(editor).getBooleanExtra("CREATE", false));
        return editor;
    }

    /** Tapping the card opens the character sheet. */
    private MainActivity openSheet() {
        RecyclerView list = menu.findViewById(R.id.characters_grid);
        layout(list);
        // The card itself, not its menu button, opens MainActivity.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(menu, MainActivity.class);
    }

    /** The page view of an EditMainActivity tab. */
    private static View page(EditMainActivity editor, int index) {
        ViewPager pager = editor.findViewById(R.id.pager);
        // The page view is taken from the adapter's fragment for that tab rather than from the
        // pager's children, whose order need not follow tab order.
        View view = ((TabPagerAdapter) pager.getAdapter()).getItem(index).getView();
        assertNotNull("tab " + index + " has no view", view);
        return view;
    }

    /** Back out of an editor (it saves) and return to the list, then wait for the save and reload. */
    private Character backToListAndReload(Activity editor) {
        // Backing out of an editor saves it, so no explicit save menu item is needed here.
        editor.onBackPressed();
        returned(editor);
        awaitAppThreads();
        // Reloads by pc's uid, which only fits tests whose saved character is still pc; the copy
        // test reloads its loaded character itself.
        return reload(pc);
    }

    private static void assertRefused(BaseEditActivity editor, String message) {
        // A refused save keeps the editor open and shows a single-message dialog.
        editor.onBackPressed();
        idle();
        assertFalse(editor.isFinishing());
        assertEquals(message, dialogMessage());
        // The positive button dismisses the refusal so the next step of a test can run on the same
        // editor.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** A small PNG behind a content URI, as the gallery hands one back to ACTION_PICK. */
    private static Intent pickedPicture(String name) {
        // A 4 by 4 bitmap is enough to give the app a real, decodable image to store.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The name is appended to the URI, so each test registers its own stream under a distinct
        // content URI.
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        // Registers the PNG bytes with the shadow content resolver, so the app's openInputStream
        // on this URI returns them as a gallery pick would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return new Intent().setData(uri);
    }

    private static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }


    /**
     * Edits three of the five tabs and checks that fields from the untouched tabs survive the save
     * and reload.
     */
    @Test
    public void editFromCardMenuSavesTheFiveTabs() {
        EditMainActivity editor = editFromList(0);
        // The editor has five tabs; the page indexes used in this class are 0 profile, 1 combat, 2
        // inventory, 3 spells and 4 notes, as the pages they search for show.
        assertEquals(5, ((TabLayout) editor.findViewById(R.id.tabs)).getTabCount());
        type(page(editor, 0), R.id.input_name, "Brann Ironfist");
        type(page(editor, 0), R.id.input_hp, "15");
        type(page(editor, 0), R.id.input_keywords, "smith");
        ((EditBoxSpinner) page(editor, 1).findViewById(R.id.input_melee_ability)).spinner.setSelection(Stats.Ability.DEXTERITY.ordinal());
        // The second spell slot field, read back below as slots[1].
        type(page(editor, 3), R.id.input_slot_1, "2");

        Character saved = backToListAndReload(editor);
        assertEquals("Brann Ironfist", saved.name);
        assertEquals(15, (int) saved.hpMax);
        assertEquals("smith", saved.keywords);
        assertEquals(Stats.Ability.DEXTERITY, saved.meleeAbility);
        // input_slot_1 ends up in slots[1]: typing "2" there saves 2 at index 1.
        assertEquals(2, (int) saved.slots[1]);
        assertEquals("Dwarf", saved.race.name);
        // One item and one note as set up: the form rebuilds the character's lists, and this
        // checks that the save does not drop or duplicate them.
        assertEquals(1, saved.items.size());
        assertEquals(1, saved.notes.size());
    }

    @Test
    public void saveRefusesEachMissingRequiredField() {
        // Set before the editor opens, so only the ability-score check fails at first.
        pc.needsAbilityScores = true;
        EditMainActivity editor = editFromList(0);
        View profile = page(editor, 0);
        assertRefused(editor, "Please determine ability scores");

        ((EditBoxSelect) profile.findViewById(R.id.background)).iconButton.performClick();
        // On the removal dialogs the negative button is the one that removes, as the class count
        // of 0 below shows.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertRefused(editor, "Please choose a background");

        layout(profile);
        RecyclerView classes = profile.findViewById(R.id.classes_list);
        ((EditBoxSelect) classes.getChildAt(0).findViewById(R.id.select)).iconButton.performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, pc.classes.size());
        assertRefused(editor, "Please choose a class");

        ((EditBoxSelect) profile.findViewById(R.id.race)).iconButton.performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertRefused(editor, "Please choose a race");

        // The name is cleared last because the name check runs first and would hide every other
        // refusal.
        type(profile, R.id.input_name, "");
        assertRefused(editor, "Please fill in the character's name");
    }


    @Test
    public void profilePortraitXpRaceAndBackground() {
        EditMainActivity editor = editFromList(0);
        View profile = page(editor, 0);
        profile.findViewById(R.id.input_portrait).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result goes to the editor, which reads the image from the URI into the
        // character's resources on the main thread, as the non-null bitmap right after idle shows.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, pickedPicture("7"));
        idle();
        assertNotNull(pc.resources.bitmap);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.portrait).getVisibility());

        type(profile, R.id.input_xp, "300");
        ((EditBoxText) profile.findViewById(R.id.input_xp)).iconButton.performClick();
        // With 300 already in the box, pressing 5, 0 and = leaves 350 in it, which is the value
        // saved.
        keys(CalcKey.NUM_5, CalcKey.NUM_0, CalcKey.EQUALS);
        assertEquals("350", ((EditBoxText) profile.findViewById(R.id.input_xp)).text.getText().toString());

        EditBoxSelect race = profile.findViewById(R.id.race);
        race.iconButton.performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // After removal the field shows its prompt text instead of a race name.
        assertEquals("Choose a Race", race.text.getText().toString());
        race.performClick();
        SelectRaceActivity races = next(editor, SelectRaceActivity.class);
        // The race list opens a traits screen for the chosen race; saving there closes both
        // screens, so results are handed back innermost first.
        tap(races.findViewById(R.id.list), "Elf");
        SelectRaceTraitsActivity traits = next(races, SelectRaceTraitsActivity.class);
        shadowOf(traits).clickMenuItem(R.id.action_save);
        returned(traits);
        returned(races);
        assertEquals("Elf", pc.race.name);
        assertEquals("Elf", race.text.getText().toString());

        profile.findViewById(R.id.background).performClick();
        EditBackgroundActivity background = next(editor, EditBackgroundActivity.class);
        // The background editor edits the character's own Background through AppManager, and its
        // change shows in the profile field without a further copy.
        assertSame(pc.background, AppManager.background);
        type(background.getWindow().getDecorView(), R.id.input_name, "Temple Acolyte");
        background.onBackPressed();
        returned(background);
        assertEquals("Temple Acolyte", ((EditBoxSelect) profile.findViewById(R.id.background)).text.getText().toString());

        // The picture is stored only on save: the reloaded resources carry a positive id, and a
        // PNG named saveImage plus that id is in the files directory.
        Character saved = backToListAndReload(editor);
        assertEquals(350, (int) saved.xp);
        assertEquals("Elf", saved.race.name);
        assertEquals("Temple Acolyte", saved.background.name);
        assertTrue(saved.resources.id > 0);
        assertTrue(new File(filesDir(), "saveImage" + saved.resources.id + ".png").exists());
        assertNotNull(saved.resources.getBitmap());
    }

    @Test
    public void levelOneHitPointButtonAndPortraitRemoval() {
        // This flag makes the hit-point field show its icon button for rolling level-1 hit points.
        pc.needsHitPoints = true;
        EditMainActivity editor = editFromList(0);
        View profile = page(editor, 0);
        EditBoxText hp = profile.findViewById(R.id.input_hp);
        assertEquals(View.VISIBLE, hp.iconButton.getVisibility());
        hp.iconButton.performClick();
        // Fighter d10 maximum, Constitution 10 + 2 (dwarf) gives +1.
        assertEquals("11", hp.text.getText().toString());
        assertEquals(11, (int) pc.hpMax);

        View portrait = profile.findViewById(R.id.input_portrait);
        // Without a picture the portrait does not consume the long press; performLongClick returns
        // false.
        assertFalse("no picture: the long press is left alone", portrait.performLongClick());
        portrait.performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, pickedPicture("8"));
        idle();
        // With a picture the long press is taken and offers removal, which the negative button
        // confirms.
        assertTrue(portrait.performLongClick());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(pc.resources.hasImage());
        assertEquals(View.GONE, profile.findViewById(R.id.portrait).getVisibility());
    }


    @Test
    public void copyThenLoadAFileReplacesTheCharacterBeingCreated() throws Exception {
        EditMainActivity editor = copyFromList();
        Character copy = AppManager.character;
        assertNotSame(pc, copy);
        // The copy is already in dm's list before anything is saved: pc plus the copy make two.
        assertEquals(2, dm.characters.size());

        // The file to load is pc's copy with a new name and XP, serialised by the app's own toXml
        // inside a data element, the same format it saves.
        Character shared = new Character(pc);
        shared.name = "Ysolde";
        shared.xp = 900;
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n" + shared.toXml() + "</data>").getBytes()));
        shadowOf(editor).clickMenuItem(R.id.action_import);
        // Import first asks for confirmation; only the positive answer opens the file chooser.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // The load runs on a background task, so the test waits until AppManager points at a
        // character other than the copy.
        waitFor("load task", () -> AppManager.character != copy);
        Character loaded = AppManager.character;
        assertEquals("Ysolde", ((EditBoxText) page(editor, 0).findViewById(R.id.input_name)).text.getText().toString());
        // The copy has left the list and the loaded character carries a positive uid, which
        // reload() later uses to find it.
        assertFalse(dm.characters.contains(copy));
        assertTrue(loaded.uid > 0);

        shadowOf(editor).clickMenuItem(R.id.action_save);
        returned(editor);
        awaitAppThreads();
        Character saved = reload(loaded);
        assertEquals("Ysolde", saved.name);
        assertEquals(900, (int) saved.xp);
        assertEquals("Fighter", saved.classes.get(0).name);
        // Still two characters after the reload: the loaded one replaced the copy instead of being
        // added beside it.
        assertEquals(2, dm.characters.size());
    }


    @Test
    public void combatUnarmedFormulaMeleeAbilityAttacksAndTrackers() {
        EditMainActivity editor = editFromList(1);
        View combat = page(editor, 1);
        combat.findViewById(R.id.input_unarmed).performClick();
        // DEL clears the old formula; D4, +, STR and = build the new one, where the STR key writes
        // the token %1, as the asserted "1d4+%1" shows.
        keys(CalcKey.DEL, CalcKey.D4, CalcKey.OP_ADD, CalcKey.STR, CalcKey.EQUALS);
        assertEquals("1d4+%1", pc.unarmed);

        tap(combat.findViewById(R.id.attacks_list), "Bite");
        EditAttackActivity attack = next(editor, EditAttackActivity.class);
        // Tapping an existing attack opens the editor on that very attack object; backing out
        // without changes saves it as it is.
        assertSame(pc.attacks.get(0), AppManager.attack);
        attack.onBackPressed();
        returned(attack);

        combat.findViewById(R.id.add_attack).performClick();
        attack = next(editor, EditAttackActivity.class);
        type(attack.getWindow().getDecorView(), R.id.input_name, "Headbutt");
        attack.findViewById(R.id.input_damage).performClick();
        keys(CalcKey.D4, CalcKey.EQUALS);
        shadowOf(attack).clickMenuItem(R.id.action_save);
        returned(attack);
        assertEquals(2, pc.attacks.size());
        // A new attack is linked back to its character: its ability field points at pc.
        assertSame(pc, pc.attacks.get(1).ability);

        layout(combat);
        RecyclerView trackers = combat.findViewById(R.id.trackers_list);
        ((EditBoxSelect) trackers.getChildAt(0).findViewById(R.id.select)).iconButton.performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, pc.trackers.size());
        // Typed after the child editors: returning from one reloads every tab from the character.
        ((EditBoxSpinner) combat.findViewById(R.id.input_melee_ability)).spinner.setSelection(Stats.Ability.DEXTERITY.ordinal());

        Character saved = backToListAndReload(editor);
        assertEquals("1d4+%1", saved.unarmed);
        assertEquals(Stats.Ability.DEXTERITY, saved.meleeAbility);
        assertEquals("Headbutt", saved.attacks.get(1).name);
        assertEquals("1d4", saved.attacks.get(1).damage);
        assertEquals(0, saved.trackers.size());
    }


    @Test
    public void inventoryAddsThroughThePickersAndDeletesRows() {
        // Adds a Dagger and a container through the picker chains, then removes the Longsword so
        // only the Dagger is saved.
        EditMainActivity editor = editFromList(2);
        View items = page(editor, 2);
        items.findViewById(R.id.add_item).performClick();
        SelectItemCategoryActivity categories = next(editor, SelectItemCategoryActivity.class);
        tap(categories.findViewById(R.id.list), "Weapons");
        SelectItemActivity weapons = next(categories, SelectItemActivity.class);
        tap(weapons.findViewById(R.id.list), "Dagger");
        EditItemActivity dagger = next(weapons, EditItemActivity.class);
        shadowOf(dagger).clickMenuItem(R.id.action_save);
        // Saving the item editor closes the whole chain (item, weapon list, categories), each
        // screen handing its result to the one below.
        returned(dagger);
        returned(weapons);
        returned(categories);
        assertEquals("Dagger", pc.items.get(1).name);
        // A dagger from the compendium keeps its ONE_HAND slot after the pickers copy it.
        assertEquals(Item.Slot.ONE_HAND, pc.items.get(1).slot);

        items.findViewById(R.id.add_container).performClick();
        SelectContainerActivity containers = next(editor, SelectContainerActivity.class);
        // The container list marks the character's existing containers with " (owned)", so the
        // label has to be built from the first compendium container's name.
        tap(containers.findViewById(R.id.list), dm.containers.get(0).name + " (owned)");
        EditContainerActivity container = next(containers, EditContainerActivity.class);
        type(container.getWindow().getDecorView(), R.id.input_name, "Spare Pack");
        shadowOf(container).clickMenuItem(R.id.action_save);
        returned(container);
        returned(containers);
        // The new container joins the one from setUp().
        assertEquals(2, pc.itemGroups.size());

        layout(items);
        RecyclerView rows = items.findViewById(R.id.items_list);
        ((EditBoxSelect) rows.getChildAt(0).findViewById(R.id.select)).iconButton.performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);

        Character saved = backToListAndReload(editor);
        assertEquals(1, saved.items.size());
        assertEquals("Dagger", saved.items.get(0).name);
        assertEquals(Item.Slot.ONE_HAND, saved.items.get(0).slot);
        assertEquals("Spare Pack", saved.itemGroups.get(1).name);
    }


    @Test
    public void spellListAddsThePickedSpellsToTheClassSection() {
        EditMainActivity editor = editFromList(3);
        View spells = page(editor, 3);
        // Laid out so the section rows exist; row 1 is the Fighter's section, whose add button
        // opens the class list for picking spells.
        layout(spells);
        RecyclerView sections = spells.findViewById(R.id.spells_sections);
        assertEquals("FIGHTER SPELLS", ((TextView) sections.getChildAt(1).findViewById(R.id.title)).getText().toString());
        sections.getChildAt(1).findViewById(R.id.add).performClick();
        SelectSpellClassActivity spellClasses = next(editor, SelectSpellClassActivity.class);
        // The section's add button makes the Fighter class the spell source that the spell pickers
        // fill.
        assertSame(pc.classes.get(0), AppManager.spellSource);
        tap(spellClasses.findViewById(R.id.list), "Wizard");
        SelectSpellActivity wizardSpells = next(spellClasses, SelectSpellActivity.class);
        tap(wizardSpells.findViewById(R.id.list), "Magic Missile");
        // Both taps mark spells in a single list; action_select then adds all that are marked.
        tap(wizardSpells.findViewById(R.id.list), "Fire Bolt");
        shadowOf(wizardSpells).clickMenuItem(R.id.action_select);
        returned(wizardSpells);
        returned(spellClasses);
        assertEquals(2, pc.classes.get(0).spells.size());
        // Each added spell points back to the class that received it.
        assertSame(pc.classes.get(0), pc.classes.get(0).spells.get(0).spellcasting);

        Character saved = backToListAndReload(editor);
        assertEquals(2, saved.classes.get(0).spells.size());
        // Either spell may come first after the reload, so the name of the first is matched
        // against both.
        assertTrue(saved.classes.get(0).spells.get(0).name.matches("Magic Missile|Fire Bolt"));
        // The race's spell list stays empty, so the picks went only to the class section.
        assertEquals(0, saved.race.spells.size());
    }


    @Test
    public void notesListAddsEditsAndDeletesNotes() {
        EditMainActivity editor = editFromList(4);
        View notes = page(editor, 4);
        // Opening the existing note passes that note object through AppManager, and backing out
        // leaves it in place.
        tap(notes.findViewById(R.id.notes_list), "Journal");
        EditNoteActivity journal = next(editor, EditNoteActivity.class);
        assertSame(pc.notes.get(0), AppManager.note);
        journal.onBackPressed();
        returned(journal);

        notes.findViewById(R.id.add_note).performClick();
        EditNoteActivity note = next(editor, EditNoteActivity.class);
        type(note.getWindow().getDecorView(), R.id.input_name, "Debts");
        type(note.getWindow().getDecorView(), R.id.input_body, "Owes Durin 5 gp");
        shadowOf(note).clickMenuItem(R.id.action_save);
        returned(note);
        assertEquals(2, pc.notes.size());

        layout(notes);
        RecyclerView rows = notes.findViewById(R.id.notes_list);
        ((EditBoxSelect) rows.getChildAt(0).findViewById(R.id.select)).iconButton.performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);

        Character saved = backToListAndReload(editor);
        assertEquals(1, saved.notes.size());
        assertEquals("Debts", saved.notes.get(0).name);
        assertEquals("Owes Durin 5 gp", saved.notes.get(0).text);
    }


    @Test
    public void classLevelUpThroughTheClassEditor() {
        EditMainActivity editor = editFromList(0);
        View profile = page(editor, 0);
        tap(profile.findViewById(R.id.classes_list), "Fighter 1");
        EditClassActivity fighter = next(editor, EditClassActivity.class);
        assertSame(pc.classes.get(0), AppManager.characterClass);
        ((EditBoxSpinner) fighter.findViewById(R.id.input_level)).spinner.setSelection(1);
        idle();
        SelectClassFeaturesActivity features = next(fighter, SelectClassFeaturesActivity.class);
        assertEquals(2, startIntent.get(features).getIntExtra("LEVEL", 0));
        shadowOf(features).clickMenuItem(R.id.action_save);
        returned(features);
        assertEquals(2, (int) pc.classes.get(0).level);
        // Saving the features raises hpMax above its starting 12; the value is kept to check that
        // the reload gives exactly the same number.
        assertTrue(pc.hpMax > 12);
        int hpMax = pc.hpMax;
        fighter.onBackPressed();
        returned(fighter);
        // After the class editor closes, the profile's class row reads "Fighter 2", refreshed from
        // the character.
        assertEquals("Fighter 2", ((EditBoxSelect) ((RecyclerView) profile.findViewById(R.id.classes_list))
                .getChildAt(0).findViewById(R.id.select)).text.getText().toString());

        Character saved = backToListAndReload(editor);
        assertEquals(2, (int) saved.classes.get(0).level);
        assertEquals(2, (int) saved.getLevel());
        assertEquals(hpMax, (int) saved.hpMax);
    }


    @Test
    public void attackEditedFromTheSheetAndEmptyNewAttackRefused() {
        MainActivity sheet = openSheet();
        // The sheet shows the attack by name; tapping it opens the same attack object in the
        // editor.
        tap(sheet.getWindow().getDecorView(), "Bite");
        EditAttackActivity attack = next(sheet, EditAttackActivity.class);
        assertSame(pc.attacks.get(0), AppManager.attack);
        type(attack.getWindow().getDecorView(), R.id.input_name, "Savage Bite");
        attack.findViewById(R.id.input_attack).performClick();
        keys(CalcKey.DEL, CalcKey.NUM_6, CalcKey.EQUALS);
        attack.findViewById(R.id.input_damage).performClick();
        keys(CalcKey.DEL, CalcKey.D8, CalcKey.OP_ADD, CalcKey.STR, CalcKey.EQUALS);
        ((EditBoxSpinner) attack.findViewById(R.id.input_damageType)).spinner.setSelection(6); // "Fire" in the sorted list
        attack.onBackPressed();
        returned(attack);
        assertEquals("Savage Bite", pc.attacks.get(0).name);

        // A view argument is not needed to start the add-attack flow, so null is passed.
        sheet.onAddAttackPressed(null);
        EditAttackActivity empty = next(sheet, EditAttackActivity.class);
        shadowOf(empty).clickMenuItem(R.id.action_save);
        idle();
        // An attack with neither bonus nor damage is refused and stays open.
        assertFalse(empty.isFinishing());
        assertEquals("Please fill in the attack bonus and/or damage roll", dialogMessage());

        // Backing out of the sheet saves; the refused empty attack was never added, so only the
        // edited one is saved.
        Character saved = backToListAndReload(sheet);
        assertEquals(1, saved.attacks.size());
        assertEquals("Savage Bite", saved.attacks.get(0).name);
        assertEquals("6", saved.attacks.get(0).attackBonus);
        assertEquals("1d8+%1", saved.attacks.get(0).damage);
        assertEquals(Attack.DamageType.FIRE, saved.attacks.get(0).damageType);
    }


    @Test
    public void itemModifiersRollsPictureAndRequiredName() {
        EditMainActivity editor = editFromList(2);
        tap(page(editor, 2).findViewById(R.id.items_list), "Longsword");
        EditItemActivity item = next(editor, EditItemActivity.class);
        Item longsword = pc.items.get(0);
        // Recorded before editing so that the reload can prove the weapon's armour class and
        // strength requirement are kept.
        int armorClass = longsword.armorClass, strength = longsword.strengthRequirement;
        assertSame(longsword, AppManager.item);
        View form = item.getWindow().getDecorView();
        type(form, R.id.input_weight, "4");

        form.findViewById(R.id.add_modifier).performClick();
        EditModifierActivity modifier = next(item, EditModifierActivity.class);
        type(modifier.getWindow().getDecorView(), R.id.input_name, "Keen");
        shadowOf(modifier).clickMenuItem(R.id.action_save);
        returned(modifier);
        int effects = longsword.effects.size();
        assertEquals("Keen", longsword.effects.get(effects - 1).name);
        // The new modifier is the last effect and points back to the item it belongs to.
        assertSame(longsword, longsword.effects.get(effects - 1).attachment);

        form.findViewById(R.id.add_roll).performClick();
        // D6, + and 2 build "1d6+2", which the add-roll calculator appends as the item's single
        // roll.
        keys(CalcKey.D6, CalcKey.OP_ADD, CalcKey.NUM_2, CalcKey.EQUALS);
        assertEquals(1, longsword.rolls.size());

        form.findViewById(R.id.input_portrait).performClick();
        Intent pick = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(item).receiveResult(pick, Activity.RESULT_OK, pickedPicture("9"));
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.portrait).getVisibility());

        type(form, R.id.input_name, "");
        // With the name cleared, going back is refused and the editor stays open; a name is then
        // typed and the second attempt closes it.
        item.onBackPressed();
        idle();
        assertFalse(item.isFinishing());
        assertEquals("Please fill in the item's name", dialogMessage());
        type(form, R.id.input_name, "Longsword of Keenness");
        item.onBackPressed();
        returned(item);

        Character saved = backToListAndReload(editor);
        Item reloaded = saved.items.get(0);
        assertEquals("Longsword of Keenness", reloaded.name);
        assertEquals(4f, reloaded.weight, 0.001f);
        assertEquals("a weapon keeps its armour fields", armorClass, (int) reloaded.armorClass);
        assertEquals(strength, (int) reloaded.strengthRequirement);
        assertEquals("1d6+2", reloaded.rolls.get(0));
        assertEquals(effects, reloaded.effects.size());
        // Like the portrait, the item picture is stored on save, under the item identity's
        // positive id.
        assertTrue(reloaded.identity.id > 0);
        assertTrue(new File(filesDir(), "saveImage" + reloaded.identity.id + ".png").exists());
    }


    @Test
    public void containerEditedFromTheSheetTakesAnItemAndNeedsAName() {
        MainActivity sheet = openSheet();
        View decor = sheet.getWindow().getDecorView();
        layout(decor);
        // The sheet shows each container by its name as a header; the long-clickable view above it
        // opens the container's menu.
        View header = findText(decor, dm.containers.get(0).name);
        assertNotNull(header);
        while (!header.isLongClickable()) header = (View) header.getParent();
        header.performLongClick();
        option("Edit");
        EditContainerActivity container = next(sheet, EditContainerActivity.class);
        assertSame(pc.itemGroups.get(0), AppManager.container);
        View form = container.getWindow().getDecorView();
        // The value field is typed as "3" and read back as a float of 3.
        type(form, R.id.input_value, "3");

        form.findViewById(R.id.add_item).performClick();
        SelectItemCategoryActivity categories = next(container, SelectItemCategoryActivity.class);
        tap(categories.findViewById(R.id.list), "Weapons");
        SelectItemActivity weapons = next(categories, SelectItemActivity.class);
        tap(weapons.findViewById(R.id.list), "Dagger");
        EditItemActivity dagger = next(weapons, EditItemActivity.class);
        shadowOf(dagger).clickMenuItem(R.id.action_save);
        returned(dagger);
        returned(weapons);
        returned(categories);
        // The picked dagger is appended as the last item of the first container, not to the
        // character's own items.
        assertEquals("Dagger", pc.itemGroups.get(0).items.get(pc.itemGroups.get(0).items.size() - 1).name);

        // An empty name is refused with the container message; the editor closes once a name is
        // given.
        type(form, R.id.input_name, "");
        container.onBackPressed();
        idle();
        assertFalse(container.isFinishing());
        assertEquals("Please fill in the container's name", dialogMessage());
        type(form, R.id.input_name, "Old Pack");
        container.onBackPressed();
        returned(container);

        Character saved = backToListAndReload(sheet);
        Container pack = saved.itemGroups.get(0);
        assertEquals("Old Pack", pack.name);
        assertEquals(3f, pack.value, 0.001f);
        assertEquals("Dagger", pack.items.get(pack.items.size() - 1).name);
    }

    @Test
    public void aFileWithoutACharacterIsRefusedAndTheCopyStays() {
        EditMainActivity editor = copyFromList();
        Character copy = AppManager.character;
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/43");
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><note><name>x</name></note></data>".getBytes()));
        shadowOf(editor).clickMenuItem(R.id.action_import);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        // The load runs in the background, so the test waits for the error dialog's message.
        waitFor("error dialog", () -> "Unable to load file".equals(dialogMessage()));
        assertSame(copy, AppManager.character);
        assertTrue(dm.characters.contains(copy));
    }
}

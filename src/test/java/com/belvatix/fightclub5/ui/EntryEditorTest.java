/*
 * Robolectric tests that drive the app's entry editors along the paths a user takes, then check
 * both the in-memory model and what a fresh SaveManager reads back from disk. menu(), sheet(),
 * editFromCard() and compendium() open the starting screens from real intents. next() takes the
 * intent a screen just started, stops and parcels that screen, builds the target activity and
 * records its caller in callers. returned() later hands the finished screen's result code and
 * intent back to that caller and resumes it, so nested screens must be closed innermost first.
 * Every activity goes through built(), which keeps its controller for these lifecycle steps.
 * reloaded() polls new loads until a predicate confirms a possibly background save has landed.
 */
package com.belvatix.fightclub5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.character.Picture;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.common.HeaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The entry editors, opened as the app opens them: from the character list's card menu
 * (Edit), from the sheet's add/edit buttons, or from the compendium; typed into, saved through
 * their menu or Back, and checked in the model and in what the next start reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryEditorTest {
    /**
     * Maps each screen built by next() to a pair: index 0 is the activity that started it and
     * index 1 is the intent it was started with. returned() reads both to deliver the result.
     */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Controller of every activity created through built(). stop(), pick() and returned() look a
     * screen up here, so they only work on activities registered this way; any other lookup yields
     * null.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /**
     * The app-wide SaveManager from AppManager: the same object the screens edit, so tests can
     * assert on it directly.
     */
    private SaveManager data;
    /**
     * The character created in setUp. Reloaded copies are found again through its uid.
     */
    private Character hero;

    @Before
    public void setUp() {
        // Fetched before resetAll, and kept for the whole test; setUp only calls reloadAll when
        // the class list is empty.
        data = AppManager.getDataManager();
        // SaveManager.dataVersion is static, so in one JVM only the first app start loads the
        // bundled compendium; later starts get it the same way here.
        if (data.classes.isEmpty()) data.reloadAll();
        // Cleared before the hero is built, and no character is current, so the screens under test
        // get their character through the list, the card tap or shop().
        AppManager.resetAll();
        AppManager.setCharacter(null);
        // A level-1 Dwarf Fighter with the Acolyte background, each part built from the compendium
        // entry found by name. A lookup that finds nothing hands null to the constructor.
        hero = new Character();
        hero.name = "Tess";
        hero.race = new Race(data.findRace("Dwarf"));
        CharacterClass fighter = new CharacterClass(data.findClassByName("Fighter"));
        fighter.level = 1;
        hero.classes.add(fighter);
        hero.background = new Background(data.findBackground("Acolyte"));
        // Runs after the class and background are attached. Tests that add feats or classes to the
        // hero before opening a screen call it again. Later assertions such as trait.character ==
        // hero compare against these owner links.
        hero.relinkOwners();
        // Registered and written out so the launcher shows the hero's card and reloadedHero can
        // find the hero by uid in a fresh load.
        data.characters.add(hero);
        data.save(true);
    }

    // ---- the app's screens ----

    /** The launcher: the character list with the hero's card. */
    private MenuActivity menu() {
        // The launch intent comes from the package manager, so MenuActivity starts exactly as the
        // launcher starts it. setup() runs create, start and resume.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return built(Robolectric.buildActivity(MenuActivity.class, launch).setup());
    }

    /** Taps the hero's card: the sheet opens as MenuActivity opens it. */
    private MainActivity sheet() {
        // Assumes the hero's card is at adapter position 0 of the grid.
        MenuActivity menu = menu();
        RecyclerView list = menu.findViewById(R.id.characters_grid);
        row(list, 0).performClick();
        return next(menu, MainActivity.class);
    }

    /** The card's menu (⋮) on the character list, then "Edit": the character editor. */
    private EditMainActivity editFromCard() {
        MenuActivity menu = menu();
        RecyclerView list = menu.findViewById(R.id.characters_grid);
        // The card's own button opens the options popup. option() then taps "Edit" in it, and
        // next() builds the editor from the intent MenuActivity started.
        row(list, 0).findViewById(R.id.button).performClick();
        option("Edit");
        return next(menu, EditMainActivity.class);
    }

    /** The compendium, from the character list's menu. */
    private CompendiumActivity compendium() {
        MenuActivity menu = menu();
        // Clicks the options-menu item, as if chosen from the action bar.
        shadowOf(menu).clickMenuItem(R.id.action_compendium);
        return next(menu, CompendiumActivity.class);
    }

    /** Taps the option with that label in the options popup on screen. */
    private static void option(String label) {
        // Idles first so the popup posted by the last click is showing before it is looked up.
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no options popup", popup);
        RecyclerView list = popup.getContentView().findViewById(R.id.list);
        // Labels are compared exactly, and the first match wins. If nothing matches the
        // AssertionError names the missing label, so a renamed option fails clearly.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View option = row(list, i);
            if (label.equals(((TextView) option.findViewById(R.id.text)).getText().toString())) {
                option.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    /** A picture in the gallery: what Robolectric's content resolver hands back for its URI. */
    private static Uri galleryPicture() {
        // A tiny 4×4 image encoded as real PNG bytes, so the editor's decode of the URI gets a
        // valid bitmap.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        Uri uri = Uri.parse("content://media/internal/images/media/7");
        // The URI resolves to the PNG stream only through this shadow registration. The editor
        // reads it through the app context's content resolver.
        shadowOf(AppManager.getContext().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
        return uri;
    }

    /**
     * The ACTION_PICK the editor started comes back with that picture. The gallery is another app,
     * so meanwhile the editor is stopped and its saved state is parcelled, as Android does.
     */
    private void pick(Activity editor, Uri uri) {
        // Idles so the editor's startActivity call is queued before it is read.
        idle();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The editor is stopped and its state parcelled, as Android does while the gallery app is
        // in front. State that cannot be parcelled fails the test here.
        stop(editor);
        ActivityController<?> controller = controllers.get(editor);
        // Restart and start come before the result and resume after it, in Android's order: a
        // result reaches onActivityResult after onStart and before onResume.
        controller.restart().start();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        idle();
    }

    private static boolean imageSaved(Picture picture) {
        // True only when the picture has a positive id and a file saveImage<id>.png exists in the
        // app's files directory. Reload predicates use it because the image file can lag behind
        // the data file.
        return picture.id > 0 && new File(AppManager.getContext().getFilesDir(), "saveImage" + picture.id + ".png").exists();
    }

    /** Presses keys on the calculator panel on screen. */
    private static void keys(int... ids) {
        idle();
        // Uses whatever popup is newest, so the calculator must be the last popup opened. The ids
        // are clicked in order: for example n2, d6, equals enters 2d6.
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int id : ids) panel.findViewById(id).performClick();
        idle();
    }

    /**
     * Positions are list indexes, not values: in these tests modifier value position 33 gives 3
     * and 32 gives 2, so p stands for p − 30; creature strength position 14 gives 15.
     */
    private static void select(Activity screen, int id, int position) {
        ((EditBoxSpinner) screen.findViewById(id)).spinner.setSelection(position);
        // The selection listener runs on the main looper, so idling applies it before the next
        // step.
        idle();
    }

    /** Ticks the entry with that label in the multi- or single-choice dialog on screen. */
    private static void tick(String label) {
        idle();
        // Reads the newest AlertDialog, so the choice dialog must be the latest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // contentEquals compares the text whatever CharSequence type the item is. Only the first
        // match is clicked, and no idle follows, so callers confirm or idle themselves.
        for (int i = 0; i < items.length; i++)
            if (label.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        throw new AssertionError("no entry " + label);
    }

    /** Taps the row of a picker list whose title starts with that text. */
    private static void tapRow(Activity screen, String title) {
        // A prefix match, so "Longsword" would also match "Longsword (2 owned)". The first
        // matching row in adapter order is tapped. Rows without a text view are skipped.
        RecyclerView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView text = row.findViewById(R.id.text);
            if (text != null && text.getText().toString().startsWith(title)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Closes a chain of screens: each hands its result back to the one that started it, in order. */
    private void returnedAll(Activity... screens) {
        // The order matters: each screen's result must reach its caller before that caller closes.
        // For example item, items, categories runs from the innermost editor out to the sheet.
        for (Activity screen : screens) returned(screen);
    }

    /**
     * A linear search by the public name field, working across types that share no interface. It
     * returns the first match, or null if none, and the tests assert on that null.
     */
    private static <T> T named(java.util.List<T> list, String name) {
        for (T entry : list)
            if (name.equals(nameOf(entry))) return entry;
        return null;
    }

    private static String nameOf(Object entry) {
        try {
            // Reflection needs a public field called name. Any failure, including a null entry, is
            // turned into an AssertionError so the test stops there.
            return (String) entry.getClass().getField("name").get(entry);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen `from` started, built from the app's own intent. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Idles so the click's startActivity is recorded before the started intent is taken.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        // Checks the intent targets the expected class before building it, so a wrong screen fails
        // with both names.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The starting screen is stopped before the new one is set up, as Android does when one
        // screen covers another.
        stop(from);
        // Built from the app's own intent, so the extras the editor reads are the ones the caller
        // wrote.
        T screen = built(Robolectric.buildActivity(cls, intent).setup());
        callers.put(screen, new Object[]{from, intent});
        return screen;
    }

    /** A screen covered by another is stopped, and Android parcels its saved state. */
    private void stop(Activity screen) {
        Bundle state = new Bundle();
        // Pause, stop, then save state: the order Android uses for a covered screen.
        controllers.get(screen).pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the bundle into a Parcel makes a value Android could not parcel fail here. The
        // parcel is recycled because only that check matters.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    private <T extends Activity> T built(ActivityController<T> controller) {
        // Every screen passes through here so its controller can later drive its lifecycle.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** A finished screen's result goes back to the screen that started it. */
    private void returned(Activity screen) {
        // A screen that did not call finish() fails the test here, naming its class.
        assertTrue(screen.getClass().getSimpleName() + " did not close", screen.isFinishing());
        Object[] caller = callers.get(screen);
        // caller[0] must itself have been built through built(), otherwise its controller is
        // missing.
        ActivityController<?> controller = controllers.get(caller[0]);
        controller.restart().start();
        // The original intent lets the shadow match the request the caller started, and the result
        // code and data are taken from the finished screen.
        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        idle();
    }

    private void save(Activity editor) {
        // Goes through the editor's options menu, the same path as tapping Save in the action bar.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditBoxText) screen.findViewById(id)).text.setText(text);
    }

    /** A save that the editor refuses keeps it open with its message. */
    private static void assertRefused(Activity editor, String message) {
        // A refused save or Back leaves the editor open, and the message must match exactly.
        assertFalse(editor.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Dismissed so the refusal dialog is gone before the next step.
        dialog.dismiss();
    }

    private static View row(RecyclerView list, int position) {
        idle();
        // A RecyclerView only binds view holders once it has been measured and laid out. The list
        // is given a 1080-pixel width and up to 10000 pixels of height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Only rows that fit inside that layout have holders, so a position far down a long list
        // would fail the not-null check.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static void idle() {
        // Runs every task queued on the main looper: posted clicks, listeners and dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data the next start reads back, once the app's (possibly background) save is done. */
    private static SaveManager reloaded(Predicate<SaveManager> done) throws InterruptedException {
        SaveManager reloaded = null;
        // Up to 100 tries 50 ms apart, about five seconds. Each try builds a new SaveManager, so
        // what is checked is what a new app start would read from disk.
        for (int i = 0; i < 100; i++) {
            idle();
            reloaded = new SaveManager();
            // The predicate runs only after a successful load. If it never holds, the last manager
            // is returned anyway, so the next assertion reports what was actually saved.
            if (reloaded.loadSaveData() && done.test(reloaded)) break;
            Thread.sleep(50);
        }
        return reloaded;
    }

    private Character reloadedHero(Predicate<Character> done) throws InterruptedException {
        // Waits until the reloaded data contains the hero by uid and the caller's predicate holds
        // for it.
        SaveManager reloaded = reloaded(sm -> sm.findCharacter(hero.uid) != null && done.test(sm.findCharacter(hero.uid)));
        Character character = reloaded.findCharacter(hero.uid);
        assertNotNull(character);
        return character;
    }

    // ---- tracker ----

    @Test
    public void trackerAddedFromSheetIsSavedWithTheCharacter() throws Exception {
        MainActivity main = sheet();
        HeaderView stats = main.findViewById(R.id.header_stats);
        // The stats header's right button is the sheet's add-tracker action.
        stats.rightButton.performClick();
        EditTrackerActivity editor = next(main, EditTrackerActivity.class);

        // An empty tracker is saved first so the name check can be seen refusing it.
        save(editor);
        assertRefused(editor, "Please fill in the tracker's name");

        type(editor, R.id.input_name, "Ki");
        // The spinner positions follow the enum's declaration order, so the ordinal selects that
        // type.
        select(editor, R.id.input_type, Tracker.TrackerType.COUNTER.ordinal());
        type(editor, R.id.input_counter, "3");
        select(editor, R.id.input_reset, Tracker.ResetType.SHORT_REST.ordinal());
        save(editor);
        returned(editor);

        // The model is checked before the reload, proving the result reached the hero through
        // returned().
        Tracker ki = hero.trackers.get(0);
        assertEquals("Ki", ki.label);
        assertEquals(Tracker.TrackerType.COUNTER, ki.type);
        assertEquals(Integer.valueOf(3), ki.value);
        assertEquals(Tracker.ResetType.SHORT_REST, ki.resetType);
        Character saved = reloadedHero(c -> !c.trackers.isEmpty());
        assertEquals("Ki", saved.trackers.get(0).label);
        // In the reloaded tracker the count is checked through its formula text "3", and the reset
        // type must survive the round trip.
        assertEquals("3", saved.trackers.get(0).formula);
        assertEquals(Tracker.ResetType.SHORT_REST, saved.trackers.get(0).resetType);
    }

    // ---- feat ----

    @Test
    public void featAddedInCompendiumIsSavedThere() throws Exception {
        CompendiumActivity compendium = compendium();
        // The compendium's add button opens an options popup rather than an editor.
        compendium.findViewById(R.id.button_add).performClick();
        option("Add Feat");
        EditFeatActivity editor = next(compendium, EditFeatActivity.class);

        type(editor, R.id.input_name, "Brawler");
        // A feat with only a name is refused because it has no description.
        save(editor);
        assertRefused(editor, "Please fill in the feat's description");
        type(editor, R.id.input_prereq, "Strength 13");
        type(editor, R.id.input_body, "You fight well unarmed.");
        // The field opens a multi-choice dialog, and tick() marks one entry in it.
        editor.findViewById(R.id.input_skills).performClick();
        tick("Athletics");
        editor.findViewById(R.id.input_specials).performClick();
        tick("Jack of all Trades");
        save(editor);
        returned(editor);

        // The new feat joins the compendium list in data, not the hero's feats.
        Feat feat = named(data.feats, "Brawler");
        assertNotNull(feat);
        assertTrue(feat.proficiencies.contains(Character.StatKey.skillKey(Stats.Skill.ATHLETICS)));
        // Waits until the reloaded compendium holds the feat before checking its fields.
        Feat saved = named(reloaded(sm -> named(sm.feats, "Brawler") != null).feats, "Brawler");
        assertNotNull(saved);
        assertEquals("Strength 13", saved.prerequisite);
        assertEquals("You fight well unarmed.", saved.text);
        assertTrue(saved.proficiencies.contains(Character.StatKey.skillKey(Stats.Skill.ATHLETICS)));
        assertTrue(saved.specials.contains(Character.CharacterFeature.JACK_OF_ALL_TRADES));
    }

    // ---- modifier ----

    @Test
    public void modifierAddedToCharactersFeatIsSaved() throws Exception {
        // Built from the compendium feat, and the owners are relinked before any screen opens so
        // the editors see a linked feat.
        Feat feat = new Feat(named(data.feats, "Hardy Constitution"));
        hero.feats.add(feat);
        hero.relinkOwners();
        EditMainActivity edit = editFromCard();
        // Chain: character editor, then feat editor, then modifier editor. Each next() stops the
        // screen below it.
        row(edit.findViewById(R.id.feats_list), 0).performClick();
        EditFeatActivity featEditor = next(edit, EditFeatActivity.class);
        featEditor.findViewById(R.id.add_modifier).performClick();
        EditModifierActivity editor = next(featEditor, EditModifierActivity.class);

        type(editor, R.id.input_name, "Tough & Ready");
        select(editor, R.id.input_category, Modifier.Category.BONUS.ordinal());
        select(editor, R.id.input_type, Modifier.BonusType.HP.ordinal());
        // Position 33 is value 3 (position p stands for p − 30), as asserted below.
        select(editor, R.id.input_value, 30 + 3);
        save(editor);
        returned(editor);

        // The new modifier is expected at the end of the feat's parts.
        Modifier modifier = feat.parts.get(feat.parts.size() - 1);
        assertEquals("Tough & Ready", modifier.name);
        assertEquals(Modifier.Category.BONUS, modifier.category);
        assertEquals(Integer.valueOf(Modifier.BonusType.HP.ordinal()), modifier.target);
        assertEquals(Integer.valueOf(3), modifier.value);
        // The modifier is linked to the feat that was being edited when it was created.
        assertEquals(feat, modifier.attachment);
        // Back closes the feat editor and then the character editor, each result going down the
        // chain, before the data is reloaded.
        featEditor.onBackPressed();
        returned(featEditor);
        edit.onBackPressed();
        returned(edit);

        // The part count is captured so the reload predicate waits until the saved feat holds
        // every part.
        int count = feat.parts.size();
        Character saved = reloadedHero(c -> !c.feats.isEmpty() && c.feats.get(0).parts.size() == count);
        Modifier savedModifier = saved.feats.get(0).parts.get(count - 1);
        assertEquals("Tough & Ready", savedModifier.name);
        assertEquals(Integer.valueOf(Modifier.BonusType.HP.ordinal()), savedModifier.target);
        assertEquals(Integer.valueOf(3), savedModifier.value);
    }

    // ---- class ----

    @Test
    public void classEditedFromCharacterEditorIsSaved() throws Exception {
        EditMainActivity edit = editFromCard();
        row(edit.findViewById(R.id.classes_list), 0).performClick();
        EditClassActivity editor = next(edit, EditClassActivity.class);

        // Clearing the name shows that Back runs the same check as Save and keeps the editor open.
        type(editor, R.id.input_name, "");
        editor.onBackPressed();
        assertRefused(editor, "Please fill in the class's name");
        type(editor, R.id.input_name, "Gladiator");
        type(editor, R.id.input_tools, "Dice set");
        // The first-level slot field is stored in slots[1], as the reloaded class shows.
        type(editor, R.id.input_slot_1, "2");
        select(editor, R.id.input_hd, CharacterClass.HitDie.D12.ordinal());
        editor.findViewById(R.id.input_saves).performClick();
        tick("Dexterity");
        editor.findViewById(R.id.add_tracker).performClick();
        // A tracker editor opened from the class editor. Its result has to reach the class editor
        // before that editor closes.
        EditTrackerActivity trackerEditor = next(editor, EditTrackerActivity.class);
        type(trackerEditor, R.id.input_name, "Superiority Dice");
        type(trackerEditor, R.id.input_number, "4");
        save(trackerEditor);
        returned(trackerEditor);
        editor.onBackPressed();
        returned(editor);

        CharacterClass edited = hero.classes.get(0);
        // The class's newest trait is linked to the hero once the class editor has closed.
        assertEquals(hero, edited.traits.get(edited.traits.size() - 1).character);
        assertEquals("Gladiator", edited.name);
        assertEquals(CharacterClass.HitDie.D12, edited.hitDie);
        // Back out of the character editor so its own close and save happen before the reload.
        edit.onBackPressed();
        returned(edit);

        // Waits for the renamed class, then checks the remaining fields. The level typed nowhere
        // here stays 1.
        CharacterClass saved = reloadedHero(c -> c.classes.get(0).name.equals("Gladiator")).classes.get(0);
        assertEquals("Dice set", saved.tools);
        assertEquals(Integer.valueOf(2), saved.slots[1]);
        assertEquals(CharacterClass.HitDie.D12, saved.hitDie);
        assertTrue(saved.proficiencies.contains(Character.StatKey.abilityKey(Stats.Ability.DEXTERITY)));
        assertEquals(Integer.valueOf(1), saved.level);
        Tracker dice = saved.traits.get(saved.traits.size() - 1);
        assertEquals("Superiority Dice", dice.label);
        assertEquals(Integer.valueOf(4), dice.value);
    }

    // ---- note ----

    @Test
    public void noteWithPictureAddedFromSheetIsSavedWithItsImage() throws Exception {
        MainActivity main = sheet();
        ((HeaderView) main.findViewById(R.id.header_notes)).rightButton.performClick();
        EditNoteActivity editor = next(main, EditNoteActivity.class);

        type(editor, R.id.input_name, "Map");
        // A note with only a name is refused because it has no body.
        save(editor);
        assertRefused(editor, "Please fill in the note's body");
        type(editor, R.id.input_body, "The way to the keep.");
        // Tapping row 0 of the picture list starts the ACTION_PICK that pick() answers. Afterwards
        // the adapter holds 2 rows.
        row(editor.findViewById(R.id.pictures_list), 0).performClick();
        pick(editor, galleryPicture());
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.pictures_list)).getAdapter().getItemCount());
        save(editor);
        returned(editor);

        Note note = hero.notes.get(0);
        assertEquals("The way to the keep.", note.text);
        // The picked bitmap is on the note's first entry in memory before any reload.
        assertNotNull(note.entries.get(0).bitmap);
        // The reload waits both for the note and for its image file, so getBitmap below reads a
        // file that exists.
        Character saved = reloadedHero(c -> !c.notes.isEmpty() && !c.notes.get(0).entries.isEmpty()
                && imageSaved(c.notes.get(0).entries.get(0)));
        assertEquals("Map", saved.notes.get(0).name);
        assertNotNull(saved.notes.get(0).entries.get(0).getBitmap());
    }

    // ---- class level ----

    @Test
    public void classLevelEditedInCompendiumClassIsSaved() throws Exception {
        CompendiumActivity compendium = compendium();
        // showEntry starts a second CompendiumActivity that shows that class's page.
        compendium.showEntry(named(data.classes, "Fighter"));
        CompendiumActivity page = next(compendium, CompendiumActivity.class);
        // On a class page the add button opens the class editor with its compendium-only section
        // shown.
        page.findViewById(R.id.button_add).performClick();
        EditClassActivity classEditor = next(page, EditClassActivity.class);
        assertEquals(View.VISIBLE, classEditor.findViewById(R.id.section_compendium).getVisibility());
        // The fourth-level button opens the level editor; level 4 is levelEntries index 3 in the
        // assertions below.
        classEditor.findViewById(R.id.input_level_4).performClick();
        EditClassLevelActivity editor = next(classEditor, EditClassLevelActivity.class);
        assertEquals("4th Level", editor.getSupportActionBar().getTitle());

        type(editor, R.id.input_slot_1, "2");
        ((CheckBox) editor.findViewById(R.id.input_spells_optional)).setChecked(true);
        // The feature editor reuses EditFeatActivity, titled "Feature" and without a prerequisite
        // field.
        editor.findViewById(R.id.add_feature).performClick();
        EditFeatActivity featureEditor = next(editor, EditFeatActivity.class);
        assertEquals("Feature", featureEditor.getSupportActionBar().getTitle());
        assertEquals(View.GONE, featureEditor.findViewById(R.id.input_prereq).getVisibility());
        type(featureEditor, R.id.input_name, "Maneuvers");
        type(featureEditor, R.id.input_body, "You learn two maneuvers.");
        ((CheckBox) featureEditor.findViewById(R.id.input_optional)).setChecked(true);
        save(featureEditor);
        returned(featureEditor);
        // The level editor was stopped and parcelled while the feature editor was open, and its
        // typed slot text must still be there.
        assertEquals("2", ((EditBoxText) editor.findViewById(R.id.input_slot_1)).text.getText().toString());
        editor.onBackPressed();
        returned(editor);
        classEditor.onBackPressed();
        returned(classEditor);

        // Index 3 is the 4th level: its slots and flags must survive. Index 1, the 2nd level,
        // keeps its Action Surge feature untouched.
        CharacterClass fighter = named(reloaded(sm -> named(sm.classes, "Fighter").levelEntries.get(3).slots[1] == 2).classes, "Fighter");
        assertEquals(Integer.valueOf(2), fighter.levelEntries.get(3).slots[1]);
        assertTrue(fighter.levelEntries.get(3).spellSlotsOptional);
        assertTrue(fighter.levelEntries.get(3).scoreImprovement);
        assertEquals("Action Surge", fighter.levelEntries.get(1).features.get(0).name);
        Feat maneuvers = named(fighter.levelEntries.get(3).features, "Maneuvers");
        assertTrue(maneuvers.optional);
        assertEquals("You learn two maneuvers.", maneuvers.text);
    }

    // ---- race ----

    @Test
    public void raceEditedFromSheetIsSaved() throws Exception {
        MainActivity main = sheet();
        ((HeaderView) main.findViewById(R.id.header_race)).rightButton.performClick();
        idle();
        main.findViewById(R.id.button_edit).performClick();
        EditRaceActivity editor = next(main, EditRaceActivity.class);

        // An empty name shows that Back is refused until a name is given.
        type(editor, R.id.input_name, "");
        editor.onBackPressed();
        assertRefused(editor, "Please fill in the race's name");
        type(editor, R.id.input_name, "Hill Dwarf");
        type(editor, R.id.input_speed, "30");
        type(editor, R.id.input_eyes, "Grey");
        select(editor, R.id.input_size, Stats.Size.SMALL.ordinal());
        editor.findViewById(R.id.input_skills).performClick();
        tick("History");
        // Back saves the race here, as no Save click comes first.
        editor.onBackPressed();
        returned(editor);

        assertEquals("Hill Dwarf", hero.race.name);
        Race saved = reloadedHero(c -> c.race.name.equals("Hill Dwarf")).race;
        assertEquals(Integer.valueOf(30), saved.speed);
        assertEquals("Grey", saved.eyes);
        assertEquals(Stats.Size.SMALL, saved.size);
        assertTrue(saved.proficiencies.contains(Character.StatKey.skillKey(Stats.Skill.HISTORY)));
        // The reloaded race must carry 3 traits, even though this editor only changed the race's
        // fields.
        assertEquals(3, saved.traits.size());
    }

    // ---- creature ----

    @Test
    public void companionEditedFromCharacterEditorIsSavedWithPortrait() throws Exception {
        // The companion is built from the bestiary entry before the character editor opens.
        hero.monsters.add(new Monster(named(data.monsters, "Ash Wolf")));
        EditMainActivity edit = editFromCard();
        row(edit.findViewById(R.id.creatures_list), 0).performClick();
        EditMonsterActivity editor = next(edit, EditMonsterActivity.class);

        type(editor, R.id.input_name, "");
        editor.onBackPressed();
        assertRefused(editor, "Please fill in the creature's name");
        type(editor, R.id.input_name, "Ash Wolf");
        type(editor, R.id.input_label, "Cinder");
        type(editor, R.id.input_hp, "20");
        type(editor, R.id.input_ac, "14");
        // Strength position 14 holds score 15, checked as abilityScores[0] after the reload.
        select(editor, R.id.input_str, 15 - 1);
        ((CheckBox) editor.findViewById(R.id.input_env_forest)).setChecked(true);
        // Adding a save is two dialogs: a choice of ability, confirmed with the positive button,
        // then a number dialog for its bonus.
        editor.findViewById(R.id.add_save).performClick();
        tick("Constitution");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The bonus dialog is the newest one once the choice dialog's positive click has been
        // handled.
        AlertDialog bonus = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) bonus.findViewById(R.id.input_number)).setText("5");
        bonus.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The portrait field starts the ACTION_PICK that pick() answers with the test PNG.
        editor.findViewById(R.id.input_portrait).performClick();
        pick(editor, galleryPicture());
        editor.onBackPressed();
        returned(editor);
        edit.onBackPressed();
        returned(edit);

        Monster wolf = hero.monsters.get(0);
        assertEquals("Cinder", wolf.label);
        assertNotNull(wolf.resources.bitmap);
        // Waits for the companion and its portrait file before reading the other fields.
        Monster saved = reloadedHero(c -> !c.monsters.isEmpty() && imageSaved(c.monsters.get(0).resources)).monsters.get(0);
        assertEquals("Cinder", saved.label);
        assertEquals(Integer.valueOf(20), saved.hpMax);
        assertEquals(Integer.valueOf(14), saved.armorClass);
        assertEquals(Integer.valueOf(15), saved.abilityScores[0]);
        assertTrue(Monster.Environment.FOREST.hasEnvironment(saved.environments));
        // The Constitution save typed as 5 must come back as that modifier.
        assertEquals(Integer.valueOf(5), saved.getSavingThrow(Stats.Ability.CONSTITUTION).modifier);
    }

    // ---- creature action ----

    @Test
    public void actionAddedToBestiaryCreatureIsSaved() throws Exception {
        CompendiumActivity compendium = compendium();
        compendium.showEntry(named(data.monsters, "Goblin Scout"));
        CompendiumActivity page = next(compendium, CompendiumActivity.class);
        page.findViewById(R.id.button_add).performClick();
        EditMonsterActivity creatureEditor = next(page, EditMonsterActivity.class);
        creatureEditor.findViewById(R.id.add_action).performClick();
        // An action editor nested in a bestiary creature's editor, itself opened from the
        // creature's compendium page.
        EditMonsterActionActivity editor = next(creatureEditor, EditMonsterActionActivity.class);

        type(editor, R.id.input_name, "Smoke Bomb");
        save(editor);
        // An action with only a name is refused because it has no description.
        assertRefused(editor, "Please fill in the action's description");
        type(editor, R.id.input_body, "The goblin vanishes in a cloud of smoke.");
        select(editor, R.id.input_recharge, Monster.Recharge.DAILY.ordinal());
        // Choosing a daily recharge is expected to show the charges field, which is then filled
        // in.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.input_charges).getVisibility());
        type(editor, R.id.input_charges, "2");
        save(editor);
        returned(editor);

        Monster goblin = named(data.monsters, "Goblin Scout");
        Monster.Action action = named(goblin.actions, "Smoke Bomb");
        // The new action is attached to the compendium creature and linked back to it.
        assertEquals(goblin, action.monster);
        creatureEditor.onBackPressed();
        returned(creatureEditor);

        // Waits until the reloaded bestiary's Goblin Scout holds the new action.
        Monster saved = named(reloaded(sm -> named(named(sm.monsters, "Goblin Scout").actions, "Smoke Bomb") != null).monsters, "Goblin Scout");
        Monster.Action savedAction = named(saved.actions, "Smoke Bomb");
        assertEquals(Monster.Recharge.DAILY, savedAction.recharge);
        assertEquals(Integer.valueOf(2), savedAction.charges);
        assertEquals("The goblin vanishes in a cloud of smoke.", savedAction.text);
    }

    // ---- spell ----

    @Test
    public void spellAddedInCompendiumIsSavedWithItsClass() throws Exception {
        CompendiumActivity compendium = compendium();
        compendium.findViewById(R.id.button_add).performClick();
        option("Add Spell");
        EditSpellActivity editor = next(compendium, EditSpellActivity.class);

        type(editor, R.id.input_name, "Ember Ward");
        save(editor);
        // A spell with only a name is refused because it has no description.
        assertRefused(editor, "Please fill in the spell's description");
        type(editor, R.id.input_body, "A ring of embers shields you.");
        type(editor, R.id.input_time, "1 action");
        type(editor, R.id.input_duration, "1 minute");
        // Level spinner position 2 is level 2, as the reload shows.
        select(editor, R.id.input_level, 2);
        select(editor, R.id.input_school, Spell.SpellSchool.ABJURATION.ordinal());
        ((CheckBox) editor.findViewById(R.id.input_v)).setChecked(true);
        // The class picker is a choice dialog confirmed with its positive button. Idle lets the
        // list update.
        editor.findViewById(R.id.add_class).performClick();
        tick("Wizard");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The roll button opens the calculator popup: 2, d6, equals adds one roll, saved as "2d6".
        editor.findViewById(R.id.add_roll).performClick();
        keys(R.id.n2, R.id.d6, R.id.equals);
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.rolls_list)).getAdapter().getItemCount());
        save(editor);
        returned(editor);

        // Once the editor has returned, the spell is found in the compendium's class index for
        // Wizard.
        assertTrue(data.findSpellsByClass("Wizard").contains(named(data.spells, "Ember Ward")));
        Spell saved = named(reloaded(sm -> named(sm.spells, "Ember Ward") != null).spells, "Ember Ward");
        assertEquals(Integer.valueOf(2), saved.level);
        assertEquals(Spell.SpellSchool.ABJURATION, saved.school);
        assertTrue(saved.verbal);
        assertEquals("1 minute", saved.duration);
        // Lists are compared through toString, so order and exact text both count.
        assertEquals("[Wizard]", saved.classes.toString());
        assertEquals("[2d6]", saved.rolls.toString());
    }

    // ---- pickers ----

    @Test
    public void itemCreatureAndSpellsPickedFromCompendiumOnTheSheet() throws Exception {
        // A level-1 Wizard with two first-level slots is added before the sheet opens. Its spells
        // are added through the first spells section row below.
        CharacterClass wizard = new CharacterClass(data.findClassByName("Wizard"));
        wizard.level = 1;
        wizard.slots[1] = 2;
        hero.classes.add(wizard);
        hero.relinkOwners();
        MainActivity main = sheet();
        ((HeaderView) main.findViewById(R.id.header_items)).leftButton.performClick();
        SelectItemCategoryActivity categories = next(main, SelectItemCategoryActivity.class);
        tapRow(categories, "Weapons");
        SelectItemActivity items = next(categories, SelectItemActivity.class);
        ((SearchView) items.searchMenuItem.getActionView()).setQuery("dag", false);
        assertEquals(1 + 1, ((RecyclerView) items.findViewById(R.id.list)).getAdapter().getItemCount());
        tapRow(items, "Dagger");
        EditItemActivity item = next(items, EditItemActivity.class);
        save(item);
        // Closes item editor, item list and category list in that order, each handing its result
        // back.
        returnedAll(item, items, categories);
        Item dagger = named(hero.items, "Dagger");
        assertEquals(Item.Slot.ONE_HAND, dagger.slot);

        ((HeaderView) main.findViewById(R.id.header_creatures)).rightButton.performClick();
        SelectMonsterCategoryActivity sorts = next(main, SelectMonsterCategoryActivity.class);
        // Rows are matched by the sort order's own label text.
        tapRow(sorts, Monster.SortOrder.ALPHABETICAL.getLabel());
        SelectMonsterActivity creatures = next(sorts, SelectMonsterActivity.class);
        tapRow(creatures, "Stone Drake");
        EditMonsterActivity creature = next(creatures, EditMonsterActivity.class);
        type(creature, R.id.input_label, "Pebble");
        save(creature);
        returnedAll(creature, creatures, sorts);
        // The label typed in the creature editor reaches the hero's first monster.
        assertEquals("Pebble", hero.monsters.get(0).label);

        RecyclerView sections = main.findViewById(R.id.spells_sections);
        ((HeaderView) row(sections, 0).findViewById(R.id.header)).rightButton.performClick();
        SelectSpellClassActivity spellClasses = next(main, SelectSpellClassActivity.class);
        tapRow(spellClasses, "Wizard");
        SelectSpellActivity spells = next(spellClasses, SelectSpellActivity.class);
        // Two rows are tapped and then confirmed with the select action. Both spells are expected
        // on the wizard and linked to it as their spellcasting class.
        tapRow(spells, "Fire Bolt");
        tapRow(spells, "Mage Hand");
        shadowOf(spells).clickMenuItem(R.id.action_select);
        returnedAll(spells, spellClasses);
        assertEquals(2, wizard.spells.size());
        assertEquals(wizard, named(wizard.spells, "Fire Bolt").spellcasting);

        // Waits until the reloaded Wizard has both spells, then checks the item and creature
        // picked earlier in the same run.
        Character saved = reloadedHero(c -> named(c.classes, "Wizard").spells.size() == 2);
        assertEquals(Integer.valueOf(1), named(saved.items, "Dagger").quantity);
        assertEquals("Pebble", saved.monsters.get(0).label);
        assertNotNull(named(named(saved.classes, "Wizard").spells, "Mage Hand"));
    }

    @Test
    public void featAndContainerPickedFromCompendiumInCharacterEditor() throws Exception {
        EditMainActivity edit = editFromCard();
        // Feat picker, then the feat editor for the chosen feat. Saving it returns through the
        // picker to the character editor.
        edit.findViewById(R.id.add_feat).performClick();
        SelectFeatActivity feats = next(edit, SelectFeatActivity.class);
        tapRow(feats, "Watchful Eye");
        EditFeatActivity feat = next(feats, EditFeatActivity.class);
        save(feat);
        returnedAll(feat, feats);

        // Container picker and editor, closed the same way before the owner links are checked.
        edit.findViewById(R.id.add_container).performClick();
        SelectContainerActivity containers = next(edit, SelectContainerActivity.class);
        tapRow(containers, "Traveler's Pack");
        EditContainerActivity container = next(containers, EditContainerActivity.class);
        save(container);
        returnedAll(container, containers);

        // A picked feat belongs to the hero, and a picked pack is located on the hero.
        assertEquals(hero, named(hero.feats, "Watchful Eye").character);
        assertEquals(hero, named(hero.itemGroups, "Traveler's Pack").location);
        edit.onBackPressed();
        returned(edit);
        // Waits for the pack, then checks the feat too and that the pack still holds its items.
        Character saved = reloadedHero(c -> named(c.itemGroups, "Traveler's Pack") != null);
        assertNotNull(named(saved.feats, "Watchful Eye"));
        assertFalse(named(saved.itemGroups, "Traveler's Pack").items.isEmpty());
    }

    // ---- buy and sell ----

    /** The shop as the builder's equipment step opens it. */
    private SelectItemActivity shop(Item.Category category) {
        // No screen has chosen a character here, so the hero is made current for the shop to
        // charge.
        AppManager.setCharacter(hero);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectItemActivity.class);
        // The extras the builder's equipment step sends: a non-editable list for selecting and
        // buying.
        intent.putExtra("SELECT", true);
        intent.putExtra("EDITABLE", false);
        intent.putExtra("PURCHASE", true);
        intent.putExtra("CATEGORY", category);
        intent.putExtra("SLIDE", true);
        return built(Robolectric.buildActivity(SelectItemActivity.class, intent).setup());
    }

    @Test
    public void itemsBoughtAndSoldWithCharactersMoney() throws Exception {
        // With 40 money, two longswords bring it to 10, so each costs 15. Selling both brings it
        // back to 40.
        hero.money = 40f;
        SelectItemActivity shop = shop(Item.Category.WEAPONS);
        tapRow(shop, "Longsword");
        // Tapping a row in purchase mode opens a quantity popup, the newest popup on screen.
        View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("1", ((TextView) dialog.findViewById(R.id.quantity_value)).getText().toString());
        dialog.findViewById(R.id.increase).performClick();
        dialog.findViewById(R.id.increase).performClick();
        // After two increase clicks the quantity must read 2 before buying.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.quantity_value)).getText().toString());
        dialog.findViewById(R.id.button_purchase).performClick();

        Item longsword = named(hero.items, "Longsword");
        assertEquals(Integer.valueOf(2), longsword.quantity);
        assertEquals(10f, hero.money, 0.001f);
        // Once owned, the row title carries the owned count, so it is found by that text.
        tapRow(shop, "Longsword (2 owned)");
        option("Sell");
        // Selling removes the whole stack and refunds its full price.
        assertNull(named(hero.items, "Longsword"));
        assertEquals(40f, hero.money, 0.001f);

        // The pack shop, opened with the same purchase extras but no category.
        Intent packs = new Intent(RuntimeEnvironment.getApplication(), SelectContainerActivity.class);
        packs.putExtra("SELECT", true);
        packs.putExtra("EDITABLE", false);
        packs.putExtra("PURCHASE", true);
        packs.putExtra("SLIDE", true);
        SelectContainerActivity packShop = built(Robolectric.buildActivity(SelectContainerActivity.class, packs).setup());
        tapRow(packShop, "Traveler's Pack");
        option("Buy");
        // The pack costs 10: money drops from 40 to 30. Selling it refunds that and leaves no item
        // groups.
        assertEquals(30f, hero.money, 0.001f);
        assertNotNull(named(hero.itemGroups, "Traveler's Pack"));
        tapRow(packShop, "Traveler's Pack (owned)");
        option("Sell");
        assertEquals(40f, hero.money, 0.001f);
        assertTrue(hero.itemGroups.isEmpty());
    }

    // ---- rules the editors rest on ----

    /** A new category keeps the target within that category's own list of types. */
    @Test
    public void modifierTargetIsClampedToTheNewCategorysTypes() {
        // The static modifier field is set before the activity is built, since the editor starts
        // from it when CREATE is set.
        EditModifierActivity.modifier = new Modifier(Modifier.Category.BONUS, Modifier.BonusType.UNARMORED_AC.ordinal(), 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditModifierActivity.class);
        intent.putExtra("CREATE", true);
        EditModifierActivity editor = built(Robolectric.buildActivity(EditModifierActivity.class, intent).setup());
        idle();
        // Switching to saving throws is expected to swap the type list for one entry per named
        // ability and move the selection onto Charisma.
        select(editor, R.id.input_category, Modifier.Category.SAVING_THROW.ordinal());
        EditBoxSpinner types = editor.findViewById(R.id.input_type);
        assertEquals(Stats.Ability.countNamed(), types.spinner.getCount());
        assertEquals("Charisma", types.spinner.getSelectedItem());
        // Save writes the clamped Charisma ordinal back into the same static modifier.
        save(editor);
        assertEquals(Integer.valueOf(Stats.Ability.CHARISMA.ordinal()), EditModifierActivity.modifier.target);
        assertEquals("Charisma Saving Throw", EditModifierActivity.modifier.category.formatValue(EditModifierActivity.modifier.target));
    }

    /** Traits and modifiers made inside the race editor join the character's race. */
    @Test
    public void traitAndModifierAddedInRaceEditorJoinTheRace() throws Exception {
        // The Constitution score before the edit, used to check the +2 bonus below.
        int constitution = hero.getScore(Stats.Ability.CONSTITUTION);
        EditMainActivity edit = editFromCard();
        edit.findViewById(R.id.race).performClick();
        EditRaceActivity editor = next(edit, EditRaceActivity.class);
        editor.findViewById(R.id.add_feature).performClick();
        EditFeatActivity traitEditor = next(editor, EditFeatActivity.class);
        assertEquals("Trait", traitEditor.getSupportActionBar().getTitle());
        // A trait with a body but no name is refused, so the name is filled in second.
        type(traitEditor, R.id.input_body, "You know stonework.");
        save(traitEditor);
        assertRefused(traitEditor, "Please fill in the trait's name");
        type(traitEditor, R.id.input_name, "Stonecunning");
        save(traitEditor);
        returned(traitEditor);
        editor.findViewById(R.id.add_modifier).performClick();
        EditModifierActivity modifierEditor = next(editor, EditModifierActivity.class);
        select(modifierEditor, R.id.input_category, Modifier.Category.ABILITY_SCORE.ordinal());
        select(modifierEditor, R.id.input_type, Stats.Ability.CONSTITUTION.ordinal());
        // Position 32 is value 2 (position p stands for p − 30), so Constitution rises by 2.
        select(modifierEditor, R.id.input_value, 30 + 2);
        save(modifierEditor);
        returned(modifierEditor);

        // The new trait and the new bonus join the hero's race and are linked to their owners
        // while the race editor is still open.
        Feat trait = named(hero.race.traits, "Stonecunning");
        assertEquals(hero, trait.character);
        Modifier bonus = hero.race.abilities.get(hero.race.abilities.size() - 1);
        assertEquals(hero.race, bonus.attachment);
        // The bonus already counts in the hero's Constitution before the editors close.
        assertEquals(constitution + 2, (int) hero.getScore(Stats.Ability.CONSTITUTION));
        // Back out of the race editor and then the character editor so both close before the
        // reload.
        editor.onBackPressed();
        returned(editor);
        edit.onBackPressed();
        returned(edit);

        // Waits until the reloaded race has the new trait, then checks its text and the last saved
        // ability bonus.
        Race saved = reloadedHero(c -> named(c.race.traits, "Stonecunning") != null).race;
        assertEquals("You know stonework.", named(saved.traits, "Stonecunning").text);
        Modifier savedBonus = saved.abilities.get(saved.abilities.size() - 1);
        assertEquals(Modifier.Category.ABILITY_SCORE, savedBonus.category);
        assertEquals(Integer.valueOf(Stats.Ability.CONSTITUTION.ordinal()), savedBonus.target);
        assertEquals(Integer.valueOf(2), savedBonus.value);
    }
}

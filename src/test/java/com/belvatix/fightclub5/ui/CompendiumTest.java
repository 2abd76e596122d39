/*
 * Drives the compendium screens end to end under Robolectric, from the launcher's menu through
 * list, detail, editor and import pages, and checks both the visible text and the entry lists held
 * by AppManager's data manager. The `pages` deque stands in for Android's back stack. `open()`
 * builds whatever activity the front page last started, and `close()` tears down a page that has
 * finished and hands its result to the page below. View helpers gather visible texts depth first
 * and tap a text's nearest clickable ancestor. Every test starts with `openCompendium()`, which
 * sets `launcher`, and most then call `importEveryKind()` so the sample entries exist before they
 * are browsed.
 */
package com.belvatix.fightclub5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.LauncherTest;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.common.EditBoxText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The compendium's jobs, reached from the launcher's Compendium menu, on the bundled compendium
 * and on src/test/resources/compendium/every_kind.xml (one entry of every kind; "Dagger" duplicates
 * a bundled item).
 */
@RunWith(RobolectricTestRunner.class)
public class CompendiumTest {

    // ------------------------------------------------------------------ navigation helpers

    /** The activities the test has opened, the front one last; the launcher sits below them. */
    private final Deque<ActivityController<? extends Activity>> pages = new ArrayDeque<>();
    /**
     * Set only by `openCompendium()`. `top()` falls back to it when `pages` is empty, so it must
     * be assigned before any navigation helper runs. It is never paused or resumed, because it is
     * not kept in `pages`.
     */
    private Activity launcher;

    /**
     * Runs every task already queued on the paused main looper without moving the clock, so posted
     * layout, adapter and dialog work completes before the test reads views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the section flip/expand animations (180 ms) run to their end. */
    private static void animate() {
        // Advances the clock 20 ms past the 180 ms animations, so delayed callbacks posted by them
        // also fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private Activity top() {
        // The front activity, or the launcher when no page has been opened yet. `peekLast` matches
        // `open()`, which appends each new page at the tail.
        return pages.isEmpty() ? launcher : pages.peekLast().get();
    }

    /** Opens the activity the front page started last, pausing the front page as Android does. */
    private Activity open() throws Exception {
        Activity from = top();
        // `getNextStartedActivity` removes the intent it returns, so a second call sees the next
        // start or null. The assert catches taps that started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        // The page being covered is paused first, mirroring the lifecycle order Android uses. When
        // the covered page is the launcher there is no controller to pause.
        if (!pages.isEmpty()) pages.peekLast().pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // `setup()` takes the activity through create, start, resume and visible, and passing the
        // intent lets it read its extras as it would on a device.
        pages.addLast(Robolectric.buildActivity(cls, intent).setup());
        idle();
        return top();
    }

    /** The front page has finished: its result goes to the page below, which resumes. */
    private Activity close() {
        // A caller must first make the front page finish, for example by Back, save or delete;
        // otherwise the assert below fails and the page stays on the stack.
        ActivityController<? extends Activity> done = pages.removeLast();
        Activity child = done.get();
        assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
        // The finished controller is driven through pause, stop and destroy before its result is
        // delivered, so nothing in it still runs when the parent reacts.
        done.pause().stop().destroy();
        Activity parent = top();
        // Delivers the child's `setResult` code and data to the parent's `onActivityResult`,
        // matched by the child's own start intent. A child that set no result reports the shadow's
        // default code.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Only a page kept in `pages` is resumed again; when the parent is the launcher, nothing
        // is resumed.
        if (!pages.isEmpty()) pages.peekLast().resume();
        idle();
        return parent;
    }

    /** Launcher (LauncherTest.startApp) -> toolbar menu Compendium. */
    private CompendiumActivity openCompendium() throws Exception {
        // `startApp` is looked up by reflection and made accessible, because `CompendiumTest`
        // cannot call it directly. It is invoked with a null receiver, so it must be static.
        Method m = LauncherTest.class.getDeclaredMethod("startApp");
        m.setAccessible(true);
        launcher = (Activity) m.invoke(null);
        // Clicking the launcher's Compendium item queues the start of `CompendiumActivity`, which
        // `open()` then builds and casts.
        shadowOf(launcher).clickMenuItem(R.id.action_compendium);
        return (CompendiumActivity) open();
    }

    // ------------------------------------------------------------------ view helpers

    private static void texts(View v, List<String> out) {
        // A hidden view prunes its whole subtree, whether it is INVISIBLE or GONE, so collapsed
        // sections contribute nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        // Texts are collected in pre-order, which is layout order, and several tests rely on that
        // order (a section header appears before its rows). Empty TextViews are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> texts(View root) {
        // Idles first so text posted by adapters or fragments has been bound before it is read.
        idle();
        List<String> out = new ArrayList<>();
        texts(root, out);
        return out;
    }

    private static List<String> screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static <T extends TextView> T find(View v, String text, Class<T> type) {
        // Returns the first visible view in pre-order whose text equals `text` exactly and which
        // is of `type`. For example, a search for "Longsword" never matches "Longsword +1".
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && text.equals(((TextView) v).getText().toString())) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search stops at the first hit, so the earlier of two same-named views wins.
                // Callers narrow `root` when that matters.
                T t = find(((ViewGroup) v).getChildAt(i), text, type);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the row showing {@code text}: the nearest view around it that listens to clicks. */
    private static void tap(View root, String text) {
        idle();
        View v = find(root, text, TextView.class);
        // On failure the message lists every visible text, so a misspelled or collapsed row shows
        // up in the error.
        assertNotNull("'" + text + "' not shown in " + texts(root), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Each tap lets section flips and expansions finish, so the next read sees the settled
        // layout.
        animate();
    }

    private static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** The window shown last over the activity (a popup: options or a roll). */
    private static View popup(Activity a) {
        // Idles so a popup that was just requested has been added to the window manager.
        idle();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        List<View> views = wm.getViews();
        // The popup is taken to be the last view added to the window manager, so this must be
        // called right after the popup opens and before anything else adds a window.
        return views.get(views.size() - 1);
    }

    private static Dialog dialog() {
        idle();
        // Returns the most recently created dialog. The showing check stops a dismissed earlier
        // dialog from being used by mistake.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue("no dialog showing", d.isShowing());
        return d;
    }

    /** Presses a button of the dialog showing now, by its text. */
    private static void press(String button) {
        Dialog d = dialog();
        // Searches by `Button` rather than `TextView`, so dialog text that happens to equal a
        // button label is never pressed.
        View b = find(d.getWindow().getDecorView(), button, Button.class);
        assertNotNull("no button '" + button + "' in " + texts(d.getWindow().getDecorView()), b);
        b.performClick();
        idle();
    }

    private static void menu(Activity a, int id) {
        // Calls the activity's options-item handling for `id`, as a toolbar tap would, then idles
        // so any dialog or started activity is queued.
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    // ------------------------------------------------------------------ data helpers

    private static SaveManager data() {
        // The same data manager the app's screens use, so assertions on its lists see edits made
        // through the UI.
        return AppManager.getDataManager();
    }

    private static String resource(String name) throws Exception {
        // Reads a text file from the `compendium/` folder on the test classpath as UTF-8.
        try (InputStream in = CompendiumTest.class.getClassLoader().getResourceAsStream("compendium/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A file a user picks: written outside the app's folders and handed over by URI. */
    private static Uri userFile(String name, String content) throws Exception {
        // The nanoTime prefix gives each call its own file, because several tests write
        // `every_kind.xml` more than once.
        File f = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "-" + name);
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // A file URI, unlike the content URIs the app shares, so the import reads it as a picked
        // file.
        return Uri.fromFile(f);
    }

    /** MAIN menu Import -> "Import" -> file picker result -> background import. */
    private void importFile(Uri uri) {
        CompendiumActivity main = (CompendiumActivity) top();
        // Makes background tasks run inline on the calling thread, so the import has finished by
        // the time `idle()` returns and its result dialog is showing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        menu(main, R.id.action_import);
        // "Import" confirms the dialog that the Import menu item opens, and only then is the file
        // chooser started.
        press("Import");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked URI is handed back as the result of the chooser intent itself, the request
        // that the activity started.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static List<String> names(List<?> entries) {
        List<String> out = new ArrayList<>();
        for (Object o : entries) {
            try {
                // Reads the public `name` field by reflection, so one helper serves every entry
                // type. A type without that public field fails the test with an AssertionError.
                out.add((String) o.getClass().getField("name").get(o));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ open

    @Test
    public void launcherMenuOpensCompendiumMainPage() throws Exception {
        CompendiumActivity main = openCompendium();
        // The main page hosts `CompendiumFragment2` in `content_layout`, while list pages host
        // `CompendiumFragment` there (see `browse`).
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof CompendiumFragment2);
        List<String> shown = screen(main);
        assertTrue(shown.containsAll(Arrays.asList("Bookmarks", "Races", "Classes", "Backgrounds",
                "Equipment", "Feats", "Spells", "Bestiary")));
        // A collapsed section shows only its header, and `texts` skips hidden rows, so "Dwarf"
        // must be absent until "Races" is tapped.
        assertFalse("races start collapsed", shown.contains("Dwarf"));
        tap(main, "Races");
        assertTrue(screen(main).containsAll(Arrays.asList("Dwarf", "Elf", "Human")));
        tap(main, "Spells");
        // Expanding Spells reveals the spell classes, such as Wizard, as links to per-class spell
        // lists.
        assertTrue(screen(main).contains("Wizard"));
        // Long-press Back on a page two levels down closes every compendium page.
        tap(main, "Alphabetical");
        tap(open(), "Ash Wolf");
        Activity entry = open();
        // A long press of Back on the entry page finishes it, and the cascade is checked page by
        // page. Closing the entry returns the list page, which must already be finishing. Closing
        // the list returns the main page, which must be finishing too and must carry result code
        // 100 for the launcher.
        entry.onKeyLongPress(KeyEvent.KEYCODE_BACK, null);
        assertTrue(close().isFinishing());
        assertTrue(close().isFinishing());
        assertEquals(100, shadowOf(main).getResultCode());
    }

    // ------------------------------------------------------------------ browse

    /** Opens one list page from the main page, returns what it shows, and goes back. */
    private List<String> browse(String link) throws Exception {
        // The link is tapped on whichever page is in front, so callers expand the right section of
        // the main page first.
        tap(top(), link);
        CompendiumActivity list = (CompendiumActivity) open();
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof CompendiumFragment);
        List<String> shown = screen(list);
        // Back must finish the list page, or `close()` fails its finishing assert.
        list.onBackPressed();
        close();
        return shown;
    }

    private static void shows(List<String> shown, String... expected) {
        // Checks membership only and ignores order. Callers that care about order compare indexes
        // themselves.
        for (String e : expected) assertTrue("'" + e + "' missing from " + shown, shown.contains(e));
    }

    @Test
    public void everyListPageShowsItsEntriesInSections() throws Exception {
        openCompendium();
        // The sample entries are imported first, so every list below includes them along with the
        // bundled ones.
        importEveryKind();
        // Spells is expanded so its class links, Wizard and Tidecaller, are visible. The equipment
        // and bestiary links used below are tapped without expanding anything.
        tap(top(), "Spells");
        shows(browse("Armor and Shields"), "Armor and Shields", "Light Armor", "Leather Armor", "Medium Armor", "Sharkskin Armor",
                "Heavy Armor", "Chain Mail", "Shield");
        List<String> weapons = browse("Weapons");
        shows(weapons, "Melee Weapon", "Longsword", "Dagger", "Ranged Weapon", "Longbow", "Ammunition", "Arrow",
                "Magic Items", "Coral Trident", "Longsword +1");
        // Inside the weapons list, magic weapons are grouped under a later "Magic Items" header
        // rather than mixed into the melee and ranged sections.
        assertTrue("magic items come after the plain ones", weapons.indexOf("Coral Trident") > weapons.indexOf("Magic Items"));
        shows(browse("Adventuring Gear"), "Backpack", "Net", "Torch", "Rope, Hempen (50 feet)");
        shows(browse("Wondrous Items"), "Ring", "Ring of Warding", "Potion", "Potion of Healing", "Wondrous Item", "Pearl of Tides");
        shows(browse("Coins and Gemstones"), "Wealth", "Gold Piece", "Pearl", "Silver Piece", "Copper Piece");
        List<String> all = browse("All Equipment");
        shows(all, "Equipment", "Leather Armor", "Longsword", "Longsword +1", "Coral Trident", "Net", "Ring of Warding", "Gold Piece");
        // The all-equipment list keeps magic items among the rest and shows no separate "Magic
        // Items" header.
        assertFalse(all.contains("Magic Items"));
        shows(browse("All Spells"), "Spells", "Cantrips", "Fire Bolt", "1st Level", "Magic Missile", "2nd Level", "Misty Step",
                "Tidal Lash", "3rd Level", "Fireball");
        shows(browse("Wizard"), "Wizard Spells", "Cantrips", "Mage Hand", "Tidal Lash", "Fireball");
        // The tap is confined to the spell class list so that it hits the Tidecaller class link
        // there.
        tap(top().findViewById(R.id.spell_classes_list), "Tidecaller");
        // A class's spell page shows only that class's spells. Tidecaller has one, which gives a
        // single level header, its name and its school line.
        assertEquals(Arrays.asList("Compendium", "Tidecaller Spells", "2nd Level", "Tidal Lash", "Evocation (V, S, M)"), screen(open()));
        // Closes the Tidecaller spell page and returns to the main page for the next `browse`.
        back();
        shows(browse("Alphabetical"), "Bestiary", "A", "Ash Wolf", "G", "Goblin Scout", "R", "Reef Shark", "S", "Stone Drake");
        List<String> byCr = browse("By Challenge Rating");
        shows(byCr, "CR 1/4", "CR 1/2", "Reef Shark", "CR 6");
        // Challenge ratings sort by value rather than by text: 1/4 = 0.25, then 1/2 = 0.5, then 6.
        assertTrue(byCr.indexOf("CR 1/4") < byCr.indexOf("CR 1/2") && byCr.indexOf("CR 1/2") < byCr.indexOf("CR 6"));
        shows(browse("By Type"), "Beast", "Ash Wolf", "Reef Shark", "Dragon", "Stone Drake", "Humanoid (goblinoid)");
        List<String> bookmarks = browse("Bookmarks");
        // With nothing marked, the bookmarks page shows only the toolbar title and its own header.
        assertEquals("nothing bookmarked yet", Arrays.asList("Compendium", "Bookmarks"), bookmarks);
    }

    // ------------------------------------------------------------------ search

    /** Types into the list page's toolbar search field. */
    private static List<String> search(Activity list, String query) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        // The search field is the action view of the toolbar's search item, so the toolbar menu
        // must already be inflated.
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Setting the query without submitting still fires the text-change listener, which filters
        // the list live.
        searchView.setQuery(query, false);
        return screen(list);
    }

    @Test
    public void searchNarrowsEachListByName() throws Exception {
        openCompendium();
        importEveryKind();
        tap(top(), "Alphabetical");
        Activity bestiary = open();
        // The filter ignores case: "WOLF" matches "Ash Wolf", and the A header stays because it
        // still has a row.
        List<String> found = search(bestiary, "WOLF");
        shows(found, "A", "Ash Wolf");
        assertFalse(found.contains("Stone Drake") || found.contains("Reef Shark"));
        // Sections left with no match disappear entirely, so only R, Reef Shark and its subtitle
        // line remain.
        assertEquals(Arrays.asList("Compendium", "Bestiary", "R", "Reef Shark", "CR 1/2, medium beast"), search(bestiary, "shark"));
        // An empty query restores the full list.
        shows(search(bestiary, ""), "Ash Wolf", "Goblin Scout", "Reef Shark", "Stone Drake");
        back();
        tap(top(), "Weapons");
        // "d" keeps Longsword, Dagger, Coral Trident and Longsword +1. It drops Longbow and
        // Ammunition, which contain no "d", and the Magic Items header stays because two of its
        // rows match.
        found = search(open(), "d");
        shows(found, "Longsword", "Dagger", "Magic Items", "Coral Trident", "Longsword +1");
        assertFalse(found.contains("Longbow") || found.contains("Ammunition"));
        back();
        tap(top(), "Spells");
        tap(top(), "All Spells");
        found = search(open(), "fire");
        // Fire Bolt keeps the Cantrips header and Fireball keeps 3rd Level, while 1st Level
        // vanishes because Magic Missile does not match.
        shows(found, "Cantrips", "Fire Bolt", "3rd Level", "Fireball");
        assertFalse(found.contains("Magic Missile") || found.contains("Tidal Lash") || found.contains("1st Level"));
    }

    // ------------------------------------------------------------------ view and roll

    /** Taps an entry on the front page and opens its detail page; returns all it shows as one text. */
    private String view(String name) throws Exception {
        tap(top(), name);
        // The detail page's texts are joined with newlines, so assertions can look for consecutive
        // lines as one substring.
        return String.join("\n", screen(open()));
    }

    private String back() {
        // Back must finish the front page. The page below is returned as text for checks on the
        // list after an edit.
        top().onBackPressed();
        return String.join("\n", screen(close()));
    }

    @Test
    public void eachKindOfEntryShowsItsDetailsAndCreaturesRoll() throws Exception {
        openCompendium();
        importEveryKind();
        // Each tap toggles one section open. All four are needed so that every entry in `pages`
        // below is visible on the main page.
        for (String section : new String[] {"Races", "Classes", "Backgrounds", "Feats"}) tap(top(), section);
        String[][] pages = {{"Dwarf", "Ability Score Increases: Constitution +2\nSize: Medium\nSpeed: 25 feet\nDarkvision"},
                {"Tidefolk", "Ability Score Increases: Wisdom +2, Charisma +1\nSize: Small\nSpeed: 25 feet\nGills"},
                {"Fighter", "Hit Dice: 1d10 per fighter level"}, {"Tidecaller", "Skills: Choose two from Nature, Survival\nCall the Tide"},
                {"Acolyte", "Skill Proficiencies: Insight, Religion"}, {"Harbor Pilot", "Skill Proficiencies: Athletics, Perception\nFeature: Safe Harbor"},
                {"Hardy Constitution", "Prerequisite: Constitution 13 or higher"}, {"Sea Legs", "Prerequisite: Dexterity 13 or higher"}};
        for (String[] page : pages) {
            String shown = view(page[0]);
            // Requiring the name followed by a newline means the name is a text of its own, not
            // just part of a longer line.
            assertTrue(shown, shown.contains(page[0] + "\n") && shown.contains(page[1]));
            back();
        }
        tap(top(), "All Equipment");
        // The All Equipment list is opened and left in front, so the `view` calls below tap
        // entries on that list.
        open();
        assertTrue(view("Longsword").contains("Melee Weapon\nDamage: 1d8 slashing"));
        back();
        assertTrue(view("Coral Trident").contains("Magical melee weapon\nDamage: 1d6 piercing\nProperty: Thrown (range 20/60), versatile (1d8)"));
        back();
        assertTrue(view("Sharkskin Armor").contains("Armor Class: 13 + Dex modifier (max 2)\nStrength: 11\nStealth: Disadvantage"));
        back();
        // Two Backs close the Sharkskin Armor page and then the equipment list, returning to the
        // main page.
        back();
        tap(top(), "Spells");
        tap(top(), "All Spells");
        open();
        assertTrue(view("Fire Bolt").contains("Evocation cantrip\nCasting Time: 1 action"));
        back();
        // A spell with a material component shows it in parentheses after V, S, M, taken from the
        // entry's text.
        assertTrue(view("Tidal Lash").contains("2nd-level evocation\nCasting Time: 1 action\nRange: 30 feet\nComponents: V, S, M (a wet shell)"));
        back();
        back();
        tap(top(), "Alphabetical");
        open();
        String drake = view("Stone Drake");
        assertTrue(drake, drake.contains("Stone Drake\nLarge dragon, neutral\nArmor Class 17 (natural armor)"));
        // Splitting into lines checks for whole lines, so "Challenge 6" cannot match a longer line
        // that starts with it.
        shows(Arrays.asList(drake.split("\n")), "Condition Immunities petrified, poisoned", "Challenge 6", "Mountain, Underdark");
        Activity page = top();
        // Tapping an ability score opens a roll popup whose bonus is the modifier shown in
        // parentheses: "19 (+4)" rolls 1d20 + 4.
        tap(page, "19 (+4)");
        shows(texts(popup(page)), "Strength Modifier", "1d20 + 4");
        // Saving throws and skills roll with their listed bonus. +7 here gives 1d20 + 7.
        tap(page, "Constitution Saving Throw +7");
        shows(texts(popup(page)), "Constitution Saving Throw", "1d20 + 7");
        tap(page, "Athletics +7");
        shows(texts(popup(page)), "Athletics", "1d20 + 7");
        back();
        String shark = view("Reef Shark");
        shows(Arrays.asList(shark.split("\n")), "Medium beast, unaligned", "Hit Points 22 (4d8 + 4)", "Challenge 1/2",
                "Frenzy. The shark bites twice.", "Thrash. The shark lashes its tail.", "Circle. The shark swims up to half its speed.", "Coastal, Underwater");
        page = top();
        // An action row with a to-hit bonus and damage opens a popup that starts on the attack
        // roll: "+4 to hit" becomes 1d20 + 4.
        tap(page, "Bite. +4 to hit, 1d8 + 2 damage");
        View roll = popup(page);
        shows(texts(roll), "Bite Attack", "1d20 + 4");
        // The type control switches the same popup to the damage dice, 1d8 + 2.
        roll.findViewById(R.id.type).performClick();
        shows(texts(roll), "Bite Damage", "1d8 + 2");
    }

    // ------------------------------------------------------------------ add

    private static void type(Activity editor, int id, String value) {
        ((EditBoxText) editor.findViewById(id)).text.setText(value);
    }

    /** FAB + -> an option of the add menu. */
    private Activity add(String option) throws Exception {
        // Tapping + on the main page opens a popup menu of kinds, and choosing one starts that
        // kind's editor.
        top().findViewById(R.id.button_add).performClick();
        tap(popup(top()), option);
        return open();
    }

    /** Names the new entry in its editor, saves from the toolbar and returns to the compendium. */
    private void saveNew(Activity editor, String name) {
        // Editors opened from the compendium for a new entry carry both the CREATE and COMPENDIUM
        // extras set to true.
        assertTrue(editor.getIntent().getBooleanExtra("CREATE", false) && editor.getIntent().getBooleanExtra("COMPENDIUM", false));
        type(editor, R.id.input_name, name);
        // Only editors with a body field get one filled in.
        if (editor.findViewById(R.id.input_body) != null) type(editor, R.id.input_body, "Made in a test.");
        // Saving from the toolbar must finish the editor, because `close()` then asserts that it
        // is finishing.
        menu(editor, R.id.action_save);
        close();
    }

    @Test
    public void addMenuCreatesEveryKindAndOffersImport() throws Exception {
        openCompendium();
        String[][] kinds = {{"Add Background", "EditBackgroundActivity", "Castaway"}, {"Add Class", "EditClassActivity", "Tidecaller"},
                {"Add Creature", "EditMonsterActivity", "Reef Shark"}, {"Add Feat", "EditFeatActivity", "Sea Legs"},
                {"Add Item", "EditItemActivity", "Net"}, {"Add Race", "EditRaceActivity", "Tidefolk"}, {"Add Spell", "EditSpellActivity", "Tidal Lash"}};
        for (String[] kind : kinds) {
            Activity editor = add(kind[0]);
            assertEquals(kind[1], editor.getClass().getSimpleName());
            saveNew(editor, kind[2]);
        }
        SaveManager d = data();
        assertTrue(names(d.backgrounds).contains("Castaway"));
        assertTrue(names(d.classes).contains("Tidecaller"));
        assertTrue(names(d.monsters).contains("Reef Shark"));
        assertTrue(names(d.feats).contains("Sea Legs"));
        assertTrue(names(d.items).contains("Net"));
        assertTrue(names(d.spells).contains("Tidal Lash"));
        // Expanding Races shows the new race among the bundled ones. It lands right after Human
        // because Tidefolk sorts next.
        tap(top(), "Races");
        List<String> shown = screen(top());
        assertEquals("added and sorted", shown.indexOf("Human") + 1, shown.indexOf("Tidefolk"));
        // A list page's + skips the menu and presets the kind: here a light armor, a Wizard spell.
        tap(top(), "Armor and Shields");
        open();
        // On a list page, + skips the popup and opens the editor directly. The kind preset by the
        // list decides where the saved entry is filed.
        top().findViewById(R.id.button_add).performClick();
        saveNew(open(), "Sharkskin Armor");
        shown = screen(top());
        // The header two texts above the new row names its section, which shows the light armor
        // kind was preset.
        assertEquals("Light Armor", shown.get(shown.indexOf("Sharkskin Armor") - 2));
        back();
        tap(top(), "Spells");
        tap(top(), "Wizard");
        open();
        top().findViewById(R.id.button_add).performClick();
        saveNew(open(), "Undertow");
        shows(screen(top()), "Wizard Spells", "Undertow");
        back();
        // The menu's Import opens the import dialog, whose tutorial is a web page.
        top().findViewById(R.id.button_add).performClick();
        tap(popup(top()), "Import");
        // The tutorial button starts `WebActivity`, naming the page in the PAGE extra.
        press("View Tutorial");
        Intent tutorial = shadowOf(top()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals("tutorial_import", tutorial.getStringExtra("PAGE"));
    }

    // ------------------------------------------------------------------ on an entry's page

    /** The detail page's pencil button opens the entry's editor, which a user leaves with Back. */
    private void rename(String entry, String editorClass, String newName) throws Exception {
        view(entry);
        // On a detail page, `button_add` serves as the edit button.
        top().findViewById(R.id.button_add).performClick();
        Activity editor = open();
        assertEquals(editorClass, editor.getClass().getSimpleName());
        assertFalse(editor.getIntent().getBooleanExtra("CREATE", false));
        assertTrue(editor.getIntent().getBooleanExtra("COMPENDIUM", false));
        type(editor, R.id.input_name, newName);
        // Back from the editor is expected to keep the typed name. The assert after `close()`
        // checks that the detail page already shows it.
        editor.onBackPressed();
        assertTrue("the page shows the new name", screen(close()).contains(newName));
    }

    @Test
    public void editRenamesAnEntryInPlace() throws Exception {
        openCompendium();
        importEveryKind();
        tap(top(), "Races");
        rename("Dwarf", "EditRaceActivity", "Hill Dwarf");
        // Back from the detail page returns the race list text, for checks that it was re-sorted.
        List<String> shown = Arrays.asList(back().split("\n"));
        assertFalse(shown.contains("Dwarf"));
        // After the rename the race list sorts Elf < Hill Dwarf < Human alphabetically.
        assertTrue("re-sorted", shown.indexOf("Elf") < shown.indexOf("Hill Dwarf") && shown.indexOf("Hill Dwarf") < shown.indexOf("Human"));
        tap(top(), "Alphabetical");
        open();
        rename("Reef Shark", "EditMonsterActivity", "Tiger Shark");
        shown = Arrays.asList(back().split("\n"));
        assertFalse(shown.contains("Reef Shark"));
        // The renamed creature moves to the T section of the alphabetical bestiary.
        assertEquals("T", shown.get(shown.indexOf("Tiger Shark") - 1));
        // Counting across all kinds shows each rename changed its entry in place rather than
        // adding a copy.
        assertEquals(0, count("Reef Shark", "Dwarf"));
        assertEquals(2, count("Tiger Shark", "Hill Dwarf"));
    }

    @Test
    public void copyAddsAnEditedDuplicate() throws Exception {
        openCompendium();
        importEveryKind();
        tap(top(), "Backgrounds");
        tap(top(), "Feats");
        for (String[] copy : new String[][] {{"Acolyte", "EditBackgroundActivity", "Acolyte of the Sea"}, {"Sea Legs", "EditFeatActivity", "Sea Legs"}}) {
            view(copy[0]);
            // Copy asks for confirmation, then opens the entry's editor in create mode, which
            // `saveNew` checks.
            menu(top(), R.id.action_copy);
            press("Copy");
            Activity editor = open();
            assertEquals(copy[1], editor.getClass().getSimpleName());
            saveNew(editor, copy[2]);
            close(); // a phone leaves the page of the copied entry
        }
        shows(screen(top()), "Acolyte", "Acolyte of the Sea", "Sea Legs");
        // The copied background was renamed, so Acolyte stays unique. The copied feat kept its
        // name, so Sea Legs now appears twice.
        assertEquals(1, count("Acolyte"));
        assertEquals(2, count("Sea Legs"));
        Background copied = data().backgrounds.get(names(data().backgrounds).indexOf("Acolyte of the Sea"));
        // The copy carries the same number of feature groups as its source.
        assertEquals(data().backgrounds.get(names(data().backgrounds).indexOf("Acolyte")).featureGroups.size(), copied.featureGroups.size());
    }

    @Test
    public void deleteRemovesTheEntryAfterConfirming() throws Exception {
        openCompendium();
        importEveryKind();
        tap(top(), "Weapons");
        open();
        view("Longsword");
        menu(top(), R.id.action_delete);
        // Keep dismisses the delete dialog and leaves the entry in place.
        press("Keep");
        assertEquals(1, count("Longsword"));
        for (String name : new String[] {"Longsword", "Coral Trident"}) {
            // Longsword's page is already open from before the loop, so only Coral Trident needs
            // to be opened.
            if (!name.equals("Longsword")) view(name);
            menu(top(), R.id.action_delete);
            press("Delete");
            // A confirmed delete finishes the entry's page, and the list is read from the page
            // below.
            List<String> list = screen(close()); // the deleted entry's page closes
            assertFalse(list.contains(name));
            assertEquals(0, count(name));
        }
        // Deletion matches the exact name, so Longsword +1 survives the deletion of Longsword.
        shows(screen(top()), "Longsword +1", "Dagger");
    }

    @Test
    public void bookmarksCollectMarkedEntries() throws Exception {
        openCompendium();
        importEveryKind();
        tap(top(), "Spells");
        tap(top(), "All Spells");
        open();
        for (String name : new String[] {"Fire Bolt", "Tidal Lash", "Fireball"}) {
            view(name);
            menu(top(), R.id.action_bookmark);
            // `selectedEntry` is a static on `CompendiumActivity` and holds the entry of the page
            // in front.
            assertTrue(CompendiumActivity.selectedEntry.marked);
            back();
        }
        view("Fireball");
        menu(top(), R.id.action_bookmark);
        assertFalse("a second tap removes the bookmark", CompendiumActivity.selectedEntry.marked);
        back();
        // Two Backs close the Fireball page and the All Spells list.
        back();
        tap(top(), "Bookmarks");
        List<String> bookmarks = screen(open());
        // Bookmarked entries are grouped under their kind's header, and Fireball is gone after its
        // second toggle.
        assertEquals(Arrays.asList("Compendium", "Bookmarks", "Spells", "Fire Bolt", "Tidal Lash"), bookmarks);
        assertNotEquals("nothing to add on the bookmarks page", View.VISIBLE, top().findViewById(R.id.button_add).getVisibility());
        String page = view("Tidal Lash");
        assertTrue(page, page.contains("A whip of seawater strikes a creature."));
    }

    // ------------------------------------------------------------------ import

    private static String dialogText() {
        // Joins the title, message and button labels of the showing dialog, so a button such as
        // "OK" ends the text.
        return String.join("\n", texts(dialog().getWindow().getDecorView()));
    }

    /**
     * One name for each of the seven entry kinds that `count` scans, all from every_kind.xml.
     */
    private static final String[] EVERY_KIND = {"Tidefolk", "Tidecaller", "Harbor Pilot", "Sea Legs", "Coral Trident", "Reef Shark", "Tidal Lash"};

    /** How many entries of any kind carry one of these names. */
    private static int count(String... names) {
        SaveManager d = data();
        List<String> all = new ArrayList<>();
        // Gathers the names of all seven kinds into one list. Containers are not included.
        for (List<?> kind : Arrays.asList(d.races, d.classes, d.backgrounds, d.feats, d.items, d.monsters, d.spells))
            all.addAll(names(kind));
        int n = 0;
        // Each listed name counts once per occurrence. For example, `count("Acolyte")` is 2 after
        // a copy that keeps its name.
        for (String name : names) n += Collections.frequency(all, name);
        return n;
    }

    /** Imports every_kind.xml; its Dagger replaces the bundled one. */
    private void importEveryKind() throws Exception {
        // The import then asks about duplicates, because the file's Dagger matches a bundled item.
        // Overwrite answers that, and OK closes the completion dialog.
        importFile(userFile("every_kind.xml", resource("every_kind.xml")));
        press("Overwrite");
        press("OK");
    }

    @Test
    public void importAddsEveryKindAndAsksAboutDuplicates() throws Exception {
        openCompendium();
        // The bundled item count is the baseline for the numbers below.
        int bundled = data().items.size();
        importFile(userFile("every_kind.xml", resource("every_kind.xml")));
        assertTrue(dialogText().contains("Duplicate compendium entries exist."));
        press("Overwrite");
        assertTrue(dialogText().startsWith("Import Complete"));
        press("OK");
        // Each sample name appears exactly once after the first import.
        assertEquals(EVERY_KIND.length, count(EVERY_KIND));
        assertEquals(1, count("Dagger"));
        assertEquals("A harbor knife, imported over the bundled one.", data().items.get(names(data().items).indexOf("Dagger")).text);
        // The file carries six items. Its Dagger replaces the bundled one, so only five are new.
        assertEquals(bundled + 5, data().items.size());
        tap(top(), "Races");
        tap(top(), "Spells");
        shows(screen(top()), "Tidefolk", "Tidecaller", "Wizard");
        // Keep Existing appends the whole file again, same names side by side.
        importFile(userFile("every_kind.xml", resource("every_kind.xml")));
        press("Keep Existing");
        press("OK");
        // Keep Existing appends every entry again, doubling each sample name.
        assertEquals(2 * EVERY_KIND.length, count(EVERY_KIND));
        assertEquals(2, count("Dagger"));
        // A file that is not a compendium fails to parse: the parser's message is shown, nothing changes.
        importFile(userFile("list.txt", resource("not_a_compendium.txt")));
        String failed = dialogText();
        assertTrue(failed, failed.startsWith("Import Failed\nUnexpected token"));
        press("OK");
        // Keep Existing added all six items (Dagger included) and the failed file added none,
        // giving bundled + 5 + 6.
        assertEquals(bundled + 5 + 6, data().items.size());
    }

    @Test
    public void importRefusesOtherVersionsMisplacedLevelsAndMissingFiles() throws Exception {
        openCompendium();
        int races = data().races.size();
        importFile(userFile("old.xml", "<compendium version=\"4\"><race><name>Old Folk</name></race></compendium>"));
        // The version attribute is checked before any entry is read.
        assertEquals("Import Failed\nIncorrect version\nOK", dialogText());
        press("OK");
        importFile(userFile("bad.xml", "<compendium version=\"5\"><race><name>Whole Folk</name></race>\n"
                + "<race><name>Half Folk</name><autolevel level=\"1\"/></race></compendium>"));
        assertTrue(dialogText(), dialogText().startsWith("Import Failed\nInvalid autolevel at line 2 col "));
        press("OK");
        importFile(Uri.fromFile(new File(System.getProperty("java.io.tmpdir"), "no-such-compendium.xml")));
        // A missing file also fails the import, and the message names the file.
        assertTrue(dialogText(), dialogText().startsWith("Import Failed\n") && dialogText().contains("no-such-compendium.xml"));
        press("OK");
        // The races count has not moved even though the bad file's first race was valid, so a
        // failed import applies nothing.
        assertEquals("a failed file adds nothing, not even its good entries", races, data().races.size());
        importFile(userFile("plain.xml", "<compendium><race><name>Plain Folk</name></race></compendium>"));
        // A compendium with no version attribute imports normally.
        assertTrue("no version is accepted", dialogText().startsWith("Import Complete"));
        press("OK");
        assertEquals(races + 1, data().races.size());
        importFile(userFile("pack.xml", "<compendium version=\"5\"><pack><name>Sea Pack</name></pack>"
                + "<monster><name>Reef Crab</name><hp>(2d8)</hp></monster></compendium>"));
        assertTrue(dialogText(), dialogText().startsWith("Import Complete"));
        press("OK");
        // A pack entry is stored among the containers.
        assertTrue(names(data().containers).contains("Sea Pack"));
        // The parentheses around the hit-dice text are stripped on import, so "(2d8)" is stored as
        // "2d8".
        assertEquals("2d8", data().monsters.get(names(data().monsters).indexOf("Reef Crab")).hitDice);
    }

    // ------------------------------------------------------------------ share

    /**
     * The file handed to the share chooser. The intent carries a content URI of the app's
     * FileProvider (cache-path "xml"); the file it names is returned as a user would save and
     * pick it (JDK 17 only closes a content stream under Robolectric with java.io opened to it).
     */
    private static Uri shared(Activity from, String subject, String fileName) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        // Sharing starts a chooser wrapping an ACTION_SEND intent with the subject, a read grant
        // and a stream URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The URI's authority must be the FileProvider authority named in the app's strings.
        assertEquals(from.getString(R.string.file_provider), uri.getAuthority());
        assertEquals(Arrays.asList("xml", fileName), uri.getPathSegments());
        // The provider path "xml" maps to `cacheDir/xml`, so the same file can be read back
        // directly.
        File file = new File(new File(from.getCacheDir(), "xml"), fileName);
        assertTrue(file + " not written", file.isFile());
        return Uri.fromFile(file);
    }

    private static String read(Uri uri) throws Exception {
        // Reads a file URI's path as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    /** Every entry as the app saves it (saveCompendium's per-entry writers). */
    private static String savedForm() throws Exception {
        SaveManager d = data();
        StringBuilder sb = new StringBuilder();
        // Kinds are appended in a fixed order, so two snapshots of the same data give equal
        // strings.
        for (Background b : d.backgrounds) sb.append(b.toXml());
        for (CharacterClass c : d.classes) sb.append(c.toXml());
        for (Feat f : d.feats) sb.append(f.toXml());
        for (Race r : d.races) sb.append(r.toXml());
        for (Item i : d.items) sb.append(i.toXml());
        for (Monster m : d.monsters) sb.append(m.toXml());
        // Spells are written with `toFullXml` instead of `toXml`.
        for (Spell s : d.spells) sb.append(s.toFullXml());
        return sb.toString();
    }

    /** MAIN menu Delete Content -> an option -> "Delete". */
    private void deleteContent(String option) {
        menu(top(), R.id.action_delete);
        // Delete in the toolbar opens a popup of kinds, and the chosen kind then asks for
        // confirmation.
        tap(popup(top()), option);
        press("Delete");
    }

    @Test
    public void sharedEntryImportsBackToTheSameEntry() throws Exception {
        openCompendium();
        importEveryKind();
        tap(top(), "Alphabetical");
        open();
        for (String name : new String[] {"Stone Drake", "Reef Shark"}) {
            view(name);
            Monster monster = data().monsters.get(names(data().monsters).indexOf(name));
            // The creature's saved form is captured before sharing, to compare after the round
            // trip.
            String saved = monster.toXml();
            menu(top(), R.id.action_share);
            press("Share");
            Uri uri = shared(top(), name, name + ".xml");
            String file = read(uri);
            assertTrue(file.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<compendium version=\"5\"><monster><name>" + name));
            // Two Backs return to the main page, where the Import menu lives.
            back();
            back();
            importFile(uri);
            // The shared creature still exists, so the import asks about the duplicate, and
            // Overwrite replaces it.
            press("Overwrite");
            press("OK");
            assertEquals(1, count(name));
            assertEquals(saved, data().monsters.get(names(data().monsters).indexOf(name)).toXml());
            // The list is reopened so the next loop iteration can `view` its creature.
            tap(top(), "Alphabetical");
            open();
        }
    }

    @Test
    public void sharedCompendiumImportsBackToTheSameEntries() throws Exception {
        openCompendium();
        importEveryKind();
        String saved = savedForm();
        menu(top(), R.id.action_share);
        press("Share");
        // A whole-compendium share uses a fixed subject and file name.
        Uri uri = shared(top(), "Fight Club 5th Edition Compendium", "FC5 Compendium.xml");
        assertTrue(read(uri).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<compendium version=\"5\">"));
        deleteContent("Delete All");
        assertEquals(0, count("Dwarf", "Tidefolk"));
        importFile(uri);
        // After Delete All there are no duplicates, so only the completion dialog appears.
        press("OK");
        // Equal snapshots show that every entry came back unchanged and in the same order.
        assertEquals(saved, savedForm());
        tap(top(), "Races");
        shows(screen(top()), "Dwarf", "Tidefolk");
    }

    // ------------------------------------------------------------------ compendium menu

    private static String daggerText() {
        return data().items.get(names(data().items).indexOf("Dagger")).text;
    }

    @Test
    public void updateRestoresBundledEntriesAndKeepsTheUsers() throws Exception {
        openCompendium();
        importEveryKind();
        deleteContent("Delete Creatures");
        menu(top(), R.id.action_update);
        press("Cancel");
        // Cancel leaves the deleted creatures gone.
        assertEquals(0, data().monsters.size());
        menu(top(), R.id.action_update);
        press("Update");
        // Update replaces the imported Dagger with the bundled text.
        assertEquals("A short blade, easy to hide and easy to throw.", daggerText());
        // Only bundled creatures return, so the imported Reef Shark stays deleted.
        assertEquals(Arrays.asList("Ash Wolf", "Goblin Scout", "Stone Drake"), names(data().monsters));
        // Every sample entry but Reef Shark survives the update.
        assertEquals(EVERY_KIND.length - 1, count(EVERY_KIND));
        assertEquals(1, count("Dagger"));
        tap(top(), "Alphabetical");
        shows(screen(open()), "Ash Wolf", "Goblin Scout", "Stone Drake");
    }

    @Test
    public void resetDropsEverythingButTheBundledCompendium() throws Exception {
        openCompendium();
        // Captured before the import, so it is the bundled compendium alone.
        String bundled = savedForm();
        importEveryKind();
        menu(top(), R.id.action_reset);
        press("Cancel");
        assertEquals(EVERY_KIND.length, count(EVERY_KIND));
        menu(top(), R.id.action_reset);
        press("Reset");
        assertEquals(0, count(EVERY_KIND));
        assertEquals(bundled, savedForm());
        tap(top(), "Races");
        tap(top(), "Spells");
        List<String> shown = screen(top());
        shows(shown, "Dwarf", "Wizard");
        assertFalse(shown.contains("Tidefolk") || shown.contains("Tidecaller"));
    }

    @Test
    public void deleteContentByKindOrAll() throws Exception {
        openCompendium();
        importEveryKind();
        menu(top(), R.id.action_delete);
        tap(popup(top()), "Delete Spells");
        press("Cancel");
        // After the import there are seven spells: the bundled ones plus Tidal Lash.
        assertEquals(7, data().spells.size());
        String[][] kinds = {{"Delete Creatures", "Stone Drake", "Reef Shark"}, {"Delete Spells", "Fire Bolt", "Tidal Lash"},
                {"Delete Races", "Dwarf", "Tidefolk"}, {"Delete Items", "Longsword", "Coral Trident"}};
        // Backgrounds, classes and feats are never deleted in the loop below, so their six entries
        // must survive it.
        int left = count("Acolyte", "Harbor Pilot", "Fighter", "Tidecaller", "Quick Reflexes", "Sea Legs");
        for (String[] kind : kinds) {
            deleteContent(kind[0]);
            assertEquals(kind[0], 0, count(kind[1], kind[2]));
        }
        assertEquals(6, left);
        assertEquals(left, count("Acolyte", "Harbor Pilot", "Fighter", "Tidecaller", "Quick Reflexes", "Sea Legs"));
        tap(top(), "Spells");
        tap(top(), "Races");
        List<String> shown = screen(top());
        // With spells deleted, the Wizard spell-class link no longer appears.
        assertFalse(shown.contains("Wizard") || shown.contains("Dwarf"));
        tap(top(), "By Type");
        // With no creatures left, the type list shows only its title and header.
        assertEquals(Arrays.asList("Compendium", "Bestiary"), screen(open()));
        back();
        deleteContent("Delete All");
        assertEquals(0, entries(data()));
        // Back finishes the main page, which writes the compendium.
        top().onBackPressed();                      // leaving saves the compendium; the next start reads it
        int kept = -1;
        // Polls up to 100 times, 50 ms apart, or about 5 s. `kept` starts at -1 so the loop runs
        // at least once, and it stops as soon as a fresh load reads zero entries.
        for (int i = 0; i < 100 && kept != 0; i++, Thread.sleep(50)) {
            idle();
            SaveManager next = new SaveManager();
            if (next.loadSaveData())                // a read while the save is still writing fails; try again
                kept = entries(next);
        }
        assertEquals(0, kept);
    }

    private static int entries(SaveManager d) {
        // Sums the seven entry kinds that `count` also scans.
        return d.backgrounds.size() + d.classes.size() + d.feats.size() + d.items.size() + d.monsters.size() + d.races.size() + d.spells.size();
    }

    // ------------------------------------------------------------------ two panes on a large screen

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void tabletKeepsListAndEntryInTwoPanesOfOnePage() throws Exception {
        CompendiumActivity page = openCompendium();
        // The qualifiers give a 600dp-wide screen, which the app treats as a tablet.
        assertTrue(AppManager.isTablet());
        View buttons = page.findViewById(R.id.content_buttons);
        // The entry buttons stay invisible until an entry is shown.
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        importEveryKind();
        tap(page, "Alphabetical");
        // On a tablet the list replaces the main fragment in place, and no activity is started.
        assertNull("the list opens in place", shadowOf(page).getNextStartedActivity());
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof CompendiumFragment);
        tap(page, "Reef Shark");
        idle();
        assertNull(shadowOf(page).getNextStartedActivity());
        // The entry opens in the second pane, `content_layout_text`, and its buttons become
        // visible.
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.content_layout_text) instanceof CompendiumDetailFragment2);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        shows(screen(page), "Bestiary", "Stone Drake", "Reef Shark", "Medium beast, unaligned", "Bite. +4 to hit, 1d8 + 2 damage");
        page.findViewById(R.id.button_bookmark).performClick();
        assertTrue(CompendiumActivity.selectedEntry.marked);
        page.findViewById(R.id.button_edit).performClick();
        Activity editor = open();
        assertEquals("EditMonsterActivity", editor.getClass().getSimpleName());
        editor.onBackPressed();
        // The editor is left with Back, which returns to the same two-pane page.
        close();
        page.findViewById(R.id.button_copy).performClick();
        press("Copy");
        saveNew(open(), "Reef Shark Pup");
        shows(screen(page), "Reef Shark", "Reef Shark Pup");
        page.findViewById(R.id.button_delete).performClick();
        press("Delete");
        // Deleting the shown entry clears the detail pane, so the buttons hide again.
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        assertFalse(screen(page).contains("Reef Shark Pup"));
        page.onBackPressed();
        idle();
        // Back first returns the list pane to the main fragment instead of finishing the page.
        assertFalse(page.isFinishing());
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof CompendiumFragment2);
        tap(page, "Bookmarks");
        // The bookmark made in the detail pane now appears under Bestiary on the bookmarks list.
        shows(screen(page), "Bestiary", "Reef Shark");
    }
}

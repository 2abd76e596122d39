/*
 * Robolectric tests that drive the character sheet's stats, combat and spells tabs by taps, then
 * check what the sheet shows and what the character object holds. Each test writes a character XML
 * into the app cache and imports it with SaveManager. It saves the data, starts the launcher
 * through LauncherTest and taps the first card. It then builds MainActivity from the intent the
 * launcher tried to start. The menu and sheetIntent fields carry the launcher and that intent from
 * tapCard to leaveAndReopen. leaveAndReopen closes the sheet, waits for the save threads, reloads
 * the saved data and opens the sheet again, so checks after it see the reloaded character. After
 * every tap, settle drains the main looper and waits for those threads.
 */
package com.belvatix.fightclub5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.LauncherTest;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Map;

/**
 * The character sheet's stats and combat tabs, reached as a user does: launcher ->
 * tap the character's card -> MainActivity. Changes are checked on the sheet, then again after
 * leaving the sheet and reading the saved files back.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetStatsTest {
    /** Level 3 fighter (d10, proficient in STR/CON saves, Athletics, Perception; Insight from the
     *  background), concentrating on Bless, with a "Ki" counter. */
    static final String PC = "<data><character><name>Mira</name><abilities>%s</abilities>"
            + "<hpMax>24</hpMax><hpCurrent>24</hpCurrent>"
            + "<race><name>Elf</name></race><background><name>Acolyte</name><proficiency>106</proficiency></background>"
            + "<class><name>Fighter</name><level>3</level><hdCurrent>3</hdCurrent><hd>3</hd>"
            + "<proficiency>0</proficiency><proficiency>2</proficiency><proficiency>103</proficiency><proficiency>111</proficiency>"
            + "<spell><name>Bless</name><level>1</level><concentrating>1</concentrating></spell></class>"
            + "<tracker><label>Ki</label><type>1</type><value>2</value><formula>2</formula></tracker>"
            + "%s</character></data>";

    /**
     * The launcher from the latest LauncherTest.startApp call; tapCard reads its grid and captured
     * starts, and leaveAndReopen hands it the sheet's result before replacing it.
     */
    Activity menu;
    /**
     * The intent the launcher asked to start for the sheet; receiveResult needs this same intent
     * to route the result back to the launcher.
     */
    Intent sheetIntent;

    // ---- getting there and back ----

    /** Loads the character through the app's importer, saves it, starts the launcher and taps its card. */
    MainActivity openSheet(String extra) throws Exception {
        // Six comma-separated scores with a trailing comma, placed into the abilities element;
        // with these values STR 14 gives +2, DEX 16 gives +3 and CON 12 gives +1, which the
        // bonuses asserted below depend on.
        return openSheet("14,16,12,10,13,8,", extra);
    }

    /**
     * Fills the two %s of PC: abilities goes inside the abilities element, and extra is inserted
     * unchanged just before the closing character tag.
     */
    MainActivity openSheet(String abilities, String extra) throws Exception {
        // The file lives in the app's cache directory and is overwritten on every call.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pc.xml");
        // The try-with-resources block closes the writer, so the whole XML is flushed before
        // importCharacter reads the file.
        try (FileWriter w = new FileWriter(file)) { w.write(String.format(PC, abilities, extra)); }
        SaveManager data = AppManager.getDataManager();
        Character pc = data.importCharacter(Uri.fromFile(file));
        // tapCard later taps the grid's first child, so the test relies on this character being
        // shown there.
        data.characters.add(pc);
        // Writes the data out before the launcher starts, so its grid has the character to show.
        data.save(true);
        menu = LauncherTest.startApp();
        return tapCard();
    }

    /**
     * Taps the first card and checks the launch the launcher asked for: request code 2002,
     * MainActivity as the target and the SLIDE extra set. Robolectric only records that start, so
     * the activity is built here from the captured intent and taken through setup.
     */
    MainActivity tapCard() {
        RecyclerView list = menu.findViewById(R.id.characters_grid);
        click(list.getChildAt(0));
        // Taking the next recorded start consumes it, so a later call sees only starts made after
        // this tap.
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(2002, started.requestCode);
        sheetIntent = started.intent;
        assertEquals(MainActivity.class.getName(), sheetIntent.getComponent().getClassName());
        assertTrue(sheetIntent.getBooleanExtra("SLIDE", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sheetIntent).setup().get();
        settle();
        return main;
    }

    /** Back on the sheet, the list gets the result, the saves finish, and the files are read back
     *  as on the next start; then the card is tapped again. */
    MainActivity leaveAndReopen(MainActivity main) throws Exception {
        // Back must finish the sheet with RESULT_OK before the result is handed to the launcher.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // Robolectric does not deliver results between activities by itself; this call runs the
        // launcher's result handling for the request that sheetIntent started.
        shadowOf(menu).receiveResult(sheetIntent, Activity.RESULT_OK, null);
        // The saves run on other threads; reading the files before they finish would load stale
        // data.
        awaitSaves();
        // Reads the saved data back as on a fresh start; the test fails unless this reports
        // success.
        assertTrue(AppManager.getDataManager().loadSaveData());
        // A new launcher replaces menu, so its grid is built from the data just loaded.
        menu = LauncherTest.startApp();
        return tapCard();
    }

    /** Runs the roll animations and waits for the background saves the app starts. */
    static void settle() {
        // Advances the paused main looper's clock by one second, running every task due in that
        // time, animation frames included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitSaves();
    }

    /**
     * Polls every thread's stack about every 10 ms. A thread counts as busy when any frame's class
     * name starts with SaveManager's full name, which also matches its nested classes; the calling
     * thread is not counted. The loop ends after three quiet polls in a row or after 500 polls,
     * whichever comes first. It ends without failing if the saves are still running then.
     */
    static void awaitSaves() {
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement f : e.getValue())
                    if (e.getKey() != Thread.currentThread() && f.getClassName().startsWith(SaveManager.class.getName())) busy = true;
            // Any busy poll resets the count. For example, busy, quiet, quiet, busy, quiet, quiet,
            // quiet ends after seven polls.
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        // Runs whatever was queued on the main looper while the loop waited.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- views ----

    static View stats(MainActivity main) { return frag(main, MainStatsFragment.class).getView(); }
    /**
     * The combat tab is CharacterProfileFragment. Both helpers return the fragment's root view,
     * which is null while the fragment has no view.
     */
    static View combat(MainActivity main) { return frag(main, CharacterProfileFragment.class).getView(); }

    /**
     * Returns the first fragment that is an instance of cls, subclasses included. Only fragments
     * held directly by the activity's fragment manager are searched, not child fragments.
     */
    static <T extends Fragment> T frag(MainActivity main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /**
     * The id must name a TextView in root; a missing view or another view type throws instead of
     * returning text.
     */
    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** A tap as a user can make it: on a shown, clickable view. */
    static View click(View v) {
        // isShown is true only when the view and all of its parents are visible, so a tap on a
        // hidden tab or a collapsed section fails here.
        assertTrue("not shown", v.isShown());
        assertTrue("not clickable", v.isClickable());
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails the test.
        assertTrue(v.performClick());
        // Each tap drains the looper and waits for saves, so the caller sees the settled result.
        settle();
        return v;
    }

    /**
     * Unlike click, this does not check isClickable; performLongClick must report that a listener
     * handled the press.
     */
    static void longClick(View v) { assertTrue("not shown", v.isShown()); assertTrue(v.performLongClick()); settle(); }

    static PopupWindow popupWindow() {
        // This may return null, or a popup that was already dismissed; popup() checks both.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View popup() {
        PopupWindow window = popupWindow();
        assertNotNull("no popup", window);
        assertTrue("popup not showing", window.isShowing());
        return window.getContentView();
    }

    /** Taps the row with this label in the OptionsPopup that is showing. */
    static void choose(String label) {
        // Only the rows laid out as children are searched, so an option scrolled out of view
        // cannot be found.
        RecyclerView list = popup().findViewById(R.id.list);
        // Collects every label seen, such as "[Advantage][Disadvantage]", for the failure message.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String t = text(row, R.id.text);
            seen.append('[').append(t).append(']');
            // Labels must match exactly, and the first matching row is tapped.
            if (t.equals(label)) { click(row); return; }
        }
        fail("no option " + label + " in " + seen);
    }

    /** Checks the DiceRoll popup that is showing and returns its total. */
    static int roll(String title, String formula) {
        View roll = popup();
        assertEquals(title, text(roll, R.id.title));
        assertEquals(formula, text(roll, R.id.formula));
        // The shown total must be a plain integer, or parseInt throws.
        return Integer.parseInt(text(roll, R.id.result_value));
    }

    /** Opens the hit point calculator, types the keys and presses the action key. */
    static void hp(MainActivity main, int action, int... keys) {
        // Keys are digit button ids typed in order. For example, hp(main, R.id.damage, R.id.n2,
        // R.id.n1) types 21 and then applies it as damage.
        click(combat(main).findViewById(R.id.hp_section));
        View calc = popup();
        for (int k : keys) click(calc.findViewById(k));
        click(calc.findViewById(action));
    }

    /** The value box under this label in the combat tab's stats grid. */
    static View box(MainActivity main, String label) {
        // Matches the label exactly, such as "ARMOR CLASS", among the grid's laid-out children,
        // and returns that cell's value view rather than the whole cell.
        RecyclerView grid = combat(main).findViewById(R.id.stats_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (text(grid.getChildAt(i), R.id.label).equals(label)) return grid.getChildAt(i).findViewById(R.id.value);
        throw new AssertionError("no box " + label);
    }

    /**
     * Finds the button inside the header view first, since other headers on the same tab have
     * buttons with the same id.
     */
    static View header(View root, int headerId, int buttonId) { return root.findViewById(headerId).findViewById(buttonId); }

    @Test
    public void abilityCardsShowScoresAndRollChecksAndSaves() throws Exception {
        // No extra XML is added, so only the base character from PC is loaded.
        MainActivity main = openSheet("");
        assertEquals("Mira", main.getSupportActionBar().getTitle());
        View str = stats(main).findViewById(R.id.ability_str), dex = stats(main).findViewById(R.id.ability_dex);
        assertEquals("16", text(dex, R.id.score));
        assertEquals("+3", text(dex, R.id.mod));
        assertEquals("+3", text(dex, R.id.save));
        assertEquals("+4", text(str, R.id.save));   // +2 and proficiency +2
        // The arrow stays hidden while nothing gives this card disadvantage;
        // exhaustionRisesFallsAndEnds shows it appearing.
        assertEquals(View.GONE, str.findViewById(R.id.arrow).getVisibility());

        click(str.findViewById(R.id.save));
        int total = roll("Strength Saving Throw", "1d20 + 4");
        // 1d20 + 4 can total from 5 to 24.
        assertTrue(total >= 5 && total <= 24);
        // A plain roll shows a single die, so the left detail stays hidden.
        assertEquals(View.GONE, popup().findViewById(R.id.left_detail).getVisibility());

        click(dex.findViewById(R.id.mod));
        // Tapping the modifier rolls an ability check titled with "Modifier".
        roll("Dexterity Modifier", "1d20 + 3");

        // Long-press: advantage rolls twice and keeps the higher; it spends the roll tip.
        assertEquals(View.VISIBLE, stats(main).findViewById(R.id.tip_roll).getVisibility());
        longClick(dex.findViewById(R.id.save));
        choose("Advantage");
        total = roll("Dexterity Saving Throw", "1d20 + 3");
        View r = popup();
        assertEquals("LOW", text(r, R.id.left_detail_label));
        assertEquals(Math.max(Integer.parseInt(text(r, R.id.left_detail_value)), Integer.parseInt(text(r, R.id.right_detail_value))), total);
        // Discarding the tip once hides the roll tip on both the stats tab and the combat tab.
        assertEquals(View.GONE, stats(main).findViewById(R.id.tip_roll).getVisibility());
        assertEquals(View.GONE, combat(main).findViewById(R.id.tip_roll).getVisibility());
    }

    @Test
    public void skillRowsRollAndShowTheSkillText() throws Exception {
        MainActivity main = openSheet("");
        View athletics = stats(main).findViewById(R.id.skill_athletics), stealth = stats(main).findViewById(R.id.skill_stealth);
        assertEquals("Athletics*", text(athletics, R.id.name));
        // Athletics is marked with an asterisk and gets STR +2 plus proficiency +2; Stealth below
        // has no mark and shows only DEX +3.
        assertEquals("+4", text(athletics, R.id.bonus));
        assertEquals("Insight*", text(stats(main).findViewById(R.id.skill_insight), R.id.name));
        assertEquals("Stealth", text(stealth, R.id.name));
        assertEquals("+3", text(stealth, R.id.bonus));
        // Plain ability checks are listed only with Jack of All Trades.
        assertEquals(View.GONE, stats(main).findViewById(R.id.section_ability_checks).getVisibility());

        click(athletics.findViewById(R.id.bonus));
        roll("Athletics", "1d20 + 4");
        longClick(stealth.findViewById(R.id.bonus));
        choose("Disadvantage");
        View r = popup();
        // Disadvantage keeps the lower of the two dice shown in the popup.
        assertEquals(Math.min(Integer.parseInt(text(r, R.id.left_detail_value)), Integer.parseInt(text(r, R.id.right_detail_value))),
                roll("Stealth", "1d20 + 3"));

        // Tapping the skill's name, not its bonus, shows its description text.
        click(stealth.findViewById(R.id.name));
        assertTrue(text(popup(), R.id.text).startsWith("Stealth. "));
    }

    @Test
    public void hitPointsChangeThroughTheCalculator() throws Exception {
        MainActivity main = openSheet("");
        // The assertions below read this same object after each calculator action, so the
        // calculator is expected to change it in place.
        Character pc = AppManager.character;
        assertEquals("24/24", text(combat(main), R.id.currentHP));

        // An empty entry changes nothing and leaves the calculator open.
        click(combat(main).findViewById(R.id.hp_section));
        // Heal is pressed with no digits typed.
        click(popup().findViewById(R.id.heal));
        assertTrue(popupWindow().isShowing());
        assertEquals("24/24", text(combat(main), R.id.currentHP));
        // Dismissed directly, since the empty entry left the calculator open.
        popupWindow().dismiss();

        hp(main, R.id.temp_hp, R.id.n5);
        assertEquals("24/24 + 5 TEMP", text(combat(main), R.id.currentHP));
        // The 5 temporary hit points absorb the first 5 of 8 damage, so 24 drops by 3 to 21.
        hp(main, R.id.damage, R.id.n8);                 // temporary hit points go first
        assertEquals("21/24", text(combat(main), R.id.currentHP));
        // 21 damage takes 21 hit points exactly to 0.
        hp(main, R.id.damage, R.id.n2, R.id.n1);
        assertEquals("UNCONSCIOUS", text(combat(main), R.id.health_status));
        hp(main, R.id.damage, R.id.n3);                 // damage while down is a failed death save
        assertEquals(-3, (int) pc.hpCurrent);
        assertEquals(1, (int) pc.deathFailures);
        // The result is 0 + 4 = 4 rather than -3 + 4 = 1.
        hp(main, R.id.heal, R.id.n4);                   // healing starts from 0 and clears death saves
        assertEquals("4/24", text(combat(main), R.id.currentHP));
        assertEquals(0, (int) pc.deathFailures);
        // A conscious character shows an empty status.
        assertEquals("", text(combat(main), R.id.health_status));

        main = leaveAndReopen(main);
        // Checked again after the data is reloaded from disk.
        assertEquals("4/24", text(combat(main), R.id.currentHP));
    }

    @Test
    public void deathSavesAreMarkedAndRolled() throws Exception {
        MainActivity main = openSheet("");
        View deathButton = header(combat(main), R.id.header_health, R.id.button_right);
        // INVISIBLE, not GONE, while hit points are above 0; 24 damage below brings them to 0 and
        // shows it.
        assertEquals(View.INVISIBLE, deathButton.getVisibility());
        hp(main, R.id.damage, R.id.n2, R.id.n4);
        assertEquals(View.VISIBLE, deathButton.getVisibility());

        click(deathButton);
        View death = popup();
        // Marking the second failure box sets the failure count to 2, and the first success box
        // sets it to 1.
        click(death.findViewById(R.id.fail_2));
        click(death.findViewById(R.id.success_1));
        Character pc = AppManager.character;
        assertEquals(2, (int) pc.deathFailures);
        assertEquals(1, (int) pc.deathSuccesses);
        assertTrue(((android.widget.RadioButton) death.findViewById(R.id.fail_2)).isChecked());

        // Apply cannot be tapped until a roll exists.
        assertFalse("Apply before a roll", death.findViewById(R.id.button_apply).isClickable());
        click(death.findViewById(R.id.button_roll));
        int d20 = Integer.parseInt(text(death, R.id.roll_value));
        click(death.findViewById(R.id.button_apply));
        // The expected outcome per d20, starting from 1 success and 2 failures: 20 clears both
        // counts and gives 1 hit point; 10 to 19 adds a success; 2 to 9 adds a failure; 1 counts
        // two failures. The last two both reach 3 because failures start at 2. For example, a 14
        // gives 2 successes, 2 failures and 0 hit points.
        int successes = 1, failures = 2, hp = 0;
        if (d20 >= 20) { successes = 0; failures = 0; hp = 1; }
        else if (d20 >= 10) successes = 2;
        else if (d20 > 1) failures = 3;
        else failures = 3;
        assertEquals(hp, (int) pc.hpCurrent);
        assertEquals(successes, (int) pc.deathSuccesses);
        assertEquals(failures, (int) pc.deathFailures);

        main = leaveAndReopen(main);
        assertEquals(successes, (int) AppManager.character.deathSuccesses);
        assertEquals(failures, (int) AppManager.character.deathFailures);
        // After reloading, three failures show DECEASED, any hit points show an empty status, and
        // otherwise UNCONSCIOUS.
        assertEquals(failures >= 3 ? "DECEASED" : hp > 0 ? "" : "UNCONSCIOUS", text(combat(main), R.id.health_status));
    }

    @Test
    public void hitDiceAreSpentAndReset() throws Exception {
        MainActivity main = openSheet("");
        View combat = combat(main);
        // The leading space is part of the displayed text; three dice match the fighter's three
        // levels and d10.
        assertEquals(" 3d10", text(combat, R.id.currentHD));
        assertEquals(View.VISIBLE, combat.findViewById(R.id.tip_hd).getVisibility());
        // 16 damage leaves 8 of 24.
        hp(main, R.id.damage, R.id.n1, R.id.n6);

        click(combat.findViewById(R.id.hd_section));
        // The tap itself hides the hit dice tip.
        assertEquals(View.GONE, combat.findViewById(R.id.tip_hd).getVisibility());
        choose("Heal & Spend d10");
        View dialog = popup();
        assertEquals("3d10 available", text(dialog, R.id.detail));
        click(dialog.findViewById(R.id.button_roll));
        int healed = Integer.parseInt(text(dialog, R.id.roll_value));
        assertTrue(healed >= 2 && healed <= 11);         // 1d10 + CON 1
        click(dialog.findViewById(R.id.button_apply));
        // 8 plus at most 11 stays under the 24 maximum; the min only mirrors the cap.
        assertEquals(Math.min(8 + healed, 24) + "/24", text(combat, R.id.currentHP));
        // The dialog stays open after applying and shows the count that is left.
        assertEquals("2d10 available", text(dialog, R.id.detail));
        assertEquals(" 2d10", text(combat, R.id.currentHD));

        longClick(combat.findViewById(R.id.hd_section));
        // Spending from the long-press menu uses a die without healing.
        choose("Spend d10");
        assertEquals(" 1d10", text(combat, R.id.currentHD));

        main = leaveAndReopen(main);
        combat = combat(main);
        assertEquals(" 1d10", text(combat, R.id.currentHD));
        longClick(combat.findViewById(R.id.hd_section));
        // Reset brings the count back to the full three dice.
        choose("Reset");
        assertEquals(" 3d10", text(combat, R.id.currentHD));
    }

    @Test
    public void conditionsAreAddedToggledAndEnded() throws Exception {
        MainActivity main = openSheet("");
        View combat = combat(main);
        RecyclerView conditions = combat.findViewById(R.id.conditions_list);
        // The character starts with no conditions, so the list is empty.
        assertEquals(0, conditions.getChildCount());

        click(header(combat, R.id.header_conditions, R.id.button_right));
        View add = popup();
        assertEquals("Condition", ((EditBoxSpinner) add.findViewById(R.id.input_category)).spinner.getSelectedItem());
        ((EditBoxSpinner) add.findViewById(R.id.input_type)).spinner.setSelection(9);
        settle();
        click(add.findViewById(R.id.button_add));
        // Adding closes the popup.
        assertFalse(popupWindow().isShowing());
        assertEquals("Poisoned", text(conditions.getChildAt(0), R.id.name));

        // A bonus from the same popup changes what it targets: Armor Class +2.
        click(header(combat, R.id.header_conditions, R.id.button_right));
        add = popup();
        ((EditBoxSpinner) add.findViewById(R.id.input_category)).spinner.setSelection(Modifier.Category.BONUS.ordinal());
        settle();
        // Choosing the bonus category shows the value input.
        assertEquals(View.VISIBLE, add.findViewById(R.id.input_value).getVisibility());
        ((EditBoxSpinner) add.findViewById(R.id.input_type)).spinner.setSelection(Modifier.BonusType.AC.ordinal());
        settle();
        ((EditBoxSpinner) add.findViewById(R.id.input_value)).spinner.setSelection(32);
        settle();
        click(add.findViewById(R.id.button_add));
        assertEquals("Armor Class +2", text(conditions.getChildAt(1), R.id.name));
        // Armor Class goes from 13 to 15 while the bonus is active.
        assertEquals("15", ((TextView) box(main, "ARMOR CLASS")).getText().toString());
        click(conditions.getChildAt(1).findViewById(R.id.prepared));   // switched off
        assertEquals("13", ((TextView) box(main, "ARMOR CLASS")).getText().toString());

        main = leaveAndReopen(main);
        conditions = combat(main).findViewById(R.id.conditions_list);
        assertEquals("Poisoned", text(conditions.getChildAt(0), R.id.name));
        // Index 1 is the Armor Class bonus; its switched-off state survives the reload.
        assertFalse(AppManager.character.modifiers.get(1).activated);
        click(conditions.getChildAt(0).findViewById(R.id.layout));
        choose("End Condition");
        // Ending Poisoned leaves only the bonus, which moves up to the first row.
        assertEquals(1, AppManager.character.modifiers.size());
        assertEquals("Armor Class +2", text(conditions.getChildAt(0), R.id.name));
    }

    @Test
    public void exhaustionRisesFallsAndEnds() throws Exception {
        MainActivity main = openSheet("");
        View combat = combat(main), athletics = stats(main).findViewById(R.id.skill_athletics);
        // The exhaustion row is hidden at level 0.
        assertEquals(View.GONE, combat.findViewById(R.id.exhaustion).getVisibility());

        // The conditions header's left button opens the exhaustion menu while the row is hidden.
        click(header(combat, R.id.header_conditions, R.id.button_left));
        choose("Increase Exhaustion");
        assertEquals("Exhaustion Level 1", text(combat, R.id.exhaustion_label));
        assertEquals("Disadvantage on ability checks", text(combat, R.id.exhaustion_detail));
        // The arrow on the Athletics card marks the disadvantage from level 1.
        assertEquals(View.VISIBLE, athletics.findViewById(R.id.arrow).getVisibility());
        click(athletics.findViewById(R.id.bonus));       // a plain tap now rolls with disadvantage
        assertEquals("LOW", text(popup(), R.id.left_detail_label));

        click(combat.findViewById(R.id.exhaustion));
        choose("Increase Exhaustion");
        click(combat.findViewById(R.id.exhaustion));
        choose("Increase Exhaustion");
        // Two more increases through the row's own menu reach level 3.
        assertEquals("Exhaustion Level 3", text(combat, R.id.exhaustion_label));
        // At level 3 the Constitution card shows the arrow as well.
        assertEquals(View.VISIBLE, stats(main).findViewById(R.id.ability_con).findViewById(R.id.arrow).getVisibility());
        // Speed is halved from 30 to 15 feet.
        assertEquals("15 feet", ((TextView) box(main, "SPEED")).getText().toString());
        click(combat.findViewById(R.id.exhaustion));
        choose("View Effects");
        assertTrue(text(popup(), R.id.text).startsWith("Exhaustion. "));
        click(combat.findViewById(R.id.exhaustion));
        // Lowered to level 2, which must still hold after the reload.
        choose("Decrease Exhaustion");

        main = leaveAndReopen(main);
        combat = combat(main);
        assertEquals("Exhaustion Level 2", text(combat, R.id.exhaustion_label));
        longClick(combat.findViewById(R.id.exhaustion));
        choose("End Exhaustion");
        assertEquals(View.GONE, combat.findViewById(R.id.exhaustion).getVisibility());
        // Ending exhaustion restores the full 30 feet.
        assertEquals("30 feet", ((TextView) box(main, "SPEED")).getText().toString());
    }

    @Test
    public void concentrationRollsTheSaveAndEnds() throws Exception {
        MainActivity main = openSheet("");
        View combat = combat(main);
        assertEquals("Bless", text(combat, R.id.concentration_spell));
        click(combat.findViewById(R.id.concentration));
        choose("Roll Constitution Saving Throw");
        // The +3 is CON +1 plus proficiency +2 in Constitution saves.
        roll("Constitution Saving Throw", "1d20 + 3");

        click(combat.findViewById(R.id.concentration));
        choose("End Concentration");
        // Ending concentration hides the row at once.
        assertEquals(View.GONE, combat.findViewById(R.id.concentration).getVisibility());

        main = leaveAndReopen(main);
        assertEquals(View.GONE, combat(main).findViewById(R.id.concentration).getVisibility());
        // The reloaded character has no concentration spell either.
        assertEquals(null, AppManager.character.getConcentrationSpell());
    }

    @Test
    public void statBoxesAndTrackers() throws Exception {
        // Adds a second tracker whose formula, per the assertion below, gets the STR modifier
        // filled in.
        MainActivity main = openSheet("<tracker><label>Rage</label><type>2</type><formula>1d6+%%1</formula></tracker>");
        ViewPager pager = main.findViewById(R.id.pager);
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        String[][] expected = {{"ARMOR CLASS", "13"}, {"INITIATIVE", "+3"}, {"SPEED", "30 feet"},
                {"PASSIVE PERCEPTION", "13"}, {"PROFICIENCY", "+2"}, {"INSPIRATION", "0"}, {"KI", "2"}};
        // The label is passed as the assertion message, so a failure names the box.
        for (String[] e : expected) assertEquals(e[0], e[1], ((TextView) box(main, e[0])).getText().toString());

        click(box(main, "INITIATIVE"));
        roll("Initiative", "1d20 + 3");
        assertEquals("1d6 + 2", ((TextView) box(main, "RAGE")).getText().toString());   // STR modifier filled in
        click(box(main, "RAGE"));
        int rage = roll("Rage", "1d6 + 2");
        // 1d6 + 2 can total from 3 to 8.
        assertTrue(rage >= 3 && rage <= 8);
        click(box(main, "INSPIRATION"));
        choose("Gain Inspiration");
        assertEquals("1", ((TextView) box(main, "INSPIRATION")).getText().toString());
        // A tap on a counter opens a menu; Decrease lowers Ki from 2 to 1.
        click(box(main, "KI"));
        choose("Decrease");
        assertEquals("1", ((TextView) box(main, "KI")).getText().toString());
        // Long-press: the calculator starts from "1+"; its result replaces the count.
        longClick(box(main, "KI"));
        View calc = popup();
        click(calc.findViewById(R.id.n4));
        click(calc.findViewById(R.id.equals));
        // 1 + 4 = 5 replaces the count.
        assertEquals("5", ((TextView) box(main, "KI")).getText().toString());

        // The stats header's right button asks for EditTrackerActivity with request code 1100.
        click(header(combat(main), R.id.header_stats, R.id.button_right));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1100, started.requestCode);
        // The editor is built by hand from the recorded intent, as tapCard does for the sheet.
        Activity editor = Robolectric.buildActivity(EditTrackerActivity.class, started.intent).setup().get();
        ((EditBoxText) editor.findViewById(R.id.input_name)).text.setText("Luck");
        ((EditBoxText) editor.findViewById(R.id.input_number)).text.setText("3");
        assertTrue(shadowOf(editor).clickMenuItem(R.id.action_save));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result intent is passed back to the sheet's result handling.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        settle();
        // The new tracker appears with its label in capitals.
        assertEquals("3", ((TextView) box(main, "LUCK")).getText().toString());

        main = leaveAndReopen(main);
        assertEquals("1", ((TextView) box(main, "INSPIRATION")).getText().toString());
        assertEquals("5", ((TextView) box(main, "KI")).getText().toString());
        assertEquals("3", ((TextView) box(main, "LUCK")).getText().toString());
    }

    @Test
    public void tipsAreKeptOrDiscarded() throws Exception {
        MainActivity main = openSheet("");
        View tip = stats(main).findViewById(R.id.tip_roll);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertTrue(text(tip, R.id.text).length() > 0);

        click(tip);
        // Tapping a tip opens an alert dialog asking whether to keep it.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));          // Keep
        assertEquals(View.VISIBLE, tip.getVisibility());
        click(tip);
        ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button is the one that discards the tip.
        assertEquals("Discard", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(View.GONE, tip.getVisibility());
        // Discarding the roll tip hides it on the combat tab as well, but the hit dice tip stays.
        assertEquals(View.GONE, combat(main).findViewById(R.id.tip_roll).getVisibility());
        assertEquals(View.VISIBLE, combat(main).findViewById(R.id.tip_hd).getVisibility());

        // The spells tab's tip goes the same way.
        tip = frag(main, SpellsFragment.class).getView().findViewById(R.id.tip_concentration);
        assertEquals(View.VISIBLE, tip.getVisibility());
        click(tip);
        // The negative button discards the spells tab's tip too.
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(View.GONE, tip.getVisibility());

        main = leaveAndReopen(main);
        assertEquals(View.GONE, stats(main).findViewById(R.id.tip_roll).getVisibility());
        assertEquals(View.GONE, frag(main, SpellsFragment.class).getView().findViewById(R.id.tip_concentration).getVisibility());
        // The reload keeps both tips gone, and the hit dice tip is still shown.
        assertEquals(View.VISIBLE, combat(main).findViewById(R.id.tip_hd).getVisibility());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void jackOfAllTradesAddsHalfProficiencyToUnskilledChecks() throws Exception {
        // Adds the feat; the assertions below check its bonuses.
        MainActivity main = openSheet("<feat><name>Jack of All Trades</name><special>3</special></feat>");
        View stats = stats(main), check = stats.findViewById(R.id.check_str);
        assertEquals(View.VISIBLE, stats.findViewById(R.id.section_ability_checks).getVisibility());
        assertEquals("Strength", text(check, R.id.name));
        // STR +2 plus half of the +2 proficiency, rounded down to 1, gives +3.
        assertEquals("+3", text(check, R.id.bonus));
        // Stealth rises from +3 to +4 with the half proficiency.
        assertEquals("+4", text(stats.findViewById(R.id.skill_stealth), R.id.bonus));
        assertEquals("+4", text(stats.findViewById(R.id.skill_athletics), R.id.bonus));   // proficiency wins
        // Initiative rises from +3 to +4, so it gets the half proficiency as well.
        assertEquals("+4", ((TextView) box(main, "INITIATIVE")).getText().toString());
        click(check.findViewById(R.id.bonus));
        roll("Strength", "1d20 + 3");
    }

    @Test
    public void massiveDamageAndSixthExhaustionKill_healingBringsBack() throws Exception {
        MainActivity main = openSheet("");
        View combat = combat(main);
        hp(main, R.id.damage, R.id.n3, R.id.n6);        // 24 - 36 = -12, half the maximum below 0
        assertEquals("DECEASED", text(combat, R.id.health_status));
        // Healing starts from 0, so 5 gives 5 of 24.
        hp(main, R.id.heal, R.id.n5);
        assertEquals("5/24", text(combat, R.id.currentHP));
        assertEquals("", text(combat, R.id.health_status));

        // Six increases from level 0 reach level 6.
        for (int level = 1; level <= 6; level++) {
            click(header(combat, R.id.header_conditions, R.id.button_left));
            choose("Increase Exhaustion");
        }
        assertEquals("Death", text(combat, R.id.exhaustion_detail));
        assertEquals("DECEASED", text(combat, R.id.health_status));
        hp(main, R.id.heal, R.id.n3);                   // regaining hit points lowers level 6
        assertEquals("Exhaustion Level 5", text(combat, R.id.exhaustion_label));
        // At level 5 the shown maximum is 12, half of 24, and the 3 hit points regained show
        // against it.
        assertEquals("3/12", text(combat, R.id.currentHP));
    }

    @Test
    public void hitDieHealingTakesANegativeConstitutionModifier() throws Exception {
        // CON 8 gives a -1 modifier.
        MainActivity main = openSheet("14,16,8,10,13,8,", "");
        View combat = combat(main);
        // 20 damage leaves 4 of 24.
        hp(main, R.id.damage, R.id.n2, R.id.n0);
        click(combat.findViewById(R.id.hd_section));
        choose("Heal & Spend d10");
        View dialog = popup();
        click(dialog.findViewById(R.id.button_roll));
        int healed = Integer.parseInt(text(dialog, R.id.roll_value));
        // 1d10 - 1 gives 0 to 9; a roll of 1 heals nothing rather than taking a hit point away.
        assertTrue("rolled " + healed, healed >= 0 && healed <= 9);   // 1d10 - 1
        click(dialog.findViewById(R.id.button_apply));
        // The healing is added to the 4 hit points left.
        assertEquals((4 + healed) + "/24", text(combat, R.id.currentHP));
    }
}

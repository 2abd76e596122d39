/*
 * Robolectric tests that import one fighter from XML, open the menu and the character sheet, and
 * drive the roll popup, the dice calculator and the number, formula and hit point pads by clicking
 * their keys. The helpers must run in order: importCharacterAndOpenMenu sets menu, tapCard reads
 * it, and openSheet chains both into a visible MainActivity. Dice are rigged by replacing the
 * static UiUtils.random, and every MediaPlayer the app creates is collected in sounds so that a
 * test can count roll sounds. Each check reads the text the views show, after settle has run the
 * main looper's pending work.
 */
package com.belvatix.fightclub5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.dice.UiUtils;
import com.belvatix.fightclub5.expr.DiceExpression;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Dice: the roll popup, the dice calculator and the number/formula/HP pads. */
@RunWith(RobolectricTestRunner.class)
public class DiceTest {
    /** STR 14 (+2), DEX 16 (+3), fighter 3 (proficiency +2), a longsword attack and a NUMBER tracker. */
    static final String PC = "<data><character><name>Tarn</name><abilities>14,16,12,10,13,8,</abilities>"
            + "<hpMax>20</hpMax><hpCurrent>20</hpCurrent>"
            + "<race><name>Human</name></race><background><name>Soldier</name></background>"
            + "<class><name>Fighter</name><level>3</level><hdCurrent>3</hdCurrent><hd>3</hd></class>"
            + "<attack><name>Longsword</name><attackBonus>%1+%8</attackBonus><damage>1d8+%1</damage></attack>"
            + "<tracker><label>Arrows</label><value>12</value></tracker>"
            + "</character></data>";

    /**
     * One shadow is added for each MediaPlayer created during a test, in order of creation, so
     * size() counts the sounds started so far.
     */
    final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    /**
     * Set by importCharacterAndOpenMenu; tapCard and the calculator test read the activities it
     * starts.
     */
    Activity menu;

    @Before
    public void mediaPlayer() {
        // As on a device, every raw sound opens and plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Without a media info provider, the shadow player has no data for a source; a duration of
        // 300 ms with no preparation delay lets each sound finish within one settle.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @After
    public void dice() {
        // UiUtils.random is static, so a rigged generator would otherwise carry over into the next
        // test.
        UiUtils.random = new Random();
    }

    // ---- helpers ----

    /** Every die shows its top face (top=true) or a 1. */
    static void loadDice(boolean top) {
        UiUtils.random = new Random() {
            // A die of n sides asks for nextInt(n); the tests read bound - 1 as the top face (a
            // d20 shows 20) and 0 as a face of 1.
            @Override public int nextInt(int bound) { return top ? bound - 1 : 0; }
        };
    }

    void importCharacterAndOpenMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "tarn.xml");
        // The XML is written to the cache directory because importCharacter reads it through a
        // file Uri.
        try (FileWriter w = new FileWriter(file)) { w.write(PC); }
        Character pc = AppManager.getDataManager().importCharacter(Uri.fromFile(file));
        AppManager.getDataManager().characters.add(pc);
        // The character is added and saved before the menu is built, so the menu's list can show
        // its card.
        AppManager.getDataManager().save(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().visible().get();
        settle();
    }

    /** Taps the character's card: the app makes it the current character and starts the sheet. */
    Intent tapCard() {
        RecyclerView list = menu.findViewById(R.id.characters_grid);
        // Both measure specs are 0, which means UNSPECIFIED; the RecyclerView adds its child views
        // only when it is laid out, so without this getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Checks that the tap started the sheet; the returned intent carries whatever the menu put
        // into it, and openSheet builds MainActivity from it.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    MainActivity openSheet() throws Exception {
        importCharacterAndOpenMenu();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapCard()).setup().visible().get();
        settle();
        return main;
    }

    static void settle() {
        // Runs every task posted to the main looper within two seconds of simulated time, delayed
        // ones included, such as the roll result and the end of a 300 ms sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static View popup() {
        // Reads the popup most recently shown in the application, so a check must follow the
        // action that opened it.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", window);
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    static void press(View root, int... ids) {
        for (int id : ids) {
            View key = root.findViewById(id);
            assertNotNull("missing key " + root.getResources().getResourceEntryName(id), key);
            // performClick returns true only if the key has a click listener, so a key with no
            // handler fails here.
            assertTrue(key.performClick());
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int number(View root, int id) {
        return Integer.parseInt(text(root, id));
    }

    /** The breakdown as the app shows it, e.g. "((4) + 2) × 2", worked out again. */
    static int sum(String breakdown) throws Exception {
        // Turns the shown breakdown back into a formula the parser accepts: "((4) + 2) × 2 = "
        // becomes "((4) + 2) * 2 ", which evaluates to 12.
        String formula = breakdown.replace("=", "").replace('\u00d7', '*').replace('\u00f7', '/');
        return (int) DiceExpression.parse(formula).value();
    }

    /** The laid-out row of a list on the sheet that shows the given text. */
    static View row(Activity activity, int listId, String label) {
        RecyclerView list = activity.findViewById(listId);
        // Exact width 1000 and unspecified height, then a layout of 1000 by 2000, so that the rows
        // exist and can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1000, 2000);
        // Returns the first row that holds the label anywhere in its view tree.
        for (int i = 0; i < list.getChildCount(); i++)
            if (findText(list.getChildAt(i), label) != null) return list.getChildAt(i);
        throw new AssertionError("no row " + label);
    }

    /** Picks an entry of the OptionsPopup on screen by its label. */
    static void choose(String label) {
        View options = popup();
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        options.layout(0, 0, 1000, 2000);
        View found = findText(options, label);
        assertNotNull("no option " + label, found);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
    }

    static View findText(View v, String s) {
        // The search is depth first and ignores case; it returns the first match, or null when no
        // TextView in the tree matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    // ---- roll popup ----

    @Test
    public void attackCyclesThroughDamageAndCritWithSoundCritAndMiss() throws Exception {
        MainActivity sheet = openSheet();
        loadDice(true);
        // With top faces loaded, the d20 shows 20. The attack bonus adds STR +2 and proficiency
        // +2, giving 24, and a natural 20 reports a critical hit.
        row(sheet, R.id.attacks_list, "Longsword").findViewById(R.id.attack).performClick();
        settle();
        View roll = popup();
        assertEquals("24", text(roll, R.id.result_value));
        assertEquals("CRITICAL HIT!", text(roll, R.id.result_details));
        assertEquals(1, sounds.size());
        // The first roll plays the roll_4 sound; settle let it reach END, which means it was
        // played through and released.
        assertEquals(R.raw.roll_4, sounds.get(0).getSourceResId());
        assertEquals("played through and released", ShadowMediaPlayer.State.END, sounds.get(0).getState());

        // Each press of the type key moves to the next roll: attack, then damage, then crit, then
        // back to attack.
        press(roll, R.id.type);
        assertEquals("Longsword Damage", text(roll, R.id.title));
        assertEquals("1d8 + 2", text(roll, R.id.formula));
        press(roll, R.id.button_roll);
        settle();
        assertEquals("10", text(roll, R.id.result_value));
        // 1d8 + 2 with the top face is 8 + 2 = 10. HALF is 10 / 2 = 5 and MAX is the largest
        // possible total, 10.
        assertEquals("(8) + 2", text(roll, R.id.result_details));
        assertEquals("HALF 5 MAX 10", text(roll, R.id.left_detail_label) + " " + text(roll, R.id.left_detail_value)
                + " " + text(roll, R.id.right_detail_label) + " " + text(roll, R.id.right_detail_value));

        press(roll, R.id.type);
        assertEquals("Longsword Crit", text(roll, R.id.title));
        assertEquals("2d8 + 2", text(roll, R.id.formula));
        press(roll, R.id.button_roll);
        settle();
        // The crit doubles the dice to 2d8, so 8 + 8 + 2 = 18.
        assertEquals("18", text(roll, R.id.result_value));

        press(roll, R.id.type);
        assertEquals("Longsword Attack", text(roll, R.id.title));
        loadDice(false);
        AppManager.setSfxEnabled(false);
        press(roll, R.id.button_roll);
        settle();
        // A face of 1 gives 1 + 4 = 5, which is reported as an automatic miss, with no half or max
        // panel shown.
        assertEquals("5", text(roll, R.id.result_value));
        assertEquals("AUTOMATIC MISS", text(roll, R.id.result_details));
        assertEquals(View.GONE, roll.findViewById(R.id.left_detail).getVisibility());
        // Three sounds from the three earlier rolls; the roll after setSfxEnabled(false) creates
        // none.
        assertEquals("no sound with settings_sfx off", 3, sounds.size());
    }

    // ---- dice calculator ----

    @Test
    public void calculatorFromRulesRollMenuTotalsTypedFormulasFromTheCharactersStats() throws Exception {
        importCharacterAndOpenMenu();
        tapCard();                                      // Tarn becomes the current character
        shadowOf(menu).clickMenuItem(R.id.action_rules);
        Activity rules = Robolectric.buildActivity(RulesActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(rules).clickMenuItem(R.id.action_roll);
        View calc = popup();
        assertEquals("0", text(calc, R.id.input));
        // An empty calculator shows "0" with the dice keys open.
        assertEquals(View.VISIBLE, calc.findViewById(R.id.dice_options).getVisibility());

        // (d6 + PROF) x 2, proficiency +2
        press(calc, R.id.p_open, R.id.d6, R.id.op_add, R.id.opt_combat, R.id.combat_prof, R.id.p_close, R.id.op_mult, R.id.n2);
        assertEquals(View.VISIBLE, calc.findViewById(R.id.pc_options).getVisibility());
        // Choosing a combat option switches the visible key panel from dice to character options.
        assertEquals(View.GONE, calc.findViewById(R.id.dice_options).getVisibility());
        assertEquals("(1d6 + PROF) \u00d7 2", text(calc, R.id.input));
        press(calc, R.id.roll);
        settle();
        int total = number(calc, R.id.result);
        String details = text(calc, R.id.result_details);
        assertTrue(details, details.matches("\\(\\(\\d\\) \\+ 2\\) \u00d7 2 = "));
        assertEquals(total, sum(details));
        // The d6 rolls 1 to 6 and PROF is +2, so the total lies between (1 + 2) × 2 = 6 and (6 +
        // 2) × 2 = 16, and it must match the breakdown worked out again.
        assertTrue(total >= 6 && total <= 16);
        assertEquals(1, sounds.size());

        // d8 d8 + STR: the second d8 adds a die, STR is +2; DEL takes off the last token
        assertTrue(calc.findViewById(R.id.del).performLongClick());
        assertEquals("0", text(calc, R.id.input));
        press(calc, R.id.opt_dice, R.id.d8, R.id.d8, R.id.op_add, R.id.opt_ability, R.id.ability_str);
        assertEquals("2d8 + STR", text(calc, R.id.input));
        press(calc, R.id.roll);
        settle();
        total = number(calc, R.id.result);
        details = text(calc, R.id.result_details);
        assertTrue(details, details.matches("\\(\\d \\+ \\d\\) \\+ 2 = "));
        assertEquals(total, sum(details));
        press(calc, R.id.del);
        // A single DEL takes off the whole STR token, not one character.
        assertEquals("2d8 + ", text(calc, R.id.input));
        // a number typed before a die is its count
        calc.findViewById(R.id.del).performLongClick();
        press(calc, R.id.n3, R.id.d8);
        assertEquals("3d8", text(calc, R.id.input));

        // (7 + 5) / 4 x DEX, no dice: DEX is +3
        calc.findViewById(R.id.del).performLongClick();
        press(calc, R.id.p_open, R.id.n7, R.id.op_add, R.id.n5, R.id.p_close, R.id.op_divide, R.id.n4,
                R.id.op_mult, R.id.ability_dex);
        assertEquals("(7 + 5) \u00f7 4 \u00d7 DEX", text(calc, R.id.input));
        press(calc, R.id.roll);
        settle();
        // No dice: (7 + 5) ÷ 4 × 3 = 12 ÷ 4 × 3 = 9, with DEX as +3.
        assertEquals("9", text(calc, R.id.result));
        assertEquals("(7 + 5) \u00f7 4 \u00d7 3 = ", text(calc, R.id.result_details));
        // Still the two sounds of the two dice rolls; a formula without dice plays none.
        assertEquals("no sound without dice", 2, sounds.size());

        // An unclosed parenthesis does not parse: the total is 0 and the parser's reason is reported.
        calc.findViewById(R.id.del).performLongClick();
        press(calc, R.id.p_open, R.id.d6);
        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        // The parser's message goes to standard error, so it is captured here; finally puts back
        // the original stream even if the roll throws.
        System.setErr(new PrintStream(reported, true));
        try {
            press(calc, R.id.roll);
            settle();
        } finally {
            System.setErr(err);
        }
        assertEquals("0", text(calc, R.id.result));
        // With the parenthesis left open, the result falls back to 0 and the captured text must
        // contain the parser's reason.
        assertTrue(reported.toString(), reported.toString().contains("Missing ')'"));
    }

    // ---- number, formula and hit point entry ----

    @Test
    public void sheetAndEditorEnterHitPointsNumbersAndFormulasOnTheirPads() throws Exception {
        MainActivity sheet = openSheet();
        Character pc = AppManager.character;

        // INPUT_HP: 7 DAMAGE on the sheet's hit points
        sheet.findViewById(R.id.hp_section).performClick();
        View pad = popup();
        press(pad, R.id.n7, R.id.damage);
        // 20 hit points minus 7 damage is 13, and entering the damage closes the pad.
        assertEquals(13, (int) pc.hpCurrent);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // INPUT_NUM: the tracker opens on "12 +", 3 OK sets it to 15
        row(sheet, R.id.stats_grid, "Arrows").findViewById(R.id.value).performClick();
        pad = popup();
        // The tracker's pad starts from its current value and a plus, so 3 and OK give 12 + 3 =
        // 15.
        assertEquals("12 + ", text(pad, R.id.input));
        press(pad, R.id.n3, R.id.equals);
        assertEquals(15, (int) pc.trackers.get(0).value);

        // INPUT_FORMULA: the attack editor's damage gets "+ d6"
        row(sheet, R.id.attacks_list, "Longsword").findViewById(R.id.name).performClick();
        Intent edit = shadowOf(sheet).getNextStartedActivity();
        EditAttackActivity editor = Robolectric.buildActivity(EditAttackActivity.class, edit).setup().visible().get();
        editor.findViewById(R.id.input_damage).performClick();
        pad = popup();
        assertEquals("1d8 + STR", text(pad, R.id.input));
        press(pad, R.id.op_add, R.id.opt_dice, R.id.d6, R.id.equals);
        // The pad shows "%1" as STR, but it writes back the stored form without spaces, while the
        // editor's field shows the readable text.
        assertEquals("1d8+%1+1d6", AppManager.attack.damage);
        assertTrue(findText(editor.findViewById(R.id.input_damage), "1d8 + STR + 1d6") != null);
    }
}

/*
 * Drives the character builder through its real screens under Robolectric. next opens the screen a
 * parent just started for a result and remembers the parent and intent in callers. done later
 * hands that screen's result back, so every next must be matched by one done. Some tests build
 * from the menu's add button; others use resume to import an unfinished character written as XML
 * and jump to the step it still needs. Results are checked on AppManager.character, on the menu's
 * list and in the saved XML file.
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
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The character builder, driven from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
public class CharacterBuilderTest {
    /**
     * The ability fields in the order the abilityScores array uses, strength at index 0 through
     * charisma at index 5. rollScores types rolled values into them in this order.
     */
    private static final int[] SCORE_IDS = {R.id.input_str, R.id.input_dex, R.id.input_con, R.id.input_int, R.id.input_wis, R.id.input_cha};
    /** An unfinished character as the builder saves it after the race, class and background steps. */
    private static final String DWARF_FIGHTER = "<race><name>Dwarf</name><speed>25</speed><mod><category>1</category><type>2</type><value>2</value></mod></race>"
            + "<class><name>Fighter</name><hd>3</hd><wealth>5d4*10</wealth></class>";
    private static final String ACOLYTE = "<background><name>Acolyte</name></background>";

    /**
     * Kept so the menu can be paused and stopped while a builder covers it, and restarted when the
     * build ends, as on a real back stack.
     */
    private ActivityController<MenuActivity> menuController;
    private MenuActivity menu;
    /** Each opened screen with the screen and intent that started it. */
    private final Map<Activity, Object[]> callers = new HashMap<>();

    /**
     * A process start: the statics start over, so AppManager.init loads the bundled compendium as
     * on a fresh install. The dice sounds play as on a device: every sound resource has media.
     */
    @Before
    public void freshStart() {
        // Reset before init so that init sees a first start and loads the bundled data again.
        SaveManager.dataVersion = 0;
        SaveManager.nextId = 1000;
        AppManager.getInstance().init();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every main-looper task due within the next two seconds, so delayed posts have
        // finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must resolve to MenuActivity before it is built.
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        menuController = Robolectric.buildActivity(MenuActivity.class, launch).setup();
        menu = menuController.get();
    }

    /** Opens the screen that parent just started for a result, as Android would. */
    private <T extends Activity> T next(Activity parent, Class<T> cls) {
        // Takes the oldest start-for-result not yet read, so child screens must be opened in the
        // order their parent started them.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull(parent.getClass().getSimpleName() + " started nothing", started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // Built from the exact intent, so extras such as CREATE reach the child.
        T child = Robolectric.buildActivity(cls, started.intent).setup().get();
        idle();
        // done needs both the parent and the intent to deliver the result; entries are removed
        // there, so a screen left in this map was never finished.
        callers.put(child, new Object[]{parent, started.intent});
        return child;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private int done(Activity child) {
        // Idling first lets a finish posted by the last click run before isFinishing is checked.
        idle();
        assertTrue(child.getClass().getSimpleName() + " is still open", child.isFinishing());
        Object[] caller = callers.remove(child);
        int code = shadowOf(child).getResultCode();
        // The result is delivered with the original intent, so the parent sees the request it
        // started the child with.
        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], code, shadowOf(child).getResultIntent());
        // The parent's reaction to the result, such as opening its next step, runs here.
        idle();
        return code;
    }

    private static void save(Activity activity) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        idle();
    }

    private static View row(RecyclerView list, String title) {
        // A RecyclerView creates rows only during a layout pass. A 1000 px width with unbounded
        // height lays out every row, not just those a screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            // Matching is by prefix, so "Dagger" also finds "Dagger (2 owned)" and an empty title
            // matches the first row that has a text view.
            if (text != null && text.getText().toString().startsWith(title))
                return list.getChildAt(i);
        }
        fail("no row " + title);
        return null;
    }

    private static void clickRow(Activity activity, String title) {
        row(activity.findViewById(R.id.list), title).performClick();
        idle();
    }

    /** The content of the popup showing now (options or purchase). */
    private static View popup() {
        idle();
        // The latest popup window opened anywhere in the application, read after pending work has
        // run.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static EditBoxText box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // An EditBoxSelect keeps its text in its text field; any other view passed here must be a
        // TextView.
        return view instanceof EditBoxSelect ? ((EditBoxSelect) view).text.getText().toString() : ((TextView) view).getText().toString();
    }

    private static void tickSkills(Activity features, int... positions) {
        features.findViewById(R.id.select_skills).performClick();
        // Each position is clicked in the skill dialog's list, then the positive button confirms
        // the choice.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int position : positions)
            shadowOf(dialog.getListView()).performItemClick(position);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The editor a picker hands its choice to, saved as it comes. */
    private void saveEditor(Activity picker, Class<? extends Activity> editorClass) {
        // Saving a features screen opens this editor, which must itself be saved before the
        // features screen can finish.
        Activity editor = next(picker, editorClass);
        save(editor);
        assertEquals(Activity.RESULT_OK, done(editor));
    }

    private static String savedFile(Character character, String expected) throws Exception {
        // Each character is written to its own saveCharacter file, named by uid, in the app's
        // files folder.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveCharacter" + character.uid + ".xml");
        String xml = "";
        // Polls up to 50 times, 100 ms apart, since the write may land after the save click
        // returns. If expected never appears, the last content is returned so the caller's
        // assertion message shows it.
        for (int i = 0; i < 50 && !xml.contains(expected); i++) {
            Thread.sleep(100);
            idle();
            xml = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        return xml;
    }

    // ---- the steps, each through its own screens ----

    private CharacterBuilderActivity startBuilder() {
        menu.findViewById(R.id.button_add).performClick();
        // The menu is paused and stopped as when the builder covers it; finish restarts it.
        menuController.pause().stop();
        CharacterBuilderActivity builder = next(menu, CharacterBuilderActivity.class);
        // The builder must be asked for a new build through the CREATE extra.
        assertTrue(builder.getIntent().getBooleanExtra("CREATE", false));
        return builder;
    }

    /** An unfinished character on the list, written as the builder saves it; a tap resumes it. */
    private CharacterBuilderActivity resume(String xml) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unfinished.xml");
        // The character is wrapped in data and character elements, the form importCharacter reads.
        try (FileWriter w = new FileWriter(file)) { w.write("<data><character>" + xml + "</character></data>"); }
        AppManager.getDataManager().characters.add(AppManager.getDataManager().importCharacter(Uri.fromFile(file)));
        // Saved before the menu is launched, so the list loads the imported character.
        AppManager.getDataManager().save(true);
        launch();
        RecyclerView cards = menu.findViewById(R.id.characters_grid);
        // The imported character is the only card, and the empty prefix matches it.
        row(cards, "").performClick();
        menuController.pause().stop();
        return next(menu, CharacterBuilderActivity.class);
    }

    private void chooseRace(CharacterBuilderActivity builder, String race) {
        SelectRaceActivity races = next(builder, SelectRaceActivity.class);
        // Tapping a race opens its traits screen. Results return innermost first: traits to races,
        // then races to the builder.
        clickRow(races, race);
        SelectRaceTraitsActivity traits = next(races, SelectRaceTraitsActivity.class);
        save(traits);
        assertEquals(Activity.RESULT_OK, done(traits));
        assertEquals(Activity.RESULT_OK, done(races));
    }

    private void chooseClass(CharacterBuilderActivity builder, String cls, int... skills) {
        SelectClassActivity classes = next(builder, SelectClassActivity.class);
        clickRow(classes, cls);
        SelectClassFeaturesActivity features = next(classes, SelectClassFeaturesActivity.class);
        // Skills are ticked before saving, since the class features screen is saved with them.
        tickSkills(features, skills);
        save(features);
        // The class editor comes between saving the features and their result reaching the class
        // list.
        saveEditor(features, EditClassActivity.class);
        assertEquals(Activity.RESULT_OK, done(features));
        assertEquals(Activity.RESULT_OK, done(classes));
    }

    private void chooseBackground(CharacterBuilderActivity builder, String background) {
        SelectBackgroundActivity backgrounds = next(builder, SelectBackgroundActivity.class);
        clickRow(backgrounds, background);
        SelectBackgroundFeaturesActivity features = next(backgrounds, SelectBackgroundFeaturesActivity.class);
        save(features);
        // The background works like the class step: features are saved, then the editor, then the
        // results return in order.
        saveEditor(features, EditBackgroundActivity.class);
        assertEquals(Activity.RESULT_OK, done(features));
        assertEquals(Activity.RESULT_OK, done(backgrounds));
    }

    /** Rolls, then types the rolled scores into the six fields in order. */
    private void rollScores(CharacterBuilderActivity builder) {
        SelectAbilityScoresActivity scores = next(builder, SelectAbilityScoresActivity.class);
        scores.findViewById(R.id.roll).performClick();
        idle();
        // Rolling shows the scores only as one comma-separated line and fills no field by itself,
        // so the values are typed in.
        String[] rolled = text(scores, R.id.scores).split(", ");
        for (int i = 0; i < 6; i++)
            box(scores, SCORE_IDS[i]).text.setText(rolled[i]);
        save(scores);
        assertEquals(Activity.RESULT_OK, done(scores));
    }

    private CharacterBuilderItemsActivity rollGold(CharacterBuilderActivity builder) {
        CharacterBuilderItemsActivity items = next(builder, CharacterBuilderItemsActivity.class);
        // Rolling gold comes first; the other item sections open nothing until money is set, as
        // rollsStartingGoldAndBuysEquipment shows.
        items.findViewById(R.id.section_money).performClick();
        idle();
        return items;
    }

    private void buyItem(CharacterBuilderItemsActivity items, int section, String item) {
        items.findViewById(section).performClick();
        SelectItemActivity shop = next(items, SelectItemActivity.class);
        clickRow(shop, item);
        // The popup's purchase button buys the item on tap, so the shop's cancelled result does
        // not undo the purchase.
        popup().findViewById(R.id.button_purchase).performClick();
        shop.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, done(shop));
    }

    private void buyPack(CharacterBuilderItemsActivity items, String pack) {
        items.findViewById(R.id.section_packs).performClick();
        SelectContainerActivity shop = next(items, SelectContainerActivity.class);
        clickRow(shop, pack);
        // For a pack, Buy is a row in the popup's option list rather than a button.
        row(popup().findViewById(R.id.list), "Buy").performClick();
        shop.onBackPressed();
        done(shop);
    }

    private void enterName(CharacterBuilderActivity builder, String name) {
        CharacterBuilderDetailsActivity details = next(builder, CharacterBuilderDetailsActivity.class);
        box(details, R.id.input_name).text.setText(name);
        save(details);
        assertEquals(Activity.RESULT_OK, done(details));
    }

    /** The builder closes with its result to the list, which opens the new sheet and shows again. */
    private Character finish(CharacterBuilderActivity builder) {
        // Captured before the builder's result is delivered to the menu.
        Character built = AppManager.character;
        assertEquals(Activity.RESULT_OK, done(builder));
        // Handling the builder's result, the menu starts MainActivity to open the new sheet.
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Restarted as on returning from the sheet, so the list shows again with the new card.
        menuController.restart().resume();
        idle();
        return built;
    }

    private String onlyCard() {
        RecyclerView cards = menu.findViewById(R.id.characters_grid);
        assertEquals(1, cards.getAdapter().getItemCount());
        View card = row(cards, "");
        // A card reads as its name, then race, class and level, such as "Dwarf Fighter 1".
        return ((TextView) card.findViewById(R.id.text)).getText() + " / " + ((TextView) card.findViewById(R.id.detail)).getText();
    }

    // ---- tests ----

    /** Every step from the add button, saved and listed; deleted and built again with other choices. */
    @Test
    public void buildsSavesDeletesAndRebuildsWithOtherChoices() throws Exception {
        launch();
        CharacterBuilderActivity builder = startBuilder();
        chooseRace(builder, "Dwarf");
        // Skills are ticked by their position in the dialog's list, here the first and third.
        chooseClass(builder, "Fighter", 0, 2);
        chooseBackground(builder, "Acolyte");
        rollScores(builder);
        CharacterBuilderItemsActivity items = rollGold(builder);
        buyItem(items, R.id.section_weapons, "Longsword");
        save(items);
        assertEquals(Activity.RESULT_OK, done(items));
        enterName(builder, "Brom");
        Character brom = finish(builder);

        assertEquals("Brom / Dwarf Fighter 1", onlyCard());
        // The shared data file is written along with the character's own file.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveData.xml").exists());
        String xml = savedFile(brom, "<name>Brom</name>");
        // The saved file must name the character, its background and the longsword. The check
        // after it expects 10 plus the Constitution modifier of the rolled score raised by 2: a
        // roll of 12 becomes 14, floorDiv(14, 2) - 5 = 2, giving 12 hit points.
        assertTrue(xml, xml.contains("<name>Brom</name>") && xml.contains("<name>Acolyte</name>") && xml.contains("<name>Longsword</name>"));
        // d10 and Constitution with the dwarf's +2
        assertEquals(10 + Math.floorDiv(brom.abilityScores[2] + 2, 2) - 5, (int) brom.hpMax);

        // Delete it from its card's menu, then build another one with other choices
        row(menu.findViewById(R.id.characters_grid), "Brom").findViewById(R.id.button).performClick();
        row(popup().findViewById(R.id.list), "Delete").performClick();
        // In the delete dialog, the negative button is the one that removes the character, as the
        // empty list checked next shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, ((RecyclerView) menu.findViewById(R.id.characters_grid)).getAdapter().getItemCount());

        builder = startBuilder();
        chooseRace(builder, "Elf");
        // For the wizard, the first two skills are ticked.
        chooseClass(builder, "Wizard", 0, 1);
        chooseBackground(builder, "Sailor");
        rollScores(builder);
        items = rollGold(builder);
        buyPack(items, "Traveler's Pack");
        save(items);
        assertEquals(Activity.RESULT_OK, done(items));
        enterName(builder, "Lia");
        Character lia = finish(builder);

        assertEquals("Lia / Elf Wizard 1", onlyCard());
        // The rebuilt list must no longer hold the deleted character's object.
        assertFalse(AppManager.getDataManager().characters.contains(brom));
        // The wizard's hit points are 6 plus the Constitution modifier with no racial bonus. For
        // example, Constitution 9 gives floorDiv(9, 2) - 5 = -1, so 5 hit points.
        assertEquals(6 + Math.floorDiv(lia.abilityScores[2], 2) - 5, (int) lia.hpMax);
        assertEquals("Traveler's Pack", lia.itemGroups.get(0).name);
        // The same first slot count that choosesClassWithSkillsAndSpells expects for a level-1
        // wizard.
        assertEquals(3, (int) lia.slots[0]);
        xml = savedFile(lia, "<name>Lia</name>");
        // The new character's file keeps no trace of the deleted one's longsword.
        assertTrue(xml, xml.contains("<name>Sailor</name>") && xml.contains("<name>Wizard</name>") && !xml.contains("Longsword"));
    }

    /** Backing out of a step cancels the build, and the list drops the new character. */
    @Test
    public void backingOutOfAStepDropsTheNewCharacter() {
        launch();
        CharacterBuilderActivity builder = startBuilder();
        chooseRace(builder, "Human");
        SelectClassActivity classes = next(builder, SelectClassActivity.class);
        // Backing out of the class list cancels that step, and the builder then cancels itself in
        // turn.
        classes.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, done(classes));
        assertEquals(Activity.RESULT_CANCELED, done(builder));
        menuController.restart().resume();
        assertEquals(0, ((RecyclerView) menu.findViewById(R.id.characters_grid)).getAdapter().getItemCount());
        // The half-built character is kept neither on the screen nor in the data manager.
        assertTrue(AppManager.getDataManager().characters.isEmpty());
    }

    /** A race with one trait left out and a bonus raised, then the builder moves to the class. */
    @Test
    public void choosesRaceWithTraitsAndBonuses() {
        launch();
        CharacterBuilderActivity builder = startBuilder();
        SelectRaceActivity races = next(builder, SelectRaceActivity.class);
        clickRow(races, "Elf");
        SelectRaceTraitsActivity traits = next(races, SelectRaceTraitsActivity.class);
        // The elf's Dexterity bonus shows prefilled as +2.
        assertEquals("+2", box(traits, R.id.input_dex).text.getText().toString());
        // The strength field's icon button raises that bonus by one, which is checked below as 1.
        box(traits, R.id.input_str).iconButton.performClick();
        // Tapping a trait row leaves that trait out; the kept traits must then be exactly Keen
        // Senses and Languages.
        row(traits.findViewById(R.id.list), "Cantrip").performClick();
        save(traits);
        assertEquals(Activity.RESULT_OK, done(traits));
        assertEquals(Activity.RESULT_OK, done(races));

        Character character = AppManager.character;
        assertEquals("Elf", character.race.name);
        List<String> kept = new ArrayList<>();
        for (Feat trait : character.race.traits) kept.add(trait.name);
        assertEquals("[Keen Senses, Languages]", kept.toString());
        assertEquals(1, (int) character.getAbilityScoreBonus(Stats.Ability.STRENGTH));
        assertEquals(2, (int) character.getAbilityScoreBonus(Stats.Ability.DEXTERITY));
        // With the race done, the builder's next step opens the class list, which next asserts.
        next(builder, SelectClassActivity.class);
    }

    /** A level-1 class with its skills, spells and slots. */
    @Test
    public void choosesClassWithSkillsAndSpells() throws Exception {
        // Resumes a character that has only a race, with ability scores and hit points still
        // marked as needed.
        CharacterBuilderActivity builder = resume("<race><name>Elf</name></race><needsAbilityScores>1</needsAbilityScores><needsHitPoints>1</needsHitPoints>");
        SelectClassActivity classes = next(builder, SelectClassActivity.class);
        clickRow(classes, "Wizard");
        SelectClassFeaturesActivity features = next(classes, SelectClassFeaturesActivity.class);
        assertEquals("You gain proficiency in two skills of your choice.", text(features, R.id.detail_skills));
        // Positions 0 and 3 of the skill list are expected to be Arcana and Investigation.
        tickSkills(features, 0, 3);
        assertEquals("Arcana, Investigation", text(features, R.id.select_skills));
        features.findViewById(R.id.section_learn_spells).performClick();
        SelectSpellActivity spells = next(features, SelectSpellActivity.class);
        clickRow(spells, "Fire Bolt");
        clickRow(spells, "Mage Hand");
        // Each tapped spell is selected, and the select menu item returns both to the features
        // screen.
        assertTrue(shadowOf(spells).clickMenuItem(R.id.action_select));
        assertEquals(Activity.RESULT_OK, done(spells));
        assertEquals("Fire Bolt, Mage Hand", text(features, R.id.learn_spells_text));
        save(features);
        saveEditor(features, EditClassActivity.class);
        assertEquals(Activity.RESULT_OK, done(features));
        assertEquals(Activity.RESULT_OK, done(classes));

        Character character = AppManager.character;
        assertEquals(1, character.classes.size());
        assertEquals(1, (int) character.classes.get(0).level);
        assertEquals(2, character.classes.get(0).spells.size());
        // Slot counts for a level-1 wizard as this build expects them: 3 in the first entry and 2
        // in the second.
        assertEquals(3, (int) character.slots[0]);
        assertEquals(2, (int) character.slots[1]);
        assertTrue(character.classes.get(0).proficiencies.contains(Character.StatKey.skillKey(Stats.Skill.ARCANA)));
        // A skill that was not ticked must not become a class proficiency.
        assertFalse(character.classes.get(0).proficiencies.contains(Character.StatKey.skillKey(Stats.Skill.HISTORY)));
        next(builder, SelectBackgroundActivity.class);
    }

    /** A background keeping only its checked features. */
    @Test
    public void choosesBackgroundFeatures() throws Exception {
        // Race and class are already chosen, so the builder's next open step is the background.
        CharacterBuilderActivity builder = resume(DWARF_FIGHTER + "<needsAbilityScores>1</needsAbilityScores><needsHitPoints>1</needsHitPoints>");
        SelectBackgroundActivity backgrounds = next(builder, SelectBackgroundActivity.class);
        clickRow(backgrounds, "Sailor");
        SelectBackgroundFeaturesActivity features = next(backgrounds, SelectBackgroundFeaturesActivity.class);
        // Tapping the Description row leaves it out; the saved background must then hold one group
        // only.
        row(features.findViewById(R.id.list), "Description").performClick();
        save(features);
        saveEditor(features, EditBackgroundActivity.class);
        assertEquals(Activity.RESULT_OK, done(features));
        assertEquals(Activity.RESULT_OK, done(backgrounds));

        assertEquals("Sailor", AppManager.character.background.name);
        assertEquals(1, AppManager.character.background.featureGroups.size());
        assertEquals("Feature: Free Passage", AppManager.character.background.featureGroups.get(0).name);
        next(builder, SelectAbilityScoresActivity.class);
    }

    /** Standard array, point buy and the 4d6 roll. */
    @Test
    public void determinesAbilityScores() throws Exception {
        CharacterBuilderActivity builder = resume(DWARF_FIGHTER + ACOLYTE + "<abilities>10,10,10,10,10,10,</abilities><needsAbilityScores>1</needsAbilityScores><needsHitPoints>1</needsHitPoints>");
        SelectAbilityScoresActivity scores = next(builder, SelectAbilityScoresActivity.class);
        // The standard array is always shown.
        assertEquals("15, 14, 13, 12, 10, 8", text(scores, R.id.scores));
        // The Constitution label carries the dwarf's +2.
        assertEquals("Constitution (+2)", box(scores, R.id.input_con).label.getText().toString());
        assertEquals("15", text(scores, R.id.points));
        // Five raises take strength from 10 to 15 and the points from 15 to 8, so those raises
        // cost 7 in total.
        for (int i = 0; i < 5; i++) box(scores, R.id.input_str).iconButton.performClick();
        assertEquals("15", box(scores, R.id.input_str).text.getText().toString());
        assertEquals("8", text(scores, R.id.points));
        box(scores, R.id.input_dex).leftIconButton.performClick();
        box(scores, R.id.input_dex).leftIconButton.performClick();
        box(scores, R.id.input_dex).leftIconButton.performClick();
        // Three lowerings take dexterity from 10 to 7, and the point counter then shows Invalid.
        assertEquals("Invalid", text(scores, R.id.points));

        // Rolling only fills the scores line. The fields keep 15 and 7, which is what the save
        // stores below.
        scores.findViewById(R.id.roll).performClick();
        idle();
        String[] rolled = text(scores, R.id.scores).split(", ");
        assertEquals(6, rolled.length);
        for (int i = 0; i < 6; i++) {
            int value = Integer.parseInt(rolled[i]);
            // Each rolled score lies between 3 and 18, and the line is sorted from highest to
            // lowest.
            assertTrue(value >= 3 && value <= 18 && (i == 0 || value <= Integer.parseInt(rolled[i - 1])));
        }
        save(scores);
        assertEquals(Activity.RESULT_OK, done(scores));
        assertFalse(AppManager.character.needsAbilityScores);
        assertEquals(15, (int) AppManager.character.abilityScores[0]);
        assertEquals(7, (int) AppManager.character.abilityScores[1]);
        next(builder, CharacterBuilderItemsActivity.class);
    }

    /** No name is refused; a name (and a portrait) sets the hit points, turns money into coins and ends the build. */
    @Test
    public void refusesDetailsWithoutNameThenSetsHitPointsAndCoins() throws Exception {
        // Everything but the details is already set; money 12.34 is there to check the coin split.
        CharacterBuilderActivity builder = resume(DWARF_FIGHTER + ACOLYTE + "<abilities>15,14,14,12,10,8,</abilities><money>12.34</money><needsHitPoints>1</needsHitPoints>");
        CharacterBuilderDetailsActivity details = next(builder, CharacterBuilderDetailsActivity.class);
        // Saving with no name shows a refusal dialog. The screen stays open and hit points stay
        // unset.
        save(details);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please fill in the character's name", shadowOf(refusal).getMessage().toString());
        assertFalse(details.isFinishing());
        assertTrue(AppManager.character.needsHitPoints);

        // A portrait picked from the gallery
        details.findViewById(R.id.input_portrait).performClick();
        // The portrait field starts an ACTION_PICK request for a result.
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer is handed back by hand: a file URI to a 40 by 50 PNG written in the
        // cache folder.
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.portrait).getVisibility());

        box(details, R.id.input_name).text.setText("Tordek");
        box(details, R.id.input_age).text.setText("60");
        save(details);
        assertEquals(Activity.RESULT_OK, done(details));
        Character character = AppManager.character;
        // The portrait is copied into the files folder, named by the character's resources id.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveImage" + character.resources.id + ".png").exists());
        assertEquals("60", character.race.age);
        // Constitution 14 plus the dwarf's +2 is 16, and 16 / 2 - 5 = 3, so 10 + 3 = 13 hit
        // points, with current equal to max.
        assertEquals(10 + 3, (int) character.hpMax);
        assertEquals(character.hpMax, character.hpCurrent);
        List<String> coins = new ArrayList<>();
        for (Item coin : character.items) coins.add(coin.name + " " + coin.quantity);
        // 12.34 in money splits into 12 gp, 3 sp and 4 cp, in that order.
        assertEquals("[Gold (gp) 12, Silver (sp) 3, Copper (cp) 4]", coins.toString());
        assertEquals(Activity.RESULT_OK, done(builder));
    }

    /** Gold first; armor, weapons and packs are bought and sold from it; a reroll clears them. */
    @Test
    public void rollsStartingGoldAndBuysEquipment() throws Exception {
        CharacterBuilderActivity builder = resume(DWARF_FIGHTER + ACOLYTE + "<abilities>15,14,14,12,10,8,</abilities><needsHitPoints>1</needsHitPoints>");
        CharacterBuilderItemsActivity items = next(builder, CharacterBuilderItemsActivity.class);
        // The class's wealth formula 5d4*10 is shown with ×.
        assertEquals("Roll Starting Gold (5d4 × 10)", text(items, R.id.money_detail));
        items.findViewById(R.id.section_armor).performClick();
        // Armor opens nothing before gold has been rolled.
        assertNull(shadowOf(items).getNextStartedActivityForResult());

        items.findViewById(R.id.section_money).performClick();
        idle();
        Character character = AppManager.character;
        float gold = character.money;
        // 5d4 gives 5 to 20, and times 10 that is 50 to 200 in steps of 10.
        assertTrue(gold >= 50 && gold <= 200 && gold % 10 == 0);

        // Two daggers bought, then sold back for the whole stack
        items.findViewById(R.id.section_weapons).performClick();
        SelectItemActivity weapons = next(items, SelectItemActivity.class);
        clickRow(weapons, "Dagger");
        // The increase button raises the count to two; the two daggers cost 4 gold in total.
        popup().findViewById(R.id.increase).performClick();
        popup().findViewById(R.id.button_purchase).performClick();
        assertEquals(gold - 4, character.money, 0.001);
        // The row title now carries the owned count, and Sell sells the whole stack, refunding all
        // 4.
        clickRow(weapons, "Dagger (2 owned)");
        row(popup().findViewById(R.id.list), "Sell").performClick();
        assertEquals(gold, character.money, 0.001);
        assertTrue(character.items.isEmpty());
        weapons.onBackPressed();
        done(weapons);

        buyItem(items, R.id.section_armor, "Leather Armor");
        // Bought armor goes into the ARMOR slot and is named on the armor line.
        assertEquals(Item.Slot.ARMOR, character.items.get(0).slot);
        assertEquals("Leather Armor", text(items, R.id.armor_detail));
        float left = character.money;
        // Money is dropped to 5 so the pack cannot be afforded; the real amount is put back after
        // the refusal toast.
        character.money = 5f;
        items.findViewById(R.id.section_packs).performClick();
        SelectContainerActivity packs = next(items, SelectContainerActivity.class);
        clickRow(packs, "Traveler's Pack");
        assertEquals("Not enough money", ShadowToast.getTextOfLatestToast());
        packs.onBackPressed();
        done(packs);
        character.money = left;
        buyPack(items, "Traveler's Pack");
        // With the daggers refunded, the armor and the pack together cost 20 of the rolled gold.
        assertEquals(gold - 20, character.money, 0.001);
        // The pack's item group is located on the character itself.
        assertEquals(character, character.itemGroups.get(0).location);

        items.findViewById(R.id.section_money).performClick();
        // A reroll asks for confirmation first. Confirming empties items and groups and rolls new
        // gold, which is always at least 50.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(character.items.isEmpty() && character.itemGroups.isEmpty());
        assertTrue(character.money >= 50);

        save(items);
        assertEquals(Activity.RESULT_OK, done(items));
        next(builder, CharacterBuilderDetailsActivity.class);
    }
}

/*
 * Runs the five-tab character editor over the shared AppManager.character and starts the child
 * editors for attacks, containers, feats, items, monsters, notes, spells and trackers. Each open
 * method puts the object being edited into an AppManager slot and starts an activity with a
 * request code: the create code ends in 0 and the edit code ends in 1. onActivityResult passes
 * create results to addCreated on RESULT_OK, which attaches them to the character, and then clears
 * the slot whatever the result was. saveData pulls field values from the tab fragments and then
 * checks required fields in a fixed order. The import option loads a shared file on a background
 * task and makes it the current character.
 */
package com.belvatix.fightclub5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Spellcasting;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.dice.TabPagerAdapter;

import java.util.ArrayList;

public class EditMainActivity extends BaseEditActivity {
    /**
     * Set in initViews and never cleared in this class, so getInstance returns the most recently
     * initialised editor, or null before any has run.
     */
    private static EditMainActivity instance;
    /**
     * Holds the five tab fragments in tab order; updateViews and saveData walk it by index.
     */
    private TabPagerAdapter pagerAdapter;

    public static EditMainActivity getInstance() {
        return instance;
    }

    @Override
    protected String getDefaultTitle() {
        return "Character";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_main;
    }

    @Override
    protected void initViews() {
        // Assigned before the null check, so getInstance returns this activity even when it is
        // about to finish.
        instance = this;
        if (AppManager.character == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The "PAGE" extra picks the starting tab by index into the fragment list below; with no
        // extra it opens on tab 0, the profile tab.
        int page = getIntent().getIntExtra("PAGE", 0);
        getSupportActionBar().setTitle(AppManager.isLandscape() ? "" : title);
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.pager);
        // The order of adding fixes the tab indices: 0 profile, 1 combat, 2 items, 3 spells, 4
        // notes.
        ArrayList<EditBaseFragment> fragments = new ArrayList<>();
        fragments.add(new EditProfileFragment());
        fragments.add(new EditCombatFragment());
        fragments.add(new EditItemsFragment());
        fragments.add(new SpellsEditFragment());
        fragments.add(new EditNotesFragment());
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        for (EditBaseFragment fragment : fragments) {
            pagerAdapter.addFragment(fragment, "");
        }
        viewPager.setAdapter(pagerAdapter);
        // A limit of 5 keeps every page of the five within reach of the current one, so a page's
        // view stays attached once built; this matters because updateViews and saveData skip
        // fragments without a view.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(page);
        // setupWithViewPager rebuilds the tabs from the adapter's titles, which are all empty
        // here, so the icons must be set after this call or they would be lost.
        tabLayout.setupWithViewPager(viewPager);
        for (int index = 0; index < tabLayout.getTabCount(); ++index) {
            // Guards against the tab count being larger than the fragment list.
            if (index < fragments.size()) {
                tabLayout.getTabAt(index).setIcon(fragments.get(index).getIconResId());
            }
        }
    }

    @Override
    protected void updateViews() {
        if (AppManager.character == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Only fragments whose view exists get loadFields; a page that has not been built yet is
        // skipped.
        for (int index = 0; index < pagerAdapter.getCount(); ++index) {
            EditBaseFragment fragment = (EditBaseFragment) pagerAdapter.getItem(index);
            if (fragment.getView() != null) {
                fragment.loadFields();
            }
        }
    }

    /**
     * Nothing to restore here, because the edited data lives in AppManager.character and not in
     * this activity.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void saveExtraState(Bundle outState) {

    }

    @Override
    protected boolean saveData(boolean finishing) {
        // With no character there is nothing to check, so the method returns true at the end.
        if (AppManager.character != null) {
            // Writes each built fragment's fields into the character before the checks below, so
            // the checks see the current input.
            for (int index = 0; index < pagerAdapter.getCount(); ++index) {
                EditBaseFragment fragment = (EditBaseFragment) pagerAdapter.getItem(index);
                if (fragment.getView() != null) {
                    fragment.saveFields(isCreating);
                }
            }
            // The checks run in order and only the first failure sets requiredFieldMessage,
            // followed by a false return. Example: a character with a name, race, class and
            // background but needsAbilityScores true at level 1 gets "Please determine ability
            // scores".
            if (AppManager.character.name.isEmpty()) {
                requiredFieldMessage = "Please fill in the character's name";
            }
            else if (!AppManager.character.race.hasName()) {
                requiredFieldMessage = "Please choose a race";
            }
            else if (AppManager.character.classes.size() == 0) {
                requiredFieldMessage = "Please choose a class";
            }
            else if (!AppManager.character.background.hasName()) {
                requiredFieldMessage = "Please choose a background";
            }
            else if (AppManager.character.needsAbilityScores && AppManager.character.getLevel() <= 1) {
                requiredFieldMessage = "Please determine ability scores";
            }
            else {
                // The setup flags are cleared only when a creation is being finished; intermediate
                // saves leave them set.
                if (finishing && isCreating) {
                    AppManager.character.needsAbilityScores = false;
                    AppManager.character.needsHitPoints = false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public void openAttackEditor(Attack attack) {
        openAttackEditor(this, attack);
    }

    /**
     * A null attack means create: a fresh Attack goes into AppManager with CREATE true, SLIDE
     * false and code 1000. An existing one is edited in place under code 1001. The static form
     * lets another activity act as host so that the result comes back to it.
     */
    static void openAttackEditor(Activity host, Attack attack) {
        AppManager.setAttack(attack != null ? attack : new Attack());
        Intent intent = new Intent(host, EditAttackActivity.class);
        intent.putExtra("CREATE", attack == null);
        intent.putExtra("SLIDE", attack != null);
        host.startActivityForResult(intent, attack != null ? 1001 : 1000);
    }

    public void openContainerEditor(Container container) {
        openContainerEditor(this, container);
    }

    /**
     * An existing container opens EditContainerActivity under code 1031. Null opens
     * SelectContainerActivity under code 1030 and leaves AppManager.container as it is;
     * addCreated(1030) later reads that slot.
     */
    static void openContainerEditor(Activity host, Container container) {
        Intent intent;
        int requestCode;
        if (container != null) {
            AppManager.setContainer(container);
            requestCode = 1031;
            intent = new Intent(host, EditContainerActivity.class);
            intent.putExtra("SLIDE", true);
        }
        else {
            requestCode = 1030;
            intent = new Intent(host, SelectContainerActivity.class);
        }
        host.startActivityForResult(intent, requestCode);
    }

    /**
     * Follows the container pattern with codes 1041 for editing and 1040 for selecting a new feat,
     * but only through this activity.
     */
    public void openFeatEditor(Feat feat) {
        Intent intent;
        int requestCode;
        if (feat != null) {
            AppManager.setFeat(feat);
            requestCode = 1041;
            intent = new Intent(this, EditFeatActivity.class);
            intent.putExtra("SLIDE", true);
        }
        else {
            requestCode = 1040;
            intent = new Intent(this, SelectFeatActivity.class);
        }
        startActivityForResult(intent, requestCode);
    }

    public void openItemEditor(Item item) {
        openItemEditor(this, item);
    }

    static void openItemEditor(Activity host, Item item) {
        Intent intent;
        int requestCode;
        if (item != null) {
            AppManager.setItem(item);
            requestCode = 1051;
            intent = new Intent(host, EditItemActivity.class);
            intent.putExtra("SLIDE", true);
        }
        else {
            // Clearing both slots before the category picker means a value left by an earlier
            // editor cannot be attached by addCreated(1050).
            AppManager.setItem(null);
            AppManager.setContainer(null);
            requestCode = 1050;
            intent = new Intent(host, SelectItemCategoryActivity.class);
        }
        host.startActivityForResult(intent, requestCode);
    }

    public void openMonsterEditor(Monster monster) {
        openMonsterEditor(this, monster);
    }

    /**
     * An existing monster is edited under code 1061; null opens the category picker under code
     * 1060.
     */
    static void openMonsterEditor(Activity host, Monster monster) {
        Intent intent;
        int requestCode;
        if (monster != null) {
            AppManager.setMonster(monster);
            requestCode = 1061;
            intent = new Intent(host, EditMonsterActivity.class);
            intent.putExtra("SLIDE", true);
        }
        else {
            requestCode = 1060;
            intent = new Intent(host, SelectMonsterCategoryActivity.class);
        }
        host.startActivityForResult(intent, requestCode);
    }

    public void openNoteEditor(Note note) {
        openNoteEditor(this, note);
    }

    /**
     * Same as the attack editor: a fresh Note with code 1070 when creating, the given note with
     * code 1071 when editing.
     */
    static void openNoteEditor(Activity host, Note note) {
        AppManager.setNote(note != null ? note : new Note());
        Intent intent = new Intent(host, EditNoteActivity.class);
        intent.putExtra("CREATE", note == null);
        intent.putExtra("SLIDE", note != null);
        host.startActivityForResult(intent, note != null ? 1071 : 1070);
    }

    public void openSpellEditor(Spell spell, Spellcasting source) {
        openSpellEditor(this, spell, source);
    }

    static void openSpellEditor(Activity host, Spell spell, Spellcasting source) {
        Intent intent;
        int requestCode;
        if (spell != null) {
            // The source is stored on both paths; addCreated(1090) adds nothing unless
            // AppManager.spellSource is set.
            AppManager.setSpellWithSource(spell, source);
            requestCode = 1091;
            intent = new Intent(host, EditSpellActivity.class);
            intent.putExtra("SLIDE", true);
        }
        else {
            AppManager.setSpellWithSource(null, source);
            requestCode = 1090;
            intent = new Intent(host, SelectSpellClassActivity.class);
        }
        host.startActivityForResult(intent, requestCode);
    }

    public void openTrackerEditor(Tracker tracker) {
        openTrackerEditor(this, tracker);
    }

    /**
     * Same pattern as the note editor with codes 1100 for create and 1101 for edit.
     */
    static void openTrackerEditor(Activity host, Tracker tracker) {
        AppManager.setTracker(tracker != null ? tracker : new Tracker());
        Intent intent = new Intent(host, EditTrackerActivity.class);
        intent.putExtra("CREATE", tracker == null);
        intent.putExtra("SLIDE", tracker != null);
        host.startActivityForResult(intent, tracker != null ? 1101 : 1100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // On success, code 1 is the file chooser from the import option, and every other code goes
        // to addCreated, which ignores codes it does not handle, such as edit codes ending in 1.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    // File chosen for import
                    Uri uri = resultData.getData();
                    // The import runs off the main thread; the updateViews below runs before it
                    // finishes, so onPostExecute refreshes again.
                    new LoadFileTask(this).execute(uri);
                }
                break;
                default:
                    addCreated(requestCode);
                    break;
            }
            updateViews();
        }
        // This runs for any result code, including cancels, and only after addCreated has read the
        // slots, so no stale object stays in AppManager for the next editor.
        switch (requestCode) {
            case 1020:
            case 1021:
            case 1022:
                AppManager.setCharacterClass(null);
                break;
            case 1000:
            case 1001:
                AppManager.setAttack(null);
                break;
            case 1030:
            case 1031:
                AppManager.setContainer(null);
                break;
            case 1040:
            case 1041:
            case 1042:
                AppManager.setFeat(null);
                break;
            case 1050:
            case 1051:
            case 1052:
                AppManager.setItem(null);
                break;
            case 1060:
            case 1061:
            case 1062:
                AppManager.setMonster(null);
                break;
            case 1070:
            case 1071:
                AppManager.setNote(null);
                break;
            case 1090:
            case 1091:
            case 1092:
                AppManager.setSpellWithSource(null, null);
                break;
            case 1100:
            case 1101:
                AppManager.setTracker(null);
                break;
        }
    }

    /**
     * Attaches what an editor opened by a create code (1000, 1030 ... 1100) returned to
     * AppManager.character. The character sheet shares it.
     */
    static void addCreated(int requestCode) {
        // Each case checks its slot for null first, so a picker that returned OK without setting
        // an object adds nothing.
        switch (requestCode) {
            case 1000:
                if (AppManager.attack != null) {
                    // Sets the attack's ability field to the character before adding it to the
                    // list.
                    AppManager.attack.ability = AppManager.character;
                    AppManager.character.attacks.add(AppManager.attack);
                }
                break;
            case 1030:
                if (AppManager.container != null) {
                    // Sets the container's location to the character before adding it to the item
                    // groups.
                    AppManager.container.location = AppManager.character;
                    AppManager.character.itemGroups.add(AppManager.container);
                }
                break;
            case 1040:
                if (AppManager.feat != null) {
                    AppManager.feat.character = AppManager.character;
                    // A newly added feat starts collapsed.
                    AppManager.feat.expanded = false;
                    AppManager.character.feats.add(AppManager.feat);
                }
                break;
            case 1050:
                if (AppManager.item != null) {
                    AppManager.item.creature = AppManager.character;
                    // A new item starts outside any container and is equipped only if its slot is free.
                    AppManager.item.container = null;
                    // Equip the new item if its slot is still free
                    if (AppManager.item.type.isWeapon()) {
                        // A weapon is equipped only when both hands are empty, in TWO_HAND if it
                        // is two-handed and ONE_HAND otherwise. For example, with any off-hand
                        // item present, a new one-handed weapon keeps whatever slot it came back
                        // with.
                        if (AppManager.character.getMainHandItem() == null && AppManager.character.getOffHandItem() == null) {
                            AppManager.item.slot = AppManager.item.isTwoHanded() ? Item.Slot.TWO_HAND : Item.Slot.ONE_HAND;
                        }
                    }
                    else if (AppManager.item.type.isArmor()) {
                        if (AppManager.character.getArmor() == null) {
                            AppManager.item.slot = Item.Slot.ARMOR;
                        }
                    }
                    else if (AppManager.item.type.isShield()) {
                        // A shield needs both the off hand and the two-hand slot free; armor only
                        // needs no current armor.
                        if (AppManager.character.getOffHandItem() == null && AppManager.character.getTwoHandItem() == null) {
                            AppManager.item.slot = Item.Slot.OFF_HAND;
                        }
                    }
                    AppManager.character.items.add(AppManager.item);
                }
                break;
            case 1060:
                if (AppManager.monster != null) {
                    AppManager.character.monsters.add(AppManager.monster);
                }
                break;
            case 1070: {
                if (AppManager.note != null) {
                    AppManager.character.notes.add(AppManager.note);
                }
                break;
            }
            case 1090: {
                if (AppManager.spellSource != null) {
                    if (AppManager.spell != null) {
                        AppManager.spell.spellcasting = AppManager.spellSource;
                        AppManager.spellSource.spells.add(AppManager.spell);
                    }
                    else {
                        // When no single spell was set, the multi-select result is used: every
                        // spell in SelectSpellActivity.selectedSpells is linked to the source and
                        // added.
                        for (Spell spell : SelectSpellActivity.selectedSpells) {
                            spell.spellcasting = AppManager.spellSource;
                            AppManager.spellSource.spells.add(spell);
                        }
                    }
                }
                break;
            }
            case 1100:
                if (AppManager.tracker != null) {
                    AppManager.character.trackers.add(AppManager.tracker);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu with import and save is shown only while creating or selecting; otherwise no
        // options are added.
        if (isCreating || isSelecting) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_edit_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_import) {
            new AlertDialog.Builder(this).setTitle("Load")
                    .setMessage("You can load a file created using the Share option in a character's slide menu.")
                    .setPositiveButton("Select File", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any openable file type is accepted; the result returns under request
                            // code 1, which onActivityResult sends to LoadFileTask.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            try {
                                startActivityForResult(Intent.createChooser(intent, "Select a File to Load"), 1);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                                Log.e("IMPORT", ex.toString());
                            }
                        }
                    })
                    .create().show();
            return true;
        }
        else if (id == R.id.action_save) {
            saveAndFinish(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * As an inner class it uses the activity's window and views. onPreExecute shows a spinner and
     * blocks touches, doInBackground imports the file, and onPostExecute installs the result or
     * reports an error, then always removes the spinner and restores touch.
     */
    private class LoadFileTask extends AsyncTask<Uri, Void, Character> {
        private Context context = null;
        private ProgressBar progressBar = null;

        LoadFileTask(Context context) {
            this.context = context;
        }

        @Override
        protected Character doInBackground(Uri... params) {
            if (params.length > 0) {
                // Only the first Uri is read; with none, the result is null and the error dialog
                // is shown.
                return AppManager.getDataManager().importCharacter(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Character result) {
            if (result != null) {
                // The imported character replaces the current one in the data manager's list
                // instead of being added alongside it.
                if (AppManager.character != null) {
                    AppManager.getDataManager().characters.remove(AppManager.character);
                }
                AppManager.getDataManager().characters.add(result);
                AppManager.setCharacter(result);

                updateViews();
            }
            else try {
                // The dialog is posted to the main looper; BadTokenException is caught for the
                // case where the activity's window is already gone.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(EditMainActivity.this).setTitle("Error")
                                .setMessage("Unable to load file").setPositiveButton("OK", null)
                                .create().show();
                    }
                });
            }
            catch (WindowManager.BadTokenException ex) {
                ex.printStackTrace();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // This cleanup runs after both success and failure.
            if (progressBar != null) {
                ContentFrameLayout contentLayout = findViewById(android.R.id.content);
                contentLayout.removeView(progressBar);
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected void onPreExecute() {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            progressBar.setLayoutParams(params);
            progressBar.setIndeterminate(true);
            // Keeps the screen on while the spinner is attached, so a long import is not stopped
            // by the screen turning off.
            progressBar.setKeepScreenOn(true);
            ContentFrameLayout contentLayout = findViewById(android.R.id.content);
            contentLayout.addView(progressBar);

            // Block touches while the file is loading
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}

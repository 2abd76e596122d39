package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Spellcasting;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.dice.TabPagerAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Character sheet for AppManager.character. The tabs are BaseItemFragments: refreshView reruns
 * their onStartUi and refreshTips theirs. Editors share their object through
 * AppManager statics with the request codes of EditMainActivity; an entry's detail is shown as a
 * CompendiumDetailFragment over the tabs.
 */
public class MainActivity extends AppCompatActivity {
    private static MainActivity instance;
    private TabPagerAdapter pagerAdapter;
    private View popupLayout;
    private boolean isSlide = false;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (AppManager.character == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        isSlide = getIntent().getBooleanExtra("SLIDE", false);
        if (isSlide) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(AppManager.character.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        popupLayout = findViewById(R.id.popup_layout);
        popupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.pager);
        // Tab order: 0 stats, 1 combat, 2 items, 3 spells, 4 notes.
        ArrayList<BaseItemFragment> fragments = new ArrayList<>();
        fragments.add(new MainStatsFragment());
        fragments.add(new CharacterProfileFragment());
        fragments.add(new ItemsFragment());
        fragments.add(new SpellsFragment());
        fragments.add(new NotesFragment());
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        for (BaseItemFragment fragment : fragments) {
            pagerAdapter.addFragment(fragment, "");
        }
        viewPager.setAdapter(pagerAdapter);
        // Every page keeps its view, so refreshView and refreshTips reach all tabs.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);
        // getIconResId of a sheet fragment is its tab icon.
        for (int index = 0; index < tabLayout.getTabCount(); ++index) {
            tabLayout.getTabAt(index).setIcon(fragments.get(index).getIconResId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Popups and rolls use AppManager's context, so it follows the activity in front.
        instance = this;
        AppManager.setContext(this);
    }

    public void refreshView() {
        for (int index = 0; index < pagerAdapter.getCount(); ++index) {
            BaseItemFragment fragment = (BaseItemFragment) pagerAdapter.getItem(index);
            if (fragment.getView() != null) {
                fragment.onStartUi();
            }
        }
    }

    /**
     * Called after a tip's use was spent: every live tab updates its tips.
     */
    public void refreshTips() {
        for (int index = 0; index < pagerAdapter.getCount(); ++index) {
            BaseItemFragment fragment = (BaseItemFragment) pagerAdapter.getItem(index);
            if (fragment.getView() != null) {
                fragment.refreshTips();
            }
        }
    }

    public void showPopup(View view, Object entry) {
        hideKeyboard();
        CompendiumDetailFragment.selected = entry;
        getSupportFragmentManager().beginTransaction().replace(R.id.popup_content, new CompendiumDetailFragment()).commit();
        popupLayout.setVisibility(View.VISIBLE);
    }

    public void closePopup() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.popup_content);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        popupLayout.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            focusView.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    public void onAddTrackerPressed(View view) {
        openTrackerEditor(null);
    }

    public void onAddAttackPressed(View view) {
        openAttackEditor(null);
    }

    public void onAddMonsterPressed(View view) {
        openMonsterEditor(null);
    }

    public void onAddItemPressed(View view) {
        openItemEditor(null);
    }

    public void onAddNotePressed(View view) {
        openNoteEditor(null);
    }

    /**
     * The entry editors open as in EditMainActivity, with its request codes; a null entry creates one.
     */
    public void openAttackEditor(Attack attack) {
        EditMainActivity.openAttackEditor(this, attack);
    }

    /**
     * Race, class and background are edited in place, with the codes EditProfileFragment uses.
     */
    public void openBackgroundEditor(Background background) {
        AppManager.background = background;
        Intent intent = new Intent(this, EditBackgroundActivity.class);
        intent.putExtra("SLIDE", true);
        startActivityForResult(intent, 1011);
    }

    public void openClassEditor(CharacterClass characterClass) {
        AppManager.setCharacterClass(characterClass);
        Intent intent = new Intent(this, EditClassActivity.class);
        intent.putExtra("SLIDE", true);
        startActivityForResult(intent, 1021);
    }

    public void openRaceEditor(Race race) {
        AppManager.race = race;
        Intent intent = new Intent(this, EditRaceActivity.class);
        intent.putExtra("SLIDE", true);
        startActivityForResult(intent, 1081);
    }

    public void openContainerEditor(Container container) {
        EditMainActivity.openContainerEditor(this, container);
    }

    /**
     * The group ("Trait", "Feature" or "Feat") becomes the editor's title.
     */
    public void openFeatEditor(Feat feat, String group) {
        AppManager.setFeat(feat);
        Intent intent = new Intent(this, EditFeatActivity.class);
        intent.putExtra("TITLE", group);
        intent.putExtra("SLIDE", true);
        startActivityForResult(intent, 1041);
    }

    public void openItemEditor(Item item) {
        EditMainActivity.openItemEditor(this, item);
    }

    public void openMonsterEditor(Monster monster) {
        EditMainActivity.openMonsterEditor(this, monster);
    }

    public void openNoteEditor(Note note) {
        EditMainActivity.openNoteEditor(this, note);
    }

    public void openSpellEditor(Spell spell, Spellcasting source) {
        EditMainActivity.openSpellEditor(this, spell, source);
    }

    public void openTrackerEditor(Tracker tracker) {
        EditMainActivity.openTrackerEditor(this, tracker);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == RESULT_OK && AppManager.character != null) {
            // Only create codes attach the returned object to the character.
            EditMainActivity.addCreated(requestCode);
            AppManager.getDataManager().saveActiveCharacter();
            refreshView();
        }
        // Runs for every result, so no selection left in AppManager carries over into the next
        // editor.
        switch (requestCode) {
            case 1000:
            case 1001:
                AppManager.setAttack(null);
                break;
            case 1011:
                AppManager.background = null;
                break;
            case 1021:
                AppManager.setCharacterClass(null);
                break;
            case 1030:
            case 1031:
                AppManager.setContainer(null);
                break;
            case 1041:
                AppManager.setFeat(null);
                break;
            case 1050:
            case 1051:
                AppManager.setItem(null);
                break;
            case 1060:
            case 1061:
                AppManager.setMonster(null);
                break;
            case 1070:
            case 1071:
                AppManager.setNote(null);
                break;
            case 1081:
                AppManager.race = null;
                break;
            case 1090:
            case 1091:
                AppManager.setSpellWithSource(null, null);
                break;
            case 1100:
            case 1101:
                AppManager.setTracker(null);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, "Short Rest");
        menu.add(Menu.NONE, 2, Menu.NONE, "Long Rest");
        menu.add(Menu.NONE, 3, Menu.NONE, "Share");
        menu.add(Menu.NONE, 4, Menu.NONE, "Export PC");
        menu.add(Menu.NONE, 5, Menu.NONE, "Export NPC");
        menu.add(Menu.NONE, 6, Menu.NONE, "Share Summary");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                AppManager.character.shortRest();
                AppManager.getDataManager().saveActiveCharacter();
                refreshView();
                return true;
            case 2:
                AppManager.character.longRest();
                AppManager.getDataManager().saveActiveCharacter();
                refreshView();
                return true;
            case 3:
            case 4:
            case 5:
                // Share: a <pc version="5"> file, the root CharacterLoader accepts for one character,
                // so Load in the character editor reads it back. Export: the <characters version="5">
                // file for the Game Master companion app, as a player character (4) or an NPC (5).
                try {
                    File path = new File(getCacheDir(), "xml");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    File xmlFile = new File(path, item.getItemId() == 3 ? "FC5 Character.xml" : "FC5 Export.xml");
                    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(xmlFile.getAbsoluteFile()));
                    bufferedWriter.write(item.getItemId() == 3
                            ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pc version=\"5\">\n" + AppManager.character.toXml() + "</pc>"
                            : AppManager.character.toExportXml(item.getItemId() == 5));
                    bufferedWriter.close();
                    Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                            getResources().getString(R.string.file_provider), xmlFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppManager.character.name);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.setDataAndType(contentUri, "text/html");
                    startActivity(Intent.createChooser(shareIntent, "Send file to..."));
                    xmlFile.deleteOnExit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case 6:
                Intent textIntent = new Intent(Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(Intent.EXTRA_SUBJECT, AppManager.character.name);
                textIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(AppManager.character.toHtml()));
                startActivity(Intent.createChooser(textIntent, "Send summary to..."));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes an open popup first. Leaving saves the character and returns OK to MenuActivity.
     */
    @Override
    public void onBackPressed() {
        if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
            closePopup();
            return;
        }
        AppManager.getDataManager().saveActiveCharacter();
        setResult(RESULT_OK);
        finish();
        if (isSlide) {
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

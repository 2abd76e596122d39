/*
 * Builds the compendium's main menu as a set of collapsible sections. Tapping a section header
 * flips that section's expanded flag, animates its arrow and submenu through
 * UiUtils.animateFlipReveal, and then fixes the final height. Fixed menu entries hand off to
 * CompendiumActivity.openPage with a page type. Five sections are lists backed by a
 * CompendiumSubmenuAdapter, which refreshLists fills from the data manager; onCreateView calls it
 * last, once every adapter exists. The expanded flags are state shared by the click handlers and
 * refreshLists, which re-applies each flag's height after reloading.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.common.HeaderView;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class CompendiumFragment2 extends Fragment {

    //region Fields
    private View rootView;
    /**
     * Each flag records whether a section's submenu is open. Click handlers flip it before
     * animating, and refreshLists reads it to choose between WRAP_CONTENT and zero height. Items
     * and monsters start as true, so the first tap on either of them collapses it.
     */
    private boolean racesExpanded = false;
    private boolean classesExpanded = false;
    private boolean backgroundsExpanded = false;
    private boolean itemsExpanded = true;
    private boolean featsExpanded = false;
    private boolean spellClassesExpanded = false;
    private boolean monstersExpanded = true;
    /**
     * One adapter per data-backed submenu. They stay null until onCreateView runs, so refreshLists must not
     * be called before the view is built.
     */
    private CompendiumSubmenuAdapter racesAdapter;
    private CompendiumSubmenuAdapter classesAdapter;
    private CompendiumSubmenuAdapter backgroundsAdapter;
    private CompendiumSubmenuAdapter featsAdapter;
    private CompendiumSubmenuAdapter spellClassesAdapter;
    //endregion

    // Builds the compendium menu view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container. The view is kept in rootView because the
        // click handlers and refreshLists look up child views through it long after this method
        // returns.
        rootView = inflater.inflate(R.layout.fragment_compendium_main, container, false);
        Context context = getContext();
        AppManager.getDataManager();

        final HeaderView header = rootView.findViewById(R.id.main_header);
        header.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Navigation goes through the static CompendiumActivity.getInstance() rather than this
        // fragment's host. Every page button in this menu therefore depends on that instance being
        // set when the tap happens.
        rootView.findViewById(R.id.bookmarks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.BOOKMARKS);
            }
        });
        // Races
        rootView.findViewById(R.id.races).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first so that the animation and its completion runnable both
                // see the new state. The runnable reads the field when it runs, so a second tap
                // during the animation changes what it applies.
                racesExpanded = !racesExpanded;
                final View buttonView = rootView.findViewById(R.id.races_button);
                final View detailView = rootView.findViewById(R.id.races_submenu);
                UiUtils.animateFlipReveal(racesExpanded, buttonView, detailView, new Runnable() {
                    @Override
                    public void run() {
                        // After the animation, the height is pinned to WRAP_CONTENT when open or 0
                        // when closed. The arrow's X rotation is set to 0 or 180 degrees, so the
                        // resting state always matches the flag.
                        UiUtils.setViewHeight(detailView, racesExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
                        buttonView.setRotationX(racesExpanded ? 0 : 180);
                    }
                });
            }
        });
        // The adapter is created empty. refreshLists fills it at the end of onCreateView, once the
        // other adapters also exist.
        racesAdapter = new CompendiumSubmenuAdapter(context);
        RecyclerView racesRecyclerView = rootView.findViewById(R.id.races_submenu);
        racesRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        racesRecyclerView.setAdapter(racesAdapter);
        racesRecyclerView.setFocusable(false);

        // Classes
        rootView.findViewById(R.id.classes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                classesExpanded = !classesExpanded;
                final View buttonView = rootView.findViewById(R.id.classes_button);
                // The classes section uses the classes_list id for its collapsible view, unlike
                // the *_submenu ids of the other sections. refreshLists sizes the same id, so both
                // places must change together.
                final View detailView = rootView.findViewById(R.id.classes_list);
                UiUtils.animateFlipReveal(classesExpanded, buttonView, detailView, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(detailView, classesExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
                        buttonView.setRotationX(classesExpanded ? 0 : 180);
                    }
                });
            }
        });
        // This adapter is bound to the same classes_list view that the header toggle expands and
        // collapses.
        classesAdapter = new CompendiumSubmenuAdapter(context);
        RecyclerView classesRecyclerView = rootView.findViewById(R.id.classes_list);
        classesRecyclerView.setLayoutManager(new LinearLayoutManager(context) );
        classesRecyclerView.setAdapter(classesAdapter);
        classesRecyclerView.setFocusable(false);

        // Backgrounds
        rootView.findViewById(R.id.backgrounds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundsExpanded = !backgroundsExpanded;
                final View buttonView = rootView.findViewById(R.id.backgrounds_button);
                final View detailView = rootView.findViewById(R.id.backgrounds_submenu);
                UiUtils.animateFlipReveal(backgroundsExpanded, buttonView, detailView, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(detailView, backgroundsExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
                        buttonView.setRotationX(backgroundsExpanded ? 0 : 180);
                    }
                });
            }
        });
        backgroundsAdapter = new CompendiumSubmenuAdapter(context);
        RecyclerView backgroundsRecyclerView = rootView.findViewById(R.id.backgrounds_submenu);
        backgroundsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        backgroundsRecyclerView.setAdapter(backgroundsAdapter);
        backgroundsRecyclerView.setFocusable(false);

        // Items
        rootView.findViewById(R.id.items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The items section has no adapter. Its submenu holds fixed buttons, and each one
                // opens a list page.
                itemsExpanded = !itemsExpanded;
                final View buttonView = rootView.findViewById(R.id.items_button);
                final View detailView = rootView.findViewById(R.id.items_list);
                UiUtils.animateFlipReveal(itemsExpanded, buttonView, detailView, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(detailView, itemsExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
                        buttonView.setRotationX(itemsExpanded ? 0 : 180);
                    }
                });
            }
        });

        // Each item button maps to exactly one PageType. items_all opens the combined item list
        // rather than a category.
        rootView.findViewById(R.id.items_armor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_ARMOR);
            }
        });
        rootView.findViewById(R.id.items_weapons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_WEAPONS);
            }
        });
        rootView.findViewById(R.id.items_gear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_GEAR);
            }
        });
        rootView.findViewById(R.id.items_wondrous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_WONDROUS);
            }
        });
        rootView.findViewById(R.id.items_wealth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_WEALTH);
            }
        });
        rootView.findViewById(R.id.items_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_ITEMS);
            }
        });

        // Feats
        rootView.findViewById(R.id.feats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                featsExpanded = !featsExpanded;
                final View buttonView = rootView.findViewById(R.id.feats_button);
                final View detailView = rootView.findViewById(R.id.feats_submenu);
                UiUtils.animateFlipReveal(featsExpanded, buttonView, detailView, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(detailView, featsExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
                        buttonView.setRotationX(featsExpanded ? 0 : 180);
                    }
                });
            }
        });
        featsAdapter = new CompendiumSubmenuAdapter(context);
        RecyclerView featsRecyclerView = rootView.findViewById(R.id.feats_submenu);
        featsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        featsRecyclerView.setAdapter(featsAdapter);
        featsRecyclerView.setFocusable(false);

        // Spell Classes
        rootView.findViewById(R.id.spell_classes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expansion here acts on spell_classes_submenu, while the adapter below is bound
                // to spell_classes_list. refreshLists also sizes the submenu id, not the list.
                spellClassesExpanded = !spellClassesExpanded;
                final View buttonView = rootView.findViewById(R.id.spell_classes_button);
                final View detailView = rootView.findViewById(R.id.spell_classes_submenu);
                UiUtils.animateFlipReveal(spellClassesExpanded, buttonView, detailView, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(detailView, spellClassesExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
                        buttonView.setRotationX(spellClassesExpanded ? 0 : 180);
                    }
                });
            }
        });
        // This entry opens the full spell list, independent of the per-source entries supplied by
        // the adapter.
        rootView.findViewById(R.id.spell_classes_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_SPELLS);
            }
        });
        // Unlike the other adapters, this one is filled from dataManager.getSourceNames() rather
        // than a list field.
        spellClassesAdapter = new CompendiumSubmenuAdapter(context);
        RecyclerView spellClassesRecyclerView = rootView.findViewById(R.id.spell_classes_list);
        spellClassesRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        spellClassesRecyclerView.setAdapter(spellClassesAdapter);
        spellClassesRecyclerView.setFocusable(false);

        rootView.findViewById(R.id.monsters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Monsters has no adapter, and refreshLists never touches its height. Its three
                // fixed entries each open a separate monster page type.
                monstersExpanded = !monstersExpanded;
                final View buttonView = rootView.findViewById(R.id.monsters_button);
                final View detailView = rootView.findViewById(R.id.monsters_submenu);
                UiUtils.animateFlipReveal(monstersExpanded, buttonView, detailView, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(detailView, monstersExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
                        buttonView.setRotationX(monstersExpanded ? 0 : 180);
                    }
                });
            }
        });
        rootView.findViewById(R.id.monsters_alphabet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_MONSTERS);
            }
        });
        rootView.findViewById(R.id.monsters_cr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_MONSTERS_CR);
            }
        });
        rootView.findViewById(R.id.monsters_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.PageType.LIST_MONSTERS_TYPE);
            }
        });

        // This call must come after all five adapters are assigned, because refreshLists uses
        // every one of them and rootView.
        refreshLists();

        return rootView;
    }

    /**
     * Reloads each data-backed adapter and then re-applies its section's height from the flag.
     * Each setItems receives a new ArrayList copy of the manager's collection, so changes to those
     * collections do not reach the adapters until the next call. Calling this before onCreateView
     * throws a NullPointerException, since the adapters and rootView are still null. For example,
     * with racesExpanded false, races_submenu gets height 0 even if the new list has entries, so
     * it stays hidden until its header is tapped.
     */
    public void refreshLists() {
        SaveManager dataManager = AppManager.getDataManager();
        racesAdapter.setItems(new ArrayList<>(dataManager.races));
        UiUtils.setViewHeight(rootView.findViewById(R.id.races_submenu), racesExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
        classesAdapter.setItems(new ArrayList<>(dataManager.classes));
        UiUtils.setViewHeight(rootView.findViewById(R.id.classes_list), classesExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
        backgroundsAdapter.setItems(new ArrayList<>(dataManager.backgrounds));
        UiUtils.setViewHeight(rootView.findViewById(R.id.backgrounds_submenu), backgroundsExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
        featsAdapter.setItems(new ArrayList<>(dataManager.feats));
        UiUtils.setViewHeight(rootView.findViewById(R.id.feats_submenu), featsExpanded ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
        // The spell section lists source names from getSourceNames(), not a class list, and is
        // sized by the spell_classes_submenu id.
        spellClassesAdapter.setItems(new ArrayList<>(dataManager.getSourceNames()));
        UiUtils.setViewHeight(rootView.findViewById(R.id.spell_classes_submenu), spellClassesExpanded ?  LinearLayout.LayoutParams.WRAP_CONTENT : 0);
    }

    //region Search Logic
    public void onSearchTextChanged(String text) {
    }
    //endregion

}

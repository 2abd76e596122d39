/*
 * Builds the sectioned compendium list for one page type. onCreateView reads the page, title and
 * spell class from the fragment arguments, connects a regular and a magic section list to their
 * adapters, and calls refreshList. refreshList pulls entries from the shared data manager, filters
 * them by bookmark flag, item category, spell class or search text, groups them into titled
 * sections, and hands those to the adapters. Each section row holds a nested
 * CompendiumSubmenuAdapter list of its entries. setSearchText stores new text and rebuilds, but
 * rebuilding does nothing until onCreateView has run with arguments, because the adapters are
 * still null.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Sourced;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.common.HeaderView;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class CompendiumFragment extends Fragment {

    /**
     * Title plus entries for one displayed group; when bound, an empty title hides the header row.
     */
    private final class CompendiumSection {
        public String title = "";
        public ArrayList<Object> items = new ArrayList<>();

        CompendiumSection(String t, ArrayList<Object> i) { title = t; items = i; }
    }

    /**
     * A non-static inner class, so binding can read the fragment's pageType; it shows one row per
     * CompendiumSection, and each row holds its own nested vertical list.
     */
    public class CompendiumSectionAdapter extends RecyclerView.Adapter<CompendiumSectionAdapter.SectionViewHolder> {

        private Context context = null;
        private LayoutInflater inflater = null;
        private ArrayList<CompendiumSection> items = null;

        public class SectionViewHolder extends RecyclerView.ViewHolder {
            public TextView headerText = null;
            public RecyclerView itemList = null;
            public CompendiumSubmenuAdapter itemAdapter = null;

            SectionViewHolder(View view) {
                super(view);

                headerText = view.findViewById(R.id.header);
                itemList = view.findViewById(R.id.list);

                // Each row's inner list gets its layout manager once, when the holder is created;
                // only the adapter is swapped on each bind.
                itemList.setLayoutManager(new LinearLayoutManager(context));
            }
        }

        CompendiumSectionAdapter(Context context) { this(context, new ArrayList<CompendiumSection>()); }

        CompendiumSectionAdapter(Context context, ArrayList<CompendiumSection> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            // Copies the given list, whereas setItems keeps the caller's list as passed.
            this.items = new ArrayList<>(items);
        }

        @Override
        public void onBindViewHolder(SectionViewHolder holder, int position) {
            // A position outside the list leaves the holder showing whatever it last bound.
            if (position >= 0 && position < items.size()) {
                CompendiumSection cs = items.get(position);

                holder.headerText.setText(cs.title);
                holder.headerText.setVisibility(cs.title.isEmpty() ? View.GONE : View.VISIBLE);

                // A new submenu adapter over a copy of the entries is made on every bind; the
                // boolean is false only on the bookmarks page.
                holder.itemAdapter = new CompendiumSubmenuAdapter(context, pageType != CompendiumActivity.PageType.BOOKMARKS, new ArrayList<Object>(cs.items));
                holder.itemList.setAdapter(holder.itemAdapter);
            }
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SectionViewHolder(inflater.inflate(R.layout.item_compendium_section, parent, false));
        }

        /**
         * Replaces the whole list and redraws every row; refreshList passes a freshly built list
         * each time, so no two builds share a list.
         */
        public void setItems(ArrayList<CompendiumSection> items) { this.items = items; notifyDataSetChanged(); }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private CompendiumSectionAdapter sectionAdapter = null;
    /**
     * Holds magic armor or weapon sections; only LIST_ARMOR and LIST_WEAPONS ever put sections
     * into it.
     */
    private CompendiumSectionAdapter magicSectionAdapter = null;
    /**
     * Container shown only while the magic adapter has at least one section.
     */
    private View magicView = null;

    private CompendiumActivity.PageType pageType = CompendiumActivity.PageType.MAIN;
    private String title = "";
    private String spellClass = "";
    /**
     * Matched as stored against lowercased names; an empty string turns search filtering off.
     */
    private String searchText = "";

    /**
     * Maps a page type to the item types it lists: LIST_ITEMS passes every check and gathers all
     * five categories in the order armor, weapons, gear, wondrous, wealth, each single-category
     * page gets only its own, and any other page type yields an empty list.
     */
    private ArrayList<Item.ItemType> collectItems(CompendiumActivity.PageType type) {
        ArrayList<Item.ItemType> itemTypes = new ArrayList<>();

        if (type == CompendiumActivity.PageType.LIST_ITEMS || type == CompendiumActivity.PageType.LIST_ARMOR) {
            itemTypes.addAll(Arrays.asList(Item.Category.ARMOR.getItemTypes()));
        }

        if (type == CompendiumActivity.PageType.LIST_ITEMS || type == CompendiumActivity.PageType.LIST_WEAPONS) {
            itemTypes.addAll(Arrays.asList(Item.Category.WEAPONS.getItemTypes()));
        }

        if (type == CompendiumActivity.PageType.LIST_ITEMS || type == CompendiumActivity.PageType.LIST_GEAR) {
            itemTypes.addAll(Arrays.asList(Item.Category.GEAR.getItemTypes()));
        }

        if (type == CompendiumActivity.PageType.LIST_ITEMS || type == CompendiumActivity.PageType.LIST_WONDROUS) {
            itemTypes.addAll(Arrays.asList(Item.Category.WONDROUS.getItemTypes()));
        }

        if (type == CompendiumActivity.PageType.LIST_ITEMS || type == CompendiumActivity.PageType.LIST_WEALTH) {
            itemTypes.addAll(Arrays.asList(Item.Category.WEALTH.getItemTypes()));
        }

        return itemTypes;
    }

    /**
     * Scans every item in the data manager and keeps those of exactly itemType; with mixedMagic
     * true the magic flag is ignored, otherwise only items whose magic flag equals searchMagic
     * pass. The result is a new list in data-manager order.
     */
    private ArrayList<Item> filterItems(Item.ItemType itemType, boolean mixedMagic, boolean searchMagic) {
        ArrayList<Item> filteredItems = new ArrayList<Item>();

        SaveManager mgr = AppManager.getDataManager();
        for (Item item : mgr.items) {

            if (item.type == itemType && (mixedMagic || item.magic == searchMagic)) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compendium_list, container, false);
        Context context = this.getContext();

        Bundle bundle = getArguments();
        // Without arguments nothing is set up, the adapters stay null, and every later refreshList
        // call returns at once.
        if (bundle != null) {
            pageType = (CompendiumActivity.PageType) bundle.getSerializable("PAGE");
            title = bundle.getString("TITLE");
            spellClass = bundle.getString("SPELL_CLASS");

            HeaderView header = view.findViewById(R.id.header);
            header.title.setText(title);
            header.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);

            sectionAdapter = new CompendiumSectionAdapter(context);
            RecyclerView sectionList = view.findViewById(R.id.sections);
            sectionList.setLayoutManager(new LinearLayoutManager(context));
            sectionList.setAdapter(sectionAdapter);
            sectionList.setFocusable(false);

            magicSectionAdapter = new CompendiumSectionAdapter(context);
            RecyclerView magicSectionList = view.findViewById(R.id.sections_magic);
            magicSectionList.setLayoutManager(new LinearLayoutManager(context));
            magicSectionList.setAdapter(magicSectionAdapter);
            magicSectionList.setFocusable(false);

            magicView = view.findViewById(R.id.magic);

            // The first build runs only after both adapters and magicView exist, because
            // refreshList writes to all three.
            refreshList();
        }

        return view;
    }

    public void refreshList() {
        // Guards against calls, such as from setSearchText, that arrive before onCreateView has
        // created the adapters.
        if (sectionAdapter != null) {
            SaveManager mgr = AppManager.getDataManager();
            ArrayList<CompendiumSection> sections = new ArrayList<>();
            ArrayList<CompendiumSection> magicSections = new ArrayList<>();

            // Bookmarks ignore searchText. Each category collects its marked entries, and only
            // non-empty ones become sections, in the order races, classes, backgrounds, equipment,
            // feats, spells, bestiary.
            if (pageType == CompendiumActivity.PageType.BOOKMARKS) {
                ArrayList<Sourced> races = new ArrayList<>();
                ArrayList<Sourced> classes = new ArrayList<>();
                ArrayList<Sourced> bgs = new ArrayList<>();
                ArrayList<Sourced> items = new ArrayList<>();
                ArrayList<Sourced> feats = new ArrayList<>();
                ArrayList<Sourced> spells = new ArrayList<>();
                ArrayList<Sourced> monsters = new ArrayList<>();

                for (Race r : mgr.races) {
                    if (r.marked) { races.add(r); }
                }

                for (CharacterClass c : mgr.classes) {
                    if (c.marked) { classes.add(c); }
                }

                for (Background b : mgr.backgrounds) {
                    if (b.marked) { bgs.add(b); }
                }

                for (Item i : mgr.items) {
                    if (i.marked) { items.add(i); }
                }

                for (Feat f : mgr.feats) {
                    if (f.marked) { feats.add(f); }
                }

                for (Spell s : mgr.spells) {
                    if (s.marked) { spells.add(s); }
                }

                for (Monster m : mgr.monsters) {
                    if (m.marked) { monsters.add(m); }
                }

                if (races.size() > 0) {
                    ArrayList<Object> list = new ArrayList<>(races);
                    sections.add(new CompendiumSection("Races", list));
                }

                if (classes.size() > 0) {
                    ArrayList<Object> list = new ArrayList<>(classes);
                    sections.add(new CompendiumSection("Classes", list));
                }

                if (bgs.size() > 0) {
                    ArrayList<Object> list = new ArrayList<>(bgs);
                    sections.add(new CompendiumSection("Backgrounds", list));
                }

                if (items.size() > 0) {
                    ArrayList<Object> list = new ArrayList<>(items);
                    sections.add(new CompendiumSection("Equipment", list));
                }

                if (feats.size() > 0) {
                    ArrayList<Object> list = new ArrayList<>(feats);
                    sections.add(new CompendiumSection("Feats", list));
                }

                if (spells.size() > 0) {
                    ArrayList<Object> list = new ArrayList<>(spells);
                    sections.add(new CompendiumSection("Spells", list));
                }

                if (monsters.size() > 0) {
                    ArrayList<Object> list = new ArrayList<>(monsters);
                    sections.add(new CompendiumSection("Bestiary", list));
                }
            } else if (pageType == CompendiumActivity.PageType.LIST_ITEMS || pageType == CompendiumActivity.PageType.LIST_ARMOR || pageType == CompendiumActivity.PageType.LIST_WEAPONS || pageType == CompendiumActivity.PageType.LIST_GEAR || pageType == CompendiumActivity.PageType.LIST_WONDROUS || pageType == CompendiumActivity.PageType.LIST_WEALTH) {
                ArrayList<Item.ItemType> itemTypes = collectItems(pageType);

                // Armor and weapons get a second pass that lists magic items separately
                int stages = pageType == CompendiumActivity.PageType.LIST_ARMOR || pageType == CompendiumActivity.PageType.LIST_WEAPONS ? 2 : 1;

                // Pass 0 builds the regular sections; on armor and weapons pages, pass 1 builds
                // magic sections from the same item types. On LIST_WEAPONS a weapon-type item with
                // magic set lands in magicSections and a plain one in sections; on LIST_GEAR
                // stages is 1, mixedMagic is true, and both land in sections.
                for (int i = 0; i < stages; ++i) {
                    boolean isMagicList = i == 1;

                    for (Item.ItemType itemType : itemTypes) {
                        ArrayList<Item> foundItems = filterItems(itemType, stages == 1, isMagicList);
                        if (!searchText.isEmpty()) {
                            ArrayList<Item> itms = new ArrayList<>();
                            for (Item item : foundItems) {
                                if (item.name.toLowerCase().contains(searchText)) { itms.add(item); }
                            }
                            foundItems = itms;
                        }
                        // An item type with no matches after the search produces no section; the
                        // section title comes from the item type.
                        if (foundItems.size() > 0) {
                            String sectionName = itemType.getName();
                            if (isMagicList) {
                                ArrayList<Object> items = new ArrayList<>(foundItems);
                                magicSections.add(new CompendiumSection(sectionName, items));
                            } else {
                                ArrayList<Object> items = new ArrayList<>(foundItems);
                                sections.add(new CompendiumSection(sectionName, items));
                            }
                        }
                    }
                }
            } else if (pageType == CompendiumActivity.PageType.LIST_SPELLS) {
                // An empty spellClass lists every spell; otherwise the data manager's class lookup
                // supplies them.
                ArrayList<Spell> spells = spellClass.isEmpty() ? new ArrayList<>(mgr.spells) : AppManager.getDataManager().findSpellsByClass(spellClass);
                ArrayList<Spell> searchedSpells = null;
                if (searchText.isEmpty()) {
                    searchedSpells = new ArrayList<>(spells);
                } else {
                    searchedSpells = new ArrayList<>();
                    for (Spell spell : spells) {
                        if (spell.name.toLowerCase().contains(searchText)) { searchedSpells.add(spell); }
                    }
                }
                // One bucket for each spell level from 0 through 9.
                ArrayList<ArrayList<Spell>> spellSections = new ArrayList<ArrayList<Spell>>(10);
                for (int i = 0; i < 10; ++i) { spellSections.add(new ArrayList<Spell>()); }

                for (Spell spell : searchedSpells) {
                    // clampInt is given the range 0 to 9, so the level it returns can index the
                    // ten buckets.
                    int level = UiUtils.clampInt(spell.level, 0, 9);
                    spellSections.get(level).add(spell);
                }

                for (int i = 0; i < 10; ++i) {
                    if (spellSections.get(i).size() > 0) {
                        // Level 0 is titled Cantrips; every other level uses
                        // UiUtils.ordinalSuffix(i) followed by " Level".
                        String sectionName = i == 0 ? "Cantrips" : UiUtils.ordinalSuffix(i) + " Level";
                        ArrayList<Object> items = new ArrayList<>(spellSections.get(i));
                        sections.add(new CompendiumSection(sectionName, items));
                    }
                }
            } else if (pageType == CompendiumActivity.PageType.LIST_MONSTERS || pageType == CompendiumActivity.PageType.LIST_MONSTERS_CR || pageType == CompendiumActivity.PageType.LIST_MONSTERS_TYPE) {
                // All three monster layouts share this search filter; the filtered list is then
                // grouped by one of three keys.
                ArrayList<Monster> monsters = null;
                if (searchText.isEmpty()) {
                    monsters = new ArrayList<>(mgr.monsters);
                } else {
                    monsters = new ArrayList<>();
                    for (Monster monster : mgr.monsters) {
                        if (monster.name.toLowerCase().contains(searchText)) {
                            monsters.add(monster);
                        }
                    }
                }

                if (pageType == CompendiumActivity.PageType.LIST_MONSTERS) {
                    // 27 buckets: indexes 0–25 for A–Z and 26 for "#".
                    ArrayList<ArrayList<Monster>> monsterSections = new ArrayList<>(27);
                    for (int i = 0; i < 27; ++i) {
                        monsterSections.add(new ArrayList<Monster>());
                    }

                    // Organize each item by name
                    int otherIndex = 26;
                    for (Monster m : monsters) {
                        int index = otherIndex;
                        if (!m.name.isEmpty()) {
                            // Takes the uppercased first character minus 'A', so "Goblin" gives
                            // 'G' - 'A' = 6 and goes to section G. A name starting with '3' gives
                            // a negative index and falls to 26, as does any character past 'Z';
                            // empty names also go to 26.
                            index = (int) m.name.toUpperCase().charAt(0) - (int) 'A';
                            if (index < 0 || index > otherIndex) {
                                index = otherIndex;
                            }
                        }

                        monsterSections.get(index).add(m);
                    }

                    for (int i = 0; i < 27; ++i) {
                        if (monsterSections.get(i).size() > 0) {
                            // Turns the index back into a letter, e.g. 6 + 'A' gives 'G'; bucket
                            // 26 is titled "#".
                            String sectionName = i == 26 ? "#" : Character.toString((char) (i + (int) 'A'));
                            ArrayList<Object> items = new ArrayList<>(monsterSections.get(i));
                            sections.add(new CompendiumSection(sectionName, items));
                        }
                    }
                } else if (pageType == CompendiumActivity.PageType.LIST_MONSTERS_CR) {
                    ArrayList<ArrayList<Monster>> monsterSections = new ArrayList<>();

                    // Sorts by challengeRating in ascending order; equal ratings compare as 0.
                    Comparator<Monster> comparator = new Comparator<Monster>() {
                        @Override
                        public int compare(Monster o1, Monster o2) {
                            return o1.challengeRating < o2.challengeRating ? -1 : (o1.challengeRating > o2.challengeRating ? 1 : 0);
                        };
                    };

                    ArrayList<Monster> sortedMonsters = UiUtils.sortedCopy(monsters, comparator);

                    Integer lastCr = -100;
                    for (Monster m : sortedMonsters) {
                        // A new group opens whenever the rating differs from the previous
                        // monster's, so each run of equal ratings in the sorted list becomes one
                        // section.
                        if (lastCr != m.challengeRating) {
                            monsterSections.add(new ArrayList<Monster>());
                            lastCr = m.challengeRating;
                        }

                        // Appends to the most recently opened group.
                        monsterSections.get(monsterSections.size() - 1).add(m);
                    }

                    for (ArrayList<Monster> group : monsterSections) {
                        if (group.size() > 0) {
                            // Titles the section from its first monster, since every member of the
                            // group has the same rating.
                            String sectionName = "CR " + Monster.formatChallengeRating(group.get(0).challengeRating);
                            ArrayList<Object> items = new ArrayList<>(group);
                            sections.add(new CompendiumSection(sectionName, items));
                        }
                    }
                } else if (pageType == CompendiumActivity.PageType.LIST_MONSTERS_TYPE) {
                    ArrayList<ArrayList<Monster>> monsterSections = new ArrayList<>();

                    Comparator<Monster> comparator = new Comparator<Monster>() {
                        @Override
                        public int compare(Monster o1, Monster o2) {
                            // Orders alphabetically by type string through String.compareTo, so
                            // case affects the order.
                            return o1.type.compareTo(o2.type);
                        };
                    };

                    ArrayList<Monster> sortedMonsters = UiUtils.sortedCopy(monsters, comparator);

                    String lastType = "i037";
                    for (Monster m : sortedMonsters) {
                        // Uses the same run grouping as the CR layout, keyed on the exact type
                        // text.
                        if (!lastType.equals(m.type)) {
                            lastType = m.type;
                            monsterSections.add(new ArrayList<Monster>());
                        }

                        monsterSections.get(monsterSections.size() - 1).add(m);
                    }

                    for (ArrayList<Monster> group : monsterSections) {
                        if (group.size() > 0) {
                            // The title is the first monster's type passed through
                            // UiUtils.capitalizeFirst.
                            String sectionName = UiUtils.capitalizeFirst(group.get(0).type);
                            ArrayList<Object> items = new ArrayList<>(group);
                            sections.add(new CompendiumSection(sectionName, items));
                        }
                    }
                }
            }

            // Both adapters are replaced on every refresh, so no sections remain from an earlier
            // search; page types not handled above end up with empty lists.
            sectionAdapter.setItems(sections);
            magicSectionAdapter.setItems(magicSections);
            magicView.setVisibility(magicSections.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the text and rebuilds at once; the text is matched as given against lowercased names.
     */
    public void setSearchText(String text) {
        searchText = text;
        refreshList();
    }
}

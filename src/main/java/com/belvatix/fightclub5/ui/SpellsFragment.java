/*
 * Shows the character's spellcasting: a racial section with its ability, save DC, attack bonus and
 * spell list, then one section per class that has spells or slots. onCreateView wires the racial
 * views and adapters once. onStartUi runs on each resume and after a class filter toggle, and
 * refills them from AppManager.character. The section adapter splits each class's spells by level
 * and shows a slot counter per level that can be spent or regained, saving the character after
 * each change. Attack bonus values roll on tap and offer a choice of roll mode on long press.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.HeaderView;
import com.belvatix.fightclub5.common.LabeledBoxView;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.common.TipView;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SpellsFragment extends BaseItemFragment {

    /**
     * These are assigned only in onCreateView, and only when a character exists; onStartUi and
     * refreshTips read them later, so they depend on that setup having run.
     */
    private HeaderView raceHeader;
    private SpellListAdapter raceSpellAdapter;
    private SpellSectionsAdapter sectionsAdapter;
    private TipView concentrationTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main_spells, container, false);

        // Configure views
        final Character character = AppManager.character;
        // With no character the layout is returned unwired and these fields stay null.
        if (character != null) {
            final Race race = character.race;

            raceHeader = rootView.findViewById(R.id.header_race_spells);

            LabeledBoxView attackBonus = rootView.findViewById(R.id.attack_bonus);
            attackBonus.value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain tap rolls with disadvantage when the character has disadvantage on
                    // attacks, otherwise normally; the long press below offers the other modes.
                    DiceRoll.AdvantageState rollMode = character.hasDisadvantageOnAttacks() ? DiceRoll.AdvantageState.DISADVANTAGE : DiceRoll.AdvantageState.NORMAL;
                    DiceRoll.showAttackRoll(v, "Spell Attack Bonus", race.getSpellAttackBonus(), rollMode);
                }
            });

            // The long press opens the Advantage plus Disadvantage or Normal menu for this same
            // racial bonus.
            attackBonus.value.setOnLongClickListener(new SpellLongClickListener(this, character, race));

            // The racial list starts without data; onStartUi fills it through updateData.
            raceSpellAdapter = new SpellListAdapter(getActivity());
            RecyclerView raceSpellList = rootView.findViewById(R.id.race_spell_list);
            raceSpellList.setLayoutManager(new LinearLayoutManager(getActivity()));
            raceSpellList.setAdapter(raceSpellAdapter);
            raceSpellList.setFocusable(false);

            // Starts empty; onStartUi fills it through setSections.
            sectionsAdapter = new SpellSectionsAdapter(getActivity());
            RecyclerView spellSections = rootView.findViewById(R.id.spells_sections);
            spellSections.setLayoutManager(new LinearLayoutManager(getActivity()));
            spellSections.setAdapter(sectionsAdapter);
            spellSections.setFocusable(false);

            concentrationTip = rootView.findViewById(R.id.tip_concentration);
            // Tapping the tip asks for confirmation; only Discard spends it, and Keep just closes
            // the dialog.
            concentrationTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pop open a confirmation dialog
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage("Are you sure you want to discard this tip?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Discard the tip
                                    AppManager.consumeUse("tip_concentration", true);
                                    // consumeUse spends the tip's use, and refreshTips hides the tip
                                    // once hasUsesLeft reports none left.
                                    MainActivity.getInstance().refreshTips();
                                }
                            })
                            .create();
                    dialog.show();
                }
            });
        }

        return rootView;
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.ic_spells;
    }

    /**
     * Re-reads every value from the current character; it runs on each resume and after a filter
     * toggle, so it has to tolerate repeated runs.
     */
    @Override
    public void onStartUi() {
        Character character = AppManager.character;
        if (character != null) {

            final Race race = character.race;
            View rootView = getView();
            View raceSection = rootView.findViewById(R.id.race_section);
            // The racial section is hidden when the race has no spells, and the class area when
            // the character has no classes.
            raceSection.setVisibility(race.spells.size() > 0 ? View.VISIBLE : View.GONE);

            View spellSections = rootView.findViewById(R.id.spells_sections);
            spellSections.setVisibility( character.classes.size() > 0 ? View.VISIBLE : View.GONE);

            // An unnamed race gets the generic title; otherwise, for example, a race named "Elf"
            // gives "Elf Spells".
            raceHeader.title.setText(race.name.isEmpty() ? "Racial Spells" : character.race.name + " Spells");
            // The click listener is set again each time onStartUi runs, so the button works again
            // after a resume.
            raceHeader.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable further clicks before opening the editor
                    v.setOnClickListener(null);

                    MainActivity.getInstance().openSpellEditor(null, race);
                }
            });

            LabeledBoxView ability = rootView.findViewById(R.id.ability);
            ability.value.setText(race.spellAbility.getNameOrNone());

            LabeledBoxView saveDc = rootView.findViewById(R.id.save_dc);
            saveDc.value.setText(race.getSpellSaveDc().toString());

            LabeledBoxView attackBonus = rootView.findViewById(R.id.attack_bonus);
            attackBonus.value.setText(UiUtils.signedString(race.getSpellAttackBonus().intValue()));
            // The arrow marks that a plain tap on the bonus rolls with disadvantage.
            attackBonus.arrow.setVisibility(character.hasDisadvantageOnAttacks() ? View.VISIBLE : View.GONE);

            // Sort spells by name
            ArrayList<Spell> spells = race.spells;
            // Sorting works on the race's own list in place, so the Race keeps the alphabetical
            // order after this call.
            Collections.sort(spells, new Comparator<Spell>() {
                @Override
                public int compare(Spell o1, Spell o2) {
                    // Plain String.compareTo is case-sensitive, so uppercase initials sort before
                    // lowercase ones.
                    return o1.name.compareTo(o2.name);
                }
            });
            raceSpellAdapter.updateData(spells, race);

            // Only classes with at least one spell or with slots get a section; a class with
            // neither is left out entirely.
            ArrayList<CharacterClass> classes = new ArrayList<>();
            for (CharacterClass c : character.classes) {
                if (c.spells.size() > 0 || c.hasSlots())
                    classes.add(c);
            }
            sectionsAdapter.setSections(classes);

            // Runs refreshTips so the concentration tip's visibility is refreshed on every start.
            refreshTips();
        }
    }

    @Override
    public void refreshTips()
    {
        // Skipped when no character is loaded; otherwise the tip stays visible while AppManager
        // still reports uses left for the tip key.
        if (AppManager.character != null) {
            concentrationTip.setVisibility(AppManager.hasUsesLeft("tip_concentration") ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume rebuilds all values, so changes made elsewhere to the character appear when
        // the fragment returns.
        onStartUi();
    }

    /**
     * One row per listed class; each row holds level groups with their spell lists and slot
     * counters.
     */
    public class SpellSectionsAdapter extends RecyclerView.Adapter<SpellSectionsAdapter.SpellSectionViewHolder> {

        private Context context;
        private LayoutInflater inflater;
        /**
         * setSections replaces this list as a whole, and the adapter reads it directly.
         */
        private ArrayList<CharacterClass> sections = new ArrayList<>();

        SpellSectionsAdapter(Context context) {
            this(context, new ArrayList<CharacterClass>());
        }

        SpellSectionsAdapter(Context context, ArrayList<CharacterClass> sections) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.sections = sections;
        }

        @Override
        public SpellSectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fragment_main_spells_owner, parent, false);
            return new SpellSectionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SpellSectionViewHolder holder, int position) {

            // The character is read at bind time rather than stored, so each bind uses whatever
            // AppManager holds then.
            final Character character = AppManager.character;
            final CharacterClass characterClass = sections.get(position);
            final SpellSectionViewHolder vh = holder;

            // An unnamed class shows just "Spells"; a class named "Wizard" shows "Wizard Spells".
            String sectionName = characterClass.name.isEmpty() ? "Spells" : characterClass.name + " Spells";
            vh.header.title.setText(sectionName);
            // The circled icon marks that the prepared-only filter is on.
            vh.header.leftButton.setImageResource(characterClass.filter ? R.drawable.ic_filter_list_circle_white_24dp : R.drawable.ic_filter_list_white_24dp);
            vh.header.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping the filter and running onStartUi rebuilds the sections, which
                    // rebinds this row with the new icon and filtered lists.
                    characterClass.filter = !characterClass.filter;
                    onStartUi();
                }
            });
            View rightButton = vh.header.rightButton;

            // As with the racial header, the button turns itself off after a tap; the next bind of
            // this row installs a fresh listener.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable further clicks before opening the editor
                    v.setOnClickListener(null);

                    MainActivity.getInstance().openSpellEditor(null, characterClass);
                }
            });

            LabeledBoxView ability = vh.itemView.findViewById(R.id.ability);
            LabeledBoxView saveDc = vh.itemView.findViewById(R.id.save_dc);
            LabeledBoxView attackBonus = vh.itemView.findViewById(R.id.attack_bonus);

            ability.value.setText(characterClass.spellAbility.getNameOrNone());
            saveDc.value.setText(characterClass.getSpellSaveDc().toString());
            attackBonus.value.setText(UiUtils.signedString(characterClass.getSpellAttackBonus()));
            attackBonus.value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap rolls with disadvantage when the character's exhaustion is 3 or more;
                    // at exhaustion 2 it rolls normally.
                    DiceRoll.AdvantageState rollMode = AppManager.character.exhaustion >= 3 ? DiceRoll.AdvantageState.DISADVANTAGE : DiceRoll.AdvantageState.NORMAL;
                    DiceRoll.showAttackRoll(v, "Spell Attack Bonus", characterClass.getSpellAttackBonus(), rollMode);
                }
            });
            attackBonus.value.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                    options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
                    // The menu checks the class's caster, and with no caster it offers
                    // Disadvantage. Below, id 0 maps to advantage and id 1 to disadvantage, while
                    // id 2 falls through to a normal roll.
                    Character c = characterClass.caster;
                    if (c != null && c.hasDisadvantageOnAttacks()) {
                        options.add(new OptionsPopup.Option("Normal", R.drawable.ic_dice_d20_white_24dp, 2));
                    } else {
                        options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
                    }
                    OptionsPopup popup = new OptionsPopup(context, options, new OptionsPopup.OptionListener() {
                        @Override
                        public void onOptionSelected(OptionsPopup.Option option) {
                            DiceRoll.AdvantageState mode = DiceRoll.AdvantageState.NORMAL;
                            if (option.id == 0) {
                                mode = DiceRoll.AdvantageState.ADVANTAGE;
                            } else if (option.id == 1) {
                                mode = DiceRoll.AdvantageState.DISADVANTAGE;
                            }
                            DiceRoll.showAttackRoll(view, "Spell Attack Bonus", characterClass.getSpellAttackBonus(), mode);
                        }
                    });

                    popup.showAuto(view);
                    return true;
                }
            });

            ImageView arrow = attackBonus.arrow;
            // The arrow appears only when the class has a caster who has disadvantage on attacks.
            arrow.setVisibility(characterClass.caster != null && characterClass.caster.hasDisadvantageOnAttacks() ? View.VISIBLE : View.GONE);

            ArrayList<Spell> spells = characterClass.spells;

            // Sort spells by name
            Collections.sort(spells, new Comparator<Spell>() {
                @Override
                public int compare(Spell o1, Spell o2) {
                    return o1.name.compareTo(o2.name);
                }
            });

            // Sort spells into level lists
            ArrayList spellLists[] = new ArrayList[CharacterClass.MAX_SLOT_LEVEL];
            for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; ++i) {
                spellLists[i] = new ArrayList<Spell>();
            }
            for (Spell spell : spells) {
                // A spell whose level is outside 0 to MAX_SLOT_LEVEL-1 is dropped. Cantrips (level
                // 0) always show, and other levels show only when the filter is off or the spell
                // is prepared; with the filter on, an unprepared level 3 spell is skipped.
                if (spell.level >= 0 && spell.level < CharacterClass.MAX_SLOT_LEVEL && (spell.level == 0 || !characterClass.filter || spell.prepared)) {
                    spellLists[spell.level].add(spell);
                }
            }

            // Populate spell groups by level, spell data is bound at class level
            final int SLOT_IDS[] = new int[]{R.id.slots_1, R.id.slots_2, R.id.slots_3, R.id.slots_4, R.id.slots_5, R.id.slots_6, R.id.slots_7, R.id.slots_8, R.id.slots_9};
            // LIST_IDS is indexed by level starting at 0 and SLOT_IDS by level minus 1, since
            // cantrips have no slots; level 2 uses list_2 and slots_2.
            final int LIST_IDS[] = new int[]{R.id.list_0, R.id.list_1, R.id.list_2, R.id.list_3, R.id.list_4, R.id.list_5, R.id.list_6, R.id.list_7, R.id.list_8, R.id.list_9};
            // This flag picks the pair of arrays that the counter display and the spend/regain
            // handler both read and write.
            final Boolean useCharacter = characterClass.slotsReset != Tracker.ResetType.SHORT_REST;    // Slots that don't reset on a short rest are tracked on the character.
            for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; ++i) {
                int maxSlots = useCharacter ? character.slots[i] : characterClass.slots[i];

                // A level group shows if it has spells, or, for levels 1 and up, if it has slots,
                // so an empty level with slots still appears for tracking; cantrips show only when
                // they have spells.
                if (spellLists[i].size() > 0 || (i > 0 && maxSlots > 0)) {

                    vh.sectionViews[i].setVisibility(View.VISIBLE);

                    // A new list adapter is made on every bind, so a rebind always shows the
                    // current buckets.
                    SpellListAdapter listAdapter = new SpellListAdapter(context, characterClass, spellLists[i]);
                    RecyclerView spellList = vh.itemView.findViewById(LIST_IDS[i]);
                    spellList.setLayoutManager(new LinearLayoutManager(context));
                    spellList.setAdapter(listAdapter);
                    spellList.setFocusable(false);
                } else {
                    vh.sectionViews[i].setVisibility(View.GONE);
                }
            }

            // Bind slots tracking
            for (int i = 1; i < CharacterClass.MAX_SLOT_LEVEL; ++i) {
                final int index = i;
                int maxSlots = useCharacter ? character.slots[i] : characterClass.slots[i];
                int currentSlots = useCharacter ? character.slotsCurrent[i] : characterClass.slotsCurrent[i];
                if (spellLists[i].size() > 0 || maxSlots > 0) {
                    TextView slots = vh.itemView.findViewById(SLOT_IDS[i - 1]);
                    // A level with spells but no slots hides its counter rather than showing
                    // "slots 0/0".
                    if (maxSlots > 0) {
                        slots.setVisibility(View.VISIBLE);
                        // The level is stored as the view's tag and read back in the click
                        // handler.
                        slots.setTag(index);
                        slots.setText("slots " + currentSlots + "/" + maxSlots);
                        slots.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final TextView b = (TextView) v;
                                final Integer index = (Integer) b.getTag();
                                // Counts are re-read when clicked, so the menu matches the latest
                                // values rather than those at bind time: at 2/3 both Regain and
                                // Spend appear, at 3/3 only Spend, at 0/3 only Regain.
                                int maxSlots = useCharacter ? character.slots[index] : characterClass.slots[index];
                                int currentSlots = useCharacter ? character.slotsCurrent[index] : characterClass.slotsCurrent[index];

                                ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                                if (currentSlots < maxSlots) {
                                    options.add(new OptionsPopup.Option("Regain", R.drawable.ic_arrow_up_bold_circle_outline_white_24dp, 0));
                                }
                                if (currentSlots > 0) {
                                    options.add(new OptionsPopup.Option("Spend", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
                                }
                                OptionsPopup popup = new OptionsPopup(context, options, new OptionsPopup.OptionListener() {
                                    @Override
                                    public void onOptionSelected(OptionsPopup.Option option) {
                                        // Changes one slot, rewrites this label directly without
                                        // rebinding the row, and then saves the character.
                                        if (useCharacter) {
                                            if (option.id == 0) {
                                                character.slotsCurrent[index] += 1;
                                            } else if (option.id == 1) {
                                                character.slotsCurrent[index] -= 1;
                                            }
                                            b.setText("slots " + character.slotsCurrent[index] + "/" + character.slots[index]);
                                        } else {
                                            if (option.id == 0) {
                                                characterClass.slotsCurrent[index] += 1;
                                            } else if (option.id == 1) {
                                                characterClass.slotsCurrent[index] -= 1;
                                            }
                                            b.setText("slots " + characterClass.slotsCurrent[index] + "/" + characterClass.slots[index]);
                                        }
                                        AppManager.saveCharacterChanges();
                                    }
                                });
                                popup.showAuto(v);
                            }
                        });
                    } else {
                        slots.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Replaces the section list and redraws every row; onStartUi calls this on each run.
         */
        public void setSections(ArrayList<CharacterClass> sections) {
            this.sections = sections;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.sections.size();
        }

        /**
         * Caches the header and the ten level group views, indexed by level 0 to 9.
         */
        public class SpellSectionViewHolder extends RecyclerView.ViewHolder {

            public HeaderView header;
            public View sectionViews[] = new View[CharacterClass.MAX_SLOT_LEVEL];

            SpellSectionViewHolder(View itemView) {
                super(itemView);

                header = itemView.findViewById(R.id.header);
                sectionViews[0] = itemView.findViewById(R.id.section_0);
                sectionViews[1] = itemView.findViewById(R.id.section_1);
                sectionViews[2] = itemView.findViewById(R.id.section_2);
                sectionViews[3] = itemView.findViewById(R.id.section_3);
                sectionViews[4] = itemView.findViewById(R.id.section_4);
                sectionViews[5] = itemView.findViewById(R.id.section_5);
                sectionViews[6] = itemView.findViewById(R.id.section_6);
                sectionViews[7] = itemView.findViewById(R.id.section_7);
                sectionViews[8] = itemView.findViewById(R.id.section_8);
                sectionViews[9] = itemView.findViewById(R.id.section_9);
            }
        }
    }
}

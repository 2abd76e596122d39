/*
 * Shows the compendium entry held in CompendiumActivity.selectedEntry by choosing a layout from
 * the entry's runtime type and then filling that layout's views. onCreateView inflates the layout,
 * sets up the shared feature list for backgrounds, classes and races, and then calls
 * populateViews. populateViews reads the same static entry again and writes text, images,
 * visibility and list adapters for that type. Small helpers set a view's text or hide the view
 * when the text is empty, and they do nothing for ids the layout lacks. Monster ability scores
 * become tappable rolls whose long presses go to RollLongClickListener, which reads this
 * fragment's context field. When there is no entry, or its type is not handled, the plain text
 * layout is used instead.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.ClassLevel;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Sourced;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class CompendiumDetailFragment2 extends Fragment {
    /**
     * Package-visible so RollLongClickListener can build its popup from it. It is set at the start
     * of onCreateView, so it stays null until the view has been created.
     */
    Context context = null;
    /**
     * The layout inflated for the current entry. populateViews does nothing while this is null.
     */
    private View rootView = null;
    /**
     * Created only for the background, class and race layouts, where it feeds the R.id.traits
     * list. For every other type it stays null, so the setFeatures calls in populateViews must
     * only run for an entry of one of those three types.
     */
    private FeatureAdapter featureAdapter;


    /**
     * Used for the name field of classes, feats, items, monsters, races and spells. The font id is
     * passed on to setStyledText.
     */
    private void setSmallCapsText(View view, int id, String text) {
        setStyledText(view, id, text, R.font.mrs_eaves_sc);
    }

    /**
     * An id missing from the layout is a no-op. A null bitmap hides the image with GONE so it
     * takes no space. A non-null bitmap is set and made VISIBLE again, which matters when a view
     * hidden earlier is refilled.
     */
    private void setImageOrHide(View view, int id, Bitmap bitmap) {
        ImageView imageView = view.findViewById(id);
        if (imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    private void setItalicText(View view, int id, String text) {
        setStyledText(view, id, text, R.font.nexus_serif_tf_italic);
    }

    /**
     * Fills one ability cell with the score followed by the modifier, formatted by
     * UiUtils.signedString, in parentheses. It also turns the cell into a roll: a tap shows a
     * plain check and a long press opens the advantage menu. Both rolls share one label, the
     * ability name followed by " Modifier". Nothing happens if the view or the monster is null.
     */
    private void setAbilityScore(View view, int id, Monster monster, Stats.Ability ability) {
        if (view != null && monster != null) {
            View abilityView = view.findViewById(id);
            final String label = ability.getNameOrNone() + " Modifier";
            // The score and modifier are read once here and captured by both listeners. A later
            // change to the monster does not reach rolls already wired here.
            final Integer score = monster.getScore(ability);
            final Integer modifier = monster.getModifier(ability);
                setRegularText(view, id, score.toString() + " (" + UiUtils.signedString(modifier) + ")");
            abilityView.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View view) {
                                                       DiceRoll.showCheck(view, label, modifier);
                                                   }
                                               });
            // The fragment is passed in so the listener can reach its context when it builds the
            // popup.
            abilityView.setOnLongClickListener(new RollLongClickListener(this, abilityView, label, modifier));
        }
    }

    /**
     * Uses the same show-or-hide rule as setFormattedText, but joins label and value with
     * UiUtils.formatSpaceLabel. Only the monster stat block uses it.
     */
    private void setOptionalText(View view, int id, String label, String value) {
        TextView textView = view.findViewById(id);
        if (textView != null) {
            if (!value.isEmpty()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(UiUtils.formatSpaceLabel(label, value));
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    private void setRegularText(View view, int id, String text) {
        setStyledText(view, id, text, R.font.nexus_serif_tf_regular);
    }

    // The font resource is accepted but not applied to the view.
    private void setStyledText(View view, int id, String text, int fontId) {
        TextView textView = view.findViewById(id);
        if (textView != null) {
            // Empty text hides the view with GONE, and any other text makes it VISIBLE again. A
            // refill can therefore bring back a field that an earlier entry hid.
            if (!text.isEmpty()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds labelled rows by joining label and value with UiUtils.formatColonLabel. An empty
     * value hides the row, which is how the background, class, item, race and spell blocks drop
     * fields that are empty.
     */
    private void setFormattedText(View view, int id, String label, String value) {
        TextView textView = view.findViewById(id);
        if (textView != null) {
            if (!value.isEmpty()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(UiUtils.formatColonLabel(label, value));
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be captured before populateViews runs, because the layout managers, adapters and
        // the roll popup all use this context.
        context = getContext();

        // The static selection is read here and again in populateViews. Both reads must see the
        // same entry, or the filled fields will not match the inflated layout.
        Sourced sourced = CompendiumActivity.selectedEntry;
        if (sourced != null) {
            // The instanceof checks form one chain, so only the first matching branch inflates a
            // layout. The background, class and race branches also wire featureAdapter into their
            // R.id.traits list.
            if (sourced instanceof Background) {
                rootView = inflater.inflate(
                        R.layout.fragment_compendium_background, container, false);
                featureAdapter = new FeatureAdapter(context);
                RecyclerView recyclerView = rootView.findViewById(R.id.traits);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(featureAdapter);
                recyclerView.setFocusable(false);
                // Rows where parent.getChildAdapterPosition(view) returns a value above zero get a top offset of
                // compendium_feature_gap, rounded to whole pixels. A value of zero gets no offset.
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view,
                                  RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        if (parent.getChildAdapterPosition(view) > 0) {
                            outRect.top = Math.round(
                                    CompendiumDetailFragment2.this.getResources().getDimension(
                                            R.dimen.compendium_feature_gap));
                        }
                    }
                });
            } else if (sourced instanceof CharacterClass) {
                rootView = inflater.inflate(
                        R.layout.fragment_compendium_class, container, false);
                featureAdapter = new FeatureAdapter(context);
                RecyclerView recyclerView = rootView.findViewById(R.id.traits);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(featureAdapter);
                recyclerView.setFocusable(false);
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view,
                                  RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        if (parent.getChildAdapterPosition(view) > 0) {
                            outRect.top = Math.round(
                                    CompendiumDetailFragment2.this.getResources().getDimension(
                                            R.dimen.compendium_feature_gap));
                        }
                    }
                });
            } else if (sourced instanceof Feat) {
                rootView = inflater.inflate(
                        R.layout.fragment_compendium_feat, container, false);
            } else if (sourced instanceof Item) {
                rootView = inflater.inflate(
                        R.layout.fragment_compendium_item, container, false);
            } else if (sourced instanceof Monster) {
                rootView = inflater.inflate(
                        R.layout.fragment_compendium_monster, container, false);
            } else if (sourced instanceof Race) {
                rootView = inflater.inflate(
                        R.layout.fragment_compendium_race, container, false);
                featureAdapter = new FeatureAdapter(context);
                RecyclerView recyclerView = rootView.findViewById(R.id.traits);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(featureAdapter);
                recyclerView.setFocusable(false);
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view,
                                  RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        if (parent.getChildAdapterPosition(view) > 0) {
                            outRect.top = Math.round(
                                    CompendiumDetailFragment2.this.getResources().getDimension(
                                            R.dimen.compendium_feature_gap));
                        }
                    }
                });
            } else if (sourced instanceof Spell) {
                rootView = inflater.inflate(
                        R.layout.fragment_compendium_spell, container, false);
            }
            // Runs only when an entry exists. For an unhandled type rootView is still null at this
            // point, so populateViews returns at once.
            populateViews();
        }
        // Covers both no selection and an unhandled type, so this method never returns null.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.fragment_compendium_text, container, false);
        }
        return rootView;
    }

    /**
     * Public so it can refill the current layout later. It reads selectedEntry again and assumes
     * that entry has the type the layout was inflated for. Each branch writes only to ids that its
     * own layout is expected to hold.
     */
    public void populateViews() {
        Sourced sourced = CompendiumActivity.selectedEntry;
        if (sourced != null && rootView != null) {
            if (sourced instanceof Background) {
                Background b = (Background) sourced;
                setRegularText(rootView, R.id.name, b.name);
                // joinSkillNames merges the proficiencies into one string. An empty result hides
                // the Skill Proficiencies row.
                setFormattedText(rootView, R.id.skills, "Skill Proficiencies", Character.StatKey.joinSkillNames(b.proficiencies));
                featureAdapter.setFeatures(b.featureGroups);
            } else if (sourced instanceof CharacterClass) {
                CharacterClass c = (CharacterClass) sourced;
                setSmallCapsText(rootView, R.id.name, c.name);
                // The hit-dice rows are all built from hitDie: "1" plus dieName, faces for the
                // first-level value, and averageRoll in parentheses for later levels. The class
                // name is lower-cased to sit inside the sentence, so a class named Wizard reads
                // "per wizard level".
                setFormattedText(rootView, R.id.hd, "Hit Dice", "1" + c.hitDie.dieName() + " per " + c.name.toLowerCase() + " level");
                setFormattedText(rootView, R.id.select_hp, "Hit Points at 1st Level", c.hitDie.faces().toString() + " + your Constitution modifier");
                setFormattedText(rootView, R.id.hp_level_up, "Hit Points at Higher Levels", "1" + c.hitDie.dieName() + " (or " + c.hitDie.averageRoll().toString() + ") + your Constitution modifier per " + c.name.toLowerCase() + " level after 1st");
                setFormattedText(rootView, R.id.prof_armor, "Armor", c.armor);
                setFormattedText(rootView, R.id.prof_weapons, "Weapons", c.weapons);
                setFormattedText(rootView, R.id.prof_tools, "Tools", c.tools);
                setFormattedText(rootView, R.id.prof_saves, "Saving Throws", c.standardSkillNames());
                String extraSkills = c.extraSkillNames();
                // An empty extraSkillNames gives "Choose any" plus the count in words. Otherwise
                // the count in words is followed by "from" and the skill list.
                if (extraSkills.isEmpty()) {
                    setFormattedText(rootView, R.id.prof_skills, "Skills", "Choose any " + UiUtils.numberToWord(c.numSkills));
                } else {
                    setFormattedText(rootView, R.id.prof_skills, "Skills", "Choose " + UiUtils.numberToWord(c.numSkills) + " from " + extraSkills);
                }
                View spellSlotsView = rootView.findViewById(R.id.spell_section);
                // A layout without a spell section skips the slot grid altogether. A non-caster
                // gets the section hidden, and its grid is never filled.
                if (spellSlotsView != null) {
                    if (c.isSpellcaster()) {
                        spellSlotsView.setVisibility(View.VISIBLE);
                        // The row index is the class level minus one, and the column is the
                        // slot-level position, so each id reads slot_<row+1>_<column>. The loop
                        // indexes slotIds[i][j], which means MAX_LEVEL must not exceed the 20 rows
                        // and MAX_SLOT_LEVEL must not exceed the 10 columns.
                        final int[][] slotIds = {
                                {R.id.slot_1_0, R.id.slot_1_1, R.id.slot_1_2, R.id.slot_1_3, R.id.slot_1_4, R.id.slot_1_5, R.id.slot_1_6, R.id.slot_1_7, R.id.slot_1_8, R.id.slot_1_9},
                                {R.id.slot_2_0, R.id.slot_2_1, R.id.slot_2_2, R.id.slot_2_3, R.id.slot_2_4, R.id.slot_2_5, R.id.slot_2_6, R.id.slot_2_7, R.id.slot_2_8, R.id.slot_2_9},
                                {R.id.slot_3_0, R.id.slot_3_1, R.id.slot_3_2, R.id.slot_3_3, R.id.slot_3_4, R.id.slot_3_5, R.id.slot_3_6, R.id.slot_3_7, R.id.slot_3_8, R.id.slot_3_9},
                                {R.id.slot_4_0, R.id.slot_4_1, R.id.slot_4_2, R.id.slot_4_3, R.id.slot_4_4, R.id.slot_4_5, R.id.slot_4_6, R.id.slot_4_7, R.id.slot_4_8, R.id.slot_4_9},
                                {R.id.slot_5_0, R.id.slot_5_1, R.id.slot_5_2, R.id.slot_5_3, R.id.slot_5_4, R.id.slot_5_5, R.id.slot_5_6, R.id.slot_5_7, R.id.slot_5_8, R.id.slot_5_9},
                                {R.id.slot_6_0, R.id.slot_6_1, R.id.slot_6_2, R.id.slot_6_3, R.id.slot_6_4, R.id.slot_6_5, R.id.slot_6_6, R.id.slot_6_7, R.id.slot_6_8, R.id.slot_6_9},
                                {R.id.slot_7_0, R.id.slot_7_1, R.id.slot_7_2, R.id.slot_7_3, R.id.slot_7_4, R.id.slot_7_5, R.id.slot_7_6, R.id.slot_7_7, R.id.slot_7_8, R.id.slot_7_9},
                                {R.id.slot_8_0, R.id.slot_8_1, R.id.slot_8_2, R.id.slot_8_3, R.id.slot_8_4, R.id.slot_8_5, R.id.slot_8_6, R.id.slot_8_7, R.id.slot_8_8, R.id.slot_8_9},
                                {R.id.slot_9_0, R.id.slot_9_1, R.id.slot_9_2, R.id.slot_9_3, R.id.slot_9_4, R.id.slot_9_5, R.id.slot_9_6, R.id.slot_9_7, R.id.slot_9_8, R.id.slot_9_9},
                                {R.id.slot_10_0, R.id.slot_10_1, R.id.slot_10_2, R.id.slot_10_3, R.id.slot_10_4, R.id.slot_10_5, R.id.slot_10_6, R.id.slot_10_7, R.id.slot_10_8, R.id.slot_10_9},
                                {R.id.slot_11_0, R.id.slot_11_1, R.id.slot_11_2, R.id.slot_11_3, R.id.slot_11_4, R.id.slot_11_5, R.id.slot_11_6, R.id.slot_11_7, R.id.slot_11_8, R.id.slot_11_9},
                                {R.id.slot_12_0, R.id.slot_12_1, R.id.slot_12_2, R.id.slot_12_3, R.id.slot_12_4, R.id.slot_12_5, R.id.slot_12_6, R.id.slot_12_7, R.id.slot_12_8, R.id.slot_12_9},
                                {R.id.slot_13_0, R.id.slot_13_1, R.id.slot_13_2, R.id.slot_13_3, R.id.slot_13_4, R.id.slot_13_5, R.id.slot_13_6, R.id.slot_13_7, R.id.slot_13_8, R.id.slot_13_9},
                                {R.id.slot_14_0, R.id.slot_14_1, R.id.slot_14_2, R.id.slot_14_3, R.id.slot_14_4, R.id.slot_14_5, R.id.slot_14_6, R.id.slot_14_7, R.id.slot_14_8, R.id.slot_14_9},
                                {R.id.slot_15_0, R.id.slot_15_1, R.id.slot_15_2, R.id.slot_15_3, R.id.slot_15_4, R.id.slot_15_5, R.id.slot_15_6, R.id.slot_15_7, R.id.slot_15_8, R.id.slot_15_9},
                                {R.id.slot_16_0, R.id.slot_16_1, R.id.slot_16_2, R.id.slot_16_3, R.id.slot_16_4, R.id.slot_16_5, R.id.slot_16_6, R.id.slot_16_7, R.id.slot_16_8, R.id.slot_16_9},
                                {R.id.slot_17_0, R.id.slot_17_1, R.id.slot_17_2, R.id.slot_17_3, R.id.slot_17_4, R.id.slot_17_5, R.id.slot_17_6, R.id.slot_17_7, R.id.slot_17_8, R.id.slot_17_9},
                                {R.id.slot_18_0, R.id.slot_18_1, R.id.slot_18_2, R.id.slot_18_3, R.id.slot_18_4, R.id.slot_18_5, R.id.slot_18_6, R.id.slot_18_7, R.id.slot_18_8, R.id.slot_18_9},
                                {R.id.slot_19_0, R.id.slot_19_1, R.id.slot_19_2, R.id.slot_19_3, R.id.slot_19_4, R.id.slot_19_5, R.id.slot_19_6, R.id.slot_19_7, R.id.slot_19_8, R.id.slot_19_9},
                                {R.id.slot_20_0, R.id.slot_20_1, R.id.slot_20_2, R.id.slot_20_3, R.id.slot_20_4, R.id.slot_20_5, R.id.slot_20_6, R.id.slot_20_7, R.id.slot_20_8, R.id.slot_20_9}
                        };
                        for(int i=0; i<CharacterClass.MAX_LEVEL; ++i) {
                            // Assumes levelEntries holds at least MAX_LEVEL entries and that each
                            // slots array has at least MAX_SLOT_LEVEL elements.
                            ClassLevel level = c.levelEntries.get(i);
                            for(int j=0; j<CharacterClass.MAX_SLOT_LEVEL; ++j) {
                                // A count of zero or less shows a dash. For example, a level whose
                                // slots begin {2, 0} shows "2" in its first column and "—" in its
                                // second.
                                setRegularText(rootView, slotIds[i][j], (level.slots[j] > 0) ? level.slots[j].toString() : "—"); // em-dash
                            }
                        }
                        // getNameOrNone supplies the ability text. If it returns an empty string,
                        // the Spellcasting Ability row is hidden.
                        setFormattedText(rootView, R.id.spell_ability, "Spellcasting Ability", c.spellAbility.getNameOrNone());
                    } else {
                        spellSlotsView.setVisibility(View.GONE);
                    }
                }
                // Features from every level are flattened, in levelEntries order, into one list
                // that is handed to the shared adapter.
                ArrayList<Feat> allFeatures = new ArrayList<>();
                for(ClassLevel level : c.levelEntries) {
                    allFeatures.addAll(level.features);
                }
                featureAdapter.setFeatures(allFeatures);
            } else if (sourced instanceof Feat) {
                Feat feat = (Feat) sourced;
                setSmallCapsText(rootView, R.id.name, feat.name);
                // With no prerequisite the detail line receives empty text and is hidden.
                setItalicText(rootView, R.id.detail, (!feat.prerequisite.isEmpty()) ? ("Prerequisite: " + feat.prerequisite) : "");
                setRegularText(rootView, R.id.text, feat.text);
            } else if (sourced instanceof Item) {
                Item item = (Item) sourced;
                // An item without a bitmap drops its image view.
                setImageOrHide(rootView, R.id.image, item.identity.getBitmap());
                setSmallCapsText(rootView, R.id.name, item.name);
                setItalicText(rootView, R.id.detail, item.getTypeName());
                // Weapon, armor and shield are checked in that order, and only the first match
                // adds its rows. Cost, weight and text are written for every item.
                if (item.type.isWeapon()) {
                    // DamageType.ANY adds no suffix. Any other type adds a space and its
                    // lower-cased display name after the dice text.
                    String damageType = (item.damageType != Attack.DamageType.ANY) ? (" " + item.damageType.displayName().toLowerCase()) : "";
                    // replaceSymbols resolves the dice text against AppManager.character, the
                    // app-wide character, not against the item.
                    setFormattedText(rootView, R.id.damage, "Damage", DiceExpression.replaceSymbols(item.getDamageDice(), AppManager.character) + damageType);
                    setFormattedText(rootView, R.id.weapon_property, "Property", UiUtils.capitalizeFirst(item.describePropertiesShort()));
                } else if (item.type.isArmor()) {
                    setFormattedText(rootView, R.id.ac, "Armor Class", item.getArmorClassText());
                    // Only a positive requirement shows the Strength row; otherwise it is hidden.
                    setFormattedText(rootView, R.id.strength, "Strength", item.strengthRequirement > 0 ? item.strengthRequirement.toString() : "");
                    // When stealth is false, empty text is passed and the Stealth row is hidden.
                    setFormattedText(rootView, R.id.stealth, "Stealth", item.stealth ? "Disadvantage" : "");
                } else if (item.type.isShield()) {
                    setFormattedText(rootView, R.id.ac, "Armor Class", item.getArmorClassText());
                }
                setFormattedText(rootView, R.id.value, "Cost", item.getValueText());
                setFormattedText(rootView, R.id.weight, "Weight", item.getWeightText());
                setRegularText(rootView, R.id.text, item.text);
            } else if (sourced instanceof Monster) {
                Monster monster = (Monster) sourced;
                // Monsters without a bitmap lose the image view, just as items do.
                setImageOrHide(rootView, R.id.image, monster.resources.getBitmap());
                setSmallCapsText(rootView, R.id.name, monster.name);
                setItalicText(rootView, R.id.detail, monster.getSizeTypeAlignment());
                // These rows hide when their value is empty, so stats the monster lacks drop out
                // of the block.
                setOptionalText(rootView, R.id.ac, "Armor Class", monster.getArmorClassText());
                setOptionalText(rootView, R.id.hp, "Hit Points", monster.describeHp());
                setOptionalText(rootView, R.id.speed, "Speed", monster.speed);
                // Each call wires its own tap and long-press rolls for one ability.
                setAbilityScore(rootView, R.id.ability_str, monster, Stats.Ability.STRENGTH);
                setAbilityScore(rootView, R.id.ability_dex, monster, Stats.Ability.DEXTERITY);
                setAbilityScore(rootView, R.id.ability_con, monster, Stats.Ability.CONSTITUTION);
                setAbilityScore(rootView, R.id.ability_int, monster, Stats.Ability.INTELLIGENCE);
                setAbilityScore(rootView, R.id.ability_wis, monster, Stats.Ability.WISDOM);
                setAbilityScore(rootView, R.id.ability_cha, monster, Stats.Ability.CHARISMA);
                setOptionalText(rootView, R.id.vulnerable, "Damage Vulnerabilities", monster.vulnerabilities);
                setOptionalText(rootView, R.id.resist, "Damage Resistances", monster.resistances);
                setOptionalText(rootView, R.id.immune, "Damage Immunities", monster.immunities);
                setOptionalText(rootView, R.id.conditionImmune, "Condition Immunities", monster.conditionImmunities);
                setOptionalText(rootView, R.id.senses, "Senses", monster.getSensesText());
                setOptionalText(rootView, R.id.languages, "Languages", monster.languages);
                setOptionalText(rootView, R.id.cr, "Challenge", Monster.formatChallengeRating(monster.challengeRating));
                // A section container is shown only when its list has entries. The findViewById
                // results are used directly, so the monster layout must contain each of these ids.
                rootView.findViewById(R.id.saves).setVisibility((monster.savingThrows.size() > 0) ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.skills).setVisibility((monster.skills.size() > 0) ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.traits).setVisibility((monster.traits.size() > 0) ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.actions).setVisibility((monster.actions.size() > 0) ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.reactions).setVisibility((monster.reactions.size() > 0) ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.legendary).setVisibility((monster.legendaryActions.size() > 0) ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.description).setVisibility((!monster.description.isEmpty()) ? View.VISIBLE : View.GONE);
                RecyclerView recyclerView;

                recyclerView = rootView.findViewById(R.id.saves_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // The saves list is copied into an ArrayList<Object> to suit the adapter. The
                // decoration below still reads the size from monster.savingThrows.
                recyclerView.setAdapter(new CompendiumRollAdapter(context, new ArrayList<Object>(monster.savingThrows)));
                recyclerView.setFocusable(false);
                // This guard stops repeated populateViews calls on the same layout from stacking
                // another decoration each time.
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view,
                                      RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);
                            // Rows whose parent.getChildAdapterPosition(view) value is below size minus one get
                            // compendium_roll_gap as a bottom offset. With 3 saves, values 0 and 1
                            // get the gap and value 2 does not.
                            if (parent.getChildAdapterPosition(view) < monster.savingThrows.size() - 1) {
                                outRect.bottom = Math.round(
                                        CompendiumDetailFragment2.this.getResources().getDimension(
                                                R.dimen.compendium_roll_gap));
                            }
                        }
                    });
                }

                // Skills follow the same pattern as saves: a copied list, at most one decoration,
                // and a gap below every row except the last.
                recyclerView = rootView.findViewById(R.id.skills_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumRollAdapter(context, new ArrayList<Object>(monster.skills)));
                recyclerView.setFocusable(false);
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view,
                                      RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);
                            // With 1 skill, size minus one is 0, so no row gets a gap.
                            if (parent.getChildAdapterPosition(view) < monster.skills.size() - 1) {
                                outRect.bottom = Math.round(
                                        CompendiumDetailFragment2.this.getResources().getDimension(
                                                R.dimen.compendium_roll_gap));
                            }
                        }
                    });
                }

                // The trait, action, reaction and legendary lists get no decoration, so their rows
                // have no roll gap.
                recyclerView = rootView.findViewById(R.id.traits_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumActionAdapter(context, monster.traits, true));
                recyclerView.setFocusable(false);

                recyclerView = rootView.findViewById(R.id.actions_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumActionAdapter(context, monster.actions, true));
                recyclerView.setFocusable(false);

                recyclerView = rootView.findViewById(R.id.reactions_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumActionAdapter(context, monster.reactions, true));
                recyclerView.setFocusable(false);

                recyclerView = rootView.findViewById(R.id.legendary_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumActionAdapter(context, monster.legendaryActions, true));
                recyclerView.setFocusable(false);
                // A zero environments value hides the environment section. Any other value shows
                // it with getEnvironmentsText.
                if (monster.environments.intValue() != 0) {
                    rootView.findViewById(R.id.environment).setVisibility(View.VISIBLE);
                    setRegularText(rootView, R.id.environment_text, monster.getEnvironmentsText());
                } else {
                    rootView.findViewById(R.id.environment).setVisibility(View.GONE);
                }
                // The text view is filled only when the monster has a description. Otherwise its
                // section is hidden.
                if (monster.description.isEmpty()) {
                    rootView.findViewById(R.id.description).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.description).setVisibility(View.VISIBLE);
                    setRegularText(rootView, R.id.text, monster.description);
                }
            } else if (sourced instanceof Race) {
                Race race = (Race) sourced;
                setSmallCapsText(rootView, R.id.name, race.name);
                // describeCategory picks out the ABILITY_SCORE-category modifiers from
                // race.abilities and turns them into the row text.
                setFormattedText(rootView, R.id.ability_scores, "Ability Score Increases", Modifier.describeCategory(race.abilities, Modifier.Category.ABILITY_SCORE));
                setFormattedText(rootView, R.id.size, "Size", race.size.getName());
                // The speed number gets " feet" appended, and the row is never empty.
                setFormattedText(rootView, R.id.speed, "Speed", race.speed.toString() + " feet");
                // Racial traits go through the same adapter that was attached to R.id.traits in
                // onCreateView.
                featureAdapter.setFeatures(race.traits);
            } else if (sourced instanceof Spell) {
                Spell s = (Spell) sourced;
                setSmallCapsText(rootView, R.id.name, s.name);
                setItalicText(rootView, R.id.detail, s.getLevelSchool());
                // Any empty spell field hides its row. The level-and-school line and the
                // material-aware components text come from Spell's own getters.
                setFormattedText(rootView, R.id.time, "Casting Time", s.castingTime);
                setFormattedText(rootView, R.id.range, "Range", s.range);
                setFormattedText(rootView, R.id.components, "Components", s.getComponentsWithMaterial());
                setFormattedText(rootView, R.id.duration, "Duration", s.duration);
                setRegularText(rootView, R.id.text, s.text);
            }
        }
    }
}

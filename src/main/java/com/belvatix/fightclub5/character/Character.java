/*
 * Holds one character sheet (base scores and hit points from Stats, race, background, classes,
 * feats, items, containers, trackers, notes and companion monsters) and derives the numbers shown
 * for it. Almost every derived value goes through collectModifiers and sumModifiers, which gather
 * Modifier entries from every source and sum those matching a category and target; ability
 * modifiers, saves, skills, armor class, speed and maximum HP are built on those sums. Rest
 * methods mutate hit points, hit dice, trackers and spell slots in place. After loading,
 * relinkOwners must run so nested objects point back to this character, upgrade migrates older
 * data, and toXml, toExportXml and toHtml serialize the result.
 */
package com.belvatix.fightclub5.character;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

import androidx.collection.ArraySet;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Overrides getModifier, getScore, getHpMax and toXml from Stats, so any caller holding a Stats
 * reference gets the modifier-adjusted values computed here.
 */
public class Character extends Stats {
	// Properties
	public Integer			version = 0;
	/**
	 * toXml writes the uid only when it is nonzero.
	 */
	public Integer			uid = 0;			// 0 = not assigned
	/**
	 * Set to true by updateSpellSlots and by upgrade.
	 */
	public Boolean			recalculated = false;
	public String			name = "";
	public String			keywords = "";
	public Integer			xp = 0;
	/**
	 * Serialized by ordinal, and only when it differs from STRENGTH, so STRENGTH is the value a
	 * reader must assume when the tag is absent.
	 */
	public Ability			meleeAbility = Ability.STRENGTH;
	/**
	 * A string rather than a number, and escaped when written; toXml omits it only when it is
	 * empty.
	 */
	public String			unarmed = "1";
	public Integer			inspiration = 0;
	/**
	 * Kept in 0..6 by addExhaustion and decrementExhaustion, and lowered by the rest methods;
	 * getSpeed, getHpMax and the disadvantage checks read it as a threshold.
	 */
	public Integer			exhaustion = 0;		// 1 =disadvantage on ability checks, 2=half speed,
												// 3=disadvantage on combat, 4 half max HP and half speed,
												// 5=speed 0, 6=death
	public Integer			deathSuccesses = 0;
	public Integer			deathFailures = 0;
	public Race				race = new Race();
	public Background		background = new Background();
	/**
	 * transient keeps these lists out of Java's default serialization; toXml writes each list
	 * explicitly, and relinkOwners restores the back-references their elements hold.
	 */
	public transient ArrayList<Attack>				attacks = new ArrayList<>();
	public transient ArrayList<CharacterClass> 	classes = new ArrayList<>();
	public transient ArrayList<Modifier>			modifiers = new ArrayList<>();
	public transient ArrayList<Container>			itemGroups = new ArrayList<>();
	public transient ArrayList<Item>				items = new ArrayList<>();
	public transient ArrayList<Feat>				feats = new ArrayList<>();
	public transient ArrayList<Note>   			    notes = new ArrayList<>();
	public transient ArrayList<Tracker>			    trackers = new ArrayList<>();
	public transient ArrayList<Monster> 			monsters = new ArrayList<>();
	/**
	 * Eleven entries indexed by spell level; updateSpellSlots sums index 0 from the classes
	 * instead of taking it from spellSlotTable, and slotsCurrent holds the unspent counts for the
	 * same indices.
	 */
	public Integer[]    			                slots = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public Integer[]    			                slotsCurrent = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public transient Spellcasting spellcasting = null;
	public Boolean			needsAbilityScores = false;
	public Boolean			needsHitPoints = false;
	public Float			money = 0F;

	/**
	 * Row n-1 gives the per-level slot counts for combined caster level n; column 0 is always 0
	 * and columns 1 to 9 are slot levels. For example, caster level 5 reads row 4 and gets four
	 * first, three second and two third-level slots.
	 */
	private static Integer[][] spellSlotTable = new Integer[][] {
		{ 0, 2, 0, 0, 0, 0, 0, 0, 0, 0 },		// level 1
		{ 0, 3, 0, 0, 0, 0, 0, 0, 0, 0 },		// level 2
		{ 0, 4, 2, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 4, 3, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 4, 3, 2, 0, 0, 0, 0, 0, 0 },
		{ 0, 4, 3, 3, 0, 0, 0, 0, 0, 0 },
		{ 0, 4, 3, 3, 1, 0, 0, 0, 0, 0 },
		{ 0, 4, 3, 3, 2, 0, 0, 0, 0, 0 },
		{ 0, 4, 3, 3, 3, 1, 0, 0, 0, 0 },
		{ 0, 4, 3, 3, 3, 2, 0, 0, 0, 0 },
		{ 0, 4, 3, 3, 3, 2, 1, 0, 0, 0 },
		{ 0, 4, 3, 3, 3, 2, 1, 0, 0, 0 },
		{ 0, 4, 3, 3, 3, 2, 1, 1, 0, 0 },
		{ 0, 4, 3, 3, 3, 2, 1, 1, 0, 0 },	// 14
		{ 0, 4, 3, 3, 3, 2, 1, 1, 1, 0 },	// 15
		{ 0, 4, 3, 3, 3, 2, 1, 1, 1, 0 },	// 16
		{ 0, 4, 3, 3, 3, 2, 1, 1, 1, 1 },	// 17
		{ 0, 4, 3, 3, 3, 3, 1, 1, 1, 1 },	// 18
		{ 0, 4, 3, 3, 3, 3, 2, 1, 1, 1 },	// 19
		{ 0, 4, 3, 3, 3, 3, 2, 2, 1, 1 }	// 20
	};

	/**
	 * Only activated free-standing modifiers and effects of the relevant items are returned; see
	 * collectModifiers with checkActive true.
	 */
	public ArrayList<Modifier> getActiveModifiers(CharacterClass optClass, Item optItem) {
		return collectModifiers(optClass, optItem, true);
	}

	/**
	 * True if the race grants any spells, or any class has known spells or spell slots.
	 */
	public boolean hasSpells() {
		if (race.spells.size() > 0)
			return true;
		for (CharacterClass c : classes) {
			if (c.spells.size() > 0 || c.hasSlots())
				return true;
		}
		return false;
	}

	/**
	 * Cumulative XP at which each level starts; index i is the start of level i+1, so 300 starts
	 * level 2 and 900 starts level 3.
	 */
	final int[] xpThresholds = new int[] {
		0, 300, 900, 2700, 6500, 14000, 23000, 34000, 48000, 64000,
		85000, 100000, 120000, 140000, 165000, 195000, 225000, 265000, 305000, 335000,
		405000, 467500, 530000, 610000, 690000, 790000, 890000, 1045000, 1200000, 1500000
	};
	
	public Character() {
		super();
	}
	
	/**
	 * Rebuilds every list by calling each element type's copy constructor instead of sharing the
	 * list objects, so adding or removing entries on the copy does not change the source.
	 */
	public Character(Character other) {
		super();
		resources = new Picture(other.resources);
		version = other.version;
		name = other.name;
		keywords = other.keywords;
		xp = other.xp;
		meleeAbility = other.meleeAbility;
		unarmed = other.unarmed;
		inspiration = other.inspiration;
		exhaustion = other.exhaustion;
		deathSuccesses = other.deathSuccesses;
		deathFailures = other.deathFailures;
		for (int i = 0; i < 6; i++)
			abilityScores[i] = other.abilityScores[i];
		hpMax = other.hpMax;
		hpCurrent = other.hpCurrent;
		hpTemp = other.hpTemp;
		race = new Race(other.race);
		background = new Background(other.background);
		for (Attack a : other.attacks)
			attacks.add(new Attack(a));
		for (CharacterClass c : other.classes)
			classes.add(new CharacterClass(c));
		for (Modifier m : other.modifiers)
			modifiers.add(new Modifier(m));
		for (Container c : other.itemGroups)
			itemGroups.add(new Container(c));
		for (Item i : other.items)
			items.add(new Item(i));
		for (Feat f : other.feats)
			feats.add(new Feat(f));
		for (Note t : other.notes)
			notes.add(new Note(t));
		for (Tracker t : other.trackers)
			trackers.add(new Tracker(t));
		for (Monster m : other.monsters)
			monsters.add(new Monster(m));
		// Copies only the first MAX_SLOT_LEVEL entries of both slot arrays.
		for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++) {
			slots[i] = other.slots[i];
			slotsCurrent[i] = other.slotsCurrent[i];
		}
		needsAbilityScores = other.needsAbilityScores;
		needsHitPoints = other.needsHitPoints;
		money = other.money;
 	}
	
	/**
	 * Sums the levels of all classes and never returns less than 1, so a character with no classes
	 * reports level 1.
	 */
	public Integer getLevel() {
		int level = 0;
		for (CharacterClass c : classes)
			level += c.level;
		return Math.max(level, 1);
	}
	
	/**
	 * Returns the fraction (0 to 1) of the way from the current level's XP threshold to the next
	 * one. Example: level 3 with 1500 XP gives min 900 and next 2700, so (1500-900)/(2700-900) is
	 * about 0.33.
	 */
	public Float getXpProgress() {
		int level = UiUtils.clampInt(getLevel() - 1, 0, CharacterClass.MAX_LEVEL - 1);
		// A character above level 1 with no XP recorded shows a full bar instead of a negative
		// fraction.
		if (xp == 0 && level > 0)
			return 1F;
		if (level >= CharacterClass.MAX_LEVEL - 1)
			return 1F;
		// getLevel() used as an index is the threshold of the next level, because xpThresholds is
		// zero-based.
		int nextLevel = UiUtils.clampInt(getLevel(), 0, CharacterClass.MAX_LEVEL - 1);
		int min = xpThresholds[level];
		int next = xpThresholds[nextLevel];
		return UiUtils.clampFloat(((float) (xp - min)) / (next - min), 0, 1);
	}
	
	/**
	 * Adds save modifiers aimed at this ability to the BONUS modifiers that apply to every saving
	 * throw.
	 */
	public Integer getSavingThrowBonus(Ability a) {
 		return getModifierSum(Modifier.Category.SAVING_THROW, a.ordinal()) +
 			getModifierSum(Modifier.Category.BONUS, Modifier.BonusType.SAVING_THROWS.ordinal());
	}

	/**
	 * Builds the full proficiency key set, then compares each key by value against the key made by
	 * StatKey.abilityKey or skillKey.
	 */
	public Boolean hasProficiency(int index) {
		ArraySet<Integer> ids = getProficiencyKeys();
		for (Integer id : ids) {
			if (id == index)
				return true;
		}
		return false;
	}

	public Boolean hasSkillProficiency(Skill s) {
		return hasProficiency(StatKey.skillKey(s));
	}

	public Boolean hasSaveProficiency(Ability a) {
		return hasProficiency(StatKey.abilityKey(a));
	}

	// Ability modifier including bonuses from modifiers
	@Override
	public Integer getModifier(Ability a) {
		// Standard score-to-modifier conversion plus ABILITY_MOD modifiers. Example: score 15
		// gives floor(7.5) - 5 = +2, and score 9 gives floor(4.5) - 5 = -1; the floor keeps odd
		// scores below 10 rounding down.
		return (int) Math.floor(getScore(a) / 2D) - 5 +
			getAbilityBonus(a);
	}

	/**
	 * Race name followed by the class summary, separated by a space only when both are present,
	 * for example "Elf Wizard 3/Fighter 2"; either part may be empty.
	 */
	public String getFullName() {
		String className = getClassSummary();
		StringBuilder sb = new StringBuilder();
		if (!race.name.isEmpty())
			sb.append(race.name);
		if (!className.isEmpty())
			sb.append((sb.length() > 0) ? " " : "")
				.append(className);
		return sb.toString();
	}

	/**
	 * Starts at +2 and rises by one every four levels after level 1, plus any PROFICIENCY bonus
	 * modifiers. Example: level 5 gives floor(4/4) + 2 = 3, level 17 gives 6.
	 */
	public Integer getProficiencyBonus() {
		return (int) Math.floor(((float) (getLevel() - 1)) / 4.0) +
			2 + getModifier(Modifier.BonusType.PROFICIENCY);
	}

	public Integer getModifierSum(Modifier.Category category, int target) {
		return sumModifiers(category, target, null, null);
	}

	/**
	 * Computes a combined spellcasting level: class levels are grouped by the divisor from
	 * casterLevelOf (1, 2 or 3) and each group is divided separately. excess adds prospective
	 * levels for currentClass, so a caller can ask what the level would be after more levels in
	 * that class.
	 */
	public Integer getUsableLevel(CharacterClass currentClass, Integer excess) {
		Integer [] levels = new Integer[] { 0, 0, 0 };
		// See if the current class would be applicable in a multi-level scenario
		if (currentClass != null &&
			currentClass.slotsReset != Tracker.ResetType.SHORT_REST) {
				// A divisor of 0 matches no case, so classes without slots contribute nothing.
				switch (casterLevelOf(currentClass)) {
					case 1:
						levels[0] += excess;
						break;
					case 2:
						levels[1] += excess;
						break;
					case 3:
						levels[2] += excess;
						break;
				}
		}
		// Count the classes with spell slots or sharing the current class name
		for (CharacterClass c : classes) {
			// Classes without slots count only if they share currentClass's name; classes whose
			// slots reset on a short rest are left out of the shared pool entirely.
			if (!c.hasSlots() && (currentClass == null || !c.name.equals(currentClass.name)))
				continue;
			if (c.slotsReset == Tracker.ResetType.SHORT_REST)
				continue;
			switch (casterLevelOf(c)) {
				case 1:
					levels[0] += c.level;
					break;
				case 2:
					levels[1] += c.level;
					break;
				case 3:
					levels[2] += c.level;
					break;
			}
		}

		// Integer division is applied per group. Example: 5 levels of a divisor-2 class plus 3
		// levels of a divisor-1 class gives 3 + 5/2 = 5.
		return levels[0] + levels[1] / 2 + levels[2] / 3;
	}

	/**
	 * Returns how much a class's levels are divided by when combining caster levels: 1, 2 or 3, or
	 * 0 when no level entry has slots. It uses the level where first-level slots first appear and
	 * half the level where second-level slots first appear, takes the larger, and caps it at 3.
	 * Example: first-level slots at level 2 and second-level slots at level 5 give max(2, 2) = 2.
	 */
	public static Integer casterLevelOf(CharacterClass c) {
		Integer fullCasterLevel = 0;
		Integer halfCasterLevel = 0;
		if (c != null) {
			// Prefers the class definition from the data manager with the same name, so the full
			// level table is read even when the character's own copy is partial; falls back to the
			// passed class.
			CharacterClass tc = AppManager.getDataManager().findClassByName(c.name);
			if (tc == null)
				tc = c;
			for (ClassLevel cl : tc.levelEntries) {
				if (fullCasterLevel <= 0 && cl.slots[1] > 0)
					fullCasterLevel = cl.level;
				if (halfCasterLevel <= 0 && cl.slots[2] > 0)
					halfCasterLevel = (int) Math.floor(cl.level / 2F);
				if (fullCasterLevel > 0 && halfCasterLevel > 0)
					break;
			}
		}
		// A null class leaves both values 0 and yields 0.
		return Math.min(Math.max(fullCasterLevel, halfCasterLevel), 3);
	}

	/**
	 * Returns null for levels outside 1..MAX_LEVEL, so callers must check before indexing the
	 * returned row.
	 */
	public static Integer[] spellSlotsFor(Integer level) {
		if (level <= 0 || level > CharacterClass.MAX_LEVEL)
			return null;
		return spellSlotTable[level - 1];
	}

	
	/**
	 * Exhaustion level 3 and above imposes disadvantage on attack rolls; saving throws use the
	 * same threshold regardless of ability.
	 */
	public Boolean hasDisadvantageOnAttacks() { return (exhaustion >= 3); }
	
	public Boolean hasDisadvantageOnSaves(Ability a) { return (exhaustion >= 3); }
	
	/**
	 * Stealth is at disadvantage when the worn armor is marked with stealth; every skill is at
	 * disadvantage from exhaustion level 1.
	 */
	public Boolean hasDisadvantageOnSkill(Skill s) {
		if (s == Skill.STEALTH) {
			Item armor = getArmor();
			if (armor != null && armor.stealth)
				return true;
		}
		return (exhaustion >= 1);
	}
	
	/**
	 * With checkActive false, every modifier from every source is returned. With it true,
	 * free-standing modifiers must be activated, class features are limited to optClass when one
	 * is given, and item effects come only from equipped items, plus optItem if it is an
	 * unequipped weapon. Race, background and feat modifiers are always included.
	 */
	public ArrayList<Modifier> collectModifiers(CharacterClass optClass, Item optItem, boolean checkActive) {
		ArrayList<Modifier> list = new ArrayList<>();
		for (Modifier m : modifiers) {
			if (!checkActive || m.activated)
				list.add(m);
		}
		list.addAll(race.getAllAbilities());
		list.addAll(background.allFeatures());
		for (CharacterClass c : classes) {
			if (optClass == null || optClass == c || !checkActive)
				list.addAll(c.allFeatures());
		}
		for (Feat f : feats) {
			list.addAll(f.parts);
		}
		// When optItem is given, equipped weapons other than it are skipped, so an attack roll
		// counts only the weapon being used while armor and other equipped gear still apply.
		for (Item i : items) {
			if (checkActive && i.slot.isEquipped()) {
				boolean exclude = false;
				if (i.type.isWeapon() && optItem != null && optItem != i)
					exclude = true;
				if (exclude)
					continue;
			} else if (checkActive) {
				boolean include = false;
				if (i.type.isWeapon() && optItem != null && optItem == i)
					include = true;
				if (!include)
					continue;
			}
			list.addAll(i.effects);
		}
		return list;
	}
	
	/**
	 * Sums getValue() over active modifiers whose category and target both match; target is an
	 * ordinal whose meaning depends on the category, such as an Ability or a BonusType.
	 */
	public Integer sumModifiers(Modifier.Category category, int target, CharacterClass optClass, Item optItem) {
		ArrayList<Modifier> list = getActiveModifiers(optClass, optItem);
		int sum = 0;
		for (Modifier m : list) {
			if (m.category == category && m.target == target)
				sum += m.getValue();
		}
		return sum;
	}

	/**
	 * Loose items first, then the contents of each container in list order.
	 */
	public List<Item> getAllItems() {
		ArrayList<Item> list = new ArrayList<>();
		list.addAll(items);
		for (Container g : itemGroups) {
			list.addAll(g.items);
		}
		return list;
	}

	/**
	 * Collects every picture that has an image: the character's own, then items (container
	 * contents included), monsters and note entries.
	 */
	public List<Picture> getImages() {
		ArrayList<Picture> list = new ArrayList<>();
		if (resources.hasImage())
			list.add(resources);
		for (Item i : getAllItems()) {
			if (i.identity.hasImage())
				list.add(i.identity);
		}
		for (Monster m : monsters) {
			if (m.resources.hasImage())
				list.add(m.resources);
		}
		for (Note t : notes) {
			for (Picture p : t.entries) {
				if (p.hasImage())
					list.add(p);
			}
		}
		return list;
	}

	public ArraySet<CharacterFeature> getFeatures() {
		return collectFeatures(null);
	}

	/**
	 * Gathers the special features of race traits, background features, feats and class features;
	 * the ArraySet drops duplicates, and optClass limits class features to that one class.
	 */
	public ArraySet<CharacterFeature> collectFeatures(CharacterClass optClass) {
		ArraySet<CharacterFeature> list = new ArraySet<>();
		for (Feat f : race.traits) {
			list.addAll(f.specials);
		}
		for (Feat f : background.featureGroups) {
			list.addAll(f.specials);
		}
		for (Feat f : feats) {
			list.addAll(f.specials);
		}
		for (CharacterClass c : classes) {
			if (optClass == null || optClass == c) {
				for (Feat f : c.featureGroups) {
					list.addAll(f.specials);
				}
			}
		}
		return list;
	}

	public Boolean hasFeature(CharacterFeature f) {
		for (CharacterFeature f2 : getFeatures()) {
			if (f2 == f)
				return true;
		}
		return false;
	}

	public ArraySet<Integer> getProficiencyKeys() {
		return collectProficiencyKeys(null);
	}

	/**
	 * Proficiency keys use the StatKey encoding, so saves and skills share one set; race,
	 * background, all feat groups and class proficiencies are merged, with optClass limiting the
	 * class part.
	 */
	public ArraySet<Integer> collectProficiencyKeys(CharacterClass optClass) {
		ArraySet<Integer> list = new ArraySet<>();
		list.addAll(race.proficiencies);
		list.addAll(background.proficiencies);
		for (Feat f : race.traits) {
			list.addAll(f.proficiencies);
		}
		for (Feat f : background.featureGroups) {
			list.addAll(f.proficiencies);
		}
		for (Feat f : feats) {
			list.addAll(f.proficiencies);
		}
		for (CharacterClass c : classes) {
			if (optClass == null || optClass == c) {
				list.addAll(c.proficiencies);
				for (Feat f : c.featureGroups) {
					list.addAll(f.proficiencies);
				}
			}
		}
		return list;
	}

	// Derives colors from the portrait, falling back to the theme colors
	public void updateThemeColors() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Palette palette = Palette.from(getPortrait()).generate();
				Palette.Swatch swatch = palette.getVibrantSwatch();
				float[] hsl = swatch.getHsl();
				hsl[2] -= 0.1F;
				swatch.getRgb();
				ColorUtils.HSLToColor(hsl);
				palette.getDarkVibrantSwatch().getRgb();
				return;
			} catch (Exception e) {
			}
		}
		AppManager.getContext().getResources().getColor(R.color.colorPrimary);
		AppManager.getContext().getResources().getColor(R.color.colorPrimaryDark);
		AppManager.getContext().getResources().getColor(R.color.colorAccent);
	}

	public Boolean hasMultipleClasses() {
		return isMulticlassWith(null);
	}

	/**
	 * True when the character already has two or more classes, or has exactly one class and c
	 * names a different class, meaning adding c would make a multiclass.
	 */
	public Boolean isMulticlassWith(CharacterClass c) {
		if (classes.size() > 1)
			return true;
		return classes.size() == 1 && c != null && findClassByName(c.name) == null;
	}

	/**
	 * Combined caster level of all existing classes, with no prospective levels added.
	 */
	public Integer getCasterLevel() {
		return getUsableLevel(null, 0);
	}

	/**
	 * Base capacity is 15 times the Strength score; Powerful Build counts as one size step larger.
	 * Each size ordinal above MEDIUM doubles it and each ordinal below SMALL halves it, so SMALL
	 * and MEDIUM keep the base. Example: Strength 10 one step above MEDIUM gives 150 * 2 = 300.
	 */
	public Integer getCarryCapacity() {
		float capacity = 15F * getScore(Ability.STRENGTH);
		int size = race.size.ordinal();
		if (hasFeature(CharacterFeature.POWERFUL_BUILD))
			size++;
		if (size > Size.MEDIUM.ordinal())
			capacity = capacity * (1 << (size - Size.MEDIUM.ordinal()));
		else if (size < Size.SMALL.ordinal())
			capacity = capacity / (1 << (Size.SMALL.ordinal() - size));
		return (int) capacity;
	}
	
	/**
	 * Armor replaces the base 10, a shield in the off hand adds its value, and the Dexterity
	 * modifier is capped at +2 for medium armor or dropped for heavy armor. The Defense fighting
	 * style adds 1 only while armor is worn.
	 */
	public Integer getArmorClass() {
		Item armor = getArmor();
		Item shield = getOffHandHeldItem();
		int ac = 10;
		if (armor != null)
			ac = armor.armorClass;
		if (shield != null)
			ac += shield.armorClass;
		int bonus = getModifier(Modifier.BonusType.AC);
		int dexBonus = getModifier(Ability.DEXTERITY);
		if (armor != null) {
			if (armor.type == Item.ItemType.ARMOR_MEDIUM)
				dexBonus = Math.min(dexBonus, 2);
			else if (armor.type == Item.ItemType.ARMOR_HEAVY)
				dexBonus = 0;
			if (hasFeature(CharacterFeature.FIGHTING_DEFENSE))
				bonus++;
		} else {
			// Unarmored, the larger of the UNARMORED_AC modifier total and the ability modifier
			// from the first matching Unarmored Defense feature is added. Example: Dex +3 and
			// Wisdom +2 with UNARMORED_DEFENSE_WIS gives 10 + 2 + 3 = 15.
			int unarmoredBonus = getModifier(Modifier.BonusType.UNARMORED_AC);
			int abilityBonus;
			if (hasFeature(CharacterFeature.UNARMORED_DEFENSE_STR))
				abilityBonus = getModifier(Ability.STRENGTH);
			else if (hasFeature(CharacterFeature.UNARMORED_DEFENSE_DEX))
				abilityBonus = getModifier(Ability.DEXTERITY);
			else if (hasFeature(CharacterFeature.UNARMORED_DEFENSE_CON))
				abilityBonus = getModifier(Ability.CONSTITUTION);
			else if (hasFeature(CharacterFeature.UNARMORED_DEFENSE_INT))
				abilityBonus = getModifier(Ability.INTELLIGENCE);
			else if (hasFeature(CharacterFeature.UNARMORED_DEFENSE_WIS))
				abilityBonus = getModifier(Ability.WISDOM);
			else if (hasFeature(CharacterFeature.UNARMORED_DEFENSE_CHA))
				abilityBonus = getModifier(Ability.CHARISMA);
			else
				abilityBonus = 0;
			bonus += Math.max(unarmoredBonus, abilityBonus);
		}

		return ac + bonus + dexBonus;
	}

	/**
	 * Exhaustion levels 2 to 4 halve speed with integer division (25 becomes 12), and level 5 or
	 * more sets it to 0.
	 */
	public Integer getSpeed() {
		int speed = race.speed + getModifier(Modifier.BonusType.SPEED);
		if (exhaustion < 2)
			return speed;
		else if (exhaustion < 5)
			return speed / 2;
		else
			return 0;
	}

	/**
	 * Jack of all Trades adds half the proficiency bonus, rounded down; a bonus of 3 adds 1.
	 */
	public Integer getAbilityCheckBonus(Ability a) {
		return getModifier(a) +
			(!hasFeature(CharacterFeature.JACK_OF_ALL_TRADES) ? 0 :
				(int) (getProficiencyBonus() / 2.0));
	}

	public Integer getSavingThrow(Ability a) {
		return getModifier(a) +
			getSavingThrowBonus(a) +
			(!hasSaveProficiency(a) ? 0 :
			getProficiencyBonus());
	}

	/**
	 * A proficient skill adds the full proficiency bonus; otherwise Jack of all Trades adds half
	 * of it. The two never stack.
	 */
	public Integer getSkillBonus(Skill s) {
		return getModifier(s.getAbility()) +
			getSkillModifier(s) +
			(hasSkillProficiency(s) ?
			getProficiencyBonus() :
				!hasFeature(CharacterFeature.JACK_OF_ALL_TRADES) ? 0 :
					(int) (getProficiencyBonus() / 2.0));
	}

	public Integer getInitiative() {
		return getAbilityCheckBonus(Ability.DEXTERITY) +
			getModifier(Modifier.BonusType.INITIATIVE);
	}

	public Integer getSkillModifier(Skill s) {
		return getModifierSum(Modifier.Category.SKILL, s.ordinal());
	}

	/**
	 * 10 plus the full Perception skill bonus plus any PASSIVE_WISDOM bonus modifiers.
	 */
	public Integer getPassivePerception() {
		return getSkillBonus(Skill.PERCEPTION) + 10 +
			getModifier(Modifier.BonusType.PASSIVE_WISDOM);
	}

	public Integer getModifier(Modifier.BonusType bonus) {
		return getModifierWith(bonus, null);
	}

	public Integer getAbilityBonus(Ability a) {
		return getModifierSum(Modifier.Category.ABILITY_MOD, a.ordinal());
	}
	
	/**
	 * Sums BONUS modifiers of the given type; passing optItem includes that weapon's effects and
	 * excludes other equipped weapons.
	 */
	public Integer getModifierWith(Modifier.BonusType bonus, Item optItem) {
		return sumModifiers(Modifier.Category.BONUS, bonus.ordinal(), null, optItem);
	}

	@Override
	public Integer getScore(Ability a) {
		// INVALID has no slot in abilityScores, so it uses a base of 10; ABILITY_SCORE modifiers
		// are added in either case.
		return ((a == Ability.INVALID) ? 10 : abilityScores[a.ordinal()])+
			getAbilityScoreBonus(a);
	}
	
	public Integer getAbilityScoreBonus(Ability a) {
		return getModifierSum(Modifier.Category.ABILITY_SCORE, a.ordinal());
	}
	
	/**
	 * Lists loose weapons only; items inside containers are not included.
	 */
	public String getWeaponNames() {
		StringBuilder sb = new StringBuilder();
		for (Item i : items) {
			if (i.type.isWeapon())
				sb.append((sb.length() > 0) ? ", " : "").append(i.name);
		}
		if (sb.length() > 0)
			return sb.toString();
		else
			return "Unarmed";
	}
	
	/**
	 * A one-handed item wins. The two-handed item is returned only when both the one-hand and
	 * off-hand slots are empty.
	 */
	public Item getMainHandItem() {
		Item item = getItemInSlot(Item.Slot.ONE_HAND);
		if (item == null && getItemInSlot(Item.Slot.OFF_HAND) == null)
			item = getItemInSlot(Item.Slot.TWO_HAND);
		return item;
	}

	public Item getOffHandItem() {
		return getItemInSlot(Item.Slot.OFF_HAND);
	}

	public Item getTwoHandItem() {
		return getItemInSlot(Item.Slot.TWO_HAND);
	}

	/**
	 * Returns the first loose item whose slot matches; container contents are never searched.
	 */
	public Item getItemInSlot(Item.Slot slot) {
		for (Item i : items) {
			if (i.slot == slot)
				return i;
		}
		return null;
	}

	// Shield held in the off hand
	public Item getOffHandHeldItem() {
		Item item = getItemInSlot(Item.Slot.OFF_HAND);
		return (item != null && item.type.isShield()) ? item : null;
	}

	public Item getMainHandWeapon() {
		Item item = getMainHandItem();
		return (item != null && item.type.isWeapon()) ? item : null;
	}

	// Off hand weapon for two-weapon fighting
	public Item getOffHandWeapon() {
		Item item = getItemInSlot(Item.Slot.OFF_HAND);
		return (item != null && item.type.isWeapon()) ? item : null;
	}

	/**
	 * Requires a name, a named race and background, at least one class, and, while
	 * needsAbilityScores is set, a level above 1; each check reads AppManager.character.
	 */
	public boolean canSave() {
		if (AppManager.character.name.isEmpty())
			return false;
		else if (!AppManager.character.race.hasName())
			return false;
		else if (AppManager.character.classes.size() == 0)
			return false;
		else if (!AppManager.character.background.hasName())
			return false;
		else if (AppManager.character.needsAbilityScores && (AppManager.character.getLevel() <= 1)) {
			return false;
		}
		return true;
	}

	public Item getArmor() {
		return getItemInSlot(Item.Slot.ARMOR);
	}
	
	public String getArmorNames() {
		StringBuilder sb = new StringBuilder();
		for (Item i : items) {
			if (i.type.isArmor() || i.type.isShield())
				sb.append((sb.length() > 0) ? ", " : "").append(i.name);
		}
		if (sb.length() > 0)
			return sb.toString();
		else
			return "Unarmored";
	}
	
	public String getMiscItemNames() {
		StringBuilder sb = new StringBuilder();
		for (Item i : items) {
			if (!i.type.isArmor() && !i.type.isShield() && !i.type.isWeapon())
				sb.append((sb.length() > 0) ? ", " : "").append(i.name);
		}
		if (sb.length() > 0)
			return sb.toString();
		else
			return "None";
	}

	public String getContainerNames() {
		StringBuilder sb = new StringBuilder();
		for (Container g : itemGroups) {
			sb.append((sb.length() > 0) ? ", " : "").append(g.name);
		}
		if (sb.length() > 0)
			return sb.toString();
		else
			return "None";
	}
	
	/**
	 * Class trackers come first, then the character's own trackers; the rest methods walk this
	 * list.
	 */
	public ArrayList<Tracker> getAllCounters() {
		ArrayList<Tracker> list = new ArrayList<>();
		for (CharacterClass c : classes)
			list.addAll(c.traits);
		list.addAll(trackers);
		return list;
	}
	
	public String getClassSummary() {
		StringBuilder sb = new StringBuilder();
		for (CharacterClass c : classes) {
			if (sb.length() > 0)
				sb.append("/");
			sb.append(c.name).append(" ").append(c.level);
		}
		return sb.toString();
	}
	
	/**
	 * Clears exhaustion, death saves and temporary HP, sets HP to the current maximum, restores
	 * all hit dice, fully restores monsters, resets every counter that has a reset type other than
	 * NEVER, and refills all spell slots.
	 */
	public void longRest() {
		// Remove all exhaustion levels
		exhaustion = 0;
		
		// Max the hit points
		hpCurrent = getHpMax();
		hpTemp = 0;
		
		deathSuccesses = 0;
		deathFailures = 0;
		
		// Restore all hit dice
		for (CharacterClass c : classes)
			c.currentHitDice = c.level;
		
		// Restore monster hit points and ability charges
		for (Monster m : monsters) {
			m.hpCurrent = m.hpMax;
			m.hpTemp = 0;
			for (Monster.Action a : m.getAllAbilities())
				a.chargesCurrent = a.charges;
		}

		for (Tracker t : getAllCounters()) {
			if (t.type == Tracker.TrackerType.COUNTER &&
				t.resetType != Tracker.ResetType.NEVER) {
					// The counter's start value is its formula parsed as an integer; a formula
					// that does not parse resets the counter to 0.
					t.value = UiUtils.parseIntOrDefault(t.formula, 0);
			}
		}

		resetSpellSlots();
	}

	/**
	 * Refills both the per-class slots and the character-level combined slots for the first
	 * MAX_SLOT_LEVEL entries.
	 */
	public void resetSpellSlots() {
		for (CharacterClass c : classes) {
			for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++)
				c.slotsCurrent[i] = c.slots[i];
		}
		for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++)
			slotsCurrent[i] = slots[i];
	}
	
	/**
	 * Returns the first spell marked as concentrating, searching race spells before each class's
	 * spells, or null.
	 */
	public Spell getConcentrationSpell() {
		for (Spell s : race.spells) {
			if (s.concentrating)
				return s;
		}
		for (CharacterClass c : classes) {
			for (Spell s : c.spells) {
				if (s.concentrating)
					return s;
			}
		}
		return null;
	}
	
	/**
	 * Lowers exhaustion by one instead of clearing it and restores only part of the hit dice;
	 * otherwise it does the same resets as longRest, including every non-NEVER counter and all
	 * spell slots.
	 */
	public void shortRest() {
		// Reduce the exhaustion level
		if (exhaustion > 0)
			exhaustion--;
		
		// Max the hit points
		hpCurrent = getHpMax();
		hpTemp = 0;
		
		deathSuccesses = 0;
		deathFailures = 0;
		
		// Restores half the total level, at least 1, spread over classes in list order. Example:
		// level 6 restores 3; a class at 1 of 4 dice takes all 3 and later classes get none.
		int hitDiceRestore = Math.max(getLevel() / 2, 1);
		for (CharacterClass c : classes) {
			if (hitDiceRestore <= 0)
				continue;
			int diff = c.level - c.currentHitDice;
			if (diff > 0) {
				int restore = Math.min(diff, hitDiceRestore);
				hitDiceRestore -= restore;
				c.currentHitDice += restore;
			}
		}
		
		// Restore monster hit points and ability charges
		for (Monster m : monsters) {
			m.hpCurrent = m.hpMax;
			m.hpTemp = 0;
			for (Monster.Action a : m.getAllAbilities())
				a.chargesCurrent = a.charges;
		}

		for (Tracker t : getAllCounters()) {
			if (t.type == Tracker.TrackerType.COUNTER &&
				t.resetType != Tracker.ResetType.NEVER) {
				t.value = UiUtils.parseIntOrDefault(t.formula, 0);
			}
		}

		resetSpellSlots();
	}
	
	/**
	 * Refills only short-rest class slots and counters whose reset type is SHORT_REST, and
	 * recharges monster actions that recharge on dice or on a short rest. Hit points, exhaustion
	 * and the combined slots are left unchanged.
	 */
	public void applyShortRestResets() {
		for (CharacterClass c : classes) {
			for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++) {
				if (c.slotsReset == Tracker.ResetType.SHORT_REST)
					c.slotsCurrent[i] = c.slots[i];
			}
		}

		// Reset counters that recharge on a short rest
		for (Tracker t : getAllCounters()) {
			if (t.type == Tracker.TrackerType.COUNTER &&
				t.resetType == Tracker.ResetType.SHORT_REST) {
					t.value = UiUtils.parseIntOrDefault(t.formula, 0);
			}
		}

		// Reset monster abilities that short rest
		for (Monster m : monsters) {
			for (Monster.Action a : m.getAllAbilities()) {
				if (a.recharge.isDiceRecharge() || a.recharge == Monster.Recharge.SHORT_REST)
					a.chargesCurrent = a.charges;
			}
		}
	}

	public void restoreHitDice() {
		for (CharacterClass c : classes)
			c.currentHitDice = c.level;
	}
	
	/**
	 * Remaining hit dice per die type, indexed by HitDie ordinal; getHitDiceByType returns totals
	 * instead.
	 */
	public Integer[] getHitDiceTotals() {
		// Add up the remaining hit dice per type
		Integer[] hitDice = new Integer[CharacterClass.HitDie.count()];
		for (int i = 0; i < CharacterClass.HitDie.count(); i++)
			hitDice[i] = 0;
		for (CharacterClass c : classes)
			hitDice[c.hitDie.ordinal()] += c.currentHitDice;
		return hitDice;
	}

	/**
	 * With two or more classes, the combined slots come from spellSlotTable at the shared caster
	 * level, and spent slots carry over as a per-level sum across classes. With one class its
	 * arrays are copied directly. With no classes, or a caster level outside the table, the slot
	 * arrays are left unchanged.
	 */
	public void updateSpellSlots() {
		if (classes.size() > 1) {
			Integer casterLevel = getCasterLevel();
			if (casterLevel > 0 && casterLevel <= CharacterClass.MAX_LEVEL) {
				// Slots already spent per level across all classes
				Integer[] used = new Integer[CharacterClass.MAX_SLOT_LEVEL];
				Arrays.fill(used, 0);
				slots[0] = 0;
				for (CharacterClass c : classes) {
					for (int i = 1; i < CharacterClass.MAX_SLOT_LEVEL; i++)
						used[i] += c.slots[i] - c.slotsCurrent[i];
					// Index 0 is summed from the classes, since the table's column 0 is always 0.
					slots[0] += c.slots[0];
				}
				for (int i = 1; i < CharacterClass.MAX_SLOT_LEVEL; i++) {
					slots[i] = spellSlotTable[casterLevel - 1][i];
					// Clamped at 0 in case more slots were spent than the combined table now
					// provides.
					slotsCurrent[i] = Math.max(slots[i] - used[i], 0);
				}
			}
		} else if (classes.size() > 0) {
			CharacterClass c = classes.get(0);
			for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++) {
				slots[i] = c.slots[i];
				slotsCurrent[i] = c.slotsCurrent[i];
			}
		}
		recalculated = true;
	}

	/**
	 * Migrates data saved below version 37 in place and stamps it as 37; later versions are left
	 * untouched.
	 */
	public void upgrade() {
		if (version < 37) {
			if (version == 0) {
				// Older files stored the alignment as an index
				if (background != null && background.alignment.length() == 1) {
					String alignment;
					switch (UiUtils.parseIntOrDefault(background.alignment, -1)) {
						case 0:
							alignment = "Lawful good";
							break;
						case 1:
							alignment = "Neutral good";
							break;
						case 2:
							alignment = "Chaotic good";
							break;
						case 3:
							alignment = "Lawful neutral";
							break;
						case 4:
							alignment = "Neutral";
							break;
						case 5:
							alignment = "Chaotic neutral";
							break;
						case 6:
							alignment = "Lawful evil";
							break;
						case 7:
							alignment = "Neutral evil";
							break;
						case 8:
							alignment = "Chaotic evil";
							break;
						default:
							alignment = "";
							break;
					}
					background.alignment = alignment;
				}
			}
			if (version < 37) {
				// Every class gets a slot reset type from its name: "warlock", in any letter case,
				// resets on a short rest and all others on a long rest. This decides which classes
				// getUsableLevel leaves out of the combined pool.
				for (CharacterClass c : classes)
					c.slotsReset = c.name.toLowerCase().equals("warlock") ? Tracker.ResetType.SHORT_REST : Tracker.ResetType.LONG_REST;
			}
			// Data older than 36 also gets its combined slots recomputed.
			if (version < 36)
				updateSpellSlots();
			recalculated = true;
			version = 37;
		}
	}

	public String getHitDiceText() {
		return formatHitDice(false);
	}

	/**
	 * Walks die types from the highest ordinal down and joins the count with dieName() for each
	 * type with levels, using " + " or, in compact form, "+".
	 */
	public String formatHitDice(boolean compact) {
		StringBuilder sb = new StringBuilder();
		Integer[] hitDice = getHitDiceByType();
		for (int i = CharacterClass.HitDie.count() - 1; i >= 0; i--) {
			if (hitDice[i] > 0) {
				CharacterClass.HitDie dice = CharacterClass.HitDie.fromIndex(i);
				sb.append((sb.length() > 0) ? compact ? "+" : " + " : "").append(hitDice[i] + dice.dieName());
			}
		}
		return sb.toString();
	}

	/**
	 * Counts class levels per die type (total dice, not remaining), indexed by HitDie ordinal.
	 */
	public Integer[] getHitDiceByType() {
		// Add up the hit dice per type
		Integer[] hitDice = new Integer[CharacterClass.HitDie.count()];
		for (int i = 0; i < CharacterClass.HitDie.count(); i++)
			hitDice[i] = 0;
		for (CharacterClass c : classes)
			hitDice[c.hitDie.ordinal()] += c.level;
		return hitDice;
	}

	public String getMoneyText() {
		return Item.formatCoins(money);
	}
	
	/**
	 * Adds one level and stops at 6. Reaching 6 sets current HP to minus twice the halved maximum;
	 * for example a base maximum of 40 gives -40.
	 */
	public void addExhaustion() {
		if (exhaustion >= 6)
			return;
		exhaustion++;
		if (exhaustion == 6) {
			hpCurrent = -2 * getHpMax();
		}
		
		// Some exhaustion adjustments may reduce total HP, so enforce max
		if (hpCurrent > getHpMax())
			hpCurrent = getHpMax();
	}

	public String getExhaustionText() {
		switch (exhaustion) {
			case 0:
				break;
			case 1:
				return "Disadvantage on ability checks";
			case 2:
				return "Disadvantage on ability checks. Speed halved";
			case 3:
				return "Disadvantage on ability checks, attack rolls and saving throws. Speed halved";
			case 4:
				return "Disadvantage on ability checks, attack rolls and saving throws. HP maximum and speed halved";
			case 5:
				return "Disadvantage on ability checks, attack rolls and saving throws. HP maximum halved. Speed reduced to 0";
			case 6:
				return "Death";
		}
		return "";
	}
	
	/**
	 * Never goes below 0.
	 */
	public void decrementExhaustion() {
		if (exhaustion <= 0)
			return;
		exhaustion--;
	}
	
	/**
	 * Loose items always count. Containers count only when carried: their own weight, plus their
	 * contents unless marked ignored. The float total is rounded to the nearest whole unit.
	 */
	public Integer getTotalWeight() {
		float weight = 0;
		for (Item i : items) {
			weight += i.getTotalWeight();
		}
		for (Container g : itemGroups) {
			if (!g.carried)
				continue;
			weight += g.weight;
			if (!g.ignored) {
				for (Item i : g.items)
					weight += i.getTotalWeight();
			}
		}
		return Math.round(weight);
	}
	
	/**
	 * Each lookup returns the first element whose hashCode equals the given value, or null; this
	 * one searches loose items and container contents.
	 */
	public Item findItemByHash(int hash) {
		for (Item i : getAllItems()) {
			if (i.hashCode() == hash)
				return i;
		}
		return null;
	}
	
	public Container findContainerByHash(int hash) {
		for (Container c : itemGroups) {
			if (c.hashCode() == hash)
				return c;
		}
		return null;
	}
	
	public CharacterClass findClassByHash(int hash) {
		for (CharacterClass c : classes) {
			if (c.hashCode() == hash)
				return c;
		}
		return null;
	}
	
	public CharacterClass findClassByName(String name) {
		for (CharacterClass c : classes) {
			if (c.name.equals(name))
				return c;
		}
		return null;
	}

	public Monster findMonsterByHash(int hash) {
		for (Monster m : monsters) {
			if (m.hashCode() == hash)
				return m;
		}
		return null;
	}
	
	/**
	 * Searches feats, then race traits, then background features, then each class's features, and
	 * returns the first match.
	 */
	public Feat findFeatureByHash(int hash) {
		for (Feat f : feats) {
			if (f.hashCode() == hash)
				return f;
		}
		for (Feat f : race.traits) {
			if (f.hashCode() == hash)
				return f;
		}
		for (Feat f : background.featureGroups) {
			if (f.hashCode() == hash)
				return f;
		}
		for (CharacterClass c : classes) {
			for (Feat f : c.featureGroups) {
				if (f.hashCode() == hash)
					return f;
			}
		}
		return null;
	}
	
	public Spell findKnownSpellByHash(int hash) {
		for (Spell s : race.spells) {
			if (s.hashCode() == hash)
				return s;
		}
		for (CharacterClass c : classes) {
			for (Spell s : c.spells) {
				if (s.hashCode() == hash)
					return s;
			}
		}
		return null;
	}
	
	public Note findNoteByHash(int hash) {
		for (Note t : notes) {
			if (t.hashCode() == hash)
				return t;
		}
		return null;
	}
	
	/**
	 * Clears isNew on every picture that getImages can return, except the character's own picture.
	 */
	public void clearUsedFlags() {
		// Iterate all items including those in containers and current tracker list items
		for (Item i : getAllItems())
			i.identity.isNew = false;
		for (Monster m : monsters)
			m.resources.isNew = false;
		for (Note t : notes)
			for (Picture p : t.entries)
				p.isNew = false;
	}

	@Override
	public Integer getHpMax() {
		// Adds HP bonus modifiers to the base maximum, then halves the total with integer division
		// from exhaustion level 4.
		int hp = hpMax + getModifier(Modifier.BonusType.HP);
		if (exhaustion >= 4)
			hp /= 2;
		return hp;
	}

	/**
	 * Returns the cached bitmap when present; otherwise, if the picture has a positive id, it
	 * loads a copy scaled to the screen width, or half of it on tablets. Otherwise it returns
	 * null.
	 */
	public Bitmap getPortrait() {
		Picture picture = this.resources;
		Bitmap bitmap = picture.bitmap;
		if (bitmap == null && picture.id > 0) {
			DisplayMetrics metrics = AppManager.getContext().getResources().getDisplayMetrics();
			boolean tablet = AppManager.isTablet();
			int width = tablet ? metrics.widthPixels / 2 : metrics.widthPixels;
			bitmap = this.resources.loadScaled(width, 0);
		}
		return bitmap;
	}

	public String getBaseScoresText() {
		return "Str " + abilityScores[0].toString() + ", Dex " + abilityScores[1].toString() +
			", Con " + abilityScores[2].toString() + ", Int " + abilityScores[3].toString() +
			", Wis " + abilityScores[4].toString() + ", Cha " + abilityScores[5].toString();
	}

	/**
	 * Builds a standalone XML export of the sheet: derived stats, proficient saves and skills, the
	 * first race trait whose name mentions languages, weapon and custom attacks, one caster's
	 * slots and spells, and an optional base64 portrait. The npc flag only changes the wrapping
	 * element.
	 */
	public String toExportXml(Boolean npc) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<characters version=\"5\">\n");
		sb.append(npc ? "\t<npc>\n" : "\t<pc>\n");
		sb.append("\t\t<label>").append(UiUtils.escapeHtml(name)).append("</label>\n");
		sb.append("\t\t<name>").append(UiUtils.escapeHtml(getFullName())).append("</name>\n");
		sb.append("\t\t<level>").append(getLevel().toString()).append("</level>\n");
		sb.append("\t\t<size>").append(race.size.getShortCode()).append("</size>\n");
		if (getArmor() != null)
			sb.append("\t\t<ac>").append(getArmorClass().toString()).append(" (")
				.append(UiUtils.escapeHtml(getArmor().name)).append(")</ac>\n");
		else
			sb.append("\t\t<ac>").append(getArmorClass().toString()).append("</ac>\n");
		sb.append("\t\t<hp>").append(hpCurrent.toString()).append("/").append(getHpMax().toString())
			.append(" (").append(formatHitDice(true)).append(")</hp>\n");
		sb.append("\t\t<speed>").append(getSpeed()).append(" ft.</speed>\n");
		sb.append("\t\t<init>").append(getInitiative()).append("</init>\n");
		sb.append("\t\t<str>").append(getScore(Ability.STRENGTH)).append("</str><dex>").append(getScore(Ability.DEXTERITY))
			.append("</dex><con>").append(getScore(Ability.CONSTITUTION)).append("</con><int>").append(getScore(Ability.INTELLIGENCE))
			.append("</int><wis>").append(getScore(Ability.WISDOM)).append("</wis><cha>").append(getScore(Ability.CHARISMA))
			.append("</cha>\n");
		for (Ability a : Ability.values()) {
			if (hasSaveProficiency(a))
				sb.append("\t\t<save>").append(a.getNameOrNone()).append(" ")
					.append(UiUtils.signedString(getSavingThrow(a))).append("</save>\n");
		}
		for (Skill s : Skill.values()) {
			if (hasSkillProficiency(s))
				sb.append("\t\t<skill>").append(s.getDisplayName()).append(" ")
					.append(UiUtils.signedString(getSkillBonus(s))).append("</skill>\n");
		}
		sb.append("\t\t<passive>").append(getPassivePerception()).append("</passive>\n");
		for (Feat f : race.traits) {
			if (f.name.toLowerCase().contains("language")) {
				sb.append("\t\t<languages>").append(UiUtils.escapeHtml(f.text)).append("</languages>\n");
				break;
			}
		}
		for (Item i : items) {
			if (!i.type.isWeapon())
				continue;
			// A weapon that is both melee and ranged is exported as one action using the melee
			// bonus and damage.
			if (i.isMeleeWeapon() && i.isRangedWeapon()) {
				sb.append("\t\t<action><name>").append(UiUtils.escapeHtml(i.name)).append("</name>\n");
				sb.append("\t\t\t<text>Melee or Ranged Weapon Attack: ").append(UiUtils.signedString(i.getAttackBonus()))
					.append(" to hit, reach 5 ft. or range ").append(i.getRangeText())
					.append(" ft., one target. Hit: ").append(i.describeMeleeDamage()).append(" damage.</text>\n");
				sb.append("\t\t\t<attack>|").append(UiUtils.signedString(i.getAttackBonus())).append("|")
					.append(i.getMeleeDamage()).append("</attack>\n");
			} else if (i.isMeleeWeapon()) {
				sb.append("\t\t<action><name>").append(UiUtils.escapeHtml(i.name)).append("</name>\n");
				sb.append("\t\t\t<text>Melee Weapon Attack: ").append(UiUtils.signedString(i.getAttackBonus()))
					.append(" to hit, reach ").append(i.getReach() > 5 ? i.getReach().toString() : "5")
					.append(" ft., one target. Hit: ").append(i.describeMeleeDamage()).append(" damage.</text>\n");
				sb.append("\t\t\t<attack>|").append(UiUtils.signedString(i.getAttackBonus())).append("|")
					.append(i.getMeleeDamage()).append("</attack>\n");
			} else if (i.isRangedWeapon()) {
				sb.append("\t\t<action><name>").append(UiUtils.escapeHtml(i.name)).append("</name>\n");
				sb.append("\t\t\t<text>Ranged Weapon Attack: ").append(UiUtils.signedString(i.getRangedAttackBonus()))
					.append(" to hit, range ").append(i.getRangeText())
					.append(" ft., one target. Hit: ").append(i.describeRangedDamage()).append(" damage.</text>\n");
				sb.append("\t\t\t<attack>|").append(UiUtils.signedString(i.getRangedAttackBonus())).append("|")
					.append(i.getRangedDamage()).append("</attack>\n");
			} else {
				continue;
			}
			sb.append("\t\t</action>\n");
		}
		for (Attack a : attacks) {
			sb.append("\t\t<action><name>").append(UiUtils.escapeHtml(a.name)).append("</name>\n");
			sb.append("\t\t\t<text>Attack: ").append(UiUtils.signedString(a.hitBonus())).append(" to hit. Hit: ")
				.append(DiceExpression.toDisplay(a.damageFormula())).append(" damage.</text>\n");
			sb.append("\t\t\t<attack>Attack|").append(UiUtils.signedString(a.hitBonus())).append("|")
				.append(a.damageFormula()).append("</attack>\n");
			sb.append("\t\t</action>\n");
		}
		// Export the slots and spells of the class with the most spells
		CharacterClass caster = null;
		// The class with the most spells wins; on a tie the earlier class is kept because the
		// comparison is strict.
		for (CharacterClass c : classes) {
			if (c.spells.size() > 0 && (caster == null || caster.spells.size() < c.spells.size()))
				caster = c;
		}
		if (caster != null) {
			StringBuilder slotList = new StringBuilder();
			StringBuilder spellList = new StringBuilder();
			// Slot counts for levels 1 up to MAX_SLOT_LEVEL-1 are comma-separated; index 0 is
			// skipped.
			for (int i = 1; i < CharacterClass.MAX_SLOT_LEVEL; i++) {
				if (slotList.length() > 0)
					slotList.append(",");
				slotList.append(caster.slots[i]);
			}
			for (Spell s : caster.spells) {
				if (spellList.length() > 0)
					spellList.append(",");
				spellList.append(UiUtils.escapeHtml(s.name));
			}
			sb.append("<slots>").append(slotList.toString()).append("</slots>");
			sb.append("<spells>").append(spellList.toString()).append("</spells>");
		}
		Bitmap bitmap = getPortrait();
		if (bitmap != null)
			sb.append("\t\t<portrait>").append(Picture.encodeBase64(bitmap)).append("</portrait>");
		return sb.append(npc ? "\t</npc>\n" : "\t</pc>\n").append("</characters>\n").toString();
	}


	/**
	 * Builds a readable HTML summary with derived stats, proficient saves and skills, loose
	 * equipment, attacks, and the trait text from race, classes, background and feats.
	 */
	public String toHtml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<b>").append(name).append("</b><br>");
		sb.append(getFullName());
		if (!background.name.isEmpty())
			sb.append(" (" + background.name + ")");
		sb.append("<br><br>");
		sb.append("<b>Armor Class</b> ").append(getArmorClass().toString()).append("<br>");
		sb.append("<b>Hit Points</b> ").append(getHpCurrent().toString()).append("/").append(getHpMax().toString()).append("<br>");
		sb.append("<b>Intiative</b> ").append(UiUtils.signedString(getInitiative())).append("<br>");
		sb.append("<b>Speed</b> ").append(getSpeed().toString()).append(" ft.<br>");
		sb.append("<br>");
		sb.append("<b>Abilities</b> Str ").append(getScore(Ability.STRENGTH).toString());
		sb.append(", Dex ").append(getScore(Ability.DEXTERITY).toString());
		sb.append(", Con ").append(getScore(Ability.CONSTITUTION).toString());
		sb.append(", Int ").append(getScore(Ability.INTELLIGENCE).toString());
		sb.append(", Wis ").append(getScore(Ability.WISDOM).toString());
		sb.append(", Cha ").append(getScore(Ability.CHARISMA).toString()).append(" <br>");
		sb.append("<br>");
		sb.append("<b>Saving Throws</b> ");
		int count = 0;
		for (Ability a : Ability.all()) {
			if (hasSaveProficiency(a)) {
				sb.append((count++ > 0) ? ", " : "");
				sb.append(a.getNameOrNone()).append(" ").append(UiUtils.signedString(getSavingThrow(a)));
			}
		}
		sb.append("<br>");
		count = 0;
		for (Skill s : Skill.values()) {
			if (hasSkillProficiency(s)) {
				sb.append((count++ > 0) ? ", " : "");
				sb.append(s.getDisplayName()).append(" ").append(UiUtils.signedString(getSkillBonus(s)));
			}
		}
		sb.append("<br>");
		sb.append("<b>Senses</b> passive Perception ").append(getPassivePerception().toString()).append("<br>");
		sb.append("<br>");
		sb.append("<b>Equipment</b> ");
		count = 0;
		for (Item i : items) {
			sb.append((count++ > 0) ? ", " : "");
			if (i.quantity > 1)
				sb.append(i.quantity.toString()).append(" ");
			sb.append(i.name);
		}
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<b>Attacks</b><br>");

		// A weapon that is both melee and ranged produces two attack lines.
		for (Item i : items) {
			if (i.isMeleeWeapon())
				sb.append(i.name).append(": ").append(i.describeMeleeAttack()).append("<br>");
			if (i.isRangedWeapon())
				sb.append(i.name).append(": ").append(i.describeRangedAttack()).append(", range ").append(i.getRangeText()).append(" ft.<br>");
		}
		for (Attack a : attacks) {
			sb.append(a.name).append(": ").append(a.rollDescription()).append("<br>");
		}
		sb.append("<br>");
		if (race.traits.size() > 0) {
			sb.append("<b>Racial Traits</b><br>");
			for (Feat f : race.traits) {
				sb.append("<b>").append(f.name).append(".</b> ").append(f.text).append("<br>");
			}
			sb.append("<br>");
		}
		for (CharacterClass c : classes) {
			if (c.featureGroups.size() > 0) {
				sb.append("<b>").append(c.name).append(" Features</b><br>");
				for (Feat f : c.featureGroups) {
					sb.append("<b>").append(f.name).append(".</b> ").append(f.text).append("<br>");
				}
				sb.append("<br>");				
			}
		}
		if (background.featureGroups.size() > 0) {
			sb.append("<b>Background Traits</b><br>");
			for (Feat f : background.featureGroups) {
				sb.append("<b>").append(f.name).append(".</b> ").append(f.text).append("<br>");
			}
			sb.append("<br>");				
		}

		if (feats.size() > 0) {
			sb.append("<b>Feats</b><br>");
			for (Feat f : feats) {
				sb.append("<b>").append(f.name).append(".</b> ").append(f.text).append("<br>");
			}
			sb.append("<br>");				
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "CHARACTER " + name;
	}
	
	@Override
	public String toXml() throws Exception {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<character>");
			// Update version to current and output
			version = 37;
			// The version is stamped as current before writing, so the saved data is always read
			// as the newest format.
			sb.append("<version>").append(version.toString()).append("</version>");
			if (uid != 0)
				sb.append("<uid>").append(uid.toString()).append("</uid>");
			if (name.length() > 0)
				sb.append("<name>").append(UiUtils.escapeHtml(name)).append("</name>");
			if (keywords.length() > 0)
				sb.append("<keywords>").append(UiUtils.escapeHtml(keywords)).append("</keywords>");
			sb.append(super.toXml());
			if (xp != 0)
				sb.append("<xp>").append(xp.toString()).append("</xp>");
			if (meleeAbility != Ability.STRENGTH)
				sb.append("<meleeAbility>").append(meleeAbility.ordinal()).append("</meleeAbility>");
			if (unarmed.length() > 0)
				sb.append("<unarmed>").append(UiUtils.escapeHtml(unarmed)).append("</unarmed>");
			if (inspiration != 0)
				sb.append("<inspiration>").append(inspiration.toString()).append("</inspiration>");
			if (exhaustion > 0)
				sb.append("<exhaustion>").append(exhaustion.toString()).append("</exhaustion>");
			if (deathSuccesses != 0)
				sb.append("<deathSuccesses>").append(deathSuccesses.toString()).append("</deathSuccesses>");
			if (deathFailures != 0)
				sb.append("<deathFailures>").append(deathFailures.toString()).append("</deathFailures>");
			sb.append(race.toXml());
			sb.append(background.toXml());
			for (Attack o : attacks)
				sb.append(o.toXml());
			for (CharacterClass o : classes)
				sb.append(o.toXml());
			for (Container o : itemGroups)
				sb.append(o.toXml());
			for (Feat o: feats)
				sb.append(o.toXml());
			for (Item o : items)
				sb.append(o.toXml());
			for (Modifier o: modifiers)
				sb.append(o.toXml());
			for (Note o: notes)
				sb.append(o.toXml());
			for (Tracker o: trackers)
				sb.append(o.toXml());
			for (Monster o: monsters)
				sb.append(o.toXml());
			// Every slot value is followed by a comma, including the last one.
			sb.append("<slots>");
			for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++)
				sb.append(slots[i] + ",");
			sb.append("</slots>");
			sb.append("<slotsCurrent>");
			for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++)
				sb.append(slotsCurrent[i] + ",");
			sb.append("</slotsCurrent>");
			if (needsAbilityScores)
				sb.append("<needsAbilityScores>1</needsAbilityScores>");
			if (needsHitPoints)
				sb.append("<needsHitPoints>1</needsHitPoints>");
			if (money > 0)
				sb.append("<money>").append(money.toString()).append("</money>");
			sb.append("</character>\n");
			return sb.toString();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw new OutOfMemoryError();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception();
		}
	}

	/**
	 * Sets the back-references that the transient lists need after loading or copying: owning
	 * character for feats and trackers, caster for classes, creature and container for items,
	 * location for containers, and monster links for actions and their attacks.
	 */
	public void relinkOwners() {
		// Set ownership for various lists
		for (Feat o : feats)
			o.character = this;
		for (Feat o : race.traits)
			o.character = this;
		for (Feat o : background.featureGroups)
			o.character = this;
		for (CharacterClass c : classes) {
			c.caster = this;
			for (Feat o : c.featureGroups)
				o.character = this;
			for (Tracker t : c.traits)
				t.character = this;
		}
		for (Item i : items) {
			i.creature = this;
			// A null container marks an item as loose rather than held in a container.
			i.container = null;
		}
		for (Container c : itemGroups) {
			c.location = this;
			for (Item i : c.items) {
				i.creature = this;
				i.container = c;
			}
		}
		for (Monster m : monsters) {
			for (Monster.Action a : m.getAllAbilities()) {
				a.monster = m;
				for (Attack atk : a.components)
					atk.ability = m;
			}
		}

		// checkActive is false so every modifier, including inactive ones and those on unequipped
		// items, gets this character as its value source.
		ArrayList<Modifier> modifiers = collectModifiers(null, null, false);
		for (Modifier mod : modifiers) {
			mod.valueSource = this;
		}
		for (Tracker t : trackers)
			t.character = this;
	}

	public String getFeatNames() {
		StringBuilder sb = new StringBuilder();
		for (Feat f : feats) {
			sb.append((sb.length() > 0) ? ", " : "").append(f.name);
		}
		return sb.toString();
}

	/**
	 * Order is armor, main-hand weapon, off-hand weapon, shield, then money; "No Equipment"
	 * appears only when none of these exists.
	 */
	public String getEquipmentSummary() {
		StringBuilder sb = new StringBuilder();
		if (items.size() > 0) {
			Item armor = getArmor();
			Item shield = getOffHandHeldItem();
			Item mainHand = getMainHandWeapon();
			Item offHand = getOffHandWeapon();
			if (armor != null)
				sb.append((sb.length() > 0) ? ", " : "").append(armor.name);
			if (mainHand != null)
				sb.append((sb.length() > 0) ? ", " : "").append(mainHand.name);
			if (offHand != null)
				sb.append((sb.length() > 0) ? ", " : "").append(offHand.name);
			if (shield != null)
				sb.append((sb.length() > 0) ? ", " : "").append(shield.name);
		}
		if (money > 0)
			sb.append((sb.length() > 0) ? ", " : "").append(getMoneyText());
		if (sb.length() == 0)
			sb.append("No Equipment");
		return sb.toString();
	}

	/**
	 * The ordinal order matters: displayNames is indexed by ordinal and fromIndex maps stored
	 * indexes back, so new values must be appended and displayNames kept in step. getSortedNames
	 * and getSortedValues are parallel arrays in display order.
	 */
	public static enum CharacterFeature {
		FIGHTING_ARCHERY,
		FIGHTING_DEFENSE,
		FIGHTING_DUELING,
		JACK_OF_ALL_TRADES,
		UNARMORED_DEFENSE_STR,
		UNARMORED_DEFENSE_DEX,
		UNARMORED_DEFENSE_CON,
		UNARMORED_DEFENSE_INT,
		UNARMORED_DEFENSE_WIS,
		UNARMORED_DEFENSE_CHA,
		POWERFUL_BUILD,
		FIGHTING_TWO_WEAPON;

		public static int featureCount() {
			return values().length;
		}

		public static String[] getSortedNames() {
			return new String[] {
				"Fighting Style: Archery",
				"Fighting Style: Defense",
				"Fighting Style: Dueling",
				"Fighting Style: Two-Weapon Fighting",
				"Jack of all Trades",
				"Powerful Build",
				"Unarmored Defense: Strength",
				"Unarmored Defense: Dexterity",
				"Unarmored Defense: Constitution",
				"Unarmored Defense: Intelligence",
				"Unarmored Defense: Wisdom",
				"Unarmored Defense: Charisma"
			};
		}

		public static CharacterFeature[] getSortedValues() {
			return new CharacterFeature[] {
				CharacterFeature.FIGHTING_ARCHERY,
				CharacterFeature.FIGHTING_DEFENSE,
				CharacterFeature.FIGHTING_DUELING,
				CharacterFeature.FIGHTING_TWO_WEAPON,
				CharacterFeature.JACK_OF_ALL_TRADES,
				CharacterFeature.POWERFUL_BUILD,
				CharacterFeature.UNARMORED_DEFENSE_STR,
				CharacterFeature.UNARMORED_DEFENSE_DEX,
				CharacterFeature.UNARMORED_DEFENSE_CON,
				CharacterFeature.UNARMORED_DEFENSE_INT,
				CharacterFeature.UNARMORED_DEFENSE_WIS,
				CharacterFeature.UNARMORED_DEFENSE_CHA
			};
		}

		/**
		 * Sorts a copy of the set by display name before joining with commas, so output order does
		 * not depend on set order.
		 */
		public static String joinNames(ArraySet<CharacterFeature> set) {
			StringBuilder sb = new StringBuilder();
			List<CharacterFeature> list = UiUtils.sortedCopy(set, new Comparator<CharacterFeature>() {
				@Override
				public int compare(CharacterFeature o1, CharacterFeature o2) {
					return o1.getDisplayName().compareTo(o2.getDisplayName());
				}
			});
			for (CharacterFeature f : list)
				sb.append((sb.length() > 0) ? ", " : "").append(f.getDisplayName());
			return sb.toString();
		}

		/**
		 * Out-of-range indexes are clamped to the first or last value instead of throwing.
		 */
		public static CharacterFeature fromIndex(int index) {
			return values()[UiUtils.clampInt(index, 0, featureCount() - 1)];
		}

		/**
		 * Maps a position in the sorted display list back to a value, with the same clamping as
		 * fromIndex.
		 */
		public static CharacterFeature fromSortedIndex(int index) {
			return getSortedValues()[UiUtils.clampInt(index, 0, featureCount() - 1)];
		}

		public int getSortedIndex() {
			CharacterFeature [] list = getSortedValues();
			for (int i = 0; i < list.length; i++) {
				if (this == list[i])
					return i;
			}
			return -1;
		}

		public String getDisplayName() { return displayNames[this.ordinal()]; }
		static final String [] displayNames = new String[] {
			"Fighting Style: Archery",
			"Fighting Style: Defense",
			"Fighting Style: Dueling",
			"Jack of all Trades",
			"Unarmored Defense: Strength",
			"Unarmored Defense: Dexterity",
			"Unarmored Defense: Constitution",
			"Unarmored Defense: Intelligence",
			"Unarmored Defense: Wisdom",
			"Unarmored Defense: Charisma",
			"Powerful Build",
			"Fighting Style: Two-Weapon Fighting"
		};
	}

	/**
	 * Encodes save and skill proficiencies as integers in one key space: a save key is the Ability
	 * ordinal plus 0, and a skill key is the Skill ordinal plus 100. Example: the Skill with
	 * ordinal 3 becomes key 103.
	 */
	public static enum StatKey {
		OFFSET_SAVES		(0),
		OFFSET_SKILLS		(100);

		public final Integer offset;
		private StatKey(Integer offset) {
			this.offset = offset;
		}

		/**
		 * Any key below 100 counts as an ability key, and any key of 100 or more as a skill key.
		 */
		public static Boolean isAbilityKey(Integer key) {
			return (key < OFFSET_SKILLS.offset);
		}

		/**
		 * A key outside the ability range falls back to STRENGTH; toSkill similarly falls back to
		 * ACROBATICS.
		 */
		public static Ability toAbility(Integer key) {
			return isAbilityKey(key) ?
				Ability.fromIndex(key - OFFSET_SAVES.offset) :
				Ability.STRENGTH;
		}

		public static String joinAbilityNames(ArraySet<Integer> set) {
			StringBuilder sb = new StringBuilder();
			List<Integer> list = UiUtils.sortedCopy(set, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					return o1.compareTo(o2);
				}
			});
			for (Integer i : list) {
				if (!isAbilityKey(i))
					continue;
				sb.append((sb.length() > 0) ? ", " : "").append(toAbility(i).getNameOrNone());
			}
			return sb.toString();
		}

		public static Boolean isSkillKey(Integer key) {
			return (key >= OFFSET_SKILLS.offset);
		}

		public static Skill toSkill(Integer key) {
			return isSkillKey(key) ?
				Skill.fromIndex(key - OFFSET_SKILLS.offset) :
				Skill.ACROBATICS;
		}

		public static String joinSkillNames(ArraySet<Integer> set) {
			StringBuilder sb = new StringBuilder();
			List<Integer> list = UiUtils.sortedCopy(set, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					return o1.compareTo(o2);
				}
			});
			for (Integer i : list) {
				if (!isSkillKey(i))
					continue;
				sb.append((sb.length() > 0) ? ", " : "").append(toSkill(i).getDisplayName());
			}
			return sb.toString();
		}

		/**
		 * Keys are sorted numerically, so every save name comes before every skill name.
		 */
		public static String joinKeyNames(ArraySet<Integer> set) {
			StringBuilder sb = new StringBuilder();
			List<Integer> list = UiUtils.sortedCopy(set, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					return o1.compareTo(o2);
				}
			});
			for (Integer i : list) {
				sb.append((sb.length() > 0) ? ", " : "")
					.append(isAbilityKey(i) ? toAbility(i).getNameOrNone() : toSkill(i).getDisplayName());
			}
			return sb.toString();
		}

		public static Integer abilityKey(Ability a) { return OFFSET_SAVES.offset + a.ordinal(); }
		public static Integer skillKey(Skill s) { return OFFSET_SKILLS.offset + s.ordinal(); }
	}
}

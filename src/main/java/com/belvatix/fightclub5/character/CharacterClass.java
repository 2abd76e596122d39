/*
 * Describes a character class at one level: its hit die, hit dice left, slot counts with current
 * values and a reset rule, proficiency keys, equipment text, features, trackers, and one entry per
 * level from 1 to 20, on top of the spellcasting data it extends. The no-argument constructor
 * gives every field a default. The copy constructor starts from those defaults, then overwrites
 * them from rhs, copying list entries through their copy constructors. toXml writes the full state
 * with defaults omitted and nests the superclass XML, while toSummaryXml writes a shorter
 * descriptive form. The name helpers turn sorted proficiency keys into ability and skill names.
 */
package com.belvatix.fightclub5.character;

import com.belvatix.fc5.R;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Comparator;

import static com.belvatix.fightclub5.dice.UiUtils.clampInt;
import static com.belvatix.fightclub5.dice.UiUtils.escapeHtml;
import static com.belvatix.fightclub5.dice.UiUtils.sortedCopy;

public class CharacterClass extends Spellcasting {
	public static final Integer MAX_LEVEL = 20;
	/**
	 * Slot arrays are sized MAX_SLOT_LEVEL + 1, so they hold 11 counts at indices 0 to 10.
	 */
	public static final Integer MAX_SLOT_LEVEL = 10;

	public enum HitDie {
		D4,
		D6,
		D8,
		D10,
		D12,
		D20;

		/**
		 * dieNames, faceCounts and iconResIds are all read by ordinal, so their order must match
		 * the constants.
		 */
		static final String[] dieNames = {"d4", "d6", "d8", "d10", "d12", "d20"};
		static final Integer[] faceCounts = {4, 6, 8, 10, 12, 20};
		static final int[] iconResIds = {
				R.drawable.ic_dice_d4_white_24dp,
				R.drawable.ic_dice_d6_white_24dp,
				R.drawable.ic_dice_d8_white_24dp,
				R.drawable.ic_dice_d10_white_24dp,
				R.drawable.ic_dice_d12_white_24dp,
				R.drawable.ic_dice_d20_white_24dp};

		public static int count()
		{ return values().length; }
		public static String[] names()
		{ return dieNames; }
		public static HitDie fromIndex(int index)
		{ return values()[clampInt(index, 0, count()-1)]; }
		/**
		 * Prefixes a count of one to the die name, e.g. D10 gives 1d10.
		 */
		public String rollNotation()
		{ return "1" + dieName(); }
		/**
		 * Integer division: D8 gives 8/2 + 1 = 5 and D6 gives 4, the mean of one roll rounded up.
		 */
		public Integer averageRoll()
		{ return faces()/2 + 1; }
		public int iconResId() { return iconResIds[ordinal()]; }
		public String dieName()
		{ return dieNames[ordinal()]; }
		public Integer faces()
		{ return faceCounts[ordinal()]; }
	}

	public HitDie               hitDie;
	public Integer              level;
	public Integer              currentHitDice = 1;
	public String               wealth;
	public Integer[]            slots;
	public Integer[]            slotsCurrent;
	public Tracker.ResetType	slotsReset;
	/**
	 * Keys below Character.StatKey.OFFSET_SKILLS.offset are read as abilities and keys at or above
	 * it as skills; standardSkillNames and extraSkillNames split on that boundary.
	 */
	public transient ArraySet<Integer>    proficiencies;
	public Integer              numSkills;
	public String armor, weapons, tools;
	public transient ArrayList<Feat> featureGroups;
	public transient ArrayList<Tracker> traits;
	public transient ArrayList<Modifier> features;
	public transient ArrayList<ClassLevel> levelEntries;

	public CharacterClass() {
		super();
		level = 1;	//Start at level 1 by default
		currentHitDice = 1;
		hitDie = HitDie.D6;
		wealth = "";
		slots = new Integer[MAX_SLOT_LEVEL + 1];
		slots[0] = 0; slots[1] = 0; slots[2] = 0; slots[3] = 0; slots[4] = 0;
		slots[5] = 0; slots[6] = 0; slots[7] = 0; slots[8] = 0; slots[9] = 0; slots[10] = 0;
		slotsCurrent = new Integer[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		slotsReset = Tracker.ResetType.LONG_REST;
		proficiencies = new ArraySet<>();
		numSkills = 2;
		armor = "";
		weapons = "";
		tools = "";
		featureGroups = new ArrayList<>();
		traits = new ArrayList<>();
		features = new ArrayList<>();
		levelEntries = new ArrayList<>();
		// One ClassLevel per level from 1 to 20, so levelEntries.get(i) is level i + 1;
		// isSpellcaster reads the last of these.
		for (int i = 0; i < MAX_LEVEL; i++) {
			levelEntries.add(new ClassLevel(i + 1));
		}
	}

    public CharacterClass(CharacterClass rhs) {
		this();
		//Level entries are copied from rhs instead of the defaults
		levelEntries.clear();

        name = rhs.name;
        level = rhs.level;
        currentHitDice = rhs.currentHitDice;
        hitDie = rhs.hitDie;
		wealth = rhs.wealth;
		spellAbility = rhs.spellAbility;
        numSkills = rhs.numSkills;
        armor = rhs.armor;
        weapons = rhs.weapons;
        tools = rhs.tools;
		slotsReset = rhs.slotsReset;
		for (int i = 0; i < MAX_SLOT_LEVEL; i++) {
			slots[i] = rhs.slots[i];
			slotsCurrent[i] = rhs.slotsCurrent[i];
		}
        for (Integer prof : rhs.proficiencies)
            proficiencies.add(prof);
        // Each entry, Feat, Tracker, Modifier and Spell is copied through its copy constructor, so
        // the new class gets its own objects rather than sharing rhs's.
        for (ClassLevel entry : rhs.levelEntries)
            levelEntries.add(new ClassLevel(entry));
        for (Feat fg : rhs.featureGroups)
            featureGroups.add(new Feat(fg));
        for (Tracker trait : rhs.traits)
            traits.add(new Tracker(trait));
        for (Modifier f : rhs.features)
            features.add(new Modifier(f));
		for (Spell s : rhs.spells)
			spells.add(new Spell(s));
    }

    @Override
    public String toXml() {
        StringBuilder sb = new StringBuilder("<class>");
		if (!name.isEmpty())
			sb.append("<name>" + escapeHtml(name) + "</name>");
        // Values equal to the no-argument defaults are omitted: level 1, one hit die left, D6 and
        // the LONG_REST reset.
        if (level > 1)
            sb.append("<level>" + level.toString() + "</level>");
        if (currentHitDice != 1)
            sb.append("<hdCurrent>" + currentHitDice.toString() + "</hdCurrent>");
        if (hitDie != HitDie.D6)
            sb.append("<hd>" + hitDie.ordinal() + "</hd>");
        if (!wealth.isEmpty())
        	sb.append("<wealth>" + escapeHtml(wealth) + "</wealth>");
        // Each count is followed by a comma, so the list text ends in a comma before the closing
        // tag.
        sb.append("<slots>");
        for (int i = 0; i < MAX_SLOT_LEVEL; i++)
            sb.append(slots[i] + ",");
        sb.append("</slots>");
        sb.append("<slotsCurrent>");
        for (int i = 0; i < MAX_SLOT_LEVEL; i++)
            sb.append(slotsCurrent[i] + ",");
        sb.append("</slotsCurrent>");
		if (slotsReset != Tracker.ResetType.LONG_REST)
			sb.append("<slotsReset>" + slotsReset.ordinal() + "</slotsReset>");
		for (Integer skill : proficiencies) {
            sb.append("<proficiency>" + skill + "</proficiency>");
        }
        if (numSkills > 0)
            sb.append("<numClassSkills>" + numSkills.toString() + "</numClassSkills>");
		if (!armor.isEmpty())
			sb.append("<armor>" + escapeHtml(armor) + "</armor>");
		if (!weapons.isEmpty())
			sb.append("<weapons>" + escapeHtml(weapons) + "</weapons>");
		if (!tools.isEmpty())
			sb.append("<tools>" + escapeHtml(tools) + "</tools>");
        for (Feat fg : featureGroups)
            sb.append(fg.toXml());
        for (Tracker trait : traits)
            sb.append(trait.toXml());
        for (Modifier f : features)
            sb.append(f.toXml());
        for (ClassLevel e : levelEntries)
            sb.append(e.toXml());
		// The spellcasting superclass's XML is nested inside the class element, before source and
		// marked.
		sb.append(super.toXml());
		if (source != Sourced.Source.CUSTOM)
			sb.append("<source>" + source.ordinal() + "</source>");
		if (marked)
			sb.append("<marked>1</marked>");
        sb.append("</class>");
        return sb.toString();
    }

	/**
	 * Differs from toXml: the hit die is written as its face count (D8 writes 8), proficiencies as
	 * one joined name string, numSkills unconditionally, slotsReset as an abbreviation omitted
	 * only for NEVER, and no level, slot counts, source or marked.
	 */
	public String toSummaryXml() {
		String profString = Character.StatKey.joinKeyNames(proficiencies);
		StringBuilder sb = new StringBuilder("<class>");
		if (!name.isEmpty())
			sb.append("<name>" + escapeHtml(name) + "</name>");
		sb.append("<hd>" + hitDie.faces().toString() + "</hd>");
		if (!profString.isEmpty())
			sb.append("<proficiency>" + escapeHtml(profString) + "</proficiency>");
		sb.append("<numSkills>" + numSkills.toString() + "</numSkills>");
		if (!armor.isEmpty())
			sb.append("<armor>" + escapeHtml(armor) + "</armor>");
		if (!weapons.isEmpty())
			sb.append("<weapons>" + escapeHtml(weapons) + "</weapons>");
		if (!tools.isEmpty())
			sb.append("<tools>" + escapeHtml(tools) + "</tools>");
		if (!wealth.isEmpty())
			sb.append("<wealth>" + escapeHtml(wealth) + "</wealth>");
		if (spellAbility != Stats.Ability.INVALID)
			sb.append("<spellAbility>" + spellAbility.getNameOrNone() + "</spellAbility>");
		if (slotsReset != Tracker.ResetType.NEVER)
			sb.append("<slotsReset>" + slotsReset.getAbbreviation() + "</slotsReset>");
		for (ClassLevel l : levelEntries)
			sb.append(l.toAttributeXml());
		for (Modifier f : features)
			sb.append(f.toXmlTag());
		sb.append("</class>");
		return sb.toString();
	}

	/**
	 * Returns a new list on each call, loose features first and then each Feat's parts; the
	 * Modifiers are shared, not copied.
	 */
	public ArrayList<Modifier> allFeatures() {
		ArrayList<Modifier> result = new ArrayList<>();
		result.addAll(features);
		for (Feat g : featureGroups)
			result.addAll(g.parts);
		return result;
	}

	public String proficiencyNames() {
		return Character.StatKey.joinAbilityNames(proficiencies);
	}

	/** Text description of this class's proficiencies: abilities first, then skills **/
	public String skillNames() {
		// A comma is added only when both parts are non-empty, e.g. parts A and B give "A, B",
		// while an empty first part gives just B.
		String stdSkills = standardSkillNames();
		String extraSkills = extraSkillNames();
		StringBuilder sb = new StringBuilder(stdSkills);
		if (extraSkills.length() > 0) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(extraSkills);
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Hashes name and level as one string, e.g. name Fighter at level 3 hashes Fighter3; equal
		// names and levels give equal hashes.
		return (name + level).hashCode();
	}

	/** Names of the proficiencies keyed below the skill offset **/
	public String standardSkillNames() {
		StringBuilder sb = new StringBuilder();
		// Sorts the keys ascending by natural integer order through sortedCopy, so names come out
		// in key order whatever the ArraySet's iteration order.
		for (Integer key : sortedCopy(proficiencies, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return lhs.compareTo(rhs);
			}
		})) {
			if (key < Character.StatKey.OFFSET_SKILLS.offset) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(Character.StatKey.toAbility(key).getNameOrNone());
			}
		}
		return sb.toString();
	}

	/** Names of the skill proficiencies **/
	public String extraSkillNames() {
		StringBuilder sb = new StringBuilder();
		for (Integer key : sortedCopy(proficiencies, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return lhs.compareTo(rhs);
			}
		})) {
			// Same ascending order as standardSkillNames, keeping only keys at or above the skill
			// offset, each converted with toSkill.
			if (key >= Character.StatKey.OFFSET_SKILLS.offset) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(Character.StatKey.toSkill(key).getDisplayName());
			}
		}
		return sb.toString();
	}

	public boolean hasEquipment() {
		return !armor.isEmpty() || !weapons.isEmpty() || !tools.isEmpty();
	}

	public Boolean hasSlots() {
		for (int i = 0; i < MAX_SLOT_LEVEL; i++)
			if (slots[i] > 0)
				return true;
		return false;
	}
	public Boolean hasProficiency(Stats.Skill s) {
		// Converts the skill to its key with skillKey before the membership check, so it only
		// matches proficiencies stored in skill-key form.
		return proficiencies.contains(Character.StatKey.skillKey(s));
	}

	public Boolean isSpellcaster() {
        // The size check guards get(MAX_LEVEL - 1), which would throw when fewer than 20 entries
        // exist, for example after copying a class with a shorter list.
        return spells.size() > 0 ||
				slots[0] > 0 ||
				//Otherwise check the first two slot counts of the last level entry
				(levelEntries.size() >= MAX_LEVEL && (levelEntries.get(MAX_LEVEL - 1).slots[0] > 0 || levelEntries.get(MAX_LEVEL - 1).slots[1] > 0));
    }

	@Override
	public String toString() {
		return "CLASS " + name;
	}

}

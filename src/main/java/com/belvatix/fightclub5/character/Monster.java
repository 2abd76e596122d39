/*
 * Models a creature's stat block on top of Stats. It adds nested enums for recharge rules,
 * environments and list sort orders, and small serializable value types for saves, skill bonuses
 * and actions. toXml writes a compact storage form that leaves out default values and stores enums
 * as ordinals. toSimpleXml writes a readable form with display names, formatted challenge ratings
 * and environment names. The copy constructor deep-copies every list by way of each element type's
 * own copy constructor. The list fields are transient, so they travel only through the XML forms.
 */
package com.belvatix.fightclub5.character;

import static com.belvatix.fightclub5.dice.UiUtils.clampInt;
import static com.belvatix.fightclub5.dice.UiUtils.escapeHtml;

import com.belvatix.fightclub5.dice.DiceExpression;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Monster extends Stats
{
	/**
	 * How an action regains its uses; LABELS is indexed by ordinal, so constants and labels must
	 * keep the same order.
	 */
	public enum Recharge
	{
		UNLIMITED, DAILY, D6_2, D6_3, D6_4, D6_5, D6_6, SHORT_REST, LONG_REST;

		final static String LABELS[] = { "None", "#/Day", "Recharge 2\u20146", "Recharge 3\u20146", "Recharge 4\u20146", "Recharge 5\u20146", "Recharge 6", "Recharge after a Short Reset", "Recharge after a Long Rest" };

		public static int getCount()
		{
			return values().length;
		}

		public static String[] getLabels()
		{
			return LABELS;
		}

		/**
		 * Clamps out-of-range input instead of throwing: 12 gives LONG_REST and -1 gives
		 * UNLIMITED.
		 */
		public static Recharge fromIndex(int index)
		{
			return values()[clampInt(index, 0, getCount() - 1)];
		}

		/**
		 * True only for the five constants whose recharge is decided by a d6 roll; DAILY and the
		 * rest kinds are not.
		 */
		public boolean isDiceRecharge()
		{
			return this == D6_2 || this == D6_3 || this == D6_4 || this == D6_5 || this == D6_6;
		}

		// Lowest d6 roll that recharges the action, 0 when not recharged by a roll
		public int getMinimumRoll()
		{
			switch (this)
			{
				case D6_2:
					return 2;
				case D6_3:
					return 3;
				case D6_4:
					return 4;
				case D6_5:
					return 5;
				case D6_6:
					return 6;
				default:
					return 0;
			}
		}
	}

	/**
	 * Each constant owns one bit of an int mask, so a monster's environments fit in a single
	 * Integer.
	 */
	public enum Environment
	{
		ARCTIC, COASTAL, DESERT, FOREST, GRASSLAND, HILL, MOUNTAIN, SWAMP, UNDERDARK, UNDERWATER, URBAN;

		final static String NAMES[] = { "Arctic", "Coastal", "Desert", "Forest", "Grassland", "Hill", "Mountain", "Swamp", "Underdark", "Underwater", "Urban" };

		public static int getCount()
		{
			return values().length;
		}

		public static Environment fromIndex(int index)
		{
			return values()[clampInt(index, 0, getCount() - 1)];
		}

		/**
		 * Tests this constant's bit in a mask; with a mask of 9 (bits 1 and 8), ARCTIC and FOREST
		 * answer true.
		 */
		public Boolean hasEnvironment(int environments)
		{
			return (environments & getBit()) != 0;
		}

		/**
		 * ARCTIC is 1, COASTAL 2, and URBAN, at ordinal 10, is 1024.
		 */
		public int getBit()
		{
			return 1 << ordinal();
		}

		public String getName()
		{
			return NAMES[ordinal()];
		}
	}

	public enum SortOrder
	{
		BOOKMARK, ALPHABETICAL, CR, TYPE;

		final static String LABELS[] = { "Bookmarks", "Alphabetical", "Challenge Rating", "Type" };

		public String getLabel()
		{
			return LABELS[ordinal()];
		}
	}

	public static class SavingThrow implements Serializable
	{
		/**
		 * STRENGTH and 0 are the defaults that toXml leaves out, so an absent element stands for
		 * them.
		 */
		public Ability ability = Ability.STRENGTH;
		public Integer modifier = 0;

		public SavingThrow()
		{
		}

		public SavingThrow(Ability ability, Integer modifier)
		{
			this.ability = ability;
			this.modifier = modifier;
		}

		public SavingThrow(SavingThrow copy)
		{
			ability = copy.ability;
			modifier = copy.modifier;
		}

		public String toSimpleXml()
		{
			// Uses the ability's name and the modifier as plain text, for example a save written
			// as the name followed by " 3".
			return "<save>" + ability.getNameOrNone() + " " + modifier.toString() + "</save>";
		}

		public String toXml()
		{
			StringBuilder xml = new StringBuilder("<savingThrow>");
			if (ability != Ability.STRENGTH)
			{
				// Stored as an ordinal, so reordering Ability changes what stored saves mean.
				xml.append("<ability>" + ability.ordinal() + "</ability>");
			}
			if (modifier != 0)
			{
				xml.append("<modifier>" + modifier.toString() + "</modifier>");
			}
			xml.append("</savingThrow>");
			return xml.toString();
		}

		@Override
		public String toString()
		{
			return "MONSTER SAVE";
		}
	}

	public static class SkillBonus implements Serializable
	{
		/**
		 * ACROBATICS and 0 are the defaults that toXml leaves out.
		 */
		public Skill skill = Skill.ACROBATICS;
		public Integer modifier = 0;

		public SkillBonus()
		{
		}

		public SkillBonus(Skill skill, Integer modifier)
		{
			this.skill = skill;
			this.modifier = modifier;
		}

		public SkillBonus(SkillBonus copy)
		{
			skill = copy.skill;
			modifier = copy.modifier;
		}

		public String toSimpleXml()
		{
			return "<skill>" + skill.getDisplayName() + " " + modifier.toString() + "</skill>";
		}

		public String toXml()
		{
			StringBuilder xml = new StringBuilder("<skill>");
			if (skill != Skill.ACROBATICS)
			{
				// The skill is stored by ordinal; its display name is used only in toSimpleXml.
				xml.append("<id>" + skill.ordinal() + "</id>");
			}
			if (modifier != 0)
			{
				xml.append("<modifier>" + modifier.toString() + "</modifier>");
			}
			xml.append("</skill>");
			return xml.toString();
		}

		@Override
		public String toString()
		{
			return "MONSTER SKILL";
		}
	}

	/**
	 * A trait, action, reaction or legendary action, with limited uses tracked as charges against
	 * chargesCurrent.
	 */
	public static class Action implements Serializable
	{
		public String name = "";
		public String text = "";
		public Integer charges = 1;
		public Integer chargesCurrent = 1;
		public Recharge recharge = Recharge.UNLIMITED;
		/**
		 * Parts of the action; the copy constructor copies each one rather than sharing it.
		 */
		public ArrayList<Attack> components = new ArrayList<Attack>();
		/**
		 * Not set by the copy constructor and not written by either XML method.
		 */
		public Monster monster = null;

		public Action()
		{
		}

		public Action(Action copy)
		{
			name = copy.name;
			text = copy.text;
			charges = copy.charges;
			chargesCurrent = copy.chargesCurrent;
			recharge = copy.recharge;
			for (Attack component : copy.components)
			{
				components.add(new Attack(component));
			}
		}

		public String toSimpleXml(String tag)
		{
			// Turns the recharge kind into short text: DAILY with 3 charges gives "3/DAY", D6_5
			// gives "D5", and UNLIMITED stays empty, so no recharge element is written.
			String chargesText = "";
			if (recharge == Recharge.DAILY)
			{
				chargesText = charges.toString() + "/DAY";
			}
			else if (recharge == Recharge.LONG_REST)
			{
				chargesText = "LONG";
			}
			else if (recharge == Recharge.SHORT_REST)
			{
				chargesText = "SHORT";
			}
			else if (recharge.isDiceRecharge())
			{
				chargesText = "D" + recharge.getMinimumRoll();
			}

			StringBuilder xml = new StringBuilder("<" + tag + ">");
			if (!name.isEmpty())
			{
				xml.append("<name>" + escapeHtml(name) + "</name>");
			}
			if (!text.isEmpty())
			{
				xml.append("<text>" + escapeHtml(text) + "</text>");
			}
			if (!chargesText.isEmpty())
			{
				xml.append("<recharge>" + escapeHtml(chargesText) + "</recharge>");
			}
			for (Attack component : components)
			{
				// Components contribute their summary text rather than their storage XML.
				xml.append(component.summary());
			}

			xml.append("</" + tag + ">");
			return xml.toString();
		}

		/**
		 * A 1d6 roll of at least getMinimumRoll refills every charge, so Recharge 5–6 refills on a 5
		 * or 6. Kinds that are not dice recharges give 0, so any roll refills them.
		 */
		public void tryRecharge()
		{
			if (DiceExpression.rollRange(new DiceExpression.ExpressionInput("1d6")).rolled.intValue() >= recharge.getMinimumRoll())
			{
				chargesCurrent = charges;
			}
		}

		public String toXml(String tag)
		{
			StringBuilder xml = new StringBuilder("<" + tag + ">");
			if (!name.isEmpty())
			{
				xml.append("<name>" + escapeHtml(name) + "</name>");
			}
			if (!text.isEmpty())
			{
				xml.append("<text>" + escapeHtml(text) + "</text>");
			}
			// A single charge is the default and is not written; chargesCurrent is written only
			// when it differs from 1.
			if (charges > 1)
			{
				xml.append("<charges>" + charges.toString() + "</charges>");
			}
			if (chargesCurrent != 1)
			{
				xml.append("<chargesCurrent>" + chargesCurrent.toString() + "</chargesCurrent>");
			}
			if (recharge != Recharge.UNLIMITED)
			{
				// Written as an ordinal, so the order of Recharge constants is part of the stored
				// format.
				xml.append("<recharge>" + recharge.ordinal() + "</recharge>");
			}
			for (Attack comp : components)
			{
				xml.append(comp.toXml());
			}
			xml.append("</" + tag + ">");
			return xml.toString();
		}

		@Override
		public int hashCode()
		{
			// Built from name, text and recharge only, so two actions that differ only in charges
			// or components hash alike.
			return (name + text + recharge).hashCode();
		}

		@Override
		public String toString()
		{
			return "MONSTER ACTION " + name;
		}
	}

	public String label = "";
	public String name = "";
	public Size size = Size.MEDIUM;
	public String type = "";
	public String alignment = "";
	/**
	 * Default hit dice expression; toXml writes it whenever it is not empty, the default included.
	 */
	public String hitDice = "1d8";
	public Integer armorClass = 10;
	public String armorType = "";
	public String speed = "";
	// 989 is the default value and is left out of the XML
	public Integer initiative = 989;
	public transient ArrayList<SavingThrow> savingThrows = new ArrayList<SavingThrow>();
	public transient ArrayList<SkillBonus> skills = new ArrayList<SkillBonus>();
	public String vulnerabilities = "";
	public String resistances = "";
	public String immunities = "";
	public String conditionImmunities = "";
	public String senses = "";
	public Integer passivePerception = 10;
	public String languages = "";
	public Integer challengeRating = 1;
	public String description = "";
	public Integer environments = 0;
	/**
	 * Eleven entries, though the loops in this class read and write indices 0 to 9 only.
	 */
	public Integer spellSlots[] = new Integer[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Uses left per slot entry, kept in step with spellSlots by the copy constructor and toXml.
	 */
	public Integer spellSlotsCurrent[] = new Integer[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Transient like the other lists, so Java serialization does not carry them; both XML forms
	 * do.
	 */
	public transient ArrayList<Action> traits = new ArrayList<Action>();
	public transient ArrayList<Action> actions = new ArrayList<Action>();
	public transient ArrayList<Action> reactions = new ArrayList<Action>();
	public transient ArrayList<Action> legendaryActions = new ArrayList<Action>();
	public transient ArrayList<Spell> spells = new ArrayList<Spell>();

	// Ratings of 0 and below stand for 0, 1/8, 1/4 and 1/2
	public static String formatChallengeRating(Integer value)
	{
		// For example, 5 gives "5" and -2 gives "1/8"; -4 and -3 both give "0".
		switch(value)
		{
			case -4:
			case -3:
				return "0";
	
			case -2:
				return "1/8";
	
			case -1:
				return "1/4";
	
			case 0:
				return "1/2";
		}
		return value.toString();
	}

	public Monster()
	{
		super();
	}

	public Monster(Monster copy)
	{
		super();
		// Copies the picture resources rather than sharing them with the source monster.
		resources = new Picture(copy.resources);
		label = copy.label;
		name = copy.name;
		size = copy.size;
		type = copy.type;
		alignment = copy.alignment;
		// Six ability scores, in the order STR, DEX, CON, INT, WIS, CHA that toSimpleXml writes.
		for (int i = 0; i < 6; ++i)
		{
			abilityScores[ i ] = copy.abilityScores[ i ];
		}
		hpMax = copy.hpMax;
		hpCurrent = copy.hpCurrent;
		hpTemp = copy.hpTemp;
		hitDice = copy.hitDice;
		armorClass = copy.armorClass;
		armorType = copy.armorType;
		speed = copy.speed;
		initiative = copy.initiative;
		// Each save, skill, action and spell is copied, so later edits to the copy leave the
		// source untouched.
		for (SavingThrow save : copy.savingThrows)
		{
			savingThrows.add(new SavingThrow(save));
		}
		for (SkillBonus skill : copy.skills)
		{
			skills.add(new SkillBonus(skill));
		}
		vulnerabilities = copy.vulnerabilities;
		resistances = copy.resistances;
		immunities = copy.immunities;
		conditionImmunities = copy.conditionImmunities;
		senses = copy.senses;
		passivePerception = copy.passivePerception;
		languages = copy.languages;
		challengeRating = copy.challengeRating;
		description = copy.description;
		environments = copy.environments;
		for (int i = 0; i < 10; ++i)
		{
			spellSlots[i] = copy.spellSlots[i];
			spellSlotsCurrent[ i ] = copy.spellSlotsCurrent[ i ];
		}
		for(Action action : copy.traits)
		{
			traits.add(new Action(action));
		}
		for(Action action : copy.actions)
		{
			actions.add(new Action(action));
		}
		for(Action action : copy.reactions)
		{
			reactions.add(new Action(action));
		}
		for(Action action : copy.legendaryActions)
		{
			legendaryActions.add(new Action(action));
		}
		for(Spell spell : copy.spells)
		{
			spells.add(new Spell(spell));
		}
	}

	@Override
	public String describeHp()
	{
		// Gives the maximum hit points, then the hit dice in display form in parentheses when
		// hitDice is not empty.
		StringBuilder text = new StringBuilder(hpMax.toString());
		if (!hitDice.isEmpty())
		{
			text.append(" (" + DiceExpression.toDisplay(hitDice) + ")");
		}
		return text.toString();
	}

	@Override
	public String toXml() throws Exception
	{
		try
		{
			StringBuilder content = new StringBuilder("<monster>");
			// Picture resources come first and the inherited Stats fields follow alignment, so the
			// element order matches this sequence.
			content.append(resources.toXml());
			if (!label.isEmpty())
			{
				content.append("<label>" + escapeHtml(label) + "</label>");
			}
			if (!name.isEmpty())
			{
				content.append("<name>" + escapeHtml(name) + "</name>");
			}
			// Like other fields here, size is left out when it holds its default and written as an
			// ordinal otherwise.
			if (size != Size.MEDIUM)
			{
				content.append("<size>" + size.ordinal() + "</size>");
			}
			if (!type.isEmpty())
			{
				content.append("<type>" + escapeHtml(type) + "</type>");
			}
			if (!alignment.isEmpty())
			{
				content.append("<alignment>" + escapeHtml(alignment) + "</alignment>");
			}
			content.append(super.toXml());
			if (!hitDice.isEmpty())
			{
				content.append("<hd>" + escapeHtml(hitDice) + "</hd>");
			}
			if (armorClass != 10)
			{
				content.append("<ac>" + armorClass.toString() + "</ac>");
			}
			if (!armorType.isEmpty())
			{
				content.append("<armor>" + escapeHtml(armorType) + "</armor>");
			}
			if (!speed.isEmpty())
			{
				content.append("<speed>" + escapeHtml(speed) + "</speed>");
			}
			// The 989 default is skipped, matching the field's own comment.
			if (initiative != 989)
			{
				content.append("<init>" + initiative.toString() + "</init>");
			}
			for (SavingThrow save : savingThrows)
			{
				content.append(save.toXml());
			}
			for (SkillBonus skill : skills)
			{
				content.append(skill.toXml());
			}
			if (!vulnerabilities.isEmpty())
			{
				content.append("<vulnerable>" + escapeHtml(vulnerabilities) + "</vulnerable>");
			}
			if (!resistances.isEmpty())
			{
				content.append("<resist>" + escapeHtml(resistances) + "</resist>");
			}
			if (!immunities.isEmpty())
			{
				content.append("<immune>" + escapeHtml(immunities) + "</immune>");
			}
			if (!conditionImmunities.isEmpty())
			{
				content.append("<conditionImmune>" + escapeHtml(conditionImmunities) + "</conditionImmune>");
			}
			if (!senses.isEmpty())
			{
				content.append("<senses>" + escapeHtml(senses) + "</senses>");
			}
			if (passivePerception != 10)
			{
				content.append("<passive>" + passivePerception.toString() + "</passive>");
			}
			if (!languages.isEmpty())
			{
				content.append("<languages>" + escapeHtml(languages) + "</languages>");
			}
			if (challengeRating != 1)
			{
				content.append("<cr>" + challengeRating.toString() + "</cr>");
			}
			// Both slot arrays are written only when some slot in indices 0 to 9 is above zero,
			// each as ten values that each end with a comma, such as "0,4,3,0,0,0,0,0,0,0,".
			if (hasSpellSlots())
			{
				content.append("<slots>");
				for (int i = 0; i < 10; ++i)
				{
					content.append(spellSlots[i] + ",");
				}
				content.append("</slots>");
				content.append("<slotsCurrent>");
				for (int i = 0; i < 10; ++i)
				{
					content.append(spellSlotsCurrent[i] + ",");
				}
				content.append("</slotsCurrent>");
			}
			// Each action list writes under its own tag, which is how trait, action, reaction and
			// legendary entries are told apart.
			for (Action action : traits)
			{
				content.append(action.toXml("trait"));
			}
			for (Action action : actions)
			{
				content.append(action.toXml("action"));
			}
			for (Action action : reactions)
			{
				content.append(action.toXml("reaction"));
			}
			for (Action action : legendaryActions)
			{
				content.append(action.toXml("legendary"));
			}
			if (!description.isEmpty())
			{
				content.append("<text>" + escapeHtml(description) + "</text>");
			}
			if (environments != 0)
			{
				// Stored as the raw bit mask, for example 9 for Arctic and Forest.
				content.append("<environment>" + environments.toString() + "</environment>");
			}
			// Source is written only when it is not CUSTOM, and the marked flag only when set.
			if (source != Sourced.Source.CUSTOM)
			{
				content.append("<source>" + source.ordinal() + "</source>");
			}
			if (marked)
			{
				content.append("<marked>1</marked>");
			}
			content.append("</monster>");
			return content.toString();
		}
		catch (OutOfMemoryError x)
		{
			x.printStackTrace();
			throw new OutOfMemoryError();
		}
		catch (Exception x)
		{
			x.printStackTrace();
			throw new Exception();
		}
	}

	/**
	 * Builds the readable form: unlike toXml, it always writes armor class, hit points, the six
	 * scores, passive Perception and challenge rating, and it uses names and codes instead of
	 * ordinals.
	 */
	public String toSimpleXml()
	{
		StringBuilder content = new StringBuilder("<monster>");
		if (!name.isEmpty())
		{
			content.append("<name>" + escapeHtml(name) + "</name>");
		}
		if (size != Size.MEDIUM)
		{
			content.append("<size>" + size.getShortCode() + "</size>");
		}
		if (!type.isEmpty())
		{
			content.append("<type>" + escapeHtml(type) + "</type>");
		}
		if (!alignment.isEmpty())
		{
			content.append("<alignment>" + escapeHtml(alignment) + "</alignment>");
		}
		// Armor type goes in parentheses after the number, for example "15 (natural armor)".
		content.append("<ac>" + armorClass.toString() + (!armorType.isEmpty() ? " (" + escapeHtml(armorType) + ")" : "") + "</ac>");
		content.append("<hp>" + hpMax.toString() + (!hitDice.isEmpty() ? " (" + escapeHtml(hitDice) + ")" : "") + "</hp>");
		if (!speed.isEmpty())
		{
			content.append("<speed>" + escapeHtml(speed) + "</speed>");
		}
		if (initiative != 989)
		{
			content.append("<init>" + initiative.toString() + "</init>");
		}
		content.append("<str>" + abilityScores[0].toString() + "</str>");
		content.append("<dex>" + abilityScores[1].toString() + "</dex>");
		content.append("<con>" + abilityScores[2].toString() + "</con>");
		content.append("<int>" + abilityScores[3].toString() + "</int>");
		content.append("<wis>" + abilityScores[4].toString() + "</wis>");
		content.append("<cha>" + abilityScores[5].toString() + "</cha>");
		for (SavingThrow save : savingThrows)
		{
			content.append(save.toSimpleXml());
		}
		for (SkillBonus skill : skills)
		{
			content.append(skill.toSimpleXml());
		}
		if (!vulnerabilities.isEmpty())
		{
			content.append("<vulnerable>" + escapeHtml(vulnerabilities) + "</vulnerable>");
		}
		if (!resistances.isEmpty())
		{
			content.append("<resist>" + escapeHtml(resistances) + "</resist>");
		}
		if (!immunities.isEmpty())
		{
			content.append("<immune>" + escapeHtml(immunities) + "</immune>");
		}
		if (!conditionImmunities.isEmpty())
		{
			content.append("<conditionImmune>" + escapeHtml(conditionImmunities) + "</conditionImmune>");
		}
		if (!senses.isEmpty())
		{
			content.append("<senses>" + escapeHtml(senses) + "</senses>");
		}
		content.append("<passive>" + passivePerception.toString() + "</passive>");
		if (!languages.isEmpty())
		{
			content.append("<languages>" + escapeHtml(languages) + "</languages>");
		}
		// Ratings of -4 and below give "00", so -4 is told apart from -3, which
		// formatChallengeRating also shows as "0".
		content.append("<cr>" + (challengeRating <= -4 ? "00" : formatChallengeRating(challengeRating)) + "</cr>");
		if (hasSpellSlots())
		{
			content.append("<slots>");
			// the entry at index 0 is not written here
			for (int i = 1; i < 10; ++i)
			{
				content.append(spellSlots[i] + ",");
			}
			content.append("</slots>");
		}
		for (Action action : traits)
		{
			content.append(action.toSimpleXml("trait"));
		}
		for (Action action : actions)
		{
			content.append(action.toSimpleXml("action"));
		}
		for (Action action : reactions)
		{
			content.append(action.toSimpleXml("reaction"));
		}
		for (Action action : legendaryActions)
		{
			content.append(action.toSimpleXml("legendary"));
		}
		// Spell names are joined with ", " into one element, and nothing is written when the list
		// is empty.
		if (spells.size() > 0)
		{
			StringBuilder spellList = new StringBuilder();
			for (Spell spell : spells)
			{
				if (spellList.length() > 0)
				{
					spellList.append(", ");
				}
				spellList.append(escapeHtml(spell.name));
			}
			if (spellList.length() > 0)
			{
				content.append("<spells>" + spellList.toString() + "</spells>");
			}
		}
		if (environments != 0)
		{
			// Gives names rather than the mask, for example "Arctic, Forest" for 9.
			content.append("<environment>" + getEnvironmentsText() + "</environment>");
		}
		if (!description.isEmpty())
		{
			content.append("<description>" + escapeHtml(description) + "</description>");
		}
		content.append("</monster>\n");
		return content.toString();
	}

	/**
	 * Returns a new list in the order traits, actions, reactions, legendary actions; it holds the
	 * same Action objects, not copies.
	 */
	public List<Action> getAllAbilities()
	{
		ArrayList<Action> all = new ArrayList<Action>();
		all.addAll(traits);
		all.addAll(actions);
		all.addAll(reactions);
		all.addAll(legendaryActions);
		return all;
	}

	public String getArmorClassText()
	{
		if (!armorType.isEmpty())
		{
			return armorClass.toString() + " (" + armorType + ")";
		}
		else
		{
			return armorClass.toString();
		}
	}

	public String getHitPointsSummary()
	{
		// For example, 15 current of 22 with 5 temporary gives "15/22 + 5 TEMP"; temporary hit
		// points of zero or below add nothing.
		StringBuilder text = new StringBuilder(getHpCurrent() + "/" + getHpMax().toString());
		if (hpTemp > 0)
		{
			text.append(" + " + hpTemp.toString() + " TEMP");
		}
		return text.toString();
	}

	public String getSummaryLine()
	{
		// For example, "CR 1/4, small beast" when challengeRating is -1; size and type are
		// lowercased.
		StringBuilder shortText = new StringBuilder("CR " + formatChallengeRating(challengeRating) + ", " + size.getName().toLowerCase());
		if (!type.isEmpty())
		{
			shortText.append(" " + type.toLowerCase());
		}
		return shortText.toString();
	}

	public String getEnvironmentsText()
	{
		StringBuilder text = new StringBuilder();
		// Walks the constants in declaration order, so names always come out in that order
		// whatever order the bits were set in.
		for (Environment env : Environment.values())
		{
			if ((environments & env.getBit()) != 0)
			{
				if (text.length() > 0)
				{
					text.append(", ");
				}
				text.append(env.getName());
			}
		}
		return text.toString();
	}

	public Integer getProficiencyBonus()
	{
		// Steps by four ratings: CR 4 and below, the fractional ones included, give 2, CR 5 gives
		// 3, CR 9 gives 4 and anything above 28 gives 9.
		if (challengeRating > 28) return 9;
		else if (challengeRating > 24) return 8;
		else if (challengeRating > 20) return 7;
		else if (challengeRating > 16) return 6;
		else if (challengeRating > 12) return 5;
		else if (challengeRating > 8) return 4;
		else if (challengeRating > 4) return 3;
		else return 2;
	}

	public SavingThrow getSavingThrow(Ability ability)
	{
		// Returns the first save for that ability, or null when the monster has none, so callers
		// must check for null.
		for (SavingThrow save : savingThrows)
		{
			if (save.ability == ability)
			{
				return save;
			}
		}
		return null;
	}

	public String getSensesText()
	{
		// For example, "darkvision 60 ft., passive Perception 12", or only the passive part when
		// senses is empty.
		return (!senses.isEmpty() ? (senses + ", ") : "") + "passive Perception " + passivePerception.toString();
	}

	public String getSizeTypeAlignment()
	{
		// The size name keeps its case, while type and alignment are lowercased, for example
		// "Large giant, chaotic evil".
		StringBuilder sizeType = new StringBuilder(size.getName());
		if (!type.isEmpty())
		{
			sizeType.append(" " + type.toLowerCase());
		}
		if (!alignment.isEmpty())
		{
			sizeType.append(", " + alignment.toLowerCase());
		}
		return sizeType.toString();
	}

	public SkillBonus getSkill(Skill skill)
	{
		// Returns the first matching bonus or null; duplicates after the first are never returned.
		for (SkillBonus bonus : skills)
		{
			if (bonus.skill == skill)
			{
				return bonus;
			}
		}
		return null;
	}

	public Boolean hasSpellSlots()
	{
		// Looks only at indices 0 to 9, the same range that toXml writes.
		for (int i = 0; i < 10; ++i)
		{
			if (spellSlots[i] > 0)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "MONSTER " + name;
	}
}

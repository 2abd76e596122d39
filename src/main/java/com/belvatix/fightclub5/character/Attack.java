/*
 * Models one attack: a name, an attack type, to-hit and damage expressions, a damage type, and the
 * creature stats and item they resolve against. An attack is built empty, copied, or taken from an
 * item's melee or ranged figures. The item also supplies the stats and the off-hand check that
 * hitBonus and damageFormula pass to DiceExpression. The remaining methods render the same fields
 * as display text, a compact tagged summary, or XML that leaves out default values.
 */
package com.belvatix.fightclub5.character;

import com.belvatix.fightclub5.dice.DiceExpression;

import java.io.Serializable;

import static com.belvatix.fightclub5.dice.UiUtils.clampInt;
import static com.belvatix.fightclub5.dice.UiUtils.escapeHtml;
import static com.belvatix.fightclub5.dice.UiUtils.signedString;

public class Attack implements Serializable {
	public enum AttackType {
		NONE,
		MELEE,
		RANGED,
		SPELL;

		/**
		 * Indexed by ordinal, so NONE maps to an empty label; labelList returns this array itself,
		 * so a caller that writes into it changes every later lookup.
		 */
		static final String[] labels = {"", "Melee", "Ranged", "Spell"};
		public static int count()
		{ return values().length; }
		public static String[] labelList()
		{ return labels; }
		/**
		 * The index passes through clampInt with bounds 0 and count()-1 before values() is
		 * indexed.
		 */
		public static AttackType fromIndex(int index)
		{ return values()[clampInt(index, 0, count()-1)]; }
	}
	public String               name = "";			//Attack name
	public AttackType           type = AttackType.NONE;	//Type of attack
	public String               attackBonus = "";	//Attack bonus expression
	public String               damage = "";		//Damage expression
	public DamageType           damageType = DamageType.ANY;	//Damage type
	/**
	 * Transient, like owner, so both are null after deserialization and after the copy
	 * constructor; expression resolution then gets a null ability and a false off-hand flag.
	 */
	public transient Stats      ability = null;		//Stats used to resolve attack and damage expressions
	public transient Item       owner = null;

	public enum DamageType {
		ANY,
		BLUDGEONING,
		PIERCING,
		SLASHING,
		ACID,
		COLD,
		FIRE,
		FORCE,
		LIGHTNING,
		NECROTIC,
		POISON,
		RADIANT,
		THUNDER,
		PSYCHIC;

		static final String[] displayNames = {"Any", "Bludgeoning", "Piercing", "Slashing", "Acid", "Cold", "Fire",
												"Force", "Lightning", "Necrotic", "Poison", "Radiant", "Thunder", "Psychic"};
		static final String[] abbreviations = {"", "B", "P", "S", "A", "C", "F", "FC", "L", "N", "PS", "R", "T", "PY"};
		/**
		 * Holds all 14 constants once each, alphabetical after ANY and the three physical types;
		 * it differs from declaration order only in moving PSYCHIC from last to between POISON and
		 * RADIANT.
		 */
		static final DamageType[] sortedTypes = {ANY, BLUDGEONING, PIERCING, SLASHING,
												ACID, COLD, FIRE, FORCE, LIGHTNING,
												NECROTIC, POISON, PSYCHIC, RADIANT, THUNDER};
		static final String [] sortedNames = {"Any", "Bludgeoning", "Piercing", "Slashing",
												"Acid", "Cold", "Fire", "Force", "Lightning",
												"Necrotic", "Poison", "Psychic", "Radiant", "Thunder"};
		public static int count()
		{ return values().length; }
		public static String[] sortedNames()
		{ return sortedNames; }
		public static DamageType fromIndex(int index)
		{ return values()[clampInt(index, 0, count()-1)]; }
		public static DamageType fromSortedIndex(int index)
		{ return sortedTypes[clampInt(index, 0, count()-1)]; }
		public String abbreviation()
		{ return abbreviations[ordinal()]; }
		public String shortLabel()
		{ return abbreviations[ordinal()]; }
		public String displayName()
		{ return displayNames[ordinal()]; }
		/**
		 * Inverse of fromSortedIndex by linear search: PSYCHIC (ordinal 13) gives 11, and
		 * fromSortedIndex(11) gives PSYCHIC back; since every constant is in sortedTypes, the
		 * fallback 0 is not reached.
		 */
		public int sortedIndex() {
			for (int i = 0; i < sortedTypes.length; i++)
				if (this == sortedTypes[i])
					return i;
			return 0;
		}
	}

	public Attack() {
	}

	public Attack(Attack rhs) {
		name = rhs.name;
		type = rhs.type;
		attackBonus = rhs.attackBonus;
		damage = rhs.damage;
		damageType = rhs.damageType;
	}

	public Attack(Item item) {
		this(item, false);
	}
	/**
	 * A null item leaves every default in place; otherwise isRanged chooses between the item's
	 * ranged and melee bonus and damage, and the numeric bonus is stored as a signed string
	 * expression.
	 */
	public Attack(Item item, boolean isRanged) {
		if (null != item) {
			if (isRanged)
				//noinspection ResultOfMethodCallIgnored
				item.isMeleeWeapon();

			name = item.name;
			attackBonus = signedString(isRanged ? item.getRangedAttackBonus() : item.getAttackBonus());
			damage = isRanged ? item.getRangedDamage() : item.getMeleeDamage();
			damageType = item.damageType;
			ability = item.creature;
			owner = item;
		}
	}

	public String summary() {
		StringBuilder sb = new StringBuilder();
		// Produces name|bonus|damage inside an attack tag, e.g. fields Club, +2 and 1d4 give
		// <attack>Club|+2|1d4</attack>; only the name is escaped, and empty fields leave empty
		// segments so both separators are present.
		return sb.append("<attack>").
					append(!name.isEmpty() ? escapeHtml(name) : "").
					append("|").
					append(attackBonus.toString()).
					append("|").
					append(!damage.isEmpty() ? damage : "").
					append("</attack>").
					toString();
	}

	public String rollDescription() {
		StringBuilder result = new StringBuilder();
		// The to-hit part shows the resolved hitBonus value rather than the raw expression; the
		// damage part gets a leading comma only when a to-hit part was written.
		if (!attackBonus.isEmpty()) {
			result.append(signedString(hitBonus()) + " to hit");
		}
		if (!damage.isEmpty()) {
			String dice = DiceExpression.toDisplay(damageFormula());
			String typeString = damageType != Attack.DamageType.ANY ? " " + damageType.displayName().toLowerCase() : "";
			typeString += " damage";
			if (result.length() > 0)
				result.append(", ");
			result.append(dice + typeString);
		}
		return result.toString();
	}

	public Integer hitBonus() {
		// Resolves the bonus against ability and the off-hand flag and uses the maximum of the
		// resulting range; an empty expression short-circuits to 0.
		if (!attackBonus.isEmpty())
			return DiceExpression.rollRange(new DiceExpression.ExpressionInput(attackBonus, ability, null != owner && owner.slot == Item.Slot.OFF_HAND)).maximum;
		else
			return 0;
	}

	public String critFormula() {
		return DiceExpression.doubleDiceCount(damageFormula());
	}

	/**
	 *
	 * @return Damage expression resolved for this attack's stats and hand
	 */
	public String damageFormula() {
		return DiceExpression.resolve(new DiceExpression.ExpressionInput(damage, ability, null != owner && owner.slot == Item.Slot.OFF_HAND));
	}

	public String hitAndDamageText() {
		StringBuilder sb = new StringBuilder();
		// Unlike hitBonus and damageFormula, this only substitutes symbols using ability, with no
		// off-hand flag; the damage clause is parenthesised when a to-hit part exists.
		String hit = DiceExpression.replaceSymbols(attackBonus, ability);
		String dmg = DiceExpression.replaceSymbols(damage, ability);
		if (!hit.isEmpty()) {
			sb.append(hit + " to hit");
			if (!dmg.isEmpty()) {
				sb.append(" (" + dmg);
				if (damageType != DamageType.ANY)
					sb.append(" " + damageType.displayName().toLowerCase());
				sb.append(" damage)");
			}
		} else if (!dmg.isEmpty()) {
			sb.append(" " + dmg);
			if (damageType != DamageType.ANY)
				sb.append(" " + damageType.displayName());
			sb.append(" damage");
		}
		return sb.toString();
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder("<attack>");
		// Each field is written only when it differs from its default, and both enums are stored
		// by ordinal, so the written numbers depend on constant declaration order.
		if (name.length() > 0)
			sb.append("<name>" + escapeHtml(name) + "</name>");
		if (type != AttackType.NONE)
			sb.append("<type>" + type.ordinal() + "</type>");
		if (attackBonus.length() > 0)
			sb.append("<attackBonus>" + escapeHtml(attackBonus) + "</attackBonus>");
		if (damage.length() > 0)
			sb.append("<damage>" + escapeHtml(damage) + "</damage>");
		if (damageType != DamageType.ANY)
			sb.append("<damageType>" + damageType.ordinal() + "</damageType>");
		sb.append("</attack>");
		return sb.toString();
	}

	@Override
	public String toString() {
		return "ATTACK " + name;
	}
}

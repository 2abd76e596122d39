/*
 * Modifier holds one adjustment to a character: a category, a target index whose meaning depends
 * on that category, a signed value, an optional name and an activated flag. The nested enums map
 * the stored integer indices to constants and display labels, passing each index through
 * UiUtils.clampInt with the bounds 0 and count minus one. describe, getValueText and
 * describeCategory build readable text from these fields, and toXml writes a compact element that
 * leaves out fields at their defaults. A value of zero on a category that uses proficiency is
 * shown as the proficiency bonus, and getValue resolves it to a number once valueSource is set.
 */
package com.belvatix.fightclub5.character;

import com.belvatix.fightclub5.dice.UiUtils;
import java.io.Serializable;
import java.util.Collection;

public class Modifier implements Serializable {
    public enum Category {
        BONUS,
        ABILITY_SCORE,
        ABILITY_MOD,
        SAVING_THROW,
        SKILL,
        CONDITION,
        ;
        /**
         * getLabel indexes labels by ordinal, so each array must list its labels in the same order
         * as the constants; subsetLabels is the same list without the final Condition entry.
         */
        static final String[] labels = { "Bonus", "Ability Score", "Ability Modifier", "Saving Throw", "Skill", "Condition" };
        static final String[] subsetLabels = { "Bonus", "Ability Score", "Ability Modifier", "Saving Throw", "Skill" };
        public static int count() { return values().length; }
        public static String[] getSubsetLabels() { return subsetLabels; }
        public static String[] getLabels() { return labels; }
        /**
         * The index is bounded to 0 and count minus one before the lookup, so a stored integer
         * outside the enum's range still yields a constant instead of throwing.
         */
        public static Category fromIndex(int i) { return values()[UiUtils.clampInt(i, 0, count() - 1)]; }
        public String getLabel() { return labels[ordinal()]; }

        /**
         * The index is read as a BonusType, Ability, Skill or Condition depending on this
         * category, and each of those lookups applies its own bounding. The three ability
         * categories share the ability name and differ only in the suffix.
         */
        public String formatValue(int index) {
            switch (this) {
                case BONUS:
                    return BonusType.fromIndex(index).getLabel();
                case ABILITY_SCORE:
                    return Stats.Ability.fromIndex(index).getNameOrNone() + " Score";
                case ABILITY_MOD:
                    return Stats.Ability.fromIndex(index).getNameOrNone() + " Modifier";
                case SAVING_THROW:
                    return Stats.Ability.fromIndex(index).getNameOrNone() + " Saving Throw";
                case SKILL:
                    return Stats.Skill.fromIndex(index).getDisplayName();
                case CONDITION:
                    return Condition.fromIndex(index).getLabel();
            }
            // This is reached only if the switch matches no case.
            return "";
        }

        public String[] getOptions() {
            switch(this) {
                case BONUS:
                    return BonusType.getLabels();
                case ABILITY_SCORE:
                case SAVING_THROW:
                case ABILITY_MOD:
                    return Stats.Ability.getFullNames();
                case SKILL:
                    return Stats.Skill.getDisplayNames();
                case CONDITION:
                    return Condition.getLabels();
            }
            return null;
        }

        /**
         * Abilities are bounded by countNamed rather than by a full count, so the upper bound here
         * can differ from the one Ability.fromIndex uses. For BONUS there are 16 types, so the
         * bounds passed are 0 and 15.
         */
        public Integer clampIndex(int targetIndex) {
            int range = 0;
            switch (this) {
                case BONUS:
                    range = BonusType.count();
                    break;
                case SAVING_THROW:
                case ABILITY_MOD:
                case ABILITY_SCORE:
                    range = Stats.Ability.countNamed();
                    break;
                case SKILL:
                    range = Stats.Skill.count();
                    break;
                case CONDITION:
                    range = Condition.count();
                    break;
            }
            return UiUtils.clampInt(targetIndex, 0, range - 1);
        }

        /**
         * Every category except CONDITION treats a zero value as meaning the proficiency bonus.
         * The PROFICIENCY bonus is the one exception, so a zero there stays a literal zero rather
         * than referring to itself.
         */
        public Boolean usesProficiency(int target) {
            switch(this) {
                case BONUS:
                    return target != BonusType.PROFICIENCY.ordinal();
                case SKILL:
                case SAVING_THROW:
                case ABILITY_SCORE:
                case ABILITY_MOD:
                    return true;
                case CONDITION:
                    return false;
            }
            return false;
        }
    }

    public enum BonusType {
        PROFICIENCY,
        WEAPON_ATTACK,
        WEAPON_DAMAGE,
        MELEE_ATTACK,
        MELEE_DAMAGE,
        RANGED_ATTACK,
        RANGED_DAMAGE,
        SPELL_ATTACK,
        SPELL_DC,
        HP,
        AC,
        SAVING_THROWS,
        INITIATIVE,
        SPEED,
        PASSIVE_WISDOM,
        UNARMORED_AC,
        ;
        /**
         * There are sixteen labels, one for each constant in declaration order.
         */
        static final String[] labels = { "Proficiency Bonus", "Weapon Attacks", "Weapon Damage", "Melee Attacks", "Melee Damage", "Ranged Attacks", "Ranged Damage", "Spell Attack", "Spell DC", "Hit Points", "Armor Class", "Saving Throws", "Initiative", "Speed", "Passive Wisdom", "Unarmored Armor Class"};
        public static int count() { return values().length; }
        public static String[] getLabels() { return labels; }
        public static BonusType fromIndex(int i) { return values()[UiUtils.clampInt(i, 0, count() - 1)]; }
        public String getLabel() { return labels[ordinal()]; }
    }

    public enum Condition {
        BLINDED,
        CHARMED,
        DEAFENED,
        FRIGHTENED,
        GRAPPLED,
        INCAPACITATED,
        INVISIBLE,
        PARALYZED,
        PETRIFIED,
        POISONED,
        PRONE,
        RESTRAINED,
        STUNNED,
        UNCONSCIOUS,
        ;
        /**
         * There are fourteen labels, matching the fourteen conditions in order.
         */
        final static String[] labels = {"Blinded", "Charmed", "Deafened", "Frightened", "Grappled", "Incapacitated", "Invisible", "Paralyzed", "Petrified", "Poisoned", "Prone", "Restrained", "Stunned", "Unconscious"};
        public static int count() { return values().length; }
        public static String[] getLabels() { return labels; }
        public static Condition fromIndex(int i) { return values()[UiUtils.clampInt(i, 0, count() - 1)]; }
        public String getLabel() { return labels[ordinal()]; }
    }

    public Modifier() {
    }

    /**
     * The name keeps its empty default and activated stays true.
     */
    public Modifier(Category cat, Integer t, Integer v) {
        category = cat;
        target = t;
        value = v;
    }

    /**
     * attachment and valueSource are not copied, so the copy's getValue returns the raw value
     * until a valueSource is assigned.
     */
    public Modifier(Modifier src) {
        name = src.name;
        category = src.category;
        target = src.target;
        value = src.value;
        activated = src.activated;
    }

    public String name = "";
    public Category category = Category.BONUS;
    public Integer target = 0;
    public Integer value = 0;
    public Boolean activated = true;
    /**
     * Being transient, this field is not written by Java serialization and is null after the
     * object is read back.
     */
    public transient Object attachment;

    /**
     * The category attribute is the lowercased label, for example "ability modifier". The body is
     * describe's text, which is inserted without escaping, unlike the name in toXml.
     */
    public String toXmlTag() {
        return "<modifier category=\"" + category.getLabel().toLowerCase() + "\">" + describe() + "</modifier>";
    }

    /**
     * Only modifiers whose category equals the one passed in are included, joined with ", ". For
     * example, BONUS modifiers targeting AC with value 1 and HP with value 0 give "Armor Class"
     * plus the signed value text, then "Hit Points + Proficiency Bonus". Conditions are listed
     * without a value.
     */
    public static String describeCategory(Collection<Modifier> modifiers, Modifier.Category category1) {
        StringBuilder categoryDesc = new StringBuilder();
        for (Modifier mod : modifiers) {
            if (mod.category == category1) {
                // The separator goes before every match except the first, so the result has no
                // leading or trailing comma and is empty when nothing matches.
                if (categoryDesc.length() > 0) {
                    categoryDesc.append(", ");
                }
                switch (category1) {
                    case BONUS:
                        categoryDesc.append(Modifier.BonusType.fromIndex(mod.target).getLabel());
                        categoryDesc.append(" " + mod.getValueText());
                        break;
                    case SKILL:
                        categoryDesc.append(Stats.Skill.fromIndex(mod.target).getDisplayName());
                        categoryDesc.append(" " + mod.getValueText());
                        break;
                    case SAVING_THROW:
                    case ABILITY_MOD:
                    case ABILITY_SCORE:
                        categoryDesc.append(Stats.Ability.fromIndex(mod.target).getNameOrNone());
                        categoryDesc.append(" " + mod.getValueText());
                        break;
                    case CONDITION:
                        categoryDesc.append(Condition.fromIndex(mod.target).getLabel());
                        break;
                }
            }
        }
        return categoryDesc.toString();
    }

    /**
     * Unnamed modifiers yield an empty string, so only named modifiers produce a description here.
     */
    public String describeNamed() {
        if (name.isEmpty()) {
            return "";
        }
        return describe();
    }

    /**
     * An empty name falls back to the generated description.
     */
    public String getDisplayName() {
        if (name.isEmpty()) {
            return describe();
        }

        return name;
    }

    public String describe() {

        // Conditions carry no numeric value, so only the condition label is returned.
        if (category == Modifier.Category.CONDITION) {
            return category.formatValue(target);
        }

        return category.formatValue(target) + " " + getValueText();
    }

    /**
     * Transient like attachment, so after deserialization it is null and getValue returns the
     * stored value unchanged.
     */
    public transient Character valueSource = null;

    // A value of 0 on a proficiency-based modifier stands for the owner's proficiency bonus.
    public Integer getValue() {
        if (value == 0 && valueSource != null && category.usesProficiency(target)) {
            return valueSource.getProficiencyBonus();
        }
        return value;
    }

    public String getValueText() {
        // This checks only the stored value, not valueSource, so the placeholder text appears even
        // when getValue could resolve a number.
        if (value == 0 && category.usesProficiency(target)) {
            return "+ Proficiency Bonus";
        }
        return UiUtils.signedString(value);

    }

    /**
     * Fields at their defaults are omitted: an empty name, a BONUS category, a target of 0, a
     * value of 0 and an activated flag of true. Any reader must apply the same defaults. The
     * category is written as its ordinal, so reordering Category constants changes the meaning of
     * stored data.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();

        sb.append("<mod>");

        if (!name.isEmpty()) {
            sb.append("<name>");
            // The name is user text, so it is escaped before it goes inside the element.
            sb.append(UiUtils.escapeHtml(name));
            sb.append("</name>");
        }
        if (category != Category.BONUS) {
            sb.append("<category>");
            sb.append(category.ordinal());
            sb.append("</category>");
        }
        if (target != 0) {
            sb.append("<type>");
            sb.append(target.toString());
            sb.append("</type>");
        }
        if (value != 0) {
            sb.append("<value>");
            sb.append(value.toString());
            sb.append("</value>");
        }
        if (!activated) {
            sb.append("<activated>0</activated>");
        }
        sb.append("</mod>");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Only the name is included, so an unnamed modifier prints as "MODIFIER " followed by
        // nothing.
        return "MODIFIER " + name;
    }
}

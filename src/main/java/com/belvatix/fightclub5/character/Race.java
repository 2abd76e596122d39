/*
 * Race describes a character race: size, speed, appearance strings, skill proficiencies, trait
 * feats, modifiers and, through Spellcasting, a spell ability and spells. toXml writes the
 * internal save form, which stores enums as ordinals, omits defaults and adds the inherited
 * spellcasting, source and marked data. toExportXml writes a different, readable form that folds
 * unnamed ability-score modifiers into one summary line. getAllAbilities flattens the race's own
 * modifiers and every trait's parts into one list for callers.
 */
package com.belvatix.fightclub5.character;

import androidx.collection.ArraySet;

import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class Race extends Spellcasting {

    public Stats.Size size = Stats.Size.MEDIUM;
    public Integer speed = 30;
    public String age = "";
    public String height = "";
    public String weight = "";
    public String eyes = "";
    public String skin = "";
    public String hair = "";

    /**
     * These collections are transient and set up in both constructors, so toXml and the copy
     * constructor are what carry them.
     */
    public transient ArraySet<Integer> proficiencies;
    public transient ArrayList<Feat> traits;
    public transient ArrayList<Modifier> abilities;

    public Race() {
        proficiencies = new ArraySet<>();
        traits = new ArrayList<>();
        abilities = new ArrayList<>();
    }

    /**
     * Makes a deep copy: traits, modifiers and spells are rebuilt with their own copy
     * constructors, and the proficiency keys are re-added to a fresh set, so edits to the copy
     * leave the source race unchanged.
     */
    public Race(Race race) {
        this.name = race.name;
        this.size = race.size;
        this.speed = race.speed;
        this.age = race.age;
        this.height = race.height;
        this.weight = race.weight;
        this.eyes = race.eyes;
        this.skin = race.skin;
        this.hair = race.hair;
        this.spellAbility = race.spellAbility;
        proficiencies = new ArraySet<>();
        for (Integer i : race.proficiencies) {
            proficiencies.add(i);
        }
        traits = new ArrayList<>();
        for (Feat feat : race.traits) {
            traits.add(new Feat(feat));
        }
        abilities = new ArrayList<>();
        for (Modifier modifier : race.abilities) {
            abilities.add(new Modifier(modifier));
        }
        // spells comes from Spellcasting's field initializer, which runs before this body, so the
        // list already exists to receive the copies.
        for (Spell spell : race.spells) {
            spells.add(new Spell(spell));
        }
    }

    /**
     * Writes only the values that differ from their defaults: size as its enum ordinal when not
     * MEDIUM, and speed when not 30. Then come the proficiency keys one element each, every trait
     * and modifier as its own XML, and the inherited spellcasting fragment.
     */
    @Override
    public String toXml() {
        StringBuilder sb = new StringBuilder("<race>");
        if (!name.isEmpty()) {
            sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        }
        if (size != Stats.Size.MEDIUM) {
            sb.append("<size>" + size.ordinal() + "</size>");
        }
        // speed is unboxed for this comparison, so a null speed throws here.
        if (speed != 30) {
            sb.append("<speed>" + speed.toString() + "</speed>");
        }
        if (!age.isEmpty()) {
            sb.append("<age>" + UiUtils.escapeHtml(age) + "</age>");
        }
        if (!height.isEmpty()) {
            sb.append("<height>" + UiUtils.escapeHtml(height) + "</height>");
        }
        if (!weight.isEmpty()) {
            sb.append("<weight>" + UiUtils.escapeHtml(weight) + "</weight>");
        }
        if (!eyes.isEmpty()) {
            sb.append("<eyes>" + UiUtils.escapeHtml(eyes) + "</eyes>");
        }
        if (!skin.isEmpty()) {
            sb.append("<skin>" + UiUtils.escapeHtml(skin) + "</skin>");
        }
        if (!hair.isEmpty()) {
            sb.append("<hair>" + UiUtils.escapeHtml(hair) + "</hair>");
        }
        for (Integer n : proficiencies) {
            sb.append("<proficiency>" + n.toString() + "</proficiency>");
        }
        for (Feat trait : traits) {
            sb.append(trait.toXml());
        }
        for (Modifier ability : abilities) {
            sb.append(ability.toXml());
        }
        // Spellcasting.toXml returns bare child elements with no wrapper, so spellAbility, the
        // spells and filter land directly inside race.
        sb.append(super.toXml());
        if (source != Source.CUSTOM) {
            sb.append("<source>" + source.ordinal() + "</source>");
        }
        if (marked) {
            sb.append("<marked>1</marked>");
        }
        sb.append("</race>");
        return sb.toString();
    }

    /**
     * Builds the export form. Unnamed ability-score modifiers are summarised as text; size and
     * speed are always written; the spell ability is written by name only when set; proficiencies
     * become one joined element; traits are written as trait elements; and every other modifier is
     * written through toXmlTag.
     */
    public String toExportXml() {
        StringBuilder sb0 = new StringBuilder();
        for (Modifier ability : abilities) {
            // For example, two unnamed ABILITY_SCORE modifiers become one string, the first
            // ability's name, a space and its signed value, then ", " and the second in the same
            // form.
            if (ability.name.isEmpty() && ability.category == Modifier.Category.ABILITY_SCORE) {
                if (sb0.length() > 0) {
                    sb0.append(", ");
                }
                sb0.append(Stats.Ability.fromIndex(ability.target.intValue()).getNameOrNone() + " " + UiUtils.signedString(ability.value.intValue()));
            }
        }
        String ability = sb0.toString();
        String proficiencies = Character.StatKey.joinKeyNames(this.proficiencies);
        StringBuilder sb = new StringBuilder("<race>");
        if (name.length() > 0) {
            sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        }
        if (ability.length() > 0) {
            sb.append("<ability>" + UiUtils.escapeHtml(ability) + "</ability>");
        }
        sb.append("<size>" + size.getShortCode() + "</size>");
        sb.append("<speed>" + speed.toString() + "</speed>");
        if (spellAbility != Stats.Ability.INVALID) {
            sb.append("<spellAbility>" + spellAbility.getNameOrNone() + "</spellAbility>");
        }
        if (proficiencies.length() > 0) {
            sb.append("<proficiency>" + UiUtils.escapeHtml(proficiencies) + "</proficiency>");
        }
        for (Feat trait : traits) {
            sb.append(trait.toXmlWithTag("trait"));
        }
        // This test is the exact negation of the summary filter above, so each modifier is written
        // once, either inside the ability text or as its own tag.
        for (Modifier ability2 : abilities) {
            if (!ability2.name.isEmpty() || ability2.category != Modifier.Category.ABILITY_SCORE) {
                sb.append(ability2.toXmlTag());
            }
        }
        sb.append("</race>\n");
        return sb.toString();
    }

    /**
     * Returns a new list of the race's own modifiers followed by each trait's parts in trait
     * order; the list is new but the Modifier objects are the same instances.
     */
    public ArrayList<Modifier> getAllAbilities() {
        ArrayList<Modifier> mList = new ArrayList<>();
        mList.addAll(abilities);
        for (Feat trait : traits) {
            mList.addAll(trait.parts);
        }
        return mList;
    }

    public String getAbilityScoreText() {
        return Modifier.describeCategory(abilities, Modifier.Category.ABILITY_SCORE);
    }

    /**
     * True when any of the six appearance strings is non-empty.
     */
    public boolean hasAppearance() {
        return !age.isEmpty() || !height.isEmpty() || !weight.isEmpty() || !eyes.isEmpty() ||
                !skin.isEmpty() || !hair.isEmpty();
    }

    public boolean hasName() {
        return !name.isEmpty();
    }

    @Override
    public String toString() {
        return "RACE " + name;
    }
}

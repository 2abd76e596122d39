/*
 * Spellcasting holds a spell ability and a spell list, and derives the attack bonus and save DC
 * from the linked caster. toXml returns bare child elements with no wrapper, so a subclass such as
 * Race can append them inside its own element.
 */
package com.belvatix.fightclub5.character;

import java.util.ArrayList;

public class Spellcasting extends Sourced {

    public String name = "";
    public Stats.Ability spellAbility = Stats.Ability.INVALID;
    public transient ArrayList<Spell> spells = new ArrayList<>();

    public transient Character caster = null;

    public Boolean filter = false;

    /**
     * The caster's proficiency bonus plus its modifier for the spell ability plus any SPELL_ATTACK
     * bonuses: proficiency 3 and modifier 4 give 7. With no caster every term stays 0.
     */
    public Integer getSpellAttackBonus() {
        int profBonus = 0;
        int abilityMod = 0;
        int pluses = 0;
        if (caster != null) {
            abilityMod = caster.getModifier(spellAbility);
            profBonus = caster.getProficiencyBonus();
            pluses = caster.getModifier(Modifier.BonusType.SPELL_ATTACK);
        }
        return profBonus + abilityMod + pluses;
    }

    /**
     * The sum is 8 + proficiency bonus + ability modifier + SPELL_DC bonuses, so proficiency 3 and
     * modifier 4 give 15. With no caster only the base 8 is returned.
     */
    public Integer getSpellSaveDc() {
        if (caster != null) {
            int abilityMod = caster.getModifier(spellAbility);
            int profBonus = caster.getProficiencyBonus();
            int pluses = caster.getModifier(Modifier.BonusType.SPELL_DC);
            return 8 + profBonus + abilityMod + pluses;
        }
        return 8;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("");
        // The spell ability is always written as its ordinal, even when INVALID, and each spell
        // uses its full save form.
        sb.append("<spellAbility>" + spellAbility.ordinal() + "</spellAbility>");
        for (Spell spell : spells) {
            sb.append(spell.toFullXml());
        }
        if (filter) {
            sb.append("<filter>1</filter>");
        }
        return sb.toString();
    }

}

/*
 * Spell models one spell: level, school, ritual flag, casting details, V/S/M components with an
 * optional material description, rules text, roll strings and class names, plus per-character
 * prepared and concentrating flags. parseComponents fills the component fields from text such as
 * "V, S, M (a feather)", and getComponentsWithMaterial rebuilds that same form. Two XML writers
 * exist. toXml gives a compact form with the school as an abbreviation and the components as text.
 * toFullXml, used by Spellcasting.toXml, writes each flag separately with the school as an
 * ordinal. The remaining getters compose display strings.
 */
package com.belvatix.fightclub5.character;

import android.util.Log;

import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

public class Spell extends Sourced {

    public enum SpellSchool {
        NONE,
        ABJURATION,
        CONJURATION,
        DIVINATION,
        ENCHANTMENT,
        EVOCATION,
        ILLUSION,
        NECROMANCY,
        TRANSMUTATION;

        /**
         * Both arrays are indexed by ordinal, so their order and length must match the constants;
         * adding a school needs an entry in each.
         */
        static final String[] NAMES = {"None", "Abjuration", "Conjuration", "Divination", "Enchantment",
            "Evocation", "Illusion", "Necromancy", "Transmutation"};
        static final String[] ABBREVIATIONS = {"", "A", "C", "D", "EN", "EV", "I", "N", "T"};

        public static int count() {
            return SpellSchool.values().length;
        }

        /**
         * Returns the shared array itself, so writing into the result alters the names seen by
         * getName.
         */
        public static String[] getNames() {
            return NAMES;
        }

        public String getName() {
            return NAMES[this.ordinal()];
        }

        public String getAbbreviation() { return ABBREVIATIONS[this.ordinal()]; }

        /**
         * Out-of-range indexes are clamped rather than rejected: -1 yields NONE and 20 yields
         * TRANSMUTATION.
         */
        public static SpellSchool fromIndex(int index) {
            SpellSchool[] values = SpellSchool.values();
            int ix = UiUtils.clampInt(index, 0,SpellSchool.count() - 1);
            return values[ix];
        }
    }

    public String name = "";
    public Integer level = 0;
    public SpellSchool school = SpellSchool.NONE;
    public Boolean ritual = false;
    public String castingTime = "";
    public String range = "";
    public Boolean verbal = false;
    public Boolean somatic = false;
    public Boolean material = false;
    public String materialDescription = "";
    public String duration = "";
    public String text = "";

    /**
     * Transient, so the copy constructor and the XML writers are what carry rolls and class names.
     */
    public transient ArrayList<String> rolls = new ArrayList<>();
    public transient ArrayList<String> classes = new ArrayList<>();

    public Boolean prepared = false;
    public Boolean concentrating = false;

    /**
     * Back-reference to the owning spellcasting block; it is transient and is set to null by the
     * copy constructor.
     */
    public transient Spellcasting spellcasting = null;

    public Spell() {
    }

    /**
     * Copies the descriptive fields and the roll and class strings into new lists; prepared,
     * concentrating and the spellcasting link keep their initial values on the copy.
     */
    public Spell(Spell spell) {
        this.name = spell.name;
        this.level = spell.level;
        this.school = spell.school;
        this.ritual = spell.ritual;
        this.castingTime = spell.castingTime;
        this.range = spell.range;
        this.verbal = spell.verbal;
        this.somatic = spell.somatic;
        this.material = spell.material;
        this.materialDescription = spell.materialDescription;
        this.duration = spell.duration;
        this.text = spell.text;
        for (String roll : spell.rolls) {
            this.rolls.add(roll);
        }
        for (String className : spell.classes) {
            this.classes.add(className);
        }
    }

    /**
     * An empty string leaves every component field unchanged, and a null argument throws before
     * the try block. Otherwise all four fields are reset first, so any component not found in the
     * text ends up false.
     */
    public void parseComponents(String components) {
        if (components.length() > 0) {
            try {
                verbal = false;
                somatic = false;
                material = false;
                materialDescription = "";
                // find the parenthetical expression for the materials
                int materialStart = components.length();
                int materialEnd = -1;
                // braceDepth lets nested parentheses stay inside the description: "M (a bag
                // (empty))" yields "a bag (empty)".
                int braceDepth = 0;
                for (int i = 0; i < components.length(); ++i) {
                    char c = components.charAt(i);
                    if (c == '(') {
                        if (braceDepth == 0) {
                            // Updated at every depth-zero '(', so if there are several top-level
                            // groups the start is the last group's opening parenthesis.
                            materialStart = i;
                        }
                        ++braceDepth;
                    } else if (c == ')') {
                        // use the ')' that brings the depth back to zero
                        --braceDepth;
                        if (braceDepth == 0) {
                            materialEnd = i;
                        }
                    }
                }
                // Requires at least one character between the parentheses, so "M ()" leaves the
                // description empty. Trace for "V, S, M (a pinch of salt)": '(' is at index 8 and
                // ')' at index 24, so the description is the text from 9 to 24, "a pinch of salt".
                if (materialEnd > materialStart + 1) {
                    materialDescription = components.substring(materialStart + 1, materialEnd);
                }
                // Only the text before the parenthesis is scanned for letters; with no '('
                // materialStart is still the full length, so the whole string is scanned. In the
                // trace, "V, S, M " splits on commas into "V", " S" and " M ", which trim to V, S
                // and M.
                String scString = components.substring(0, materialStart);
                StringTokenizer st = new StringTokenizer(scString, ",");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (token.length() > 0) {
                        // Trimming and upper-casing make " s " count as S; tokens such as "X" or
                        // "VS" are ignored.
                        token = token.trim().toUpperCase();
                        if (token.equals("V")) {
                            verbal = true;
                        } else if (token.equals("S")) {
                            somatic = true;
                        } else if (token.equals("M")) {
                            material = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CONVERT COMPONENTS", e.getMessage());
            }
        }
    }

    /**
     * Compact form: the components are one text element, the school is its abbreviation, ritual is
     * written as YES, and the class names are escaped one by one and joined with ", " before being
     * placed in a single classes element.
     */
    public String toXml() {
        String components = getComponentsWithMaterial();
        String classText = "";
        if (classes.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Each class name is escaped as it is joined, so classText is not escaped again where
            // it is appended.
            for (String sclass : classes) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(UiUtils.escapeHtml(sclass));
            }
            classText = sb.toString();
        }
        StringBuilder sb = new StringBuilder("<spell>");
        if (!name.isEmpty()) {
            sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        }
        if (level != 0) {
            sb.append("<level>" + level.toString() + "</level>");
        }
        if (school != SpellSchool.NONE) {
            sb.append("<school>" + school.getAbbreviation() + "</school>");
        }
        if (ritual) {
            sb.append("<ritual>YES</ritual>");
        }
        if (!castingTime.isEmpty()) {
            sb.append("<time>" + UiUtils.escapeHtml(castingTime) + "</time>");
        }
        if (!range.isEmpty()) {
            sb.append("<range>" + UiUtils.escapeHtml(range) + "</range>");
        }
        if (!components.isEmpty()) {
            sb.append("<components>" + UiUtils.escapeHtml(components) + "</components>");
        }
        if (!duration.isEmpty()) {
            sb.append("<duration>" + UiUtils.escapeHtml(duration) + "</duration>");
        }
        if (!text.isEmpty()) {
            sb.append("<text>" + UiUtils.escapeHtml(text) + "</text>");
        }
        for (String roll : rolls) {
            sb.append("<roll>" + roll + "</roll>");
        }
        if (!classText.isEmpty()) {
            sb.append("<classes>" + classText + "</classes>");
        }
        sb.append("</spell>\n");
        return sb.toString();
    }

    /**
     * Joins the set flags in V, S, M order with ", " separators; with verbal off and the other two
     * on this yields "S, M", and with none set the result is empty.
     */
    public String getComponentsText() {
        StringBuilder sb = new StringBuilder();
        if (verbal) {
            sb.append("V");
        }
        if (somatic) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("S");
        }
        if (material) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("M");
        }
        return sb.toString();
    }

    /**
     * Adds " (description)" only when material is set and the description is non-empty, giving the
     * "V, S, M (description)" form that parseComponents reads.
     */
    public String getComponentsWithMaterial() {
        StringBuilder sb = new StringBuilder();
        String temp = getComponentsText();
        if (!temp.isEmpty()) {
            sb.append(temp);
        }
        if (material && !materialDescription.isEmpty()) {
            sb.append(" (" + materialDescription + ")");
        }
        return sb.toString();
    }

    /**
     * Level 0 gives "<School> cantrip", for example "Evocation cantrip". Any other level gives
     * UiUtils.ordinalSuffix(level), then "-level ", then the lower-cased school name. " (ritual)"
     * is appended after either form.
     */
    public String getLevelSchool() {
        StringBuilder sb = new StringBuilder();
        if (level == 0) {
            sb.append(school.getName() + " cantrip");
        } else {
            sb.append(UiUtils.ordinalSuffix(level) + "-level " + school.getName().toLowerCase());
        }
        if (ritual) {
            sb.append(" (ritual)");
        }
        return sb.toString();
    }

    public String getFullDescription() {
        String temp = getLevelSchool();
        String components = getComponentsText();
        if (!components.isEmpty()) {
            temp += " (" + components + ")";
        }
        return temp;
    }

    /**
     * Unlike getFullDescription, the ritual marker comes before the components here: "Illusion
     * (ritual) (V, S)".
     */
    public String getSchoolAndComponents() {
        StringBuilder sb = new StringBuilder(school.getName());
        String components = getComponentsText();
        if (ritual) {
            sb.append(" (ritual)");
        }
        if (!components.isEmpty()) {
            sb.append(" (" + components + ")");
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // The school contributes its constant name, for example "EVOCATION", not its display name.
        return (name + level + school + text).hashCode();
    }

    /**
     * Sorts the field list in place by String.compareTo, which is case-sensitive, so "Wizard"
     * sorts before "bard". The same list is returned, not a copy.
     */
    public ArrayList<String> getSortedClasses() {
        Collections.sort(classes, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        return classes;
    }

    /**
     * Save form: the school is written as its ordinal, each flag appears as 1 only when set, the
     * material description is written even when material is off, and each class gets its own
     * sclass element. The source and marked data come from Sourced.
     */
    public String toFullXml() {
        StringBuilder sb = new StringBuilder("<spell>");
        if (!name.isEmpty()) {
            sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        }
        if (school != SpellSchool.NONE) {
            sb.append("<school>" + school.ordinal() + "</school>");
        }
        if (ritual) {
            sb.append("<ritual>1</ritual>");
        }
        if (level != 0) {
            sb.append("<level>" + level.toString() + "</level>");
        }
        if (!castingTime.isEmpty()) {
            sb.append("<time>" + UiUtils.escapeHtml(castingTime) + "</time>");
        }
        if (!range.isEmpty()) {
            sb.append("<range>" + UiUtils.escapeHtml(range) + "</range>");
        }
        if (verbal) {
            sb.append("<v>1</v>");
        }
        if (somatic) {
            sb.append("<s>1</s>");
        }
        if (material) {
            sb.append("<m>1</m>");
        }
        if (!materialDescription.isEmpty()) {
            sb.append("<materials>" + UiUtils.escapeHtml(materialDescription) + "</materials>");
        }
        if (!duration.isEmpty()) {
            sb.append("<duration>" + UiUtils.escapeHtml(duration) + "</duration>");
        }
        if (!text.isEmpty()) {
            sb.append("<text>" + UiUtils.escapeHtml(text) + "</text>");
        }
        if (prepared) {
            sb.append("<prepared>1</prepared>");
        }
        if (concentrating) {
            sb.append("<concentrating>1</concentrating>");
        }
        for (String roll : rolls) {
            sb.append("<roll>" + roll + "</roll>");
        }
        for (String clazz : classes) {
            sb.append("<sclass>" + UiUtils.escapeHtml(clazz) + "</sclass>");
        }
        if (source != Source.CUSTOM) {
            sb.append("<source>" + source.ordinal() + "</source>");
        }
        if (marked) {
            sb.append("<marked>1</marked>");
        }
        sb.append("</spell>");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "SPELL " + name;
    }

}

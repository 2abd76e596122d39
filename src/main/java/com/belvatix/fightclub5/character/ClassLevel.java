/*
 * Holds one level of a character class: its level number, a flag for an ability score improvement,
 * spell slot counts, whether those slots are optional, and the features and counters gained at
 * that level. Each constructor builds a fresh slots array of eleven zeros and two empty lists. The
 * copy constructor then copies the values and rebuilds each Feat and Tracker. Two writers turn the
 * same data into XML: toAttributeXml puts level and flags in attributes and hands features to
 * Feat.toXmlWithTag, while toXml uses child elements and leaves out default values. featureSummary
 * and hasSpellSlots give read-only views for display.
 */
package com.belvatix.fightclub5.character;

import java.io.Serializable;
import java.util.ArrayList;

public class ClassLevel implements Serializable
{

        ClassLevel()
        {
                // Eleven zero entries; only the first CharacterClass.MAX_SLOT_LEVEL of them are
                // copied or written, and hasSpellSlots reads indexes 0 through 9.
                slots = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                features = new ArrayList<>();
                extras = new ArrayList<>();
        }

        ClassLevel(final int level)
        {
                slots = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                features = new ArrayList<>();
                extras = new ArrayList<>();
                this.level = level;
        }

        ClassLevel(final ClassLevel other) {
                slots = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                features = new ArrayList<>();
                extras = new ArrayList<>();
                level = other.level;
                scoreImprovement = other.scoreImprovement;
                spellSlotsOptional = other.spellSlotsOptional;
                // Copies the slot counts into this level's own array rather than sharing
                // other.slots, so editing the copy's slots leaves the source untouched.
                for( int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; ++i)
                {
                        slots[i] = other.slots[i];
                }
                // Each Feat and Tracker is rebuilt through its copy constructor, so the two levels
                // share no list elements.
                for( final Feat f : other.features) features.add(new Feat(f));
                for( final Tracker t : other.extras) extras.add(new Tracker(t));
        }

        public Integer level = 1;

        public Boolean scoreImprovement = false;

        public Integer[] slots;

        public Boolean spellSlotsOptional = false;

        /**
         * Marked transient, so Java serialization leaves these lists out; they are kept only
         * through the XML the two writers produce.
         */
        public transient ArrayList<Feat> features;

        public transient ArrayList<Tracker> extras;

        public String toAttributeXml() {
                StringBuilder buffer = new StringBuilder();
                buffer.append("<autolevel level=\"");
                buffer.append(level.toString());
                buffer.append("\" ");
                // When the flag is false nothing is written here, leaving a spare space before the
                // bracket, e.g. level 3 gives <autolevel level="3" >.
                buffer.append(scoreImprovement ? "scoreImprovement=\"YES\"" : "");
                buffer.append(">");
                buffer.append((spellSlotsOptional ? "<slots optional=\"YES\">" : "<slots>"));
                // Every count, the last included, is followed by a comma, e.g. "4,3,0,...,".
                for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; ++i)
                        buffer.append(slots[i].toString() + ",");
                buffer.append("</slots>");
                // Features use the "feature" tag and trackers their counter form, unlike toXml,
                // which calls plain toXml on each.
                for( final Feat feat : features) buffer.append(feat.toXmlWithTag("feature"));
                for( final Tracker counter : extras)  buffer.append(counter.toCounterXml());
                buffer.append("</autolevel>");
                return buffer.toString();
        }

        /**
         * Joins feature names with ", " and adds "Ability Score Improvement" last when
         * scoreImprovement is set; e.g. Rage and Unarmored Defense with the flag give "Rage,
         * Unarmored Defense, Ability Score Improvement", while no features and no flag give "".
         */
        public String featureSummary() {
                StringBuilder buffer = new StringBuilder();
                for( final Feat feat : features){
                        if( buffer.length() > 0 ) buffer.append(", ");
                        buffer.append(feat.name);
                }
                if( scoreImprovement ) {
                        if( buffer.length() > 0 ) buffer.append(", ");
                        buffer.append("Ability Score Improvement");
                }
                return buffer.toString();
        }

        /**
         * True when any of indexes 0 through 9 holds a positive count; index 10 is not read.
         */
        public boolean hasSpellSlots() {
                return slots[0] > 0 || slots[1] > 0 || slots[2] > 0 || slots[3] > 0 || slots[4] > 0
                        || slots[5] > 0 || slots[6] > 0 || slots[7] > 0 || slots[8] > 0 || slots[9] > 0;
        }

        public String toXml()
        {
                StringBuilder buffer = new StringBuilder();
                buffer.append("<autolevel>");
                // Values equal to the field defaults (level 1, false flags) are left out, so a
                // reader must fall back to those defaults when an element is missing.
                if( level != 1 ) buffer.append("<level>" + level.toString() + "</level>");
                if( scoreImprovement) buffer.append("<scoreImprovement>1</scoreImprovement>");
                if( spellSlotsOptional ) buffer.append("<spellSlotsOptional>1</spellSlotsOptional>");
                buffer.append("<slots>");
                for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; ++i)
                        buffer.append(slots[i].toString() + ",");
                buffer.append("</slots>");
                for( final Feat feat : features) buffer.append(feat.toXml());
                for( final Tracker counter : extras)  buffer.append(counter.toXml());
                buffer.append("</autolevel>");
                return buffer.toString();
        }


        @Override
        public String toString() {
                return "CLASS LEVEL " + level.toString();
        }
};

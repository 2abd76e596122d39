/*
 * Represents a feat or class feature: the inherited name and text plus a prerequisite, an optional
 * flag, proficiency keys, special character features and Modifier parts. The copy constructor
 * fills fresh collections, rebuilding each Modifier and adding the Integer keys and enum values as
 * they are. There are two XML forms. toXml saves proficiencies and specials as numbers, together
 * with source and marked. toXmlWithTag writes joined display names under a tag the caller picks,
 * which ClassLevel uses with "feature".
 */
package com.belvatix.fightclub5.character;

import com.belvatix.fightclub5.dice.UiUtils;

import androidx.collection.ArraySet;

import java.util.ArrayList;

public class Feat extends Note
{

        public Feat() {}

        public Feat(final Feat other) {
                name = other.name;
                text = other.text;
                prerequisite = other.prerequisite;
                optional = other.optional;
                for( final Integer attr : other.proficiencies) proficiencies.add(attr);
                for( final Character.CharacterFeature f : other.specials) specials.add(f);
                for( final Modifier mod : other.parts) parts.add(new Modifier(mod));
        }

        public String prerequisite = "";

        public Boolean optional = false;

        public transient Character character;

        /**
         * Holds proficiency keys as Integers; toXmlWithTag turns them into names through
         * Character.StatKey.joinKeyNames.
         */
        public transient ArraySet<Integer> proficiencies = new ArraySet<>();

        public transient ArraySet<Character.CharacterFeature> specials = new ArraySet<>();

        public transient ArrayList<Modifier> parts = new ArrayList<>();


        @Override
        public String toXml()
        {
                StringBuilder buffer = new StringBuilder("<feat>");
                if( name.length() > 0) buffer.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
                if( text.length() > 0) buffer.append("<text>" + UiUtils.escapeHtml(text) + "</text>");
                if( prerequisite.length() > 0) buffer.append("<prereq>" + UiUtils.escapeHtml(prerequisite) + "</prereq>");
                if( optional) buffer.append("<optional>1</optional>");
                if( !expanded) buffer.append("<expanded>0</expanded>");
                // One <proficiency> element per key and one <special> per feature ordinal, so
                // reordering CharacterFeature constants changes what saved specials mean.
                for( final int x : proficiencies) buffer.append("<proficiency>" + Integer.valueOf(x).toString() + "</proficiency>");
                for( final Character.CharacterFeature f : specials) buffer.append("<special>" + Integer.valueOf(f.ordinal()).toString() + "</special>");
                for( final Modifier m : parts) buffer.append(m.toXml());
                // CUSTOM, the default source, is omitted; any other source is saved as its
                // ordinal, so Source constants must keep their order.
                if( source != Source.CUSTOM ) buffer.append("<source>" + Integer.valueOf(source.ordinal()).toString() + "</source>");
                if( marked ) buffer.append("<marked>1</marked>");
                buffer.append("</feat>");
                return buffer.toString();
        }

        //  Returns the XML for a specified tag.
        public String toXmlWithTag(final String tag)
        {
                // Both name lists are built first so empty ones can be skipped; optional goes into
                // an attribute of the opening tag rather than its own element, and the closing tag
                // ends with a newline.
                final String specialName = Character.CharacterFeature.joinNames(specials);
                final String profNames = Character.StatKey.joinKeyNames(proficiencies);
                StringBuilder xmlBuffer = new StringBuilder();
                xmlBuffer.append(optional ? "<" + tag + " optional=\"YES\">" : "<" + tag + ">");
                if( !name.isEmpty()) xmlBuffer.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
                if( !prerequisite.isEmpty()) xmlBuffer.append("<prerequisite>" + UiUtils.escapeHtml(prerequisite) + "</prerequisite>");
                if( !specialName.isEmpty()) xmlBuffer.append("<special>" + UiUtils.escapeHtml(specialName) + "</special>");
                if( !profNames.isEmpty()) xmlBuffer.append("<proficiency>" + UiUtils.escapeHtml(profNames) + "</proficiency>");
                if( !text.isEmpty()) xmlBuffer.append("<text>" + UiUtils.escapeHtml(text) + "</text>");
                for(Modifier m : parts)   xmlBuffer.append(m.toXmlTag());
                xmlBuffer.append("</" + tag + ">\n");
                return xmlBuffer.toString();
        }

        /**
         * The hash uses name, prerequisite and text, so feats that differ only in proficiencies,
         * specials or parts hash alike.
         */
        @Override
        public int hashCode() {return (name + prerequisite + text).hashCode(); }

        @Override
        public String toString() {
                return "FEAT " + name;
        }

}

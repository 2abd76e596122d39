/*
 * Holds a creature's core numbers: six ability scores, current, maximum and temporary hit points,
 * and a Picture resource, along with the Skill, Ability and Size enums that name them. Each enum
 * keeps string tables indexed by ordinal, so constant order, table order and saved indexes must
 * stay in step. getScore and getModifier read scores by Ability ordinal. describeHp formats hit
 * points for display. toXml writes the picture, a comma list of scores and any hit point values
 * that differ from their starting values.
 */
package com.belvatix.fightclub5.character;

import com.belvatix.fightclub5.dice.UiUtils;

public class Stats extends Sourced
{
        /**
         * The displayNames, descriptions and abilities tables are read by ordinal, so a new
         * constant needs an entry in each at the same position, keeping the alphabetical order the
         * constants follow.
         */
        public enum Skill
        {
                //  Natural order is alphabetical.
                ACROBATICS, ANIMAL_HANDLING, ARCANA, ATHLETICS, DECEPTION, HISTORY, INSIGHT, INTIMIDATION, INVESTIGATION,
                MEDICINE, NATURE, PERCEPTION, PERFORMANCE, PERSUASION, RELIGION, SLEIGHT_OF_HAND, STEALTH, SURVIVAL;

                public static int count() { return Skill.values().length; }

                /**
                 * Returns the shared array itself, so a caller writing into it changes the names
                 * every Skill reports.
                 */
                public static String[] getDisplayNames() { return Skill.displayNames; }
                static final String[] displayNames =
                        {
                                "Acrobatics",
                                "Animal Handling",
                                "Arcana",
                                "Athletics",
                                "Deception",
                                "History",
                                "Insight",
                                "Intimidation",
                                "Investigation",
                                "Medicine",
                                "Nature",
                                "Perception",
                                "Performance",
                                "Persuasion",
                                "Religion",
                                "Sleight of Hand",
                                "Stealth",
                                "Survival",
                        };

                static final String[] descriptions =
                        {
                                "Your Dexterity (Acrobatics) check covers your attempt to stay on your feet in a tricky situation, such as when you're trying to run across a sheet of ice, balance on a tightrope, or stay upright on a rocking ship's deck. The GM might also call for a Dexterity (Acrobatics) check to see if you can perform acrobatic stunts, including dives, rolls, somersaults, and flips.",
                                "When there is any question whether you can calm down a domesticated animal, keep a mount from getting spooked, or intuit an animal’s intentions, the GM might call for a Wisdom (Animal Handling) check. You also make a Wisdom (Animal Handling) check to control your mount when you attempt a risky maneuver.",
                                "Your Intelligence (Arcana) check measures your ability to recall lore about spells, magic items, eldritch symbols, magical traditions, the planes of existence, and the inhabitants of those planes.",
                                "Your Strength (Athletics) check covers difficult situations you encounter while climbing, jumping, or swimming. Examples include the following activities:\n\n• You attempt to climb a sheer or slippery cliff, avoid hazards while scaling a wall, or cling to a surface while something is trying to knock you off.\n• You try to jump an unusually long distance or pull off a stunt midjump.\n• You struggle to swim or stay afloat in treacherous currents, storm-tossed waves, or areas of thick seaweed. Or another creature tries to push or pull you underwater or otherwise interfere with your swimming.",
                                "Your Charisma (Deception) check determines whether you can convincingly hide the truth, either verbally or through your actions. This deception can encompass everything from misleading others through ambiguity to telling outright lies. Typical situations include trying to fast-talk a guard, con a merchant, earn money through gambling, pass yourself off in a disguise, dull someone's suspicions with false assurances, or maintain a straight face while telling a blatant lie.",
                                "Your Intelligence (History) check measures your ability to recall lore about historical events, legendary people, ancient kingdoms, past disputes, recent wars, and lost civilizations.",
                                "Your Wisdom (Insight) check decides whether you can determine the true intentions of a creature, such as when searching out a lie or predicting someone’s next move. Doing so involves gleaning clues from body language, speech habits, and changes in mannerisms.",
                                "When you attempt to influence someone through overt threats, hostile actions, and physical violence, the GM might ask you to make a Charisma (Intimidation) check. Examples include trying to pry information out of a prisoner, convincing street thugs to back down from a confrontation, or using the edge of a broken bottle to convince a sneering vizier to reconsider a decision.",
                                "When you look around for clues and make deductions based on those clues, you make an Intelligence (Investigation) check. You might deduce the location of a hidden object, discern from the appearance of a wound what kind of weapon dealt it, or determine the weakest point in a tunnel that could cause it to collapse. Poring through ancient scrolls in search of a hidden fragment of knowledge might also call for an Intelligence (Investigation) check.",
                                "A Wisdom (Medicine) check lets you try to stabilize a dying companion or diagnose an illness.",
                                "Your Intelligence (Nature) check measures your ability to recall lore about terrain, plants and animals, the weather, and natural cycles.",
                                "Your Wisdom (Perception) check lets you spot, hear, or otherwise detect the presence of something. It measures your general awareness of your surroundings and the keenness of your senses. For example, you might try to hear a conversation through a closed door, eavesdrop under an open window, or hear monsters moving stealthily in the forest. Or you might try to spot things that are obscured or easy to miss, whether they are orcs lying in ambush on a road, thugs hiding in the shadows of an alley, or candlelight under a closed secret door.",
                                "Your Charisma (Performance) check determines how well you can delight an audience with music, dance, acting, storytelling, or some other form of entertainment.",
                                "When you attempt to influence someone or a group of people with tact, social graces, or good nature, the GM might ask you to make a Charisma (Persuasion) check. Typically, you use persuasion when acting in good faith, to foster friendships, make cordial requests, or exhibit proper etiquette. Examples of persuading others include convincing a chamberlain to let your party see the king, negotiating peace between warring tribes, or inspiring a crowd of townsfolk.",
                                "Your Intelligence (Religion) check measures your ability to recall lore about deities, rites and prayers, religious hierarchies, holy symbols, and the practices of secret cults.",
                                "Whenever you attempt an act of legerdemain or manual trickery, such as planting something on someone else or concealing an object on your person, make a Dexterity (Sleight of Hand) check. The GM might also call for a Dexterity (Sleight of Hand) check to determine whether you can lift a coin purse off another person or slip something out of another person's pocket.",
                                "Make a Dexterity (Stealth) check when you attempt to conceal yourself from enemies, slink past guards, slip away without being noticed, or sneak up on someone without being seen or heard.",
                                "The GM might ask you to make a Wisdom (Survival) check to follow tracks, hunt wild game, guide your group through frozen wastelands, identify signs that owlbears live nearby, predict the weather, or avoid quicksand and other natural hazards.",
                        };

                /**
                 * Matches display names ignoring case, e.g. "sleight of hand" gives
                 * SLEIGHT_OF_HAND; an unknown name or null yields ACROBATICS, since
                 * equalsIgnoreCase(null) is false.
                 */
                public static  Skill fromName( String displayName ){
                        for( int i = 0; i < displayNames.length; ++i )
                        {
                                if( displayNames[i].equalsIgnoreCase(displayName)) return values()[i];
                        }
                        return ACROBATICS;
                }
                /**
                 * Bounds the index through UiUtils.clampInt with 0 and count()-1, as
                 * Source.fromIndex does.
                 */
                public static Skill fromIndex(int i) { return Skill.values()[UiUtils.clampInt(i, 0, count()-1)]; }

                /**
                 * Maps each skill to the ability its check uses, e.g. STEALTH at ordinal 16 gives
                 * DEXTERITY and MEDICINE at ordinal 9 gives WISDOM.
                 */
                public Ability getAbility() { return abilities[ordinal()]; }
                final Ability[] abilities =
                        {
                                Ability.DEXTERITY,
                                Ability.WISDOM,
                                Ability.INTELLIGENCE,
                                Ability.STRENGTH,
                                Ability.CHARISMA,
                                Ability.INTELLIGENCE,
                                Ability.WISDOM,
                                Ability.CHARISMA,
                                Ability.INTELLIGENCE,
                                Ability.WISDOM,
                                Ability.INTELLIGENCE,
                                Ability.WISDOM,
                                Ability.CHARISMA,
                                Ability.CHARISMA,
                                Ability.INTELLIGENCE,
                                Ability.DEXTERITY,
                                Ability.DEXTERITY,
                                Ability.WISDOM
                        };

                public String getDescription() { return descriptions[ordinal()]; }
                public String getDisplayName() { return displayNames[ordinal()]; }
        };


        /**
         * INVALID sits last as the no-ability value, and the tables differ in whether they cover
         * it: fullNames has six entries, namesWithNone and abbreviations have seven, so
         * getAbbreviation and getNameOrNone also work on INVALID.
         */
        public enum Ability
        {
                STRENGTH, DEXTERITY, CONSTITUTION, INTELLIGENCE, WISDOM, CHARISMA, INVALID;

                static final String[] fullNames = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};
                /**
                 * Six, every constant except INVALID; this is the number of stored scores.
                 */
                public static int countNamed() { return Ability.values().length - 1; }
                static final String[] namesWithNone = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma", "None"};
                public static String[] getNamesWithNone() { return namesWithNone; }


                public static String[] getFullNames() { return fullNames; }
                /**
                 * Matches only the six full names, ignoring case; "None", unknown names and null
                 * all give INVALID.
                 */
                public static Ability fromName(String displayName) {
                        for( int i = 0; i < fullNames.length; ++i )
                        {
                                if( fullNames[i].equalsIgnoreCase(displayName)) return values()[i];
                        }
                        return INVALID;
                }


                /**
                 * Counts INVALID too, giving seven; use countNamed for the six scores.
                 */
                public static int count() { return Ability.values().length; }
                public static Ability[] all() {
                        return new Stats.Ability[]{STRENGTH, DEXTERITY, CONSTITUTION, INTELLIGENCE, WISDOM, CHARISMA};
                }
                /**
                 * Unlike the other fromIndex methods this does not clamp: negatives and 6 or above
                 * give INVALID.
                 */
                public static Ability fromIndex(final  int i) { return i >= 0 && i < countNamed() ? Ability.values()[i] : INVALID; }

                static final String[] abbreviations =
                        {
                                "Str", "Dex", "Con", "Int", "Wis", "Cha", "None"
                        };
                public String getAbbreviation() { return abbreviations[ordinal()]; }
                /**
                 * INVALID yields "None"; the six named constants yield their full names.
                 */
                public String getNameOrNone() {  return namesWithNone[ordinal()]; }
        }


        /**
         * Sizes run smallest to largest, with both name tables indexed by ordinal.
         */
        public enum Size
        {
                TINY, SMALL, MEDIUM, LARGE, HUGE, GARGANTUAN;

                public static int count() { return Size.values().length; }
                static final String[] fullNames = new String[]{"Tiny", "Small", "Medium", "Large", "Huge", "Gargantuan"};
                static final String[] abbreviations = new String[]{"T", "S", "M", "L", "H", "G"};

                public static String[] getFullNames() { return fullNames; }
                /**
                 * Bounds the index through UiUtils.clampInt with 0 and count()-1 before indexing
                 * values().
                 */
                public static Size fromIndex(final int index) { return Size.values()[UiUtils.clampInt(index, 0, count()-1)]; }

                public String getShortCode() { return abbreviations[ordinal()]; }
                /**
                 * Returns the same one-letter code as getShortCode.
                 */
                public String getAbbreviation()  { return abbreviations[ordinal()]; }
                public String getName() { return fullNames[ordinal()]; }
        }

        public Picture resources = new Picture();

        /**
         * One score per named Ability, indexed by ordinal in STRENGTH to CHARISMA order; each
         * starts at 10, which gives modifier 0.
         */
        public Integer[] abilityScores = new Integer[]{10, 10, 10, 10, 10, 10};

        /**
         * hpMax and hpCurrent start at 1 and hpTemp at 0; toXml writes each one only when it
         * differs from that starting value.
         */
        public Integer hpMax = 1;

        public Integer hpCurrent = 1;

        public Integer hpTemp = 0;

        public  Stats(){}


        /**
         * floor(score / 2.0) - 5, e.g. 15 gives 7 - 5 = 2, 9 gives 4 - 5 = -1, 1 gives 0 - 5 = -5;
         * dividing by 2.0 and flooring rounds odd scores down.
         */
        public Integer getModifier(final Ability ability) {
                return (int)(Math.floor(getScore(ability)/2.0)) - 5;
        }

        /**
         * The ability must be one of the six named ones; INVALID has ordinal 6, past the array's
         * end, and throws ArrayIndexOutOfBoundsException.
         */
        public Integer getScore(final Ability ability)
        {
                return abilityScores[ability.ordinal()];
        }

        /**
         * hpCurrent may be stored below zero; callers of this getter see 0 in that case.
         */
        public Integer getHpCurrent(){ return Math.max(hpCurrent, 0); }

        public Integer getHpMax() { return hpMax; }

        public String describeHp()
        {
                // Uses the clamped current value, e.g. hpCurrent 12, hpMax 20 and hpTemp 5 give
                // "12/20 + 5 TEMP"; an hpTemp of 0 or less adds nothing.
                StringBuilder buffer = new StringBuilder(getHpCurrent() + "/" + getHpMax().toString());
                if (hpTemp > 0) buffer.append(" + " + hpTemp.toString() + " TEMP");
                return buffer.toString();
        }

        public String toXml() throws Exception
        {
                try {
                        StringBuilder buffer = new StringBuilder("");
                        buffer.append(resources.toXml());
                        buffer.append("<abilities>");
                        // Writes the six scores, each followed by a comma, e.g.
                        // "10,10,10,10,10,10,".
                        for (int i = 0; i < Ability.countNamed(); ++i) {
                                buffer.append(abilityScores[i].toString());
                                buffer.append(",");
                        }
                        buffer.append("</abilities>");
                        if (hpMax != 1) buffer.append("<hpMax>" + hpMax.toString() + "</hpMax>");
                        // hpCurrent is written as stored, not clamped, so a negative value is
                        // kept.
                        if (hpCurrent != 1) buffer.append("<hpCurrent>" + hpCurrent.toString() + "</hpCurrent>");
                        if (hpTemp != 0) buffer.append("<hpTemp>" + hpTemp.toString() + "</hpTemp>");
                        return buffer.toString();
                }
                catch( final OutOfMemoryError outOfMemoryError)
                {
                        outOfMemoryError.printStackTrace();
                        throw new OutOfMemoryError();
                }
                catch (final Exception exc)
                {
                        exc.printStackTrace();
                        throw new Exception();
                }
        }
};

/*
 * Reads an XML document through an Android pull parser and rebuilds characters, monsters, classes,
 * races, spells, items and the other records it describes, keeping top-level entries in the public
 * lists of this loader. load walks the parser events with a stack: a recognised start tag pushes a
 * fresh record (or the loader itself for the root tags), a simple child tag is read straight into
 * a field of the record on top, and any other tag is pushed by its name. Each end tag pops one
 * entry, and a popped record is attached to whatever now sits on top of the stack, so nesting in
 * the document decides ownership. The small read helpers each consume one whole element and turn
 * its text into a string, number or list.
 */
package com.belvatix.fightclub5.character;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import com.belvatix.fightclub5.AppManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances keep state across calls: load appends to the lists and may overwrite version and uid,
 * and nothing here clears them, so a second load on the same object adds to what the first one
 * produced.
 */
public class CharacterLoader {
    /**
     * Passing null as the namespace to require means the namespace is not checked, which fits the
     * parser being created with namespace processing turned off in load.
     */
    private static final String namespace = null;

    /**
     * Set from a "version" element only while the loader itself is on top of the stack, that is,
     * directly under a "data" root or an accepted "pc" root; otherwise it keeps 0.
     */
    public Integer                  version =            0;
    /**
     * Follows the same rule as version: overwritten by a "uid" element directly under the root,
     * and left at 1000 when the document has none there.
     */
    public Integer                  uid =                1000;

    /**
     * Receives each closed character element wherever it appears in the document, not only those
     * directly under the root.
     */
    public ArrayList<Character>     characters =         new ArrayList<>();
    /**
     * These lists take only records whose parent on the stack is the loader, meaning entries
     * written directly under the root; the same kinds of record nested inside a character or
     * another record go to that owner instead.
     */
    public ArrayList<Background>    backgrounds =        new ArrayList<>();
    public ArrayList<CharacterClass> classes =           new ArrayList<>();
    public ArrayList<Container>     containers =         new ArrayList<>();
    public ArrayList<Feat>          feats =              new ArrayList<>();
    public ArrayList<Item>          items =              new ArrayList<>();
    public ArrayList<Monster>       monsters =           new ArrayList<>();
    public ArrayList<Race>          races =              new ArrayList<>();
    public ArrayList<Spell>         spells =             new ArrayList<>();

    /**
     * Parses a comma-separated list of integers from the current element, so "15,14,13,12,10,8"
     * gives six entries. Failures are logged here rather than passed on, so the caller gets a list
     * that may be short or empty.
     */
    private ArrayList<Integer> readAbilityScores(XmlPullParser parser) {
        ArrayList<Integer> abilityScores = new ArrayList<>();
        try {
            // On success readStrings has already left the parser on the element's end tag, so the
            // loop below stopping early does not disturb the parser position.
            ArrayList<String> strings = readStrings(parser);
            // Surrounding spaces, such as " 10" in "8, 10", are trimmed before parsing. An
            // unparseable value stops the loop and returns the scores parsed so far.
            for (String string : strings)
                abilityScores.add(Integer.valueOf(string.trim()));
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("READ ABILITY SCORES", e.getMessage());
        }
        // Always a list, possibly empty, so callers copy from it without a null check.
        return abilityScores;
    }

    /**
     * Reads the current element's text and adds it to existing text on a new line, so repeated
     * elements of the same name build up a multi-line value: "Lawful" followed by an element
     * holding "Good" gives "Lawful\nGood". Unlike the other read helpers, parser errors are not
     * caught here and end the whole load. text must not be null, because the StringBuilder
     * constructor and isEmpty both dereference it.
     */
    private String appendText(XmlPullParser parser, String text) throws IOException, XmlPullParserException {
        // Starting from the existing value keeps earlier pieces in document order.
        StringBuilder builder = new StringBuilder(text);
        // The newline goes only between pieces, so the first element gives its text with no
        // leading blank line.
        if (!text.isEmpty()) builder.append("\n");
        // If readText throws, the caller's assignment never happens and the field keeps its
        // previous value.
        builder.append(readText(parser));
        return builder.toString();
    }

    /**
     * Reads the element's text as a float. An empty element yields 0.0, and any parse or parser
     * failure is logged and also yields 0.0, rather than stopping the load.
     */
    private Float readFloat(XmlPullParser parser) {
        float result = 0.0f;
        try {
            String text = readText(parser);
            // Float.valueOf ignores surrounding whitespace, so " 2.5 " parses as 2.5.
            if (text.length() > 0) result = Float.valueOf(text);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("READ FLOAT", e.getMessage());
        }
        return result;
    }

    /**
     * Same contract as readFloat for integers: "" gives 0, and "abc" or "2.5" is logged and gives
     * 0.
     */
    private Integer readInteger(XmlPullParser parser) {
        // Because empty text and failures both give 0, callers that test the result with != 0 read
        // either case as false.
        Integer result = 0;
        try {
            String text = readText(parser);
            // Integer.valueOf accepts a sign, so "-1" gives -1, but no surrounding whitespace or
            // decimal point, so " 5" or "5.0" goes to the catch and the field gets 0.
            if (text.length() > 0) result = Integer.valueOf(text);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("READ INTEGER", e.getMessage());
        }
        return result;
    }

    /**
     * Parses comma-separated slot counts the same way readAbilityScores parses scores: each entry
     * is trimmed, and the first entry that is not an integer ends the list, which is returned with
     * the entries before it.
     */
    private ArrayList<Integer> readSpellSlots(XmlPullParser parser) {
        ArrayList<Integer> slots = new ArrayList<>();
        try {
            ArrayList<String> strings = readStrings(parser);
            for (String string : strings)
                slots.add(Integer.valueOf(string.trim()));
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("READ SPELL SLOTS", e.getMessage());
        }
        return slots;
    }

    /**
     * Splits the current element's text on commas. Tokens keep their spaces, so "8, 10" yields "8"
     * and " 10", and the callers trim them. StringTokenizer returns no empty tokens, so "8,,10" or
     * a trailing comma yields just "8" and "10". An empty element, or a parser failure, gives an
     * empty list.
     */
    private ArrayList<String> readStrings(XmlPullParser parser) {
        // Returned in every case, so callers can iterate over it without checks.
        ArrayList<String> strings = new ArrayList<>();
        try {
            String text = readText(parser);
            if (text.length() > 0) {
                // Only the comma separates; spaces and semicolons stay inside tokens, so "8;10" is
                // a single token that later fails to parse as an integer.
                StringTokenizer st = new StringTokenizer(text, ",");
                while (st.hasMoreTokens()) {
                    text = st.nextToken();
                    // A token made only of spaces, as in "8, ,10", passes this length test; the
                    // callers' trim then turns it into "" and their integer parse stops there.
                    if (text.length() > 0) strings.add(text);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("READ STRINGS", e.getMessage());
        }
        return strings;
    }

    /**
     * Expects the parser on a start tag. Returns the element's text and leaves the parser on that
     * element's matching end tag, so the next parser.next() in load moves past the element and its
     * end tag never reaches the END_TAG branch. That is why fields read this way push nothing onto
     * the stack.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Stays "" when the element has no text child, as with "<name/>".
        String text = "";
        // The expected name is taken from the current tag, so the end-tag check below matches
        // whatever element the parser was on rather than a fixed name.
        String tag = parser.getName();
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        // An empty element gives "", because next() lands directly on the end tag. An element with
        // child elements fails the END_TAG require below with an XmlPullParserException.
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            // nextTag skips whitespace and must land on a tag; here that has to be the element's
            // own end tag for the require below to pass.
            parser.nextTag();
        }
        // Confirms the parser now sits on this element's end tag, the position load depends on
        // when it calls next() at the bottom of its loop.
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return text;
    }

    /**
     * Returns true when the document was parsed to its end, and false when a "pc" root has a
     * version other than "5" or any exception escapes, including one thrown by a read helper that
     * does not catch, or by attaching a record. Records completed before a failure stay in the
     * lists, so a false result can still leave partial data behind.
     */
    public boolean load(InputStream input) {
        try {
            // Holds three kinds of entry: records under construction, the loader itself for root
            // tags, and plain tag-name strings for other elements. Apart from a rejected "pc",
            // each start tag that is not read as a field pushes exactly one entry and each end tag
            // pops one, which keeps every record's parent directly beneath it when it closes.
            Stack<Object> stack = new Stack<>();
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, a prefixed tag such as "x:item" keeps its prefix in
            // getName and matches none of the cases, so it is pushed by name and otherwise
            // ignored.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding leaves the parser to detect the encoding from the stream.
            parser.setInput(input, null);
            // Before the first next() this is START_DOCUMENT, which neither branch handles, so the
            // loop simply advances.
            int eventType = parser.getEventType();
            // One iteration per parser event; END_DOCUMENT ends the loop even if entries are still
            // on the stack.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // TEXT and other non-tag events fall through both branches untouched; element text
                // is only read inside the helpers while handling the element's start tag.
                if (eventType == XmlPullParser.START_TAG) {
                    // Matching is exact and case-sensitive, so "Item" is not treated as "item".
                    String name = parser.getName();
                    // These tags create a record no matter what is on top of the stack; where the
                    // record ends up is decided only at its end tag. Because the switch runs
                    // before any field lookup, a tag such as "skill" or "class" is always a new
                    // record and never a plain field of its parent.
                    switch (name) {
                        // An attack is pushed under any parent, but at its end tag only a
                        // character or a monster action keeps it.
                        case "attack":          stack.push(new Attack());           break;
                        case "autolevel":       stack.push(new ClassLevel());       break;
                        case "background":      stack.push(new Background());       break;
                        case "character":       stack.push(new Character());        break;
                        case "class":           stack.push(new CharacterClass());   break;
                        case "container":       stack.push(new Container());        break;
                        case "feat":            stack.push(new Feat());             break;
                        case "imageData":       stack.push(new Picture());          break;
                        case "item":            stack.push(new Item());             break;
                        case "mod":             stack.push(new Modifier());         break;
                        case "monster":         stack.push(new Monster());          break;
                        case "note":            stack.push(new Note());             break;
                        case "race":            stack.push(new Race());             break;
                        // Saving throws and skill bonuses are pushed under any parent, but only a
                        // Monster parent keeps them when they close.
                        case "savingThrow":     stack.push(new Monster.SavingThrow()); break;
                        case "skill":           stack.push(new Monster.SkillBonus()); break;
                        case "spell":           stack.push(new Spell());            break;
                        case "tracker":         stack.push(new Tracker());          break;
                        // All four tag names create the same kind of record; the tag name seen at
                        // the end tag picks which of the monster's lists receives it.
                        case "action":
                        case "legendary":
                        case "reaction":
                        case "trait":           stack.push(new Monster.Action());  break;

                        // The root element puts the loader itself on the stack, so elements
                        // directly beneath it see the loader as their parent and go into this
                        // object's lists.
                        case "data": {
                            stack.push(this);
                            break;
                        }

                        // Only a version attribute of exactly "5" is accepted; a missing
                        // attribute, "" or "5.0" closes the stream and makes load return false
                        // without reading anything under this element.
                        case "pc": {
                            //  Get data version we're loading
                            String value = parser.getAttributeValue(null, "version");
                            if ((value != null) && !value.isEmpty() && value.equals("5"))
                                stack.push(this);
                            else {
                                // The stream is closed here because this path returns without
                                // reaching the close after the loop.
                                input.close();
                                return false;
                            }
                            // Leaves the switch; the loop then continues with the first child of
                            // the root.
                            break;
                        }

                        default: {
                            //  Tags that are not read as a field are pushed by name so their end tags stay balanced
                            if (!stack.empty()) {
                                // The record on top decides how the tag is read. The instanceof
                                // tests run in order and the first match wins, so a record whose
                                // type extends one tested earlier is handled by that earlier
                                // branch.
                                Object object = stack.peek();
                                if (object instanceof CharacterLoader) {
                                    // The loader reads only version and uid;
                                    // "<version>3</version>" directly under the root sets version
                                    // to 3, and readInteger leaves the parser on its end tag so
                                    // nothing is pushed.
                                    if (name.equals("version"))         version =             readInteger(parser);
                                    else if (name.equals("uid"))        uid =                 readInteger(parser);
                                    else                                stack.add(name);
                                }
                                else if (object instanceof Attack) {
                                    // type and damageType are stored by numeric index through
                                    // fromIndex, so those elements hold a number rather than a
                                    // name.
                                    Attack attack = (Attack) object;
                                    // Text fields such as attackBonus and damage keep the raw
                                    // element text, for example "+5" or "1d8+3", without parsing
                                    // it.
                                    if (name.equals("name"))            attack.name =         readText(parser);
                                    else if (name.equals("type"))       attack.type =         Attack.AttackType.fromIndex(readInteger(parser));
                                    else if (name.equals("attackBonus")) attack.attackBonus = readText(parser);
                                    else if (name.equals("damage"))     attack.damage =       readText(parser);
                                    else if (name.equals("damageType")) attack.damageType =   Attack.DamageType.fromIndex(readInteger(parser));
                                    else                                stack.add(name);
                                }
                                else if (object instanceof Background) {
                                    // Background text fields use appendText, so repeated elements
                                    // such as two "personality" entries join with a newline, and
                                    // "align" and "alignment" both add to the same field.
                                    // "proficiency" adds one number to the list each time it
                                    // appears.
                                    Background background = (Background) object;
                                    // A "name" element overwrites; only the appendText fields
                                    // below accumulate across repeats.
                                    if (name.equals("name"))            background.name =           readText(parser);
                                    else if (name.equals("proficiency")) background.proficiencies.add(readInteger(parser));
                                    else if (name.equals("align") || name.equals("alignment"))
                                                                        background.alignment =    appendText(parser, background.alignment);
                                    else if (name.equals("faction"))    background.faction =        appendText(parser, background.faction);
                                    else if (name.equals("personality")) background.personality =   appendText(parser, background.personality);
                                    else if (name.equals("ideals"))     background.ideals =         appendText(parser, background.ideals);
                                    else if (name.equals("bonds"))      background.bonds =          appendText(parser, background.bonds);
                                    else if (name.equals("flaws"))      background.flaws =          appendText(parser, background.flaws);
                                    else if (name.equals("source"))     background.source =     Sourced.Source.fromIndex(readInteger(parser));
                                    else if (name.equals("marked"))     background.marked =         readInteger(parser) != 0;
                                    else                                stack.add(name);
                                }
                                else if (object instanceof Character) {
                                    // A character's own "version" and "uid" children go to the
                                    // character, not the loader, because the character is on top
                                    // of the stack while its children are read.
                                    Character character = (Character) object;
                                    if (name.equals("version"))         character.version =         readInteger(parser);
                                    else if (name.equals("uid"))        character.uid =             readInteger(parser);
                                    else if (name.equals("name"))       character.name =            readText(parser);
                                    else if (name.equals("keywords"))   character.keywords =        readText(parser);
                                    else if (name.equals("abilities")) {
                                        ArrayList<Integer> abilityScores = readAbilityScores(parser);
                                        // Copies at most Stats.Ability.countNamed() scores. Extra
                                        // values are ignored, and a shorter list leaves the
                                        // remaining scores unchanged; for example, "10,12,14" sets
                                        // only the first three.
                                        for (int index = 0; (index < abilityScores.size()) && (index < Stats.Ability.countNamed()); ++index)
                                            character.abilityScores[index] = abilityScores.get(index);
                                    }
                                    else if (name.equals("hpMax"))              character.hpMax =           readInteger(parser);
                                    else if (name.equals("hpCurrent"))          character.hpCurrent =       readInteger(parser);
                                    else if (name.equals("hpTemp"))             character.hpTemp =          readInteger(parser);
                                    else if (name.equals("xp"))                 character.xp =              readInteger(parser);
                                    else if (name.equals("meleeAbility"))       character.meleeAbility =    Stats.Ability.fromIndex(readInteger(parser));
                                    else if (name.equals("unarmed"))            character.unarmed =         readText(parser);
                                    else if (name.equals("inspiration"))        character.inspiration =     readInteger(parser);
                                    else if (name.equals("exhaustion"))         character.exhaustion =      readInteger(parser);
                                    else if (name.equals("deathSuccesses"))     character.deathSuccesses =  readInteger(parser);
                                    else if (name.equals("deathFailures"))      character.deathFailures =   readInteger(parser);
                                    else if (name.equals("slots")) {
                                        // Copies at most CharacterClass.MAX_SLOT_LEVEL entries
                                        // into the fixed array; a shorter list leaves later
                                        // entries as they were, and an empty element changes
                                        // nothing.
                                        ArrayList<Integer> slots = readSpellSlots(parser);
                                        for (int index = 0; (index < slots.size()) && (index < CharacterClass.MAX_SLOT_LEVEL); ++index)
                                            character.slots[index] = slots.get(index);
                                    }
                                    else if (name.equals("slotsCurrent")) {
                                        // Same capped copy as for slots, into the current counts.
                                        ArrayList<Integer> slots = readSpellSlots(parser);
                                        for (int index = 0; (index < slots.size()) && (index < CharacterClass.MAX_SLOT_LEVEL); ++index)
                                            character.slotsCurrent[index] = slots.get(index);
                                    }
                                    else if (name.equals("needsAbilityScores")) character.needsAbilityScores = readInteger(parser) != 0;
                                    else if (name.equals("needsHitPoints"))     character.needsHitPoints =  readInteger(parser) != 0;
                                    else if (name.equals("money"))              character.money =           readFloat(parser);
                                    else                                        stack.add(name);
                                }
                                else if (object instanceof CharacterClass) {
                                    // hd and hdCurrent are separate tags feeding hitDie and
                                    // currentHitDice. "filter" and "marked" follow the non-zero
                                    // rule used throughout: "1" or "2" gives true, while "0" or an
                                    // empty element gives false.
                                    CharacterClass characterClass = (CharacterClass) object;
                                    if (name.equals("name"))                characterClass.name =           readText(parser);
                                    else if (name.equals("level"))          characterClass.level =          readInteger(parser);
                                    else if (name.equals("hdCurrent"))      characterClass.currentHitDice = readInteger(parser);
                                    else if (name.equals("hd"))             characterClass.hitDie =         CharacterClass.HitDie.fromIndex(readInteger(parser));
                                    else if (name.equals("wealth"))         characterClass.wealth =         readText(parser);
                                    else if (name.equals("proficiency"))    characterClass.proficiencies.add(readInteger(parser));
                                    else if (name.equals("numClassSkills")) characterClass.numSkills =      readInteger(parser);
                                    else if (name.equals("armor"))          characterClass.armor =          readText(parser);
                                    else if (name.equals("weapons"))        characterClass.weapons =        readText(parser);
                                    else if (name.equals("tools"))          characterClass.tools =          readText(parser);
                                    else if (name.equals("filter"))         characterClass.filter =         readInteger(parser) != 0;
                                    else if (name.equals("spellAbility"))   characterClass.spellAbility =   Stats.Ability.fromIndex(readInteger(parser));
                                    else if (name.equals("slots")) {
                                        // The class slot lists use the same cap as the
                                        // character's, so "4,3,2" sets the first three levels and
                                        // leaves the rest unchanged.
                                        ArrayList<Integer> slots = readSpellSlots(parser);
                                        for (int index = 0; (index < slots.size()) && (index < CharacterClass.MAX_SLOT_LEVEL); ++index)
                                            characterClass.slots[index] = slots.get(index);
                                    }
                                    else if (name.equals("slotsCurrent")) {
                                        ArrayList<Integer> slots = readSpellSlots(parser);
                                        for (int index = 0; (index < slots.size()) && (index < CharacterClass.MAX_SLOT_LEVEL); ++index)
                                            characterClass.slotsCurrent[index] = slots.get(index);
                                    }
                                    else if (name.equals("slotsReset"))     characterClass.slotsReset =     Tracker.ResetType.fromIndex(readInteger(parser));
                                    else if (name.equals("source"))         characterClass.source =         Sourced.Source.fromIndex(readInteger(parser));
                                    else if (name.equals("marked"))         characterClass.marked =         readInteger(parser) != 0;
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof ClassLevel) {
                                    // An "autolevel" record's "level" decides, at close time,
                                    // which position in its class it fills, so it must be a number
                                    // from 1 to MAX_LEVEL for the entry to be kept.
                                    ClassLevel classLevel = (ClassLevel) object;
                                    // The flags below read any non-zero integer as true.
                                    if (name.equals("level"))               classLevel.level =              readInteger(parser);
                                    else if (name.equals("scoreImprovement")) classLevel.scoreImprovement = readInteger(parser) != 0;
                                    else if (name.equals("spellSlotsOptional")) classLevel.spellSlotsOptional = readInteger(parser) != 0;
                                    else if (name.equals("slots")) {
                                        ArrayList<Integer> slots = readSpellSlots(parser);
                                        // The cap here is MAX_SLOT_LEVEL, so classLevel.slots must
                                        // hold as many entries as the list supplies, up to that. A
                                        // too-short array throws outside readSpellSlots' catch and
                                        // fails the whole load.
                                        for (int index = 0; (index < slots.size()) && (index < CharacterClass.MAX_SLOT_LEVEL); ++index)
                                            classLevel.slots[index] = slots.get(index);
                                    }
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Container) {
                                    // Container text accumulates across repeated "text" elements,
                                    // while the other fields overwrite; the "ignore" tag sets
                                    // ignored.
                                    Container container = (Container) object;
                                    // value and weight are read as floats, so "2.5" keeps its
                                    // fraction while an empty element gives 0.0.
                                    if (name.equals("name"))                container.name =                readText(parser);
                                    else if (name.equals("text"))           container.text =                appendText(parser, container.text);
                                    else if (name.equals("value"))          container.value =               readFloat(parser);
                                    else if (name.equals("weight"))         container.weight =              readFloat(parser);
                                    else if (name.equals("ignore"))         container.ignored =             readInteger(parser) != 0;
                                    else if (name.equals("carried"))        container.carried =             readInteger(parser) != 0;
                                    else if (name.equals("expanded"))       container.expanded =            readInteger(parser) != 0;
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Feat) {
                                    // "proficiency" and "special" each add one entry per element,
                                    // with "special" converted from its number by fromIndex.
                                    Feat feat = (Feat) object;
                                    // Feat text overwrites, so a second "text" element replaces
                                    // the first, unlike the appendText fields of containers and
                                    // monsters.
                                    if (name.equals("name"))                feat.name =                     readText(parser);
                                    else if (name.equals("text"))           feat.text =                     readText(parser);
                                    else if (name.equals("prereq"))         feat.prerequisite =             readText(parser);
                                    else if (name.equals("optional"))       feat.optional =                 readInteger(parser) != 0;
                                    else if (name.equals("expanded"))       feat.expanded =                 readInteger(parser) != 0;
                                    else if (name.equals("proficiency"))    feat.proficiencies.add(readInteger(parser));
                                    else if (name.equals("special"))        feat.specials.add(Character.CharacterFeature.fromIndex(readInteger(parser)));
                                    else if (name.equals("source"))         feat.source =                   Sourced.Source.fromIndex(readInteger(parser));
                                    else if (name.equals("marked"))         feat.marked =                   readInteger(parser) != 0;
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Picture) {
                                    // Both "uid" and "uniqueID" set the id. The "encoded" text is
                                    // decoded into a bitmap here, and that bitmap is written to
                                    // storage when the imageData element closes, provided id is
                                    // non-zero by then. Since every field is read before the end
                                    // tag, the order of uid and encoded inside the element does
                                    // not matter.
                                    Picture picture = (Picture) object;
                                    if (name.equals("uid") || name.equals("uniqueID"))
                                                                        picture.id =                readInteger(parser);
                                    else if (name.equals("encoded"))    picture.bitmap =            Picture.decode(readText(parser));
                                    else                                stack.add(name);
                                }
                                else if (object instanceof Item) {
                                    // "roll" adds to the rolls list once per element, while every
                                    // other tag overwrites, so a second "name" replaces the first.
                                    Item item = (Item) object;
                                    if (name.equals("name"))                item.name =                 readText(parser);
                                    else if (name.equals("detail"))         item.detail =               readText(parser);
                                    else if (name.equals("text"))           item.text =                 readText(parser);
                                    else if (name.equals("type"))           item.type =                 Item.ItemType.fromIndex(readInteger(parser));
                                    else if (name.equals("slot"))           item.slot =                 Item.Slot.fromIndex(readInteger(parser));
                                    else if (name.equals("quantity"))       item.quantity =             readInteger(parser);
                                    else if (name.equals("value"))          item.value =                readFloat(parser);
                                    else if (name.equals("weight"))         item.weight =               readFloat(parser);
                                    else if (name.equals("magic"))          item.magic =                readInteger(parser) != 0;
                                    else if (name.equals("damage1H"))       item.oneHandedDamage =      readText(parser);
                                    else if (name.equals("damage2H"))       item.twoHandedDamage =      readText(parser);
                                    else if (name.equals("damageType"))     item.damageType =           Attack.DamageType.fromIndex(readInteger(parser));
                                    else if (name.equals("weaponProperty")) item.weaponProperties =     readInteger(parser);
                                    else if (name.equals("weaponRange"))    item.rangeNormal =          readInteger(parser);
                                    else if (name.equals("weaponLongRange")) item.rangeLong =           readInteger(parser);
                                    else if (name.equals("roll"))           item.rolls.add(readText(parser));
                                    else if (name.equals("ac"))             item.armorClass =           readInteger(parser);
                                    else if (name.equals("strength"))       item.strengthRequirement =  readInteger(parser);
                                    else if (name.equals("stealth"))        item.stealth =              readInteger(parser) != 0;
                                    else if (name.equals("source"))         item.source =               Sourced.Source.fromIndex(readInteger(parser));
                                    else if (name.equals("marked"))         item.marked =               readInteger(parser) != 0;
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Modifier) {
                                    // The "type" tag fills target; which record owns the modifier
                                    // is set only when it closes.
                                    Modifier modifier = (Modifier) object;
                                    if (name.equals("name"))                modifier.name =         readText(parser);
                                    else if (name.equals("category"))       modifier.category =     Modifier.Category.fromIndex(readInteger(parser));
                                    else if (name.equals("type"))           modifier.target =       readInteger(parser);
                                    else if (name.equals("value"))          modifier.value =        readInteger(parser);
                                    else if (name.equals("activated"))      modifier.activated =    readInteger(parser) != 0;
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Monster) {
                                    // Descriptive monster texts use appendText and build up across
                                    // repeated elements, while numeric stats overwrite. For
                                    // example, two "senses" elements holding "darkvision 60 ft."
                                    // and "blindsight 10 ft." give one string with both lines.
                                    Monster monster = (Monster) object;
                                    if (name.equals("label"))               monster.label =                 readText(parser);
                                    else if (name.equals("name"))           monster.name =                  readText(parser);
                                    else if (name.equals("size"))           monster.size =                  Stats.Size.fromIndex(readInteger(parser));
                                    else if (name.equals("type"))           monster.type =                  appendText(parser, monster.type);
                                    else if (name.equals("alignment"))      monster.alignment =             appendText(parser, monster.alignment);
                                    else if (name.equals("abilities")) {
                                        // Same capped copy as for characters: at most
                                        // Stats.Ability.countNamed() scores are stored.
                                        ArrayList<Integer> abilityScores = readAbilityScores(parser);
                                        for (int index = 0; (index < abilityScores.size()) && (index < Stats.Ability.countNamed()); ++index)
                                            monster.abilityScores[index] = abilityScores.get(index);
                                    }
                                    else if (name.equals("hpMax"))          monster.hpMax =                 readInteger(parser);
                                    else if (name.equals("hpCurrent"))      monster.hpCurrent =             readInteger(parser);
                                    else if (name.equals("hpTemp"))         monster.hpTemp =                readInteger(parser);
                                    else if (name.equals("hd"))             monster.hitDice =               readText(parser);
                                    else if (name.equals("ac"))             monster.armorClass =            readInteger(parser);
                                    else if (name.equals("armor"))          monster.armorType =             appendText(parser, monster.armorType);
                                    else if (name.equals("speed"))          monster.speed =                 appendText(parser, monster.speed);
                                    else if (name.equals("vulnerable"))     monster.vulnerabilities =       appendText(parser, monster.vulnerabilities);
                                    else if (name.equals("resist"))         monster.resistances =           appendText(parser, monster.resistances);
                                    else if (name.equals("immune"))         monster.immunities =            appendText(parser, monster.immunities);
                                    else if (name.equals("conditionImmune")) monster.conditionImmunities = appendText(parser, monster.conditionImmunities);
                                    else if (name.equals("senses"))         monster.senses =                appendText(parser, monster.senses);
                                    else if (name.equals("passive"))        monster.passivePerception =     readInteger(parser);
                                    else if (name.equals("languages"))      monster.languages =             appendText(parser, monster.languages);
                                    else if (name.equals("cr"))             monster.challengeRating =       readInteger(parser);
                                    else if (name.equals("text"))           monster.description =            appendText(parser, monster.description);
                                    else if (name.equals("environment"))    monster.environments =          readInteger(parser);
                                    else if (name.equals("slots")) {
                                        // Monster slot lists are capped at 10 entries rather than
                                        // MAX_SLOT_LEVEL, so spellSlots needs room for ten values
                                        // whenever the document supplies that many.
                                        ArrayList<Integer> slots = readSpellSlots(parser);
                                        for (int index = 0; (index < slots.size()) && (index < 10); ++index)
                                            monster.spellSlots[index] =     slots.get(index);
                                    }
                                    else if (name.equals("slotsCurrent")) {
                                        // Same cap of 10 for the current counts, with the same
                                        // room needed in spellSlotsCurrent.
                                        ArrayList<Integer> slots = readSpellSlots(parser);
                                        for (int index = 0; (index < slots.size()) && (index < 10); ++index)
                                            monster.spellSlotsCurrent[index] = slots.get(index);
                                    }
                                    else if (name.equals("source"))         monster.source =                Sourced.Source.fromIndex(readInteger(parser));
                                    else if (name.equals("marked"))         monster.marked =                readInteger(parser) != 0;
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Monster.Action) {
                                    // These fields are shared by actions, legendary actions,
                                    // reactions and traits; which kind the record is becomes known
                                    // only at its end tag.
                                    Monster.Action ability = (Monster.Action) object;
                                    // Action text overwrites, and "charges" and "chargesCurrent"
                                    // are separate integer counts.
                                    if (name.equals("name"))                ability.name =                  readText(parser);
                                    else if (name.equals("text"))           ability.text =                  readText(parser);
                                    else if (name.equals("charges"))        ability.charges =               readInteger(parser);
                                    else if (name.equals("chargesCurrent")) ability.chargesCurrent =        readInteger(parser);
                                    else if (name.equals("recharge"))       ability.recharge =              Monster.Recharge.fromIndex(readInteger(parser));
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Monster.SavingThrow) {
                                    // Holds an ability, converted from its index, and the modifier
                                    // for that saving throw.
                                    Monster.SavingThrow savingThrow = (Monster.SavingThrow) object;
                                    if (name.equals("ability"))             savingThrow.ability =           Stats.Ability.fromIndex(readInteger(parser));
                                    else if (name.equals("modifier"))       savingThrow.modifier =          readInteger(parser);
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Monster.SkillBonus) {
                                    // The "id" tag holds the skill's index, converted by
                                    // fromIndex.
                                    Monster.SkillBonus skillBonus = (Monster.SkillBonus) object;
                                    if (name.equals("id"))                  skillBonus.skill =              Stats.Skill.fromIndex(readInteger(parser));
                                    else if (name.equals("modifier"))       skillBonus.modifier =           readInteger(parser);
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Note) {
                                    // "expanded" and "archived" are non-zero-means-true flags;
                                    // name and text overwrite.
                                    Note note = (Note) object;
                                    if (name.equals("name"))                note.name =                     readText(parser);
                                    else if (name.equals("text"))           note.text =                     readText(parser);
                                    else if (name.equals("expanded"))       note.expanded =                 readInteger(parser) != 0;
                                    else if (name.equals("archived"))       note.archived =                 readInteger(parser) != 0;
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Race) {
                                    // Race text fields overwrite rather than append, and
                                    // "proficiency" adds one entry per element.
                                    Race race = (Race) object;
                                    if (name.equals("name"))             race.name =              readText(parser);
                                    else if (name.equals("size"))        race.size =              Stats.Size.fromIndex(readInteger(parser));
                                    else if (name.equals("speed"))       race.speed =             readInteger(parser);
                                    else if (name.equals("age"))         race.age =               readText(parser);
                                    else if (name.equals("height"))      race.height =            readText(parser);
                                    else if (name.equals("weight"))      race.weight =            readText(parser);
                                    else if (name.equals("eyes"))        race.eyes =              readText(parser);
                                    else if (name.equals("skin"))        race.skin =              readText(parser);
                                    else if (name.equals("hair"))        race.hair =              readText(parser);
                                    else if (name.equals("filter"))        race.filter =          readInteger(parser) != 0;
                                    else if (name.equals("spellAbility")) race.spellAbility =     Stats.Ability.fromIndex(readInteger(parser));
                                    else if (name.equals("proficiency"))   race.proficiencies.add(readInteger(parser));
                                    else if (name.equals("source"))         race.source =         Sourced.Source.fromIndex(readInteger(parser));
                                    else if (name.equals("marked"))         race.marked =         readInteger(parser) != 0;
                                    else                                    stack.add(name);
                                }
                                else if (object instanceof Spell) {
                                    // Most spell texts, including the name, use appendText, so
                                    // split elements join with newlines. The "components" text is
                                    // handed to parseComponents, while the "v", "s" and "m" tags
                                    // set verbal, somatic and material one flag each.
                                    Spell spell = (Spell) object;
                                    if (name.equals("name"))               spell.name =             appendText(parser, spell.name);
                                    else if (name.equals("school"))        spell.school =           Spell.SpellSchool.fromIndex(readInteger(parser));
                                    else if (name.equals("ritual"))        spell.ritual =           readInteger(parser) != 0;
                                    else if (name.equals("level"))         spell.level =            readInteger(parser);
                                    else if (name.equals("time"))          spell.castingTime =      appendText(parser, spell.castingTime);
                                    else if (name.equals("range"))         spell.range =            appendText(parser, spell.range);
                                    else if (name.equals("components"))    spell.parseComponents(readText(parser));
                                    else if (name.equals("v"))             spell.verbal =           readInteger(parser) != 0;
                                    else if (name.equals("s"))             spell.somatic =          readInteger(parser) != 0;
                                    else if (name.equals("m"))             spell.material =         readInteger(parser) != 0;
                                    else if (name.equals("materials"))     spell.materialDescription = appendText(parser, spell.materialDescription);
                                    else if (name.equals("duration"))      spell.duration =         appendText(parser, spell.duration);
                                    else if (name.equals("text"))          spell.text =             appendText(parser, spell.text);
                                    else if (name.equals("prepared"))      spell.prepared =         readInteger(parser) != 0;
                                    else if (name.equals("concentrating")) spell.concentrating =    readInteger(parser) != 0;
                                    else if (name.equals("roll"))          spell.rolls.add(readText(parser));
                                    else if (name.equals("sclass"))        spell.classes.add(readText(parser));
                                    else if (name.equals("source"))        spell.source =           Sourced.Source.fromIndex(readInteger(parser));
                                    else if (name.equals("marked"))        spell.marked =           readInteger(parser) != 0;
                                    else                                   stack.add(name);
                                }
                                else if (object instanceof Tracker) {
                                    // Both "name" and "label" fill label.
                                    Tracker tracker = (Tracker) object;
                                    if (name.equals("name") || name.equals("label"))
                                                                       tracker.label =          readText(parser);
                                    else if (name.equals("type"))      tracker.type =           Tracker.TrackerType.fromIndex(readInteger(parser));
                                    else if (name.equals("resetType")) tracker.resetType =      Tracker.ResetType.fromIndex(readInteger(parser));
                                    else if (name.equals("value"))     tracker.value =          readInteger(parser);
                                    else if (name.equals("formula"))   tracker.formula =        readText(parser);
                                    else                               stack.add(name);
                                }
                                else
                                    stack.add(name);
                            }
                            else
                                stack.add(name);
                        }
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // The label is the target of break closing: a record whose parent has no
                    // accepted type leaves this block and is dropped, and the loop carries on to
                    // parser.next().
                    closing:
                    if (!stack.empty()) {
                        // A pop happens for every end tag, matching the push made at its start
                        // tag; field elements never reach here because readText already consumed
                        // their end tags.
                        Object object = stack.pop();
                        // Both the popped type and the end tag name must match before anything is
                        // attached; a popped tag-name string matches no branch and is discarded.
                        String name = parser.getName();
                        // A raw type lets the one variable point at lists of different element
                        // types; each branch assigns it before the shared add.
                        ArrayList list;
                        // An attack is kept only under a Character or a Monster.Action; under a
                        // character, attack.ability is set to that character.
                        if ((object instanceof Attack) && name.equals("attack")) {
                            Attack attack = (Attack) object;
                            // With nothing left on the stack after the pop there is no parent, and
                            // the record is dropped. The same test guards every branch below
                            // except the character branch.
                            if (stack.size() > 0) {
                                // The parent is inspected with peek and left on the stack, since
                                // it is still waiting for its own end tag.
                                object = stack.peek();
                                if (object instanceof Character) {
                                    Character character = (Character) object;
                                    attack.ability = character;
                                    list = character.attacks;
                                }
                                else if (object instanceof Monster.Action) {
                                    Monster.Action ability = (Monster.Action) object;
                                    // ability.monster may not be set yet at this point, because
                                    // the ability is only linked to its monster when the monster
                                    // closes. The loop run when the monster closes rewrites this link.
                                    attack.ability = ability.monster;
                                    // Attacks under a monster action go into that action's
                                    // components.
                                    list = ability.components;
                                }
                                else
                                    break closing;

                                // Reached only after a branch above has set list; any other parent
                                // has already left through break closing.
                                list.add(attack);
                            }
                        }
                        else if ((object instanceof Background) && name.equals("background")) {
                            // A character's background replaces any earlier one, while a
                            // root-level background is appended; under any other parent it is
                            // dropped.
                            Background background = (Background) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Character)
                                    ((Character) object).background = background;
                                else if (object instanceof CharacterLoader)
                                    backgrounds.add(background);
                            }
                        }
                        else if ((object instanceof Character) && name.equals("character")) {
                            Character character = (Character) object;
                            // The character's end tag comes after all its children, so
                            // relinkOwners() sees everything already attached. A character is added
                            // to characters whatever lies below it, including when there is no
                            // root or it sits inside an unrecognised element.
                            character.relinkOwners();
                            characters.add(character);
                        }
                        else if ((object instanceof CharacterClass) && name.equals("class")) {
                            // Under a character the class gets caster set and joins
                            // character.classes, so a character holds one entry per class element
                            // in document order; root classes go to classes.
                            CharacterClass characterClass = (CharacterClass) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Character) {
                                    Character character = (Character) object;
                                    characterClass.caster = character;
                                    list = character.classes;
                                }
                                else if (object instanceof CharacterLoader)
                                    list = classes;
                                else
                                    break closing;

                                list.add(characterClass);
                            }
                        }
                        else if ((object instanceof ClassLevel) && name.equals("autolevel")) {
                            // An autolevel entry is kept only directly under a CharacterClass.
                            // Level 1 goes to levelEntries index 0 and level 3 to index 2; a level
                            // of 0, which readInteger gives for an empty or unparseable level
                            // element, is dropped.
                            ClassLevel classLevel = (ClassLevel) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof CharacterClass) {
                                    CharacterClass characterClass = (CharacterClass) object;
                                    // An entry replaces whatever held its position, so a later
                                    // autolevel with the same level wins.
                                    if ((classLevel.level >= 1) && (classLevel.level <= CharacterClass.MAX_LEVEL))
                                        characterClass.levelEntries.set(classLevel.level - 1, classLevel);
                                }
                            }
                        }
                        else if ((object instanceof Container) && name.equals("container")) {
                            // Under a character the container sets location and joins itemGroups;
                            // root containers go to containers.
                            Container container = (Container) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Character) {
                                    Character character = (Character) object;
                                    container.location = character;
                                    list = character.itemGroups;
                                }
                                else if (object instanceof CharacterLoader)
                                    list = containers;
                                else
                                    break closing;

                                list.add(container);
                            }
                        }
                        else if ((object instanceof Feat) && name.equals("feat")) {
                            // The parent type picks the list. Only a Character parent sets
                            // feat.character; the other parents only append the feat.
                            Feat feat = (Feat) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Background)
                                    list = ((Background) object).featureGroups;
                                else if (object instanceof Character) {
                                    Character character = (Character) object;
                                    feat.character = character;
                                    list = character.feats;
                                }
                                else if (object instanceof CharacterClass)
                                    list = ((CharacterClass) object).featureGroups;
                                else if (object instanceof ClassLevel)
                                    list = ((ClassLevel) object).features;
                                else if (object instanceof Race)
                                    list = ((Race) object).traits;
                                else if (object instanceof CharacterLoader)
                                    list = feats;
                                else
                                    break closing;

                                list.add(feat);
                            }
                        }
                        else if ((object instanceof Picture) && name.equals("imageData")) {
                            // A picture attaches to a Stats parent as resources, to an Item as
                            // identity, or is appended to a Note's entries. Under any other parent
                            // it attaches nowhere, yet still reaches the save step below.
                            Picture picture = (Picture) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Stats)
                                    ((Stats) object).resources = picture;
                                else if (object instanceof Item)
                                    ((Item) object).identity = picture;
                                else if (object instanceof Note)
                                    ((Note) object).entries.add(picture);

                                //  Save the image to storage
                                if ((picture.bitmap != null) && (picture.id != 0)) {
                                    try {
                                        // The file name depends only on the id, so two pictures
                                        // with the same id write the same file and the later one
                                        // replaces it.
                                        String imagePath = "saveImage" + picture.id + ".png";
                                        // The context is fetched through AppManager, so that must
                                        // be able to supply one whenever a picture with a bitmap
                                        // and a non-zero id closes.
                                        Context context = AppManager.getInstance().getApplicationContext();
                                        // MODE_PRIVATE creates or truncates the file in the app's
                                        // private files directory.
                                        FileOutputStream output = context.openFileOutput(imagePath, Context.MODE_PRIVATE);
                                        // PNG is lossless, so the quality argument of 100 has no
                                        // effect on the output.
                                        picture.bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                                        output.close();
                                        // These two calls run only after a successful write; if
                                        // writing throws, they are skipped.
                                        picture.clear();
                                        picture.dirty = false;
                                    }
                                    catch (OutOfMemoryError e) {
                                        // OutOfMemoryError is an Error, not an Exception, so it
                                        // needs its own handler; it is only printed, and the load
                                        // continues.
                                        e.printStackTrace();
                                    }
                                    catch (Exception e) {
                                        // Any other failure here, such as an IOException from
                                        // opening the file, is printed and the load continues.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else if ((object instanceof Item) && name.equals("item")) {
                            // Under a character the item sets creature, and under a container it
                            // sets container; root items go to items.
                            Item item = (Item) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Character) {
                                    Character character = (Character) object;
                                    item.creature = character;
                                    list = character.items;
                                }
                                else if (object instanceof Container) {
                                    Container container = (Container) object;
                                    item.container = container;
                                    list = container.items;
                                }
                                else if (object instanceof CharacterLoader)
                                    list = items;
                                else
                                    break closing;

                                list.add(item);
                            }
                        }
                        else if ((object instanceof Modifier) && name.equals("mod")) {
                            // Each accepted parent sets attachment and picks its list; only a
                            // Character parent also sets valueSource.
                            Modifier modifier = (Modifier) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Background) {
                                    Background background = (Background) object;
                                    modifier.attachment = background;
                                    list = background.features;
                                }
                                else if (object instanceof CharacterClass) {
                                    CharacterClass characterClass = (CharacterClass) object;
                                    modifier.attachment = characterClass;
                                    list = characterClass.features;
                                }
                                else if (object instanceof Character) {
                                    Character character = (Character) object;
                                    modifier.valueSource = character;
                                    modifier.attachment = character;
                                    list = character.modifiers;
                                }
                                else if (object instanceof Feat) {
                                    Feat feat = (Feat) object;
                                    modifier.attachment = feat;
                                    list = feat.parts;
                                }
                                else if (object instanceof Item) {
                                    Item item = (Item) object;
                                    modifier.attachment = item;
                                    list = item.effects;
                                }
                                else if (object instanceof Race) {
                                    Race race = (Race) object;
                                    modifier.attachment = race;
                                    list = race.abilities;
                                }
                                else
                                    break closing;

                                list.add(modifier);
                            }
                        }
                        else if ((object instanceof Monster) && name.equals("monster")) {
                            // A monster is stored under a character or at the root; under any
                            // other parent it is not stored, but the links below are still
                            // rebuilt.
                            Monster monster = (Monster) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Character) {
                                    Character character = (Character) object;
                                    list = character.monsters;
                                    list.add(monster);
                                }
                                else if (object instanceof CharacterLoader) {
                                    list = monsters;
                                    list.add(monster);
                                }

                                //  Make sure links between monster and abilities and components are complete
                                for (Monster.Action ability : monster.getAllAbilities()) {
                                    // Each attack's ability link is set to the monster here,
                                    // replacing the value that attack received at its own end tag.
                                    ability.monster = monster;
                                    for (Attack attack : ability.components)
                                        attack.ability = monster;
                                }
                            }
                        }
                        else if ((object instanceof Monster.Action) && (name.equals("action") || name.equals("legendary") || name.equals("reaction") || name.equals("trait"))) {
                            // An ability is kept only under a Monster and is dropped elsewhere.
                            Monster.Action ability = (Monster.Action) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Monster) {
                                    Monster monster = (Monster) object;
                                    // The end tag name picks the list: "action" goes to actions,
                                    // "legendary" to legendaryActions, "reaction" to reactions,
                                    // and "trait", the only other name admitted above, to traits.
                                    list =       name.equals("action")    ? monster.actions :
                                            name.equals("legendary") ? monster.legendaryActions :
                                                    name.equals("reaction")  ? monster.reactions :
                                                            monster.traits;
                                }
                                else
                                    break closing;

                                list.add(ability);
                            }
                        }
                        else if ((object instanceof Monster.SavingThrow) && name.equals("savingThrow")) {
                            // A saving throw is kept only under a Monster.
                            Monster.SavingThrow savingThrow = (Monster.SavingThrow) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Monster) {
                                    Monster monster = (Monster) object;
                                    list = monster.savingThrows;
                                }
                                else
                                    break closing;

                                list.add(savingThrow);
                            }
                        }
                        else if ((object instanceof Monster.SkillBonus) && name.equals("skill")) {
                            // A skill bonus is kept only under a Monster; a "skill" element
                            // anywhere else is dropped.
                            Monster.SkillBonus skillBonus = (Monster.SkillBonus) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Monster) {
                                    Monster monster = (Monster) object;
                                    list = monster.skills;
                                }
                                else
                                    break closing;

                                list.add(skillBonus);
                            }
                        }
                        else if ((object instanceof Note) && name.equals("note")) {
                            // Only a character keeps notes.
                            Note note = (Note) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Character) {
                                    Character character = (Character) object;
                                    list = character.notes;
                                }
                                else
                                    break closing;

                                list.add(note);
                            }
                        }
                        else if ((object instanceof Race) && name.equals("race")) {
                            // A character's race replaces any earlier one and gets caster set;
                            // root races are appended, and any other parent drops the race.
                            Race race = (Race) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Character) {
                                    Character character = (Character) object;
                                    race.caster = character;
                                    character.race = race;
                                }
                                else if (object instanceof CharacterLoader)
                                    races.add(race);
                            }
                        }
                        else if ((object instanceof Spell) && name.equals("spell")) {
                            // Under a Spellcasting parent, the spell records that parent in
                            // spell.spellcasting and joins its spells. This test runs before the
                            // Monster test, so a parent that is both takes this branch.
                            Spell spell = (Spell) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Spellcasting)
                                    list = ((spell.spellcasting = (Spellcasting) object)).spells;
                                else if (object instanceof Monster) {
                                    Monster monster = (Monster) object;
                                    // Cleared explicitly, so spell.spellcasting is null for
                                    // monster spells.
                                    spell.spellcasting = null;
                                    list = monster.spells;
                                }
                                else if (object instanceof CharacterLoader)
                                    list = spells;
                                else
                                    break closing;

                                list.add(spell);
                            }
                        }
                        else if ((object instanceof Tracker) && name.equals("tracker")) {
                            // Only a character parent sets tracker.character; a class parent puts
                            // the tracker in traits and an autolevel entry puts it in extras.
                            Tracker tracker = (Tracker) object;
                            if (stack.size() > 0) {
                                object = stack.peek();
                                if (object instanceof Character) {
                                    Character character = (Character) object;
                                    tracker.character = character;
                                    list = character.trackers;
                                }
                                else if (object instanceof CharacterClass)
                                    list = ((CharacterClass) object).traits;
                                else if (object instanceof ClassLevel)
                                    list = ((ClassLevel) object).extras;
                                else
                                    break closing;

                                list.add(tracker);
                            }
                        }
                    }
                }

                // Advances to the next event; after a field read this steps past that field's end
                // tag.
                eventType = parser.next();
            }

            // Reached only after END_DOCUMENT; the rejected-version path closes the stream itself
            // before returning.
            input.close();
            // Counts every character in the list, including any left from earlier loads on this
            // instance.
            Log.d("Log", Integer.toString(characters.size()) + " character(s) loaded");
            // True means the whole stream was read, even if some records were dropped because
            // their parent had an unexpected type.
            return true;
        }
        catch (Exception e) {
            // Only Exception is caught here; an Error raised outside the image save passes out of
            // load.
            e.printStackTrace();
            Log.e("LOAD EXCEPTION", e.getMessage());
            return false;
        }
    }
}

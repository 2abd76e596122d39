/*
 * Reads an XML compendium from a stream into the public lists of backgrounds, classes, containers,
 * feats, items, monsters, races and spells. parseStream walks the pull-parser events. Each entity
 * start tag pushes a new object onto a stack, and value tags are read into whatever object is on
 * top through the private read helpers. On the matching end tag, the object is popped and attached
 * to its parent on the stack, or to a top-level list when nothing encloses it. The lists and
 * autoIndent are never reset, so repeated parses on one instance accumulate. Monster and race
 * spell names are resolved against spells the app data manager already holds.
 */
package com.belvatix.fightclub5.character;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack.DamageType;
import com.belvatix.fightclub5.character.CharacterClass.HitDie;
import com.belvatix.fightclub5.character.Item.ItemType;
import com.belvatix.fightclub5.character.Item.WeaponProperty;
import com.belvatix.fightclub5.character.Modifier.BonusType;
import com.belvatix.fightclub5.character.Character.CharacterFeature;
import com.belvatix.fightclub5.character.Character.StatKey;
import com.belvatix.fightclub5.character.Stats.Ability;
import com.belvatix.fightclub5.character.Stats.Size;
import com.belvatix.fightclub5.character.Stats.Skill;
import com.belvatix.fightclub5.character.Tracker.ResetType;
import com.belvatix.fightclub5.dice.UiUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompendiumParser {

	/**
	 * A null namespace makes every require call match the tag name in any namespace; parseStream
	 * also turns namespace processing off.
	 */
	private static final String namespace = null;
	
	/**
	 * Created afresh by each parseStream call; the helpers take it as a parameter rather than
	 * reading this field.
	 */
	private XmlPullParser xmlParser;
	/**
	 * Set when the compendium root tag's auto_indent attribute starts with y, and never cleared
	 * afterwards. readTextAppend then puts four spaces before each appended line.
	 */
	private boolean autoIndent = false;
	
	/**
	 * Result lists filled by parseStream at end tags. Nothing in this class clears them, so a
	 * second parse on the same instance adds to the first one's results.
	 */
	public ArrayList<Background>   backgrounds  = new ArrayList<>();
	public ArrayList<CharacterClass> classes    = new ArrayList<>();
	public ArrayList<Container>    containers   = new ArrayList<>();
	public ArrayList<Feat>         feats        = new ArrayList<>();
	public ArrayList<Item>         items        = new ArrayList<>();
	public ArrayList<Monster>      monsters     = new ArrayList<>();
	public ArrayList<Race>         races        = new ArrayList<>();
	public ArrayList<Spell>        spells       = new ArrayList<>();
	
	/**
	 * Holds the message of the last failure from parseStream or importUri; a successful parse
	 * leaves it unchanged.
	 */
	public String errorMessage = "";
	
	//Default constructor
	public CompendiumParser() { }
	//Import a file placed in the assets folder on construction
	public CompendiumParser(String assetFilename) {
		// Failures here are not reported to the caller; only errorMessage and the stack trace show
		// them.
		loadAsset(assetFilename);
	}

	//Utility methods
	private Integer[] parseRange(XmlPullParser parser) {
		// Splits on "/", so "80/320" gives {80, 320} and "30" gives {30, 0}. The array always has
		// two entries, and missing parts keep 0.
		ArrayList<String> list = readSeparatedList(parser, "/");
		Integer[] range = {0, 0};
		if (list.size() > 0) range[0] = UiUtils.parseIntOrZero(list.get(0));
		if (list.size() > 1) range[1] = UiUtils.parseIntOrZero(list.get(1));
		return range;
	}
	
	//Text helpers
	private String readTextAppend(XmlPullParser parser, String append) throws IOException, XmlPullParserException {
		// Unlike readText, this does not trim the text, and it joins the text to the previous
		// value with a newline. Given "Line one" and a new tag with "Line two", it returns "Line
		// one\nLine two", or "Line one\n    Line two" with autoIndent. An empty previous value
		// returns the new text alone, so repeated tags of the same name build one multi-line
		// field.
		String name = parser.getName();
		String result = "";

		// Throws XmlPullParserException unless the parser sits on the start tag it was called for;
		// callers must invoke this right at that start tag.
		parser.require(XmlPullParser.START_TAG, namespace, name);
		//If the next token is not the end tag, it must be text
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// nextTag skips whitespace to the next tag. If an element is nested inside the text,
			// it lands on that start tag and the require below throws.
			parser.nextTag();
		}
		// Leaves the parser on this tag's end tag. parseStream's next() then moves past it, so the
		// end-tag handler never sees value tags.
		parser.require(XmlPullParser.END_TAG, namespace, name);
		if (!append.isEmpty())
			result = append + "\n" + (autoIndent ? "    " : "") + result;

		return result;
	}
	/**
	 * Empty text gives false and unparseable text gives true. An XML error from readText is
	 * swallowed by the outer catch and also leaves the result true, without stopping the parse.
	 */
	private Boolean readBoolean(XmlPullParser parser) {
		Boolean result = true;
		try {
			try {
				String val = readText(parser);
				// Empty text gives false. Text starting with Y or y gives true, and text starting
				// with N, n, F or f gives false. Otherwise the text
				// is read as an integer and any nonzero value gives true, so "0" is false and "2"
				// is true. Text that is neither keeps the initial true.
				result = (val.length() > 0 && (val.charAt(0) == 'Y' || val.charAt(0) == 'y' ||
						("NnFf".indexOf(val.charAt(0)) < 0 && Integer.valueOf(val) != 0)));
			} catch (NumberFormatException fex) {
				fex.printStackTrace();
				Log.e("READ BOOLEAN", fex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	/**
	 * Empty text, text that is not a number, and XML errors all give 0.0; for example, "2.5" gives
	 * 2.5.
	 */
	private Float readFloat(XmlPullParser parser) {
		Float result = 0.0f;
		try {
			try {
				String val = readText(parser);
				if (val.length() > 0)
					result = Float.valueOf(val);
			} catch (NumberFormatException fex) {
				fex.printStackTrace();
				Log.e("READ FLOAT", fex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	/**
	 * Empty text, text that is not a number, and XML errors all give 0; for example, "12" gives
	 * 12.
	 */
	private Integer readInteger(XmlPullParser parser) {
		Integer result = 0;
		try {
			try {
				String val = readText(parser);
				if (val.length() > 0)
					result = Integer.valueOf(val);
			} catch (NumberFormatException fex) {
				fex.printStackTrace();
				Log.e("READ INTEGER", fex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	/**
	 * Comma-separated counts, so "4,3,2" gives [4, 3, 2]. Each entry goes through parseIntOrZero,
	 * and empty text gives an empty list.
	 */
	private ArrayList<Integer> readSpellSlots(XmlPullParser parser) {
		ArrayList<Integer> result = new ArrayList<>();
		try {
			try {
				ArrayList<String> list = readCommaList(parser);
				for (String item : list)
					result.add(UiUtils.parseIntOrZero(item));

			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("READ SPELL SLOTS", ex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	private ArrayList<String> readCommaList(XmlPullParser parser) {
		return readSeparatedList(parser, ",");
	}
	/**
	 * Each character of separator is its own delimiter, so "()" splits on either parenthesis.
	 */
	private ArrayList<String> readSeparatedList(XmlPullParser parser, String separator) {
		return readTokens(parser, separator, false);
	}
	/**
	 * Has two modes. With asToken true, StringTokenizer also returns the delimiters themselves, so
	 * "str +2" with "+-" gives ["str", "+", "2"] once each piece is trimmed. Otherwise it splits
	 * with a regex character class. Empty text or any error gives an empty list.
	 */
	private ArrayList<String> readTokens(XmlPullParser parser, String separator, boolean asToken) {
		ArrayList<String> result = new ArrayList<>();
		try {
			try {
				String val = readText(parser);
				if (val.length() > 0) {
					if (asToken) {
						StringTokenizer tokenizer = new StringTokenizer(val, separator, asToken);
						while (tokenizer.hasMoreTokens())
							result.add(tokenizer.nextToken().trim());
					} else {
						// The separator characters go inside a regex character class, so "12
						// (natural armor)" with "()" gives "12 " and "natural armor", trimmed in
						// the loop. String.split drops trailing empty strings.
						String[] tokenizer = val.split("[" + separator + "]");
						for (String word : tokenizer)
							result.add(word.trim());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("READ STRINGS", ex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	/**
	 * Same traversal as readTextAppend, but the result is trimmed and not combined with any
	 * earlier value. A tag with no text gives "".
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String name = parser.getName();
		String result = "";
		
		parser.require(XmlPullParser.START_TAG, namespace, name); 
	    //If the next token is not the end tag, it must be text
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    parser.require(XmlPullParser.END_TAG, namespace, name);
	    
	    return result.trim();
	}
	
	//Structured compendium file helpers
	private ArrayList<Modifier> readAbilityScores(XmlPullParser parser) {
		ArrayList<Modifier> result = new ArrayList<>();
		try {
			try {
				ArrayList<String> values = readCommaList(parser);
				for (String item : values) {
					item = item.trim().toLowerCase();
					if (item.isEmpty()) continue;
					StringTokenizer tokenizer = new StringTokenizer(item, " ");
					if (tokenizer.countTokens() >= 2) {
						Integer index = abilityIndex(tokenizer.nextToken());
						Integer bonus = UiUtils.parseIntOrZero(tokenizer.nextToken());

						if (index >= 0) {
							Modifier modifier = new Modifier();
							modifier.category = Modifier.Category.ABILITY_SCORE;
							modifier.target = index;
							modifier.value = bonus;
							result.add(modifier);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("CONVERT ABILITIES", ex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	/**
	 * The ability is recognised by substring through abilityIndex, so "Intelligence" and "int"
	 * both give INTELLIGENCE.
	 */
	private Ability readSpellAbility(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = readText(parser);
		Integer num = abilityIndex(text);

		return Ability.fromIndex(num);
	}
	/**
	 * Tests substrings in a fixed order and the first hit wins, so "constitution" maps through
	 * "con". The result is the enum ordinal, and -1 means no match, including for empty text.
	 */
	private Integer abilityIndex(String text) {
		Integer result = -1;

		if (!text.isEmpty()) {
			text = text.toLowerCase();

			if (text.contains("str"))
				result = Ability.STRENGTH.ordinal();
			else if (text.contains("dex"))
				result = Ability.DEXTERITY.ordinal();
			else if (text.contains("con"))
				result = Ability.CONSTITUTION.ordinal();
			else if (text.contains("int"))
				result = Ability.INTELLIGENCE.ordinal();
			else if (text.contains("wis"))
				result = Ability.WISDOM.ordinal();
			else if (text.contains("cha"))
				result = Ability.CHARISMA.ordinal();
		}

		return result;
	}
	/**
	 * Only the exact, case-sensitive codes B, P and S are recognised; anything else, including
	 * empty text, gives ANY.
	 */
	private DamageType readDamageType(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = readText(parser);

		if (!text.isEmpty()) {
			if (text.compareTo("B") == 0)
				return DamageType.BLUDGEONING;
			else if (text.compareTo("P") == 0)
				return DamageType.PIERCING;
			else if (text.compareTo("S") == 0)
				return DamageType.SLASHING;
		}

		return DamageType.ANY;
	}
	/**
	 * The text is read as a number of die faces, so "10" gives D10. Any value other than 4, 6, 8,
	 * 10, 12 or 20, including empty text, falls back to D6.
	 */
	private HitDie readHitDie(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = readText(parser);

		if (!text.isEmpty()) {
			int val = UiUtils.parseIntOrZero(text);
			if (val == 4) return HitDie.D4;
			else if (val == 6) return HitDie.D6;
			else if (val == 8) return HitDie.D8;
			else if (val == 10) return HitDie.D10;
			else if (val == 12) return HitDie.D12;
			else if (val == 20) return HitDie.D20;
		}

		return HitDie.D6;
	}
	/**
	 * Matching is exact and case-sensitive on short codes. "LA" gives light armor and "$" gives
	 * money, while unknown or empty codes give GEAR.
	 */
	private ItemType readItemType(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = readText(parser);

		if (!text.isEmpty()) {
			if (text.compareTo("LA") == 0)
				return ItemType.ARMOR_LIGHT;
			else if (text.compareTo("MA") == 0)
				return ItemType.ARMOR_MEDIUM;
			else if (text.compareTo("HA") == 0)
				return ItemType.ARMOR_HEAVY;
			else if (text.compareTo("S") == 0)
				return ItemType.SHIELD;
			else if (text.compareTo("M") == 0)
				return ItemType.WEAPON_MELEE;
			else if (text.compareTo("R") == 0)
				return ItemType.WEAPON_RANGED;
			else if (text.compareTo("A") == 0)
				return ItemType.AMMO;
			else if (text.compareTo("RD") == 0)
				return ItemType.ROD;
			else if (text.compareTo("ST") == 0)
				return ItemType.STAFF;
			else if (text.compareTo("WD") == 0)
				return ItemType.WAND;
			else if (text.compareTo("RG") == 0)
				return ItemType.RING;
			else if (text.compareTo("P") == 0)
				return ItemType.POTION;
			else if (text.compareTo("SC") == 0)
				return ItemType.SCROLL;
			else if (text.compareTo("W") == 0)
				return ItemType.WONDROUS_ITEM;
			else if (text.compareTo("$") == 0)
				return ItemType.MONEY;
		}

		return ItemType.GEAR;
	}
	/**
	 * Substring test on the modifier tag's category attribute without lowercasing. "bonus" is
	 * checked first, so "ability score" gives ABILITY_SCORE, "ability modifier" gives ABILITY_MOD,
	 * "saving throw" gives SAVING_THROW, and anything unmatched gives BONUS.
	 */
	private Modifier.Category modifierCategory(String text) {
		if (!text.isEmpty()){
			if (text.contains("bonus"))
				return Modifier.Category.BONUS;
			else if (text.contains("score"))
				return Modifier.Category.ABILITY_SCORE;
			else if (text.contains("mod"))
				return Modifier.Category.ABILITY_MOD;
			else if (text.contains("sav"))
				return Modifier.Category.SAVING_THROW;
			else if (text.contains("skill"))
				return Modifier.Category.SKILL;
		}

		return Modifier.Category.BONUS;
	}
	/**
	 * Parses text such as "Str +2" into target and value, using the category already set on m.
	 * With ABILITY_SCORE, the tokens "str", "+", "2" give target STRENGTH and value 2. With a
	 * SKILL category, "Stealth +prof" gives the stealth target with value 0.
	 */
	private Modifier readModifierValue(XmlPullParser parser, Modifier m) {
		//Split the text on + and - keeping the tokens for later
		ArrayList<String> list = readTokens(parser, "+-", true);
		if (list.size() > 0) {
			//First part is the target for the modifier
			String target = list.get(0).trim().toLowerCase();
			// Reset to -1 so an unrecognised target marks the modifier as unusable. parseStream
			// discards modifiers whose target is negative.
			m.target = -1;
			switch (m.category) {
				case ABILITY_MOD:
				case ABILITY_SCORE:
				case SAVING_THROW:
					int index = abilityIndex(target);
					if (index >= 0) m.target = index;
					break;
				case SKILL:
					index = skillIndex(target);
					if (index >= 0) m.target = index;
					break;
				default:
					// For BONUS, the target must equal a BonusType label, ignoring case.
					for (BonusType bt : BonusType.values()) {
						if (target.equalsIgnoreCase(bt.getLabel())) {
							m.target = bt.ordinal();
							break;
						}
					}
					// Checked after the label loop, so "ac" always maps to AC, whatever AC's label
					// is.
					if (target.equals("ac")) m.target = BonusType.AC.ordinal();
					break;
			}
		}
		// The value needs target, sign and number. Text with no sign, such as "str", leaves the
		// value as it was, and a "-" sign negates the parsed number.
		if (m.target >= 0 && list.size() > 2) {
			String part = list.get(2);
			//Proficiency modifiers carry a value of 0
			m.value = (part.contains("prof") ? 0 : UiUtils.parseIntOrDefault(part, 0));
			if (list.get(1).equals("-")) m.value = -m.value;
		}

		return m;
	}
	
	/**
	 * "17 (natural armor)" gives armorClass 17 and armorType "natural armor". With no parentheses,
	 * only the number is set.
	 */
	private void readArmorClass(XmlPullParser parser, Monster m) {
		ArrayList<String> list = readSeparatedList(parser, "()");
		if (list.size() > 0)
			m.armorClass = UiUtils.parseIntOrZero(list.get(0));
		if (list.size() > 1)
			m.armorType = list.get(1);
	}
	/**
	 * Fields are split on "|", so "Bite|+5|2d6+3" gives name "Bite", bonus "+5" and damage
	 * "2d6+3". Missing trailing fields keep the Attack defaults.
	 */
	private Attack readAttack(XmlPullParser parser) throws IOException, XmlPullParserException {
		Attack result = new Attack();
		//Fields are separated by |
		String[] list = readText(parser).split("\\|");
		if (list.length > 0)
			result.name = list[0].trim();
		if (list.length > 1)
			result.attackBonus = list[1].trim();
		if (list.length > 2)
			result.damage = list[2].trim();

		return result;
	}
	/**
	 * Maps challenge ratings onto integers. "00", "0", "1/8", "1/4" and "1/2" give -4 through 0,
	 * whole numbers give themselves, and any other fraction such as "3/4" keeps 1. The result is
	 * then passed through clampInt with the bounds -4 and 30.
	 */
	private Integer readChallengeRating(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = readText(parser);
		Integer result = 1; //Used when the text is empty or can't be read

		if (!text.isEmpty()) {
			if (text.equals("00"))
				result = -4;
			else if (text.equals("0"))
				result = -3;
			else if (text.equals("1/8"))
				result = -2;
			else if (text.equals("1/4"))
				result = -1;
			else if (text.equals("1/2"))
				result = 0;
			else if (!text.contains("/"))
				result = UiUtils.parseIntOrZero(text);
		}

		return UiUtils.clampInt(result, -4, 30);
	}
	/**
	 * Builds a bit mask from comma-separated names, taking each entry's first substring match in
	 * order. "Forest, Hill" sets FOREST and HILL, "underdark" matches "dark", and "underwater"
	 * matches "water"; entries that match nothing add no bit.
	 */
	private Integer readEnvironments(XmlPullParser parser) {
		Integer result = 0;
		ArrayList<String> list = readCommaList(parser);
		for (String item : list) {
			item = item.toLowerCase();
			if (item.contains("arctic")) {
				result |= Monster.Environment.ARCTIC.getBit();
			} else if (item.contains("coast")) {
				result |= Monster.Environment.COASTAL.getBit();
			} else if (item.contains("desert")) {
				result |= Monster.Environment.DESERT.getBit();
			} else if (item.contains("forest")) {
				result |= Monster.Environment.FOREST.getBit();
			} else if (item.contains("grass")) {
				result |= Monster.Environment.GRASSLAND.getBit();
			} else if (item.contains("hill")) {
				result |= Monster.Environment.HILL.getBit();
			} else if (item.contains("mount")) {
				result |= Monster.Environment.MOUNTAIN.getBit();
			} else if (item.contains("swamp")) {
				result |= Monster.Environment.SWAMP.getBit();
			} else if (item.contains("dark")) {
				result |= Monster.Environment.UNDERDARK.getBit();
			} else if (item.contains("water")) {
				result |= Monster.Environment.UNDERWATER.getBit();
			} else if (item.contains("urban")) {
				result |= Monster.Environment.URBAN.getBit();
			}
		}

		return result;
	}
	/**
	 * "135 (18d10+36)" gives a current and maximum of 135 and hit dice "18d10+36". "20/30 (4d8)"
	 * gives a current of 20 and a maximum of 30. Values past the second "/" are ignored.
	 */
	private void readHitPoints(XmlPullParser parser, Monster m) {
		ArrayList<String> list = readSeparatedList(parser, "()");
		if (list.size() > 0) {
			ArrayList<String> items = new ArrayList<>();
			try {
				String value = list.get(0);
				if (value.length() > 0) {
					String[] names = value.split("[/]");
					for (String name : names)
						items.add(name.trim());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (items.size() >= 2) { //Only average and max
				m.hpCurrent = UiUtils.parseIntOrZero(items.get(0));
				m.hpMax = UiUtils.parseIntOrZero(items.get(1));
			} else if (items.size() == 1) { //A single value is used for both
				m.hpCurrent = m.hpMax = UiUtils.parseIntOrZero(items.get(0));
			}
			if (list.size() > 1) {
				m.hitDice = list.get(1);
			}
		}
	}
	/**
	 * Each entry is an ability word and a bonus, as in "Dex +5". Letters are stripped from the
	 * second word, and the remaining "+5" goes to parseIntOrZero. The SavingThrow is added to the
	 * monster directly here, not pushed onto parseStream's stack.
	 */
	private void readSaves(XmlPullParser parser, Monster m) {
		ArrayList<String> values = readCommaList(parser);
		for (String value : values) {
			value = value.trim().toLowerCase();
			if (value.isEmpty()) continue;
			StringTokenizer tokenizer = new StringTokenizer(value, " ");
			if (tokenizer.hasMoreElements()) {
				int index = abilityIndex(tokenizer.nextToken());
				if (index >= 0) {
					Monster.SavingThrow save = new Monster.SavingThrow();
					save.ability = Ability.fromIndex(index);
					if (tokenizer.hasMoreElements()) {
						value = tokenizer.nextToken().replaceAll("[a-zA-Z]+", "");
						if (!value.isEmpty())
							save.modifier = UiUtils.parseIntOrZero(value);
					}
					m.savingThrows.add(save);
				}
			}
		}
	}
	/**
	 * Unlike readSaves, every word after the skill name is scanned, and the last one left
	 * non-empty after its letters are removed supplies the bonus. "sleight of hand +4" matches on
	 * "sleight", skips "of" and "hand", which reduce to empty, and reads "+4".
	 */
	private void readSkills(XmlPullParser parser, Monster m) {
		ArrayList<String> values = readCommaList(parser);
		for (String value : values) {
			value = value.trim().toLowerCase();
			if (value.isEmpty()) continue;
			StringTokenizer tokenizer = new StringTokenizer(value, " ");
			if (tokenizer.hasMoreElements()) {
				int index = skillIndex(tokenizer.nextToken());
				if (index >= 0) {
					Monster.SkillBonus skill = new Monster.SkillBonus();
					skill.skill = Skill.fromIndex(index);
					while (tokenizer.hasMoreElements()) {
						value = tokenizer.nextToken().replaceAll("[a-zA-Z]+", "");
						if (!value.isEmpty())
							skill.modifier = UiUtils.parseIntOrZero(value);
					}
					m.skills.add(skill);
				}
			}
		}
	}
	/**
	 * Slot counts fill levels 1 to 9 of both spellSlots and spellSlotsCurrent, leaving index 0
	 * alone. "4,3,2" sets levels 1 to 3, and values past the ninth are ignored.
	 */
	private void readSlots(XmlPullParser parser, Monster m) {
		ArrayList<String> values = readCommaList(parser);
		int level = 0;
		for (int i = 0; i < values.size() && i < 9; i++) {
			// Java evaluates the left array index first, so ++level has already raised level
			// before spellSlotsCurrent[level] is indexed, and both arrays get the same slot.
			m.spellSlots[++level] = m.spellSlotsCurrent[level] = UiUtils.parseIntOrZero(values.get(i));
		}
	}
	/**
	 * Names for which findSpellByName returns null are skipped.
	 */
	private void readMonsterSpells(XmlPullParser parser, Monster m) {
		ArrayList<String> values = readCommaList(parser);
		SaveManager dataManager = AppManager.getDataManager();
		for (String value : values) {
			Spell spell = dataManager.findSpellByName(value);
			if (spell != null) {
				m.spells.add(spell);
			}
		}
	}
	/**
	 * Each comma-separated entry is tried as a skill first and then as an ability, and is
	 * converted to a StatKey value. "Intimidation" contains "int" but resolves as a skill because
	 * skills are checked first, while "Dexterity" falls through to its ability key.
	 */
	private ArrayList<Integer> readProficiencies(XmlPullParser parser) {
		ArrayList<Integer> result = new ArrayList<>();
		try {
			try {
				ArrayList<String> list = readCommaList(parser);
				for (String item : list) {
					item = item.toLowerCase();
					int val = skillIndex(item);
					if (val >= 0) val = StatKey.skillKey(Skill.fromIndex(val));
					else {
						val = abilityIndex(item);
						if (val >= 0) val = StatKey.abilityKey(Ability.fromIndex(val));
					}
					if (val >= 0)
						result.add(val);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("CONVERT PROFICIENCY", ex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	/**
	 * The text is uppercased first. "SHORT" and "LONG" must match exactly. "3/DAY" keeps only its
	 * digits, giving 3 charges and 3 current charges with DAILY, and "/DAY" alone uses the default
	 * of 1. "D2" to "D6" pick the d6 recharge threshold, and anything else leaves the action's
	 * recharge unchanged.
	 */
	private void readRecharge(XmlPullParser parser, Monster.Action ability) throws IOException, XmlPullParserException {
		String text = readText(parser);

		if (!text.isEmpty()) {
			text = text.toUpperCase();
			Monster.Recharge recharge = null;

			if (text.compareTo("SHORT") == 0) { //Short or long rest
				recharge = Monster.Recharge.SHORT_REST;
			} else if (text.compareTo("LONG") == 0) {
				recharge = Monster.Recharge.LONG_REST;
			} else if (text.contains("/DAY")) { //Daily
				ability.charges = ability.chargesCurrent = UiUtils.parseIntOrDefault(text.replaceAll("[^0-9]", ""), 1);
				recharge = Monster.Recharge.DAILY;
			} else if (text.startsWith("D")) {
				if (text.compareTo("D2") == 0) { //Roll of 2+ to recharge
					recharge = Monster.Recharge.D6_2;
				} else if (text.compareTo("D3") == 0) { //Roll of 3+ to recharge
					recharge = Monster.Recharge.D6_3;
				} else if (text.compareTo("D4") == 0) { //Roll of 4+ to recharge
					recharge = Monster.Recharge.D6_4;
				} else if (text.compareTo("D5") == 0) { //Roll of 5+ to recharge
					recharge = Monster.Recharge.D6_5;
				} else if (text.compareTo("D6") == 0) { //Roll of 6 to recharge
					recharge = Monster.Recharge.D6_6;
				}
			}
			if (recharge != null)
				ability.recharge = recharge;
		}
	}
	/**
	 * "s" and "l" in either case give short and long rest; any other text, including empty text,
	 * gives NEVER.
	 */
	private ResetType readRestType(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = readText(parser);
		
		if (!text.isEmpty()) {
			text = text.toUpperCase();
			if (text.compareTo("S") == 0)
				return ResetType.SHORT_REST;
			else if (text.compareTo("L") == 0)
				return ResetType.LONG_REST;
		}

		return ResetType.NEVER;
	}
	/**
	 * Accepts either an exact, case-sensitive code ("EN" versus "EV" tells enchantment from
	 * evocation) or a lowercase name fragment. "Necromancy" matches "nec", and anything unmatched
	 * gives NONE.
	 */
	private Spell.SpellSchool readSpellSchool(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = readText(parser);

		if (!text.isEmpty()) {
			String text2 = text.toLowerCase();
			if (text.compareTo("A") == 0 || text2.contains("abj"))
				return Spell.SpellSchool.ABJURATION;
			else if (text.compareTo("C") == 0 || text2.contains("conj"))
				return Spell.SpellSchool.CONJURATION;
			else if (text.compareTo("D") == 0 || text2.contains("div"))
				return Spell.SpellSchool.DIVINATION;
			else if (text.compareTo("EN") == 0 || text2.contains("enc"))
				return Spell.SpellSchool.ENCHANTMENT;
			else if (text.compareTo("EV") == 0 || text2.contains("evo"))
				return Spell.SpellSchool.EVOCATION;
			else if (text.compareTo("I") == 0 || text2.contains("ill"))
				return Spell.SpellSchool.ILLUSION;
			else if (text.compareTo("N") == 0 || text2.contains("nec"))
				return Spell.SpellSchool.NECROMANCY;
			else if (text.compareTo("T") == 0 || text2.contains("tran"))
				return Spell.SpellSchool.TRANSMUTATION;
		}

		return Spell.SpellSchool.NONE;
	}
	/**
	 * Single-letter, case-sensitive size codes; unknown or empty text defaults to MEDIUM.
	 */
	private Size readSize(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = readText(parser);

		if (!text.isEmpty()) {
			if (text.compareTo("G") == 0)
				return Size.GARGANTUAN;
			else if (text.compareTo("H") == 0)
				return Size.HUGE;
			else if (text.compareTo("L") == 0)
				return Size.LARGE;
			else if (text.compareTo("M") == 0)
				return Size.MEDIUM;
			else if (text.compareTo("S") == 0)
				return Size.SMALL;
			else if (text.compareTo("T") == 0)
				return Size.TINY;
		}

		return Size.MEDIUM;
	}
	/**
	 * Callers pass lowercased text, because every fragment here is lowercase. The first fragment
	 * found wins, and the result is the Skill ordinal or -1.
	 */
	private Integer skillIndex(String text) {
		Integer result = -1;

		if (!text.isEmpty()) {
			if (text.contains("acro"))
				result = Skill.ACROBATICS.ordinal();
			else if (text.contains("anim"))
				result = Skill.ANIMAL_HANDLING.ordinal();
			else if (text.contains("arca"))
				result = Skill.ARCANA.ordinal();
			else if (text.contains("athl"))
				result = Skill.ATHLETICS.ordinal();
			else if (text.contains("decep"))
				result = Skill.DECEPTION.ordinal();
			else if (text.contains("hist"))
				result = Skill.HISTORY.ordinal();
			else if (text.contains("insi"))
				result = Skill.INSIGHT.ordinal();
			else if (text.contains("intim"))
				result = Skill.INTIMIDATION.ordinal();
			else if (text.contains("invest"))
				result = Skill.INVESTIGATION.ordinal();
			else if (text.contains("medic"))
				result = Skill.MEDICINE.ordinal();
			else if (text.contains("natu"))
				result = Skill.NATURE.ordinal();
			else if (text.contains("perc"))
				result = Skill.PERCEPTION.ordinal();
			else if (text.contains("perf"))
				result = Skill.PERFORMANCE.ordinal();
			else if (text.contains("persu"))
				result = Skill.PERSUASION.ordinal();
			else if (text.contains("relig"))
				result = Skill.RELIGION.ordinal();
			else if (text.contains("sleight"))
				result = Skill.SLEIGHT_OF_HAND.ordinal();
			else if (text.contains("steal"))
				result = Skill.STEALTH.ordinal();
			else if (text.contains("surv"))
				result = Skill.SURVIVAL.ordinal();
		}

		return result;
	}
	/**
	 * Each entry takes the first matching fragment in the order shown. The ability fragments come
	 * before "def", so "unarmored defense dex" gives UNARMORED_DEFENSE_DEX, while an entry with
	 * "def" and no ability fragment gives FIGHTING_DEFENSE. Unmatched entries are dropped.
	 */
	private ArrayList<CharacterFeature> readSpecialTraits(XmlPullParser parser) {
		ArrayList<CharacterFeature> result = new ArrayList<>();
		try {
			try {
				ArrayList<String> list = readCommaList(parser);
				for (String item : list) {
					item = item.toLowerCase();
					int val = -1;
					if (!item.isEmpty()) {
						if (item.contains("jack"))
							val = CharacterFeature.JACK_OF_ALL_TRADES.ordinal();
						else if (item.contains("str"))
							val = CharacterFeature.UNARMORED_DEFENSE_STR.ordinal();
						else if (item.contains("dex"))
							val = CharacterFeature.UNARMORED_DEFENSE_DEX.ordinal();
						else if (item.contains("con"))
							val = CharacterFeature.UNARMORED_DEFENSE_CON.ordinal();
						else if (item.contains("int"))
							val = CharacterFeature.UNARMORED_DEFENSE_INT.ordinal();
						else if (item.contains("wis"))
							val = CharacterFeature.UNARMORED_DEFENSE_WIS.ordinal();
						else if (item.contains("cha"))
							val = CharacterFeature.UNARMORED_DEFENSE_CHA.ordinal();
						else if (item.contains("arch"))
							val = CharacterFeature.FIGHTING_ARCHERY.ordinal();
						else if (item.contains("def"))
							val = CharacterFeature.FIGHTING_DEFENSE.ordinal();
						else if (item.contains("duel"))
							val = CharacterFeature.FIGHTING_DUELING.ordinal();
						else if (item.contains("two"))
							val = CharacterFeature.FIGHTING_TWO_WEAPON.ordinal();
						else if (item.contains("power"))
							val = CharacterFeature.POWERFUL_BUILD.ordinal();
					}
					if (val >= 0) result.add(CharacterFeature.fromIndex(val));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("CONVERT SPECIAL TRAIT", ex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	/**
	 * Names are matched case-insensitively against dataManager.spells. Every entry with a
	 * matching name is added, and unmatched names are skipped.
	 */
	private ArrayList<Spell> readSpellList(XmlPullParser parser) {
		ArrayList<Spell> result = new ArrayList<>();
		try {
			try {
				ArrayList<String> list = readCommaList(parser);
				//Look through all spells to find the matching items
				SaveManager dataManager = AppManager.getDataManager();
				for (String item : list) {
					item = item.trim();
					// Scans every loaded spell for each name, so the cost grows with names times
					// spells.
					for (Spell s : dataManager.spells) {
						if (item.equalsIgnoreCase(s.name))
							result.add(s);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("CONVERT SPELLS", ex.getMessage());
			}
		} catch (final Throwable x) { }

		return result;
	}
	/**
	 * Builds a bit mask from exact, case-sensitive codes. "F, L, T" sets FINESSE, LIGHT and
	 * THROWN. "L" and "LD" never collide because the comparison is whole-string, and unknown codes
	 * add nothing.
	 */
	private Integer readWeaponProperties(XmlPullParser parser) {
		Integer result = 0;
		ArrayList<String> list = readCommaList(parser);
		for (String item : list) {
			if (item.compareTo("A") == 0)
				result |= WeaponProperty.AMMO.getBit();
			else if (item.compareTo("F") == 0)
				result |= WeaponProperty.FINESSE.getBit();
			else if (item.compareTo("H") == 0)
				result |= WeaponProperty.HEAVY.getBit();
			else if (item.compareTo("L") == 0)
				result |= WeaponProperty.LIGHT.getBit();
			else if (item.compareTo("LD") == 0)
				result |= WeaponProperty.LOADING.getBit();
			else if (item.compareTo("R") == 0)
				result |= WeaponProperty.REACH.getBit();
			else if (item.compareTo("S") == 0)
				result |= WeaponProperty.SPECIAL.getBit();
			else if (item.compareTo("T") == 0)
				result |= WeaponProperty.THROWN.getBit();
			else if (item.compareTo("2H") == 0)
				result |= WeaponProperty.TWO_HANDED.getBit();
			else if (item.compareTo("V") == 0)
				result |= WeaponProperty.VERSATILE.getBit();
			else if (item.compareTo("M") == 0)
				result |= WeaponProperty.MARTIAL.getBit();
		}

		return result;
	}
	
	//Master loading routine
	public boolean parseStream(InputStream stream) {
		//Objects being built, innermost last
		Stack<Object> stack = new Stack<>();
		
		//Separate file into individual sections
		try {
			// A fresh parser per call. setInput with a null encoding leaves the parser to detect
			// the encoding.
			xmlParser = Xml.newPullParser();
			//Namespaces are not used
			xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xmlParser.setInput(stream, null);
			
	        // The read helpers advance the parser themselves inside a START_TAG case. The loop's
	        // next() therefore continues from wherever a helper left off.
	        int event = xmlParser.getEventType();
	        while (event != XmlPullParser.END_DOCUMENT) {
	            switch (event) {
	                case XmlPullParser.START_TAG: {
	                	String name = xmlParser.getName();
	                	
	                	// The root tag is not pushed. A version attribute other than "5" aborts
	                	// the parse, while a missing version is accepted.
	                	if (name.equals("compendium")) {
	                		//Compendium root tag has settings
	                		String compendiumVersion = xmlParser.getAttributeValue(null, "version");
	                		String indenting = xmlParser.getAttributeValue(null, "auto_indent");
	                		
	                		if (compendiumVersion != null && !compendiumVersion.equals("5"))
	                        	throw new Exception("Incorrect version");
	                		if (indenting != null && !indenting.isEmpty() && indenting.toLowerCase().charAt(0) == 'y')
	                			autoIndent = true;
	                	} else if (name.equals("background")) {
			                Background o = new Background();
			                stack.push(o);
		                } else if (name.equals("class")) {
			                CharacterClass o = new CharacterClass();
			                stack.push(o);
		                } else if (name.equals("action") || name.equals("legendary") ||
		                		name.equals("reaction")) {
		                	//Treat these all the same
			                Monster.Action o = new Monster.Action();
			                stack.push(o);
		                } else if (name.equals("container") || name.equals("pack")) {
			                Container o = new Container();
			                stack.push(o);
		                } else if (name.equals("counter")) {
			                Tracker o = new Tracker();
			                stack.push(o);
		                } else if (name.equals("item")) {
			                Item o = new Item();
			                stack.push(o);
		                } else if (name.equals("monster")) {
			                Monster o = new Monster();
			                stack.push(o);
		                } else if (name.equals("race")) {
			                Race o = new Race();
			                stack.push(o);
		                } else if (name.equals("spell")) {
			                Spell o = new Spell();
			                stack.push(o);
		                } else if (name.equals("trait") && !stack.empty() && stack.peek() instanceof Monster) {
			                Monster.Action ability = new Monster.Action();
			                stack.push(ability);
		                } else if (name.equals("autolevel")) {
		                	//Stack can't be empty as autolevel should be nested within a class
			                if (stack.isEmpty()) {
				                errorMessage = "Invalid autolevel at line " + xmlParser.getLineNumber() + " col " +
										xmlParser.getColumnNumber();
			                	// Returning here still runs the finally block, which closes the
			                	// stream.
			                	return false;
			                }
				            String levelNum = xmlParser.getAttributeValue(null, "level");
						    int classLevel = 1; //Invalid level will be treated as level 1
			                if (levelNum != null && !levelNum.isEmpty())
							    classLevel = UiUtils.clampInt(UiUtils.parseIntOrZero(levelNum), 1,
									    CharacterClass.MAX_LEVEL);
			                Object o = stack.peek();
				            if (!(o instanceof CharacterClass)) {
				                errorMessage = "Invalid autolevel at line " + xmlParser.getLineNumber() + " col " +
										xmlParser.getColumnNumber();
				            	return false;
				            }
					        CharacterClass cc = (CharacterClass) o;
					        //Parse data for autolevel
						    ClassLevel l = cc.levelEntries.get(classLevel - 1);
							// Only the presence of a non-empty value is checked; the attribute's
							// text is not examined.
							String scoreImprovement = xmlParser.getAttributeValue(null, "scoreImprovement");
							if (scoreImprovement != null && !scoreImprovement.isEmpty())
								l.scoreImprovement = true;
					        //Push to stack for storing values
					        stack.push(l);
		                } else if (name.equals("feat") || name.equals("feature") || name.equals("trait")) {
			                Feat o = new Feat();
							// Any value containing y in either case, such as "yes", marks the feat
							// optional.
							String optional = xmlParser.getAttributeValue(null, "optional");
							if (optional != null && !optional.isEmpty() && optional.toLowerCase().contains("y"))
								o.optional = true;

							stack.push(o);
		                } else if (name.equals("modifier")) {
			                Modifier m = new Modifier();
			                //Read category from attributes
					        String category = xmlParser.getAttributeValue(null, "category");
					        if (category != null && !category.isEmpty())
			                	m.category = modifierCategory(category);
			                //Read from text if there is any
			                m = readModifierValue(xmlParser, m);

			                //Only handle targeted modifiers
			                if (m.target >= 0 && stack.size() > 0) {
			                	//Add to the modifier list of the enclosing object
							    ArrayList<Modifier> list = null;
							    Object o = stack.peek();
								if (o instanceof Background)
									list = ((Background) o).features;
								else if (o instanceof CharacterClass)
									list = ((CharacterClass) o).features;
								else if (o instanceof Item)
									list = ((Item) o).effects;
								else if (o instanceof Feat)
									list = ((Feat) o).parts;
								else if (o instanceof Race)
									list = ((Race) o).abilities;
								if (list != null)
									list.add(m);
			                }
		                } else if (!stack.empty()) {
			                //Value tags are read into the enclosing object, unknown tags are pushed by name
			                Object o = stack.peek();
			                boolean handled = true;
			                if (o instanceof Background) {
				                Background background = (Background) o;
				                if (name.equals("name"))
					                background.name = readText(xmlParser);
				                else if (name.equals("proficiency"))
					                background.proficiencies.addAll(readProficiencies(xmlParser));
				                else
					                handled = false;
			                } else if (o instanceof CharacterClass) {
				                CharacterClass cc = (CharacterClass) o;
				                if (name.equals("name"))
					                cc.name = readText(xmlParser);
				                else if (name.equals("level"))
					                cc.level = readInteger(xmlParser);
				                else if (name.equals("hd"))
					                cc.hitDie = readHitDie(xmlParser);
				                else if (name.equals("wealth"))
					                cc.wealth = readText(xmlParser);
				                else if (name.equals("proficiency"))
					                cc.proficiencies.addAll(readProficiencies(xmlParser));
				                else if (name.equals("numSkills"))
					                cc.numSkills = readInteger(xmlParser);
				                else if (name.equals("armor"))
					                cc.armor = readTextAppend(xmlParser, cc.armor);
				                else if (name.equals("weapons"))
					                cc.weapons = readTextAppend(xmlParser, cc.weapons);
				                else if (name.equals("tools"))
					                cc.tools = readTextAppend(xmlParser, cc.tools);
				                else if (name.equals("spellAbility"))
					                cc.spellAbility = readSpellAbility(xmlParser);
				                else if (name.equals("slotsReset"))
					                cc.slotsReset = readRestType(xmlParser);
				                else
					                handled = false;
			                } else if (o instanceof ClassLevel) {
				                ClassLevel entry = (ClassLevel) o;
				                if (name.equals("level"))
					                entry.level = readInteger(xmlParser);
				                else if (name.equals("scoreIncrease"))
					                entry.scoreImprovement = readBoolean(xmlParser);
				                else if (name.equals("slots")) {
					                String optional = xmlParser.getAttributeValue(null, "optional");
					                if (optional != null && !optional.isEmpty() && optional.toLowerCase().contains("y"))
						                entry.spellSlotsOptional = true;
					                ArrayList<Integer> slots = readSpellSlots(xmlParser);
					                for (int i = 0; i < slots.size() && i < 10; i++)
						                entry.slots[i] = slots.get(i);
				                } else
					                handled = false;
			                } else if (o instanceof Container) {
				                Container container = (Container) o;
				                if (name.equals("name"))
					                container.name = readText(xmlParser);
				                else if (name.equals("text"))
					                container.text = readTextAppend(xmlParser, container.text);
				                else if (name.equals("value"))
					                container.value = readFloat(xmlParser);
				                else if (name.equals("weight"))
					                container.weight = readFloat(xmlParser);
				                else if (name.equals("ignore"))
					                container.ignored = readBoolean(xmlParser);
				                else
					                handled = false;
			                } else if (o instanceof Feat) {
				                Feat feat = (Feat) o;
				                if (name.equals("name"))
					                feat.name = readText(xmlParser);
				                else if (name.equals("prerequisite"))
					                feat.prerequisite = readTextAppend(xmlParser, feat.prerequisite);
				                else if (name.equals("text"))
					                feat.text = readTextAppend(xmlParser, feat.text);
				                else if (name.equals("proficiency"))
					                feat.proficiencies.addAll(readProficiencies(xmlParser));
				                else if (name.equals("special"))
					                feat.specials.addAll(readSpecialTraits(xmlParser));
				                else
					                handled = false;
			                } else if (o instanceof Item) {
				                Item item = (Item) o;
				                if (name.equals("name"))
					                item.name = readText(xmlParser);
				                else if (name.equals("detail"))
					                item.detail = readText(xmlParser);
				                else if (name.equals("text"))
					                item.text = readTextAppend(xmlParser, item.text);
				                else if (name.equals("type"))
					                item.type = readItemType(xmlParser);
				                else if (name.equals("quantity"))
					                item.quantity = readInteger(xmlParser);
				                else if (name.equals("value") || name.equals("price"))
					                item.value = readFloat(xmlParser);
				                else if (name.equals("weight"))
					                item.weight = readFloat(xmlParser);
				                else if (name.equals("magic"))
					                item.magic = readBoolean(xmlParser);
				                else if (name.equals("dmg1"))
					                item.oneHandedDamage = readText(xmlParser);
				                else if (name.equals("dmg2"))
					                item.twoHandedDamage = readText(xmlParser);
				                else if (name.equals("dmgType"))
					                item.damageType = readDamageType(xmlParser);
				                else if (name.equals("property"))
					                item.weaponProperties = readWeaponProperties(xmlParser);
				                else if (name.equals("range")) {
					                // parseRange always returns two entries, so "80/320" gives
					                // rangeNormal 80 and rangeLong 320.
					                Integer[] ranges = parseRange(xmlParser);
					                item.rangeNormal = ranges.length > 0 ? ranges[0].intValue() : 0;
					                item.rangeLong = ranges.length > 1 ? ranges[1].intValue() : 0;
				                } else if (name.equals("ac"))
					                item.armorClass = readInteger(xmlParser);
				                else if (name.equals("strength"))
					                item.strengthRequirement = readInteger(xmlParser);
				                else if (name.equals("stealth"))
					                item.stealth = readBoolean(xmlParser);
				                else
					                handled = false;
			                } else if (o instanceof Monster) {
				                Monster monster = (Monster) o;
				                if (name.equals("name"))
					                monster.name = readText(xmlParser);
				                else if (name.equals("size"))
					                monster.size = readSize(xmlParser);
				                else if (name.equals("type"))
					                monster.type = readTextAppend(xmlParser, monster.type);
				                else if (name.equals("alignment"))
					                monster.alignment = readTextAppend(xmlParser, monster.alignment);
				                else if (name.equals("ac"))
					                readArmorClass(xmlParser, monster);
				                else if (name.equals("hp"))
					                readHitPoints(xmlParser, monster);
				                else if (name.equals("speed"))
					                monster.speed = readTextAppend(xmlParser, monster.speed);
				                else if (name.equals("str") || name.equals("abilitySTR"))
					                monster.abilityScores[Ability.STRENGTH.ordinal()] = readInteger(xmlParser);
				                else if (name.equals("dex") || name.equals("abilityDEX"))
					                monster.abilityScores[Ability.DEXTERITY.ordinal()] = readInteger(xmlParser);
				                else if (name.equals("con") || name.equals("abilityCON"))
					                monster.abilityScores[Ability.CONSTITUTION.ordinal()] = readInteger(xmlParser);
				                else if (name.equals("int") || name.equals("abilityINT"))
					                monster.abilityScores[Ability.INTELLIGENCE.ordinal()] = readInteger(xmlParser);
				                else if (name.equals("wis") || name.equals("abilityWIS"))
					                monster.abilityScores[Ability.WISDOM.ordinal()] = readInteger(xmlParser);
				                else if (name.equals("cha") || name.equals("abilityCHA"))
					                monster.abilityScores[Ability.CHARISMA.ordinal()] = readInteger(xmlParser);
				                else if (name.equals("save"))
					                readSaves(xmlParser, monster);
				                else if (name.equals("skill"))
					                readSkills(xmlParser, monster);
				                else if (name.equals("vulnerable"))
					                monster.vulnerabilities = readTextAppend(xmlParser, monster.vulnerabilities);
				                else if (name.equals("resist"))
					                monster.resistances = readTextAppend(xmlParser, monster.resistances);
				                else if (name.equals("immune"))
					                monster.immunities = readTextAppend(xmlParser, monster.immunities);
				                else if (name.equals("conditionImmune"))
					                monster.conditionImmunities = readTextAppend(xmlParser, monster.conditionImmunities);
				                else if (name.equals("senses"))
					                monster.senses = readTextAppend(xmlParser, monster.senses);
				                else if (name.equals("passive"))
					                monster.passivePerception = readInteger(xmlParser);
				                else if (name.equals("languages"))
					                monster.languages = readTextAppend(xmlParser, monster.languages);
				                else if (name.equals("cr") || name.equals("level"))
					                monster.challengeRating = readChallengeRating(xmlParser);
				                else if (name.equals("slots"))
					                readSlots(xmlParser, monster);
				                else if (name.equals("spells"))
					                readMonsterSpells(xmlParser, monster);
				                else if (name.equals("environment"))
					                monster.environments = readEnvironments(xmlParser);
				                else if (name.equals("description"))
					                monster.description = readTextAppend(xmlParser, monster.description);
				                else
					                handled = false;
			                } else if (o instanceof Monster.Action) {
				                Monster.Action ability = (Monster.Action) o;
				                if (name.equals("name"))
					                ability.name = readText(xmlParser);
				                else if (name.equals("text"))
					                ability.text = readTextAppend(xmlParser, ability.text);
				                else if (name.equals("recharge"))
					                readRecharge(xmlParser, ability);
				                else if (name.equals("attack"))
					                ability.components.add(readAttack(xmlParser));
				                else
					                handled = false;
			                } else if (o instanceof Race) {
				                Race race = (Race) o;
				                if (name.equals("name"))
					                race.name = readText(xmlParser);
				                else if (name.equals("size"))
					                race.size = readSize(xmlParser);
				                else if (name.equals("speed"))
					                race.speed = readInteger(xmlParser);
				                else if (name.equals("spellAbility"))
					                race.spellAbility = readSpellAbility(xmlParser);
				                else if (name.equals("spells"))
					                race.spells.addAll(readSpellList(xmlParser));
				                else if (name.equals("proficiency"))
					                race.proficiencies.addAll(readProficiencies(xmlParser));
				                else if (name.equals("ability"))
					                race.abilities.addAll(readAbilityScores(xmlParser));
				                else
					                handled = false;
			                } else if (o instanceof Spell) {
				                Spell spell = (Spell) o;
				                if (name.equals("name"))
					                spell.name = readText(xmlParser);
				                else if (name.equals("school"))
					                spell.school = readSpellSchool(xmlParser);
				                else if (name.equals("ritual"))
					                spell.ritual = readText(xmlParser).toLowerCase().contains("y");
				                else if (name.equals("level"))
					                spell.level = readInteger(xmlParser);
				                else if (name.equals("time"))
					                spell.castingTime = readTextAppend(xmlParser, spell.castingTime);
				                else if (name.equals("range"))
					                spell.range = readTextAppend(xmlParser, spell.range);
				                else if (name.equals("components"))
					                spell.parseComponents(readText(xmlParser));
				                else if (name.equals("duration"))
					                spell.duration = readTextAppend(xmlParser, spell.duration);
				                else if (name.equals("text"))
					                spell.text = readTextAppend(xmlParser, spell.text);
				                else if (name.equals("prepared"))
					                spell.prepared = readBoolean(xmlParser);
				                else if (name.equals("roll")) {
					                // Empty roll tags are skipped, and each non-empty one adds
					                // another entry.
					                String roll = readText(xmlParser);
					                if (!roll.isEmpty())
						                spell.rolls.add(roll);
				                } else if (name.equals("classes"))
					                spell.classes.addAll(readCommaList(xmlParser));
				                else
					                handled = false;
			                } else if (o instanceof Tracker) {
				                Tracker tracker = (Tracker) o;
				                // name and label both set the tracker's label.
				                if (name.equals("name") || name.equals("label"))
					                tracker.label = readText(xmlParser);
				                else if (name.equals("reset"))
					                tracker.resetType = readRestType(xmlParser);
				                else if (name.equals("value"))
					                tracker.formula = readText(xmlParser);
				                else
					                handled = false;
			                } else
				                handled = false;

			                if (!handled)
				                stack.push(name);
		                }
	                } break;
	                // Any end tag seen here with a non-empty stack belongs to a pushed object or
	                // name string, because value tags and modifiers already consumed theirs. The
	                // popped object is stored only when its type and the tag name agree; a String
	                // or a mismatch is just discarded.
	                case XmlPullParser.END_TAG: {                    
	                	String name = xmlParser.getName();
	                	if (!stack.empty()) {
	                		Object o = stack.pop();
	                		//Add finished objects to their final resting place
			                if (o instanceof Background && name.equals("background")) {
				                backgrounds.add((Background) o);
			                } else if (o instanceof CharacterClass && name.equals("class")) {
				                classes.add((CharacterClass) o);
			                } else if (o instanceof ClassLevel && name.equals("autolevel")) {
				                //Do nothing here but pop it off the stack
			                } else if (o instanceof Container && (name.equals("container") || name.equals("pack"))) {
				                containers.add((Container) o);
			                } else if (o instanceof Feat && (name.equals("feat") ||
							       	name.equals("trait") || name.equals("feature"))) {
				                //Look at those above feat for where it goes
				                if (stack.size() > 0) {
					                Object parent = stack.peek();
				                	ArrayList<Feat> list = null;
					                if (parent instanceof Background)
						                list = ((Background) parent).featureGroups;
					                else if (parent instanceof CharacterClass)
						                list = ((CharacterClass) parent).featureGroups;
					                else if (parent instanceof ClassLevel)
						                list = ((ClassLevel) parent).features;
					                else if (parent instanceof Race) {
						                list = ((Race) parent).traits;
					                }
					                if (list != null)
						                list.add((Feat) o);
				                } else //Top-level feats
					                feats.add((Feat) o);
			                } else if (o instanceof Item && name.equals("item")) {
			                	//Sort out containers
				                if (stack.size() > 0) {
				                	Object parent = stack.peek();
				                	if (parent instanceof Container)
				                		((Container) parent).items.add((Item) o);
				                } else //Top-level items
				                    items.add((Item) o);
			                } else if (o instanceof Monster && name.equals("monster")) {
				                monsters.add((Monster) o);
			                } else if (o instanceof Monster.Action && (name.equals("action") ||
			                   name.equals("legendary") || name.equals("reaction") || name.equals("trait"))) {
				                //The tag name picks the monster's list
				                if (stack.size() > 0) {
					                Object parent = stack.peek();
					                if (parent instanceof Monster) {
					                	ArrayList<Monster.Action> list = ((Monster) parent).traits;
					                	if (name.equals("action"))
					                		list = ((Monster) parent).actions;
					                	else if (name.equals("reaction"))
					                		list = ((Monster) parent).reactions;
					                	else if (name.equals("legendary"))
					                		list = ((Monster) parent).legendaryActions;
					                	list.add((Monster.Action) o);
					                }
				                }
			                } else if (o instanceof Monster.SavingThrow && name.equals("save")) {
				                if (stack.size() > 0) {
					                Object parent = stack.peek();
					                if (parent instanceof Monster) {
						                ArrayList<Monster.SavingThrow> list = ((Monster) parent).savingThrows;
						                list.add((Monster.SavingThrow) o);
					                }
				                }
			                } else if (o instanceof Monster.SkillBonus && name.equals("skill")) {
				                if (stack.size() > 0) {
					                Object parent = stack.peek();
					                if (parent instanceof Monster) {
						                ArrayList<Monster.SkillBonus> list = ((Monster) parent).skills;
						                list.add((Monster.SkillBonus) o);
					                }
				                }
			                } else if (o instanceof Race && name.equals("race")) {
				                races.add((Race) o);
			                } else if (o instanceof Spell && name.equals("spell")) {
			                	if (stack.size() > 0) {
			                		Object parent = stack.peek();
			                		if (parent instanceof Spellcasting)
			                			((Spellcasting) parent).spells.add((Spell) o);
			                	} else //Top-level spells
                                    spells.add((Spell) o);
			                } else if (o instanceof Tracker && name.equals("counter")) {
				                ((Tracker) o).type = Tracker.TrackerType.COUNTER;
				                if (stack.size() > 0) {
				                	Object parent = stack.peek();
				                	if (parent instanceof CharacterClass) {
				                		((CharacterClass) parent).traits.add((Tracker) o);
					                } else if (parent instanceof ClassLevel) {
				                		((ClassLevel) parent).extras.add((Tracker) o);
					                }
				                }
			                }
	                	}
	                } break;
	            }
	            // For a value tag, the helper left the parser on its end tag, so this step moves
	            // on to the event after it.
	            event = xmlParser.next();
	        }
	        // The finally block closes the stream again on every exit path.
	        stream.close();
	        return true;
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        errorMessage = ex.getMessage();
	        if (stack.size() > 0 && stack.lastElement() != null)
	            errorMessage = stack.lastElement().toString() + ": " + errorMessage;
	    } finally {
	        try {
	            if (stream != null) stream.close();
	        } catch (IOException ignored) { }
	    }

	    return false;
	}
	//Simplified loading routine for importing a file in the assets dir
	public void loadAsset(String assetFilename) {
		try {
			AssetManager am = AppManager.getContext().getAssets();
			parseStream(am.open(assetFilename));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Opens the URI through the content resolver and parses it. On success it logs the list sizes,
	 * which include anything from earlier parses on this instance. A parse failure leaves
	 * parseStream's errorMessage, and file-not-found or NullPointerException failures store their
	 * own message.
	 */
	public boolean importUri(Uri fileUri) {
		InputStream stream;
		try {
			stream = AppManager.getContext().getContentResolver().openInputStream(fileUri);
			if (!parseStream(stream))
				return false;
			else {
				String kTag = "IMPORT";
				Log.d(kTag, backgrounds.size()  + " backgrounds imported");
				Log.d(kTag, classes.size()      + " classes imported");
				Log.d(kTag, containers.size()   + " containers imported");
				Log.d(kTag, feats.size()        + " feats imported");
				Log.d(kTag, items.size()        + " items imported");
				Log.d(kTag, monsters.size()     + " monsters imported");
				Log.d(kTag, races.size()        + " races imported");
				Log.d(kTag, spells.size()       + " spells imported");
				return true; //Only scenario where it is ok to return true
			}
		} catch (FileNotFoundException fnfex) {
            fnfex.printStackTrace();
            errorMessage = fnfex.getMessage();
        } catch (NullPointerException npex) {
            npex.printStackTrace();
            errorMessage = npex.getMessage();
        }
		
		return false;
	}
}

package com.belvatix.fightclub5.character;

import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;
import java.util.ArrayList;

/**************************************************************************************************
 * This class captures the state of an item.
 */

public class Item extends Sourced
	{
	//-------------------------------------------------------------------------
	// Public enumerations
	//-------------------------------------------------------------------------

	/**
	 * This enum identifies the type of item.
	 */

	public enum ItemType
		{
		GEAR,
		ARMOR_LIGHT,
		ARMOR_MEDIUM,
		ARMOR_HEAVY,
		SHIELD,
		WEAPON_MELEE,
		WEAPON_RANGED,
		AMMO,
		ROD,
		STAFF,
		WAND,
		RING,
		POTION,
		SCROLL,
		WONDROUS_ITEM,
		MONEY,
		;

		/**
		 * These arrays are indexed by ordinal(), so they must match the constant order exactly and
		 * have one entry per constant.
		 */
		static final String [] names = {
				"Adventuring Gear", "Light Armor", "Medium Armor", "Heavy Armor", "Shield",
				"Melee Weapon", "Ranged Weapon", "Ammunition",
				"Rod", "Staff", "Wand", "Ring", "Potion", "Scroll", "Wondrous Item",
				"Wealth"
				};

		static final String [] abbreviations = {
				"G", "LA", "MA", "HA", "S", "M", "R", "A",
				"RD", "ST", "WD", "RG", "P", "SC", "W",
				"$"
				};

		/**
		 * Return the number of item types.
		 *
		 * @return number of item types
		 */

		public static int count()
			{
			return values().length;
			}

        /**
         * Return the array of names for this enum.
         *
         * @return  array of names
         */

        public static String[] getNames()
            { return names; }

		/**
		 * Return the item type at the given index.
		 *
		 * @param index type index
		 * @return type at that index
		 */

		public static ItemType fromIndex( final int index )
			{
			// Indexes at or above count() fall back to the first constant (GEAR). A negative index
			// still throws ArrayIndexOutOfBoundsException.
			return values()[ index >= count() ? 0 : index];
			}

		/**
		 * Return the abbreviation for this item type.
		 *
		 * @return item type abbreviation
		 */

		public String getAbbreviation()
			{
			return abbreviations[ ordinal() ];
			}

		/**
		 * Return the name for this item type.
		 *
		 * @return item type name
		 */

		public String getName()
			{
			return names[ ordinal() ];
			}

		/**
		 * Return whether this item type is an armor type.
		 *
		 * @return true if an armor
		 */

		public boolean isArmor()
			{
			return this == ARMOR_LIGHT || this == ARMOR_MEDIUM || this == ARMOR_HEAVY;
			}

		/**
		 * Return whether this is a shield type.
		 *
		 * @return true if shield
		 */

		public boolean isShield()
			{
			return this == SHIELD;
			}

		/**
		 * Return whether this is some kind of weapon.
		 *
		 * @return true if weapon
		 */

		public boolean isWeapon()
			{
			return this == WEAPON_MELEE || this == WEAPON_RANGED;
			}

		}

	/**
	 * This enumeration identifies the set of item properties.
	 */

	public enum WeaponProperty
		{
		AMMO,
		FINESSE,
		HEAVY,
		LIGHT,
		LOADING,
		REACH,
		SPECIAL,
		THROWN,
		TWO_HANDED,
		VERSATILE,
		MARTIAL
		;

		/**
		 * Indexed by ordinal(), like the abbreviations below, so both must follow the constant
		 * order.
		 */
		static final String[] names = {
			"Ammunition",
			"Finesse",
			"Heavy",
			"Light",
			"Loading",
			"Reach",
			"Special",
			"Thrown",
			"Two-Handed",
			"Versatile",
			"Martial"
			};

		static final String[] abbreviations = {
			"A",
			"F",
			"H",
			"L",
			"LD",
			"R",
			"S",
			"T",
			"2H",
			"V",
			"M"
			};

		/**
		 * Return the number of items in the enum.
		 *
		 * @return number of properties
		 */

		public static int count()
			{
			return values().length;
			}

        /**
         * Return the abbreviations for this set of properties.
         *
         * @param properties  property set
         * @return  abbreviations
         */

        public static String abbreviationsOf( final int properties )
            {
            // Walks constants in declaration order, so output order is fixed. For example,
            // FINESSE|LIGHT (2|8 = 10) gives "F,L", and 0 gives "".
            final StringBuilder sb = new StringBuilder();

            for (WeaponProperty property: values())
                {
                if (property.hasProperty(properties))
                    {
                    if (sb.length() > 0)
                        sb.append(",");
                    sb.append( abbreviations[property.ordinal()] );
                    }
                }

            return sb.toString();
            }

        /**
         * Return the name array.
         *
         * @return  array of names
         */

        public static String[] getNames()
            { return names; }

		/**
		 * Return the property for the given index.
		 *
		 * @param index property index
		 * @return property at that index
		 */

		public static WeaponProperty fromIndex( final int index )
			{
			// Unlike the other fromIndex methods, both ends of the range are passed to clampInt
			// here: 0 and count() - 1.
			return values()[UiUtils.clampInt(index, 0, WeaponProperty.count() - 1 )];
			}

        /**
         * Return whether this property is in the given set.
         *
         * @param properties  property set
         * @return  true if the property is in the set
         */

        public Boolean hasProperty( final int properties )
            {
            // Properties are stored as one int bitmask, one bit per ordinal, so reordering or
            // inserting constants changes the meaning of every saved weaponProperties value. The
            // int also caps the enum at 32 properties. For example, FINESSE (ordinal 1) is bit 2
            // and THROWN (ordinal 7) is bit 128.
            return (properties & getBit()) != 0;
            }

        /**
         * Return the bit for this property.
         *
         * @return  bit position
         */

        public int getBit()
            { return 1 << ordinal(); }

        /**
		 * Return the name for this property.
		 *
		 * @return name
		 */

		public String getName()
			{
			return names[ordinal()];
			}
		}

	/**
	 * An item is slotted into a position on the character.
	 */

	public enum Slot
		{
		UNEQUIPPED,
		EQUIPPED,
		ONE_HAND,
		TWO_HAND,
		OFF_HAND,
		ARMOR;

		final static String[] names = {"Unequipped", "Equipped", "One-Handed", "Two-Handed", "Off-Hand", "Armor"};
		/**
		 * UNEQUIPPED has an empty abbreviation, so unequipped items show no slot marker.
		 */
		final static String[] abbreviations = {"", "E", "1H", "2H", "OH", "A"};

		/**
		 * Return the number of slots.
		 *
		 * @return number of item slots
		 */

		public static int count()
			{
			return values().length;
			}

		/**
		 * Return the slot for the given index.
		 *
		 * @param index slot index
		 * @return slot at that index
		 */

		public static Slot fromIndex( final int index )
			{
			// Out-of-range indexes at or above count() fall back to UNEQUIPPED. Negative ones
			// throw.
			return values()[index >= count() ? 0 : index];
			}

		/**
		 * Return the abbreviation for this slot.
		 *
		 * @return slot abbreviation
		 */

		public String getAbbreviation()
			{
			return abbreviations[ ordinal() ];
			}

		/**
		 * Return the slot name.
		 *
		 * @return name
		 */

		public String getName()
			{
			return names[ordinal()];
			}

		/**
		 * Return whether the item is equipped.
		 *
		 * @return true if equipped
		 */

		public boolean isEquipped()
			{
			// Every slot except UNEQUIPPED counts as equipped, including ARMOR.
			return this != UNEQUIPPED;
			}
		}

	/**
	 * This enum identifies categories of inventory.
	 */

	public enum Category
		{
		BOOKMARK,
		ARMOR,
		WEAPONS,
		GEAR,
		WONDROUS,
		CONTAINERS,
		WEALTH,
		ALL,
		;

		static final String[] names =
			{
			"Bookmarks",
			"Armor and Shields",
			"Weapons",
			"Adventuring Gear",
			"Wondrous Items",
			"Containers",
			"Coins and Gemstones",
			"All"
			};

		/**
		 * Return the human-readable category name.
		 *
		 * @return category name
		 */

		public String getName()
			{
			return names[ ordinal() ];
			}

		/**
		 * Return the item types in this category.
		 *
		 * @return array of item types
		 */

		public ItemType[] getItemTypes()
			{
			// Must agree with contains() below. BOOKMARK, CONTAINERS and ALL reach the default
			// branch and return every item type.
			switch ( this )
				{
				case ARMOR:
					return new ItemType[] {ItemType.ARMOR_LIGHT, ItemType.ARMOR_MEDIUM, ItemType.ARMOR_HEAVY, ItemType.SHIELD};

				case WEAPONS:
					return new ItemType[] {ItemType.WEAPON_MELEE, ItemType.WEAPON_RANGED, ItemType.AMMO};

				case GEAR:
					return new ItemType[] {ItemType.GEAR};

				case WONDROUS:
					return new ItemType[] {ItemType.ROD, ItemType.STAFF, ItemType.WAND, ItemType.RING, ItemType.POTION,
							ItemType.SCROLL, ItemType.WONDROUS_ITEM};

				case WEALTH:
					return new ItemType[] {ItemType.MONEY};

				default:
					return ItemType.values();
				}
			}

		/**
		 * Return whether this item type is in the category.
		 *
		 * @param itemType item type
		 * @return true if it's in the category
		 */

		public boolean contains( final ItemType itemType )
			{
			// Must stay in step with getItemTypes(). Every category without its own case accepts
			// any type.
			switch ( this )
				{
				case ARMOR:
					return itemType == ItemType.ARMOR_LIGHT || itemType == ItemType.ARMOR_MEDIUM || itemType == ItemType.ARMOR_HEAVY || itemType == ItemType.SHIELD;

				case WEAPONS:
					return itemType == ItemType.WEAPON_MELEE || itemType == ItemType.WEAPON_RANGED || itemType == ItemType.AMMO;

				case GEAR:
					return itemType == ItemType.GEAR;

				case WONDROUS:
					return itemType == ItemType.ROD || itemType == ItemType.STAFF || itemType == ItemType.WAND || itemType == ItemType.RING || itemType == ItemType.POTION ||
							itemType == ItemType.SCROLL || itemType == ItemType.WONDROUS_ITEM;

				case WEALTH:
					return itemType == ItemType.MONEY;

				default:
					return true;
				}
			}

		/**
		 * Return the array of categories, excluding containers.
		 *
		 * @return  array of categories
		 */

		public static Category[] getCategories()
			{
			// CONTAINERS is left out of this list.
			return new Category[] {BOOKMARK, ARMOR, WEAPONS, GEAR, WONDROUS, WEALTH, ALL};
			}
		}

	//-------------------------------------------------------------------------
	// Members
	//-------------------------------------------------------------------------
	
	// Display
	
	public Picture identity;			// image used as item identifier
	public String name;					// name of the item
	public String detail;				// item detail line
	public String text;					// descriptive text
	
	// Item characteristics

	public ItemType type;				// type of item 
    /**
     * The boxed fields are unboxed in comparisons and conditions throughout, so they must never be
     * null.
     */
    public Boolean magic;				// whether item is magical
    public Slot slot;
	public Integer quantity;			// number of items
	public Float value;					// item monetary value
	public Float weight;				// weight for one object in inventory

	// Weapon characteristics

	public String oneHandedDamage;
	public String twoHandedDamage;
	public Attack.DamageType damageType;
	public Integer weaponProperties;
	public Integer rangeNormal;
	public Integer rangeLong;

	// Armor characteristics

	public Integer armorClass;
	public Integer strengthRequirement;
	public Boolean stealth;

	// Modifications
	
	public transient ArrayList<Modifier> effects;
	public transient ArrayList<String> rolls;

	/**
	 * The creature is not set by either constructor. Attack and damage queries return plain values
	 * while it is null.
	 */
	public transient Character creature;
	public transient Container container;

	//-------------------------------------------------------------------------
	// Construction
	//-------------------------------------------------------------------------
	
	/**
	 * Create an empty item.
	 */

	public Item()
		{
		// These defaults are the values toXml() omits, so the two must stay in step.
		identity = new Picture();
		name = "";
		detail = "";
		text = "";
		type = ItemType.GEAR;
		magic = false;
		slot = Slot.UNEQUIPPED;
		quantity = 1;
		value = weight = 0.0f;
		oneHandedDamage = "";
		twoHandedDamage = "";
		damageType = Attack.DamageType.ANY;
		weaponProperties = 0;
		rangeNormal = rangeLong = 0;
		armorClass = 10;
		strengthRequirement = 0;
		stealth = false;
		effects = new ArrayList<Modifier>();
		rolls = new ArrayList<String>();
		creature = null;
		container = null;
		}
	
	/**
	 * Make a copy of an existing item.
	 * 
	 * @param other instance to copy
	 */
	
	public Item( final Item other )
		{
		// The picture and each Modifier are copied into new objects, and the rolls go into a new
		// list. The creature and container fields are not assigned, so the copy starts with both
		// null.
		identity = new Picture(other.identity);
		name = other.name;
		detail = other.detail;
		text = other.text;
		type = other.type;
		magic = other.magic;
		slot = other.slot;
		quantity = other.quantity;
		value = other.value;
		weight = other.weight;
		oneHandedDamage = other.oneHandedDamage;
		twoHandedDamage = other.twoHandedDamage;
		damageType = other.damageType;
		weaponProperties = other.weaponProperties;
		rangeNormal = other.rangeNormal;
		rangeLong = other.rangeLong;
		armorClass = other.armorClass;
		strengthRequirement = other.strengthRequirement;
		stealth = other.stealth;
		effects = new ArrayList<>();
		for ( Modifier m: other.effects )
			effects.add( new Modifier(m));
		rolls = new ArrayList<>();
		for ( String roll: other.rolls )
			rolls.add(roll);
		}

	//-------------------------------------------------------------------------
	// Operations
	//-------------------------------------------------------------------------
	
	/**
	 * Return the monetary value with appropriate coinage.
	 * 
	 * @param gp monetary value in gold pieces
	 * @return formatted string in gp / sp / cp
	 */
	
	static public String formatCoins( final float gp )
		{
		if ( gp > 0 )
			{
			double gp2, sp, cp;
			// The value is rounded to whole copper first (1 gp = 100 cp), then split. For example,
			// 1.25 gp becomes 125 cp, which is 1 gp, 12 sp... no: 125 - 100 = 25, so 2 sp and 5
			// cp, giving "1 gp 2 sp 5 cp". Units with a zero count are left out.
			final double value = (double) Math.round( gp * 100.0f );
			double pennies = value;
		
			gp2 = Math.floor( 0.01 * pennies ); pennies -= 100.0 * gp2;
			sp = Math.floor( 0.1 * pennies );
			cp = pennies - 10.0 * sp;
			
			final StringBuilder sb = new StringBuilder();
			
			//noinspection ConstantConditions
			if ( gp2 > 0.0 )
				sb.append( sb.length() > 0 ? " " : "" ).append( Integer.valueOf( (int) gp2).toString() ).append( " gp" );

			//noinspection ConstantConditions
			if ( sp > 0.0 )
				sb.append( sb.length() > 0 ? " " : "" ).append( Integer.valueOf( (int) sp).toString() ).append( " sp" );
			
			//noinspection ConstantConditions
			if ( cp > 0.0 )
				sb.append( sb.length() > 0 ? " " : "" ).append( Integer.valueOf( (int) cp).toString() ).append( " cp" );
			
			return sb.toString();
			}
		
		// Zero and negative values both come out as "0 gp".
		return "0 gp";
		}

	/**
	 * Return whether the item is a melee weapon.
	 *
	 * @return true if melee weapon
	 */

	public boolean isMeleeWeapon()
		{
		return type == ItemType.WEAPON_MELEE;
		}

	/**
	 * Return whether the item is a ranged weapon.
	 *
	 * @return true if ranged weapon
	 */

	public boolean isRangedWeapon()
		{
		// A melee weapon with THROWN also counts as ranged.
		return type == ItemType.WEAPON_RANGED || isThrown();
		}

	/**
	 * Return whether the item is a thrown weapon.
	 *
	 * @return true if throwable
	 */

	public boolean isThrown()
		{
		return type == ItemType.WEAPON_MELEE && WeaponProperty.THROWN.hasProperty( weaponProperties );
		}

	/**
	 * Return whether the item is a two-handed weapon.
	 *
	 * @return true if two-handed weapon
	 */

	public boolean isTwoHanded()
		{
		// Only weapon types count, even when the TWO_HANDED bit is set on another type.
		return type.isWeapon() && WeaponProperty.TWO_HANDED.hasProperty( weaponProperties );
		}

	//-------------------------------------------------------------------------
	// Conversion
	//-------------------------------------------------------------------------

	/**
	 * Return the XML describing this item.
	 *
	 * @return item XML
	 */
	
	public String toXml()
		{
		// Effects and rolls are transient, so Java serialization skips them, but they are still
		// written here.
		final StringBuilder xml = new StringBuilder( "<item>" );
		
		xml.append( identity.toXml() );
		
		if  ( ! name.isEmpty() )
			xml.append( "<name>" + UiUtils.escapeHtml( name ) + "</name>" );
		
		if ( ! detail.isEmpty() )
			xml.append( "<detail>" + UiUtils.escapeHtml( detail ) + "</detail>" );
		
		if  ( ! text.isEmpty() )
			xml.append( "<text>" + UiUtils.escapeHtml( text ) + "</text>" );
		
		// Enums are saved by ordinal, so the constant order of ItemType, Slot, DamageType and
		// Source is part of the saved format. Each field is written only when it differs from the
		// value the no-argument constructor sets (GEAR, UNEQUIPPED, quantity 1, AC 10, and so on).
		// Changing a default there changes what an omitted tag means.
		if ( type != ItemType.GEAR )
			xml.append( "<type>" + type.ordinal() + "</type>" );
		
		if ( magic )
			xml.append( "<magic>1</magic>" );
		
		if ( slot != Slot.UNEQUIPPED )
			xml.append( "<slot>" + slot.ordinal() + "</slot>" );
		
		if ( quantity != 1 )
			xml.append( "<quantity>" + quantity.toString() + "</quantity>" );
		
		if ( value != 0.0f )
			xml.append( "<value>" + value.toString() + "</value>" );
		
		if ( weight != 0.0f )
			xml.append( "<weight>" + weight.toString() + "</weight>" );

		if ( ! oneHandedDamage.isEmpty() )
			xml.append( "<damage1H>" ).append( oneHandedDamage ).append( "</damage1H>" );

		if ( ! twoHandedDamage.isEmpty() )
			xml.append( "<damage2H>" ).append( twoHandedDamage ).append( "</damage2H>" );

		if ( damageType != Attack.DamageType.ANY )
			xml.append( "<damageType>" ).append( damageType.ordinal() ).append( "</damageType>" );

		if ( weaponProperties != 0 )
			xml.append( "<weaponProperty>" ).append( weaponProperties.toString() ).append( "</weaponProperty>" );

		if ( rangeNormal != 0 )
			xml.append( "<weaponRange>" ).append( rangeNormal.toString() ).append( "</weaponRange>" );

		if ( rangeLong != 0 )
			xml.append( "<weaponLongRange>" ).append( rangeLong.toString() ).append( "</weaponLongRange>" );

		if ( armorClass != 10 )
			xml.append( "<ac>" ).append( armorClass.toString() ).append( "</ac>" );

		if ( strengthRequirement != 0 )
			xml.append( "<strength>" ).append( strengthRequirement.toString() ).append( "</strength>" );

		if ( stealth )
			xml.append( "<stealth>1</stealth>" );
		
		for ( Modifier effect: effects )
			xml.append( effect.toXml() );
			
		for ( String roll: rolls )
			xml.append( "<roll>" + roll + "</roll>" );

		if ( source != Source.CUSTOM )
			xml.append( "<source>" + source.ordinal() + "</source>" );
		
		if ( marked )
			xml.append( "<marked>1</marked>" );
		
		xml.append( "</item>" );
		return xml.toString();
		}

	/**
	 * Return XML describing this item.
	 *
	 * @return item XML
	 */
	
	public String toXmlSummary()
		{
		// This is a display form: it uses abbreviations and text ("YES", "1d8/…") instead of
		// ordinals. Each item ends with a newline.
		StringBuilder xml = new StringBuilder( "<item>" );
		
		if  ( ! name.isEmpty() )
			xml.append( "<name>" + UiUtils.escapeHtml( name ) + "</name>" );

		xml.append( "<type>" + type.getAbbreviation() + "</type>" );
		
		if ( ! detail.isEmpty() )
			xml.append( "<detail>" + UiUtils.escapeHtml( detail ) + "</detail>" );

		if ( magic )
			xml.append( "<magic>YES</magic>" );
		
		if ( weight != 0.0f )
			xml.append( "<weight>" + weight.toString() + "</weight>" );

		if ( value != 0.0f )
			xml.append( "<value>" + value.toString() + "</value>" );
		
		if  ( ! text.isEmpty() )
			xml.append( "<text>" + UiUtils.escapeHtml( text ) + "</text>" );

		if ( ! oneHandedDamage.isEmpty() )
			xml.append( "<dmg1>" ).append( oneHandedDamage ).append( "</dmg1>" );

		if ( ! twoHandedDamage.isEmpty() )
			xml.append( "<dmg2>" ).append( twoHandedDamage ).append( "</dmg2>" );

		if ( damageType != Attack.DamageType.ANY )
			xml.append( "<dmgType>" ).append( damageType.abbreviation() ).append( "</dmgType>" );

		if ( weaponProperties != 0 )
			xml.append( "<property>" ).append( WeaponProperty.abbreviationsOf(weaponProperties) ).append( "</property>" );

		// Written whenever either range is set, as "normal/long". For example, 20 and 60 give
		// "20/60".
		if ( rangeNormal != 0 || rangeLong != 0 )
			xml.append( "<range>" ).append( rangeNormal.toString() ).append( "/" ).append( rangeLong.toString() ).append( "</range>" );

		if ( armorClass != 10 )
			xml.append( "<ac>" ).append( armorClass.toString() ).append( "</ac>" );

		if ( strengthRequirement != 0 )
			xml.append( "<strength>" ).append( strengthRequirement.toString() ).append( "</strength>" );

		if ( stealth )
			xml.append( "<stealth>YES</stealth>" );

		for ( Modifier effect: effects )
			xml.append( effect.toXmlTag() );

		for ( String roll: rolls )
			xml.append( "<roll>" + roll + "</roll>" );
		
		xml.append( "</item>\n" );
		
		return xml.toString();		
		}

	//-------------------------------------------------------------------------
	// Queries
	//-------------------------------------------------------------------------

	public String getArmorClassText()
		{
		// A shield is shown as a signed bonus (e.g. "+2"). Light and medium armor add the
		// Dexterity text, and any other type shows the bare number.
		if ( type == ItemType.SHIELD )
			return UiUtils.signedString( armorClass );
		else if ( type == ItemType.ARMOR_LIGHT )
			return armorClass.toString() + " + Dex modifier" ;
		else if ( type == ItemType.ARMOR_MEDIUM )
			return armorClass.toString() + " + Dex modifier (max 2)";
		return armorClass.toString();
		}

	public String getDamageDice()
		{
		// The two-handed dice apply only when the item sits in the TWO_HAND slot and has
		// TWO_HANDED or VERSATILE. Every other case uses the one-handed dice.
		if ( ! twoHandedDamage.isEmpty() && slot == Slot.TWO_HAND )
			{
			if ( WeaponProperty.TWO_HANDED.hasProperty( weaponProperties ) )
				return twoHandedDamage;
			else if (WeaponProperty.VERSATILE.hasProperty( weaponProperties ) )
				return twoHandedDamage;
			}
		return oneHandedDamage;
		}

	public String getDamageDescription()
		{
		String damage = DiceExpression.replaceSymbols( getDamageDice(), creature );
		if ( damageType != Attack.DamageType.ANY )
			damage += " " + damageType.displayName().toLowerCase();
		return damage;
		}

	public String getArmorDescription()
		{
		final StringBuilder sb = new StringBuilder( "" );
		
		if ( type.isWeapon() )
			{
			sb.append( DiceExpression.toDisplay( oneHandedDamage ) + " " + damageType.displayName().toLowerCase() );
			final String properties = describeProperties();
			if ( ! properties.isEmpty() )
				sb.append( ", " + properties.toLowerCase() );
			}
		else if ( type.isArmor() || type.isShield() )
			sb.append( getArmorClassText() + " AC" );
			
		return sb.toString();
		}
	
	/**
	 * Return a description of the item type for this item.
	 * @return string describing the type
	 */
	
	public String getDescription()
		{
		final StringBuilder sb = new StringBuilder( getTypeName() );
		
		if ( type.isWeapon() )
			{
			sb.append( ", " + DiceExpression.toDisplay( oneHandedDamage ) + " " + damageType.displayName().toLowerCase() );
			final String properties = describePropertiesShort();
			if ( ! properties.isEmpty() )
				sb.append( ", " + properties.toLowerCase() );
			}
		else if ( type.isArmor() || type.isShield() )
			sb.append( ", " + getArmorClassText() + " AC" );
		
		// The value text is added only for a positive value.
		if ( value > 0 )
			sb.append( ", " + getValueText() );

		return sb.toString();
		}

	/**
	 * Return the ability used to determine attack bonus and damage modifier for
	 * weapons. If this isn't associated with a creature, then Strength is used.
	 *
	 * @return  ability for melee
	 */

	public Stats.Ability getAttackAbility()
        {
        // Without a creature, Strength is used. With FINESSE, the higher of Strength and Dexterity
        // is chosen if it is at least the creature's melee ability modifier, and else the melee
        // ability. For example, STR +1, DEX +3 and melee ability +4 give the melee ability.
        if (creature != null)
            {
            if ( WeaponProperty.FINESSE.hasProperty(weaponProperties))
                {
                final int score = creature.getModifier( creature.meleeAbility );
                final int strength = creature.getModifier( Stats.Ability.STRENGTH );
                final int dex = creature.getModifier( Stats.Ability.DEXTERITY );
                // Take whichever is highest
                return strength >= dex ?
                        (strength >= score ? Stats.Ability.STRENGTH :  creature.meleeAbility) :
                        (dex >= score ? Stats.Ability.DEXTERITY : creature.meleeAbility );
                }
            return creature.meleeAbility;
            }
        else
            return Stats.Ability.STRENGTH;
        }

    /**
     * The hash depends on mutable fields, so changing name, type or text while the item sits in a
     * hash-based collection makes it unfindable there.
     */
    @Override
    public int hashCode()
        { return (name + type + text).hashCode(); }

    public Integer getAttackBonus()
		{
		int bonus = 0;
		if ( creature != null )
			{
			bonus += creature.getModifier( getAttackAbility() );
			bonus += creature.getModifierWith( Modifier.BonusType.MELEE_ATTACK, this );
			bonus += creature.getModifierWith( Modifier.BonusType.WEAPON_ATTACK, this );
			}
		return bonus;
		}

	public String getMeleeDamage()
		{
		int bonus = 0;
		if ( creature != null )
			{
			// An off-hand weapon gets the ability modifier only with the two-weapon fighting
			// feature.
			if ( slot != Slot.OFF_HAND || creature.hasFeature(Character.CharacterFeature.FIGHTING_TWO_WEAPON) )
				bonus += creature.getModifier( getAttackAbility() );
			bonus += creature.getModifierWith( Modifier.BonusType.MELEE_DAMAGE, this );
			bonus += creature.getModifierWith( Modifier.BonusType.WEAPON_DAMAGE, this );

			// Dueling adds 2 when the main hand or the off-hand weapon is empty and nothing is
			// held two-handed.
			if ( creature.hasFeature( Character.CharacterFeature.FIGHTING_DUELING ).booleanValue() )
				{
				if ( creature.getMainHandItem() == null || creature.getOffHandWeapon() == null )
					{
					if ( creature.getTwoHandItem() == null)
						bonus += 2;
					}
				}

			}

		// A zero total leaves the dice bare. Otherwise the signed bonus is appended; for example,
		// "1d8" with a bonus of 5 gets signedString(5) after it.
		if ( bonus != 0 )
			return getDamageDice() + UiUtils.signedString( bonus );
		else
			return getDamageDice();
		}

	public String describeMeleeDamage()
		{
		if ( damageType != Attack.DamageType.ANY )
			return DiceExpression.toDisplay( getMeleeDamage() ) + " " + damageType.displayName().toLowerCase();
		else
			return DiceExpression.toDisplay( getMeleeDamage() );
		}

	public String describeMeleeAttack()
		{
		return getAttackBonus().toString() + " to hit, " + getMeleeDamage() + " damage";
		}

	/**
	 * Reach in feet: 10 with the REACH property, else 5.
	 */
	public Integer getReach()
		{
		return WeaponProperty.REACH.hasProperty(weaponProperties) ? 10 : 5;
		}

	/**
	 * Return the range text.
	 * @return string describing the normal and long range
	 */
	
	public String getRangeText()
		{
		// The long range is shown only when the normal range is positive, as "normal/long", e.g.
		// "20/60". With no normal range the result is "".
		if ( rangeNormal > 0 )
			{
			if ( rangeLong > 0 )
				return rangeNormal.toString() + "/" + rangeLong.toString();
			else
				return rangeNormal.toString();
			}
		else
			return "";
		}

    /**
     * Return the ability used to determine attack bonus and damage modifier
     * for a ranged weapon.
     *
     * @return  ability score
     */

    public Stats.Ability getRangedAbility()
        {
        // Thrown weapons use the same ability as melee attacks, but only when a creature is set.
        // Everything else uses Dexterity.
        if ( creature != null && WeaponProperty.THROWN.hasProperty( weaponProperties ) )
            return getAttackAbility();
        else
            return Stats.Ability.DEXTERITY;
        }

    public Integer getRangedAttackBonus()
		{
		int bonus = 0;
		if ( creature != null )
			{
			bonus += creature.getModifier( getRangedAbility() );
			bonus += creature.getModifierWith( Modifier.BonusType.RANGED_ATTACK, this );
			bonus += creature.getModifierWith( Modifier.BonusType.WEAPON_ATTACK, this );

			if ( creature.hasFeature( Character.CharacterFeature.FIGHTING_ARCHERY ).booleanValue() )
				bonus += 2;
			}
		return bonus;
		}

	public String getRangedDamage()
		{
		int bonus = 0;
		if ( creature != null )
			{
			// An off-hand ranged weapon never gets the ability modifier; no feature exception is
			// checked here.
			if ( slot != Slot.OFF_HAND )
				bonus += creature.getModifier( getRangedAbility() );
			bonus += creature.getModifierWith( Modifier.BonusType.RANGED_DAMAGE, this );
			bonus += creature.getModifierWith( Modifier.BonusType.WEAPON_DAMAGE, this );
			}

		if ( bonus != 0 )
			return getDamageDice() + UiUtils.signedString( bonus );
		else
			return getDamageDice();
		}

	public String describeRangedDamage()
		{
		if ( damageType != Attack.DamageType.ANY )
			return DiceExpression.toDisplay( getRangedDamage() ) + " " + damageType.displayName().toLowerCase();
		else
			return DiceExpression.toDisplay( getRangedDamage() );
		}

	public String describeRangedAttack()
		{
		return getRangedAttackBonus().toString() + " to hit, " + getRangedDamage() + " damage";
		}

	/**
	 * weight is per object, so the total scales with quantity. For example, 0.5 lb with quantity 4
	 * gives 2.0.
	 */
	public Float getTotalWeight()
        { return weight * quantity; }

	@Override
	public String toString()
		{
		return "ITEM " + name;
		}

	public String getTypeName()
		{
		boolean magical = false;
		// The fall-through is deliberate. Only these everyday types get the "Magical" prefix;
		// rods, wands and the like keep their plain type name. For example, a magic WEAPON_MELEE
		// reads "Magical melee weapon".
		switch ( type )
			{
			case GEAR:
			case ARMOR_LIGHT:
			case ARMOR_MEDIUM:
			case ARMOR_HEAVY:
			case SHIELD:
			case WEAPON_MELEE:
			case WEAPON_RANGED:
			case AMMO:
				magical = magic;
			}

		final String typeName = type.getName();
		return magical ? "Magical " + typeName.toLowerCase() : typeName;
		}

	public String getValueText()
		{
		// Zero or negative values show an em dash instead of "0 gp".
		return value > 0 ? formatCoins( value ) : "\u2014"; // em dash
		}

	public String getPropertyList()
		{
		final StringBuilder sb = new StringBuilder();

		for ( WeaponProperty property: WeaponProperty.values() )
			if ( property.hasProperty( weaponProperties ) )
				sb.append( sb.length() > 0 ? ", " : "" ).append( property.getName() );

		return sb.toString();
		}

	public String describeProperties()
		{
		final StringBuilder sb = new StringBuilder();

		for ( WeaponProperty property: WeaponProperty.values() )
			if ( property.hasProperty( weaponProperties ) )
				{
				String detail = "";
				// Only VERSATILE, AMMO and THROWN are listed here, each with its detail. All other
				// set properties are skipped.
				switch ( property )
					{
					case VERSATILE:
						sb.append( sb.length() > 0 ? ", " : "" ).append( property.getName() );
						// VERSATILE shows the two-handed dice, falling back to the one-handed dice
						// when none are set, e.g. "Versatile (1d10)".
						detail = " (" + (! twoHandedDamage.isEmpty() ? twoHandedDamage : oneHandedDamage ) + ")";
						break;

					case AMMO:
					case THROWN:
						sb.append( sb.length() > 0 ? ", " : "" ).append( property.getName() );
						detail = " (range " + getRangeText() + ")";
						break;

					}
				sb.append( detail );
				}

		return sb.toString();
		}

	public String describePropertiesShort()
		{
		final StringBuilder sb = new StringBuilder();

		for ( WeaponProperty property: WeaponProperty.values() )
			if ( property.hasProperty( weaponProperties ) )
				{
				// Unlike describeProperties(), every set property is named here, and the same
				// three also get details.
				sb.append( sb.length() > 0 ? ", " : "" ).append( property.getName() );
				String detail = "";
				switch ( property )
					{
					case VERSATILE:
						detail = " (" + (! twoHandedDamage.isEmpty() ? twoHandedDamage : oneHandedDamage ) + ")";
						break;

					case AMMO:
					case THROWN:
						detail = " (range " + getRangeText() + ")";
						break;

					}
				sb.append( detail );
				}

		return sb.toString();
		}

	/**
	 * Return the formatted weight string.
	 * @return e.g., "2 lbs."
	 */
	
	public String getWeightText()
		{
		final Float weight = getTotalWeight();
		// The singular "lb." is used only when the total is exactly 1.0.
		return UiUtils.formatNumber( weight ) + ( weight == 1.0f ? " lb." : " lbs." );
		}
	}

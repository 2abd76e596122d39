/*
 * Holds a character background's descriptive text, its proficiency keys and its features, which
 * are either loose Modifiers or grouped in Feats. The copy constructor gives the copy its own
 * feature objects, and allFeatures flattens both collections into one list. There are two
 * serializers: a full XML form with raw keys and Sourced metadata, and a compact form with joined
 * proficiency names.
 */
package com.belvatix.fightclub5.character;

import androidx.collection.ArraySet;

import java.util.ArrayList;

import static com.belvatix.fightclub5.dice.UiUtils.escapeHtml;

public class Background extends Sourced {
	public String               name = "";
	public String               alignment = "";
	public String				faction = "";
	public String               personality = "";
	public String               ideals = "";
	public String               bonds = "";
	public String               flaws = "";
	/**
	 * Transient, like the two feature lists, so Java serialization skips them and they come back
	 * empty only if re-initialised elsewhere.
	 */
	public transient ArraySet<Integer> proficiencies = new ArraySet<>();
	public transient ArrayList<Feat> featureGroups = new ArrayList<>();
	public transient ArrayList<Modifier> features = new ArrayList<>();

	public Background() {
	}

	/**
	 * Feats and Modifiers go through their copy constructors, so the copy gets its own objects;
	 * Integer keys are immutable and are added directly.
	 */
	public Background(Background rhs) {
		name = rhs.name;
		alignment = rhs.alignment;
		faction = rhs.faction;
		personality = rhs.personality;
		ideals = rhs.ideals;
		bonds = rhs.bonds;
		flaws = rhs.flaws;
		for (Integer trait : rhs.proficiencies)
			proficiencies.add(trait);
		for (Feat f : rhs.featureGroups)
			featureGroups.add(new Feat(f));
		for (Modifier f : rhs.features)
			features.add(new Modifier(f));
	}

	public String toCompactXml() {
		// Proficiency keys become one joined name string here, whereas toXml writes each key as a
		// separate numeric tag; the trailing newline puts consecutive backgrounds on separate
		// lines.
		String profStr = Character.StatKey.joinKeyNames(proficiencies);

		StringBuilder sb = new StringBuilder();
		sb.append("<background>");
		if (name.length() > 0)
			sb.append("<name>" + escapeHtml(name) + "</name>");
		if (profStr.length() > 0)
			sb.append("<proficiency>" + escapeHtml(profStr) + "</proficiency>");
		for (Feat fg : featureGroups) {
			sb.append(fg.toXmlWithTag("trait"));
		}
		for (Modifier f : features) {
			sb.append(f.toXmlTag());
		}
		sb.append("</background>\n");
		return sb.toString();
	}

	public ArrayList<Modifier> allFeatures() {
		// Returns a new list on each call, loose features first and then every Feat's parts in
		// list order; the Modifier objects themselves are shared, not copied.
		ArrayList<Modifier> result = new ArrayList<>();
		result.addAll(features);
		for (Feat g : featureGroups)
			result.addAll(g.parts);
		return result;
	}

	public String proficiencyNames() {
		return Character.StatKey.joinSkillNames(proficiencies);
	}

	public boolean hasDetails() {
		// Name and faction do not count as details.
		return !alignment.isEmpty() || !personality.isEmpty() || !ideals.isEmpty() || !bonds.isEmpty() || !flaws.isEmpty();
	}
	public boolean hasName() {
		return !name.isEmpty();
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder("<background>");
		if (name.length() > 0)
			sb.append("<name>" + escapeHtml(name) + "</name>");
		if (alignment.length() > 0)
			sb.append("<align>" + escapeHtml(alignment) + "</align>");
		if (faction.length() > 0)
			sb.append("<faction>" + escapeHtml(faction) + "</faction>");
		if (personality.length() > 0)
			sb.append("<personality>" + escapeHtml(personality) + "</personality>");
		if (ideals.length() > 0)
			sb.append("<ideals>" + escapeHtml(ideals) + "</ideals>");
		if (bonds.length() > 0)
			sb.append("<bonds>" + escapeHtml(bonds) + "</bonds>");
		if (flaws.length() > 0)
			sb.append("<flaws>" + escapeHtml(flaws) + "</flaws>");
		for (Integer trait : proficiencies)
			sb.append("<proficiency>" + trait.toString() + "</proficiency>");
		for (Feat fg : featureGroups)
			sb.append(fg.toXml());
		for (Modifier f : features)
			sb.append(f.toXml());
		// CUSTOM is the default source and is left out; marked is written as 1 only when set.
		if (source != Source.CUSTOM)
			sb.append("<source>" + source.ordinal() + "</source>");
		if (marked)
			sb.append("<marked>1</marked>");
		sb.append("</background>");
		return sb.toString();
	}

	@Override
	public String toString() {
		return "BACKGROUND " + name;
	}
}

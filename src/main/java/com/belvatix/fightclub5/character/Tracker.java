/*
 * Tracker is a labelled per-character value: a plain number, a counter or a roll. It has a reset
 * timing and an optional formula. toXml writes the save form, using ordinals and leaving out
 * defaults. toCounterXml writes only COUNTER trackers, in an export form whose reset uses the
 * letter abbreviations. Both enums use parallel name arrays indexed by ordinal and clamp
 * out-of-range indexes in fromIndex.
 */
package com.belvatix.fightclub5.character;

import com.belvatix.fightclub5.dice.UiUtils;

import java.io.Serializable;

public class Tracker implements Serializable {

    public enum ResetType {
        NEVER,
        SHORT_REST,
        LONG_REST;

        /**
         * Indexed by ordinal, so these arrays must keep the constants' order; NEVER's abbreviation
         * is the empty string.
         */
        static final String[] NAMES = {"Never", "Short Rest", "Long Rest"};
        static final String[] ABBREVIATIONS = {"", "S", "L"};

        public static int count() {
            return ResetType.values().length;
        }

        public static String[] getNames() {
            return NAMES;
        }

        public static String[] getAbbreviations() {
            return ABBREVIATIONS;
        }

        /**
         * Clamps instead of failing: -3 gives NEVER and 9 gives LONG_REST.
         */
        public static ResetType fromIndex(int index) {
            ResetType[] values = ResetType.values();
            int ix = UiUtils.clampInt(index, 0, ResetType.count() - 1);
            return values[ix];
        }

        public String getAbbreviation() {
            return ABBREVIATIONS[ordinal()];
        }
    }

    public enum TrackerType {
        NUMBER,
        COUNTER,
        ROLL;

        static final String[] NAMES = {"Number", "Counter", "Roll"};

        public static int count() {
            return TrackerType.values().length;
        }

        /**
         * Returns the shared array itself, not a copy.
         */
        public static String[] getNames() {
            return NAMES;
        }

        public static TrackerType fromIndex(int index) {
            TrackerType[] values = TrackerType.values();
            int ix = UiUtils.clampInt(index, 0, TrackerType.count() - 1);
            return values[ix];
        }
    }

    public String label = "";
    public TrackerType type = TrackerType.NUMBER;
    public ResetType resetType = ResetType.NEVER;
    public Integer value = 0;
    public String formula = "";

    /**
     * Transient link to the owning character; the copy constructor leaves it null on the copy.
     */
    public transient Character character = null;

    public Tracker() {
    }

    public Tracker(Tracker tracker) {
        this.label = tracker.label;
        this.type = tracker.type;
        this.resetType = tracker.resetType;
        this.value = tracker.value;
        this.formula = tracker.formula;
    }

    /**
     * Returns an empty string for NUMBER and ROLL trackers; the stored value is not part of this
     * form.
     */
    public String toCounterXml() {
        if (type == TrackerType.COUNTER) {
            StringBuilder sb = new StringBuilder(
                    "<counter>");
            if (!label.isEmpty()) {
                sb.append("<name>" + UiUtils.escapeHtml(label) + "</name>");
            }
            // The value element carries the formula text and is written only when there is one.
            if (!formula.isEmpty()) {
                sb.append("<value>" + UiUtils.escapeHtml(formula) + "</value>");
            }
            if (resetType != ResetType.NEVER) {
                // Writes S or L, because NEVER, the only type with an empty abbreviation, is
                // excluded above.
                sb.append("<reset>" + resetType.getAbbreviation() + "</reset>");
            }
            sb.append("</counter>");
            return sb.toString();
        }
        return "";
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<tracker>");
        if (!label.isEmpty()) {
            sb.append("<label>" + UiUtils.escapeHtml(label) + "</label>");
        }
        // Type and reset are stored as ordinals, so reordering either enum changes how saved
        // trackers read back.
        if (type != TrackerType.NUMBER) {
            sb.append("<type>" + type.ordinal() + "</type>");
        }
        if (resetType != ResetType.NEVER) {
            sb.append("<resetType>" + resetType.ordinal() + "</resetType>");
        }
        // Unboxed here, so a null value throws.
        if (value != 0) {
            sb.append("<value>" + value.toString() + "</value>");
        }
        if (!formula.isEmpty()) {
            sb.append("<formula>" + UiUtils.escapeHtml(formula) + "</formula>");
        }
        sb.append("</tracker>");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "TRACKER " + label;
    }

}

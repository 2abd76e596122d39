/*
 * Base for content that records its origin, as a Source value defaulting to CUSTOM, and a marked
 * flag, plus a helper that sets a fixed note about the System Reference Document after a given
 * text.
 */
package com.belvatix.fightclub5.character;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.belvatix.fightclub5.dice.UiUtils;

import java.io.Serializable;

public class Sourced implements Serializable
{
        public enum Source
        {
                CUSTOM,
                OGL;

                public static int count() {return Source.values().length; }
                /**
                 * The index passes through UiUtils.clampInt with bounds 0 and count()-1 before
                 * values() is indexed.
                 */
                public static Source fromIndex(final int index) { return Source.values()[UiUtils.clampInt(index, 0, count()-1)]; }
        };


        public Source source = Source.CUSTOM;

        public Boolean marked = false;

        public static SpannableStringBuilder withDisclaimer(String text) {
                SpannableStringBuilder buffer = new SpannableStringBuilder(text + "\n" + "By default, Fight Club 5th Edition only contains content in System Reference Document 5.1. To get all of the material from the official books you will need to enter it manually or import it into your Compendium. If you need import files, try searching online for files created by other users.");
                // Only the caller's text, from 0 to text.length(), is bold; the note after the
                // newline stays plain.
                buffer.setSpan( new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                return buffer;
        }
}

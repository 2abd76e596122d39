package com.belvatix.fightclub5.dice;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belvatix.fightclub5.AppManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class UiUtils
{
    public static Random random = new Random();

    public static void animateFlipReveal(final boolean reveal, final View flipView, final View revealView, final Runnable onEnd)
    {
        //Flip ...
        flipView.setRotationX(reveal ? 180 : 0);
        flipView.animate().rotationXBy(reveal ? 180 : -180).setDuration(180).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (onEnd != null)
                {
                    onEnd.run();
                }
            }

            @Override public void onAnimationCancel(Animator animation) {}

            @Override public void onAnimationRepeat(Animator animation) {}
        }).start();
        //Expand ...
        revealView.measure(View.MeasureSpec.makeMeasureSpec(revealView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int height = revealView.getMeasuredHeight();
        ValueAnimator anim = reveal
                ? ValueAnimator.ofInt(0, height)
                : ValueAnimator.ofInt(height, 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                setViewHeight(revealView, (Integer)animation.getAnimatedValue());
            }
        });
        anim.setDuration(180);
        anim.start();
    }

    public static float clampFloat(float value, float min, float max)
    {
        return Math.max(min, Math.min(max, value));
    }

    public static int clampInt(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    public static String capitalizeFirst(String value)
    {
        if (value.length() > 0)
        {
            return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
        }
        return value;
    }

    public static <T> ArrayList<T> sortedCopy(Collection<T> collection, Comparator<? super T> comparator)
    {
        try
        {
            if (collection != null)
            {
                ArrayList<T> list = new ArrayList<>(collection);
                Collections.sort(list, comparator);
                return list;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static void setViewHeight(View view, int newHeight)
    {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = newHeight;
        view.setLayoutParams(params);
    }

    public static int randomInRange(int min, int max)
    {
        return random.nextInt((max - min) + 1) + min;
    }

    public static String numberToWord(Integer n)
    {
        switch (n)
        {
            case 0: return "zero";
            case 1: return "one";
            case 2: return "two";
            case 3: return "three";
            case 4: return "four";
            case 5: return "five";
            case 6: return "six";
            case 7: return "seven";
            case 8: return "eight";
            case 9: return "nine";
            case 10: return "ten";
        }
        return n.toString();
    }

    /**
     * Decodes a picked image and closes its stream. Null means the data could not be decoded.
     */
    public static Bitmap decodeImage(Uri uri) throws IOException {
        InputStream in = AppManager.getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) in.close();
        }
    }

    public static String escapeHtml(String s)
    {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray())
        {
            String escaped = null;
            switch (c)
            {
                //Vertical tab is written as a plain space.
                case '\u000b': escaped = " ";     break;
                case '&':      escaped = "&#38;"; break;
                case '\'':     escaped = "&#39;"; break;
                case '<':      escaped = "&#60;"; break;
                case '>':      escaped = "&#62;"; break;
                case '"':      escaped = "&#34;"; break;
                case '\0':                        break; //Dropped
                default:       out.append(c);     break;
            }
            if (escaped != null)
            {
                out.append(escaped);
            }
        }
        return out.toString();
    }

    public static void setupSpinnerDefault(Context context, Spinner spinner, String[] contents)
    {
        setupSpinnerAdapter(context, spinner, contents, 0);
    }

    public static ArrayAdapter<String> setupSpinnerAdapter(Context context, Spinner spinner, String[] contents, int selection)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, contents);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (spinner != null)
        {
            spinner.setAdapter(adapter);
            if (selection >= 0 && selection < contents.length)
            {
                spinner.setSelection(selection);
            }
        }
        return adapter;
    }

    public static String signedString(int value)
    {
        return value < 0 ? Integer.toString(value) : "+" + Integer.toString(value);
    }

    public static String formatNumber(float value)
    {
        int intValue = (int)value;
        return value == intValue ? Integer.valueOf(intValue).toString() : String.format("%.2f", value);
    }

    public static SpannableStringBuilder formatColonLabel(String label, String text)
    {
        return formatColonLabelIndented(label, text, true);
    }

    public static SpannableStringBuilder formatColonLabelIndented(String label, String text, Boolean indent)
    {
        SpannableStringBuilder content = new SpannableStringBuilder(label + ": " + text);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (indent)
        {
            DisplayMetrics metrics = AppManager.getInstance().getApplicationContext().getResources().getDisplayMetrics();
            content.setSpan(
                    new LeadingMarginSpan.Standard(0, (int)(16 * metrics.density)),
                    0, content.length(), 0);
        }
        return content;
    }

    public static SpannableStringBuilder formatSpaceLabel(String label, String text)
    {
        return formatSpaceLabelIndented(label, text, true);
    }

    public static SpannableStringBuilder formatSpaceLabelIndented(String label, String text, Boolean indent)
    {
        SpannableStringBuilder content = new SpannableStringBuilder(label + " " + text);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (indent)
        {
            DisplayMetrics metrics = AppManager.getInstance().getApplicationContext().getResources().getDisplayMetrics();
            content.setSpan(
                    new LeadingMarginSpan.Standard(0, (int)(16 * metrics.density)),
                    0, content.length(), 0);
        }
        return content;
    }

    public static Float parseFloatOrDefault(String s, float def)
    {
        Float value = def;
        try
        {
            if (s.length() > 0)
            {
                value = Float.parseFloat(s);
            }
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        return value;
    }

    public static Integer parseIntOrDefault(String s, int def)
    {
        Integer value = def;
        try
        {
            if (s.length() > 0)
            {
                value = Integer.parseInt(s);
            }
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        return value;
    }

    public static Integer parseIntOrZero(String s)
    {
        return parseIntOrDefault(s, 0);
    }

    public static String ordinalSuffix(int value)
    {
        switch(value)
        {
            case 1: return "1st";
            case 2: return "2nd";
            case 3: return "3rd";
        }
        return "" + value + "th";
    }

}

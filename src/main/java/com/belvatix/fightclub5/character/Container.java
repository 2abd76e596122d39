/*
 * Represents a named container of Items with its own value, weight and flags for being ignored,
 * carried and expanded. The copy constructor rebuilds each item. describe and formatValue render
 * the value in gp, sp and cp for display. toXml writes the container's fields, then each item's
 * XML inside it, skipping fields left at their defaults.
 */
package com.belvatix.fightclub5.character;

import com.belvatix.fightclub5.dice.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Container implements Serializable
{

    public Container() {
    }

    /**
     * Copies every field except expanded and location; items are rebuilt through new Item, so the
     * two lists share no elements.
     */
    public Container(final Container other) {
        name = other.name;
        text = other.text;
        value = other.value;
        weight = other.weight;
        ignored = other.ignored;
        carried = other.carried;
        for( final Item item : other.items) items.add(new Item(item));
    }

    public String name = "";

    public String text = "";

    public Float value = 0.0f;

    public Float weight = 0.0f;

    public Boolean ignored = false;

    public Boolean carried = true;

    public Boolean expanded = true;

    public transient Character location;

    public transient ArrayList<Item> items = new ArrayList<>();


    /**
     * Adds formatValue after the text with a single space, and only when value is positive, so a
     * zero value shows the text alone.
     */
    public String describe()
    {
        StringBuilder buffer = new StringBuilder(text);
        if ( value > 0.0f) {if ( buffer.length() > 0 ) buffer.append(" ");
            buffer.append(formatValue());
        }
        return buffer.toString();
    }

    public String formatValue() {
        if ( value > 0.0f)
        {
            // Works in hundredths: value 1.25 rounds to 125, giving gp 1 with 25 left, then sp 2
            // with 5 left, then cp 5, printed "1 gp 2 sp 5 cp"; zero amounts are skipped, so a
            // positive value below 0.005 rounds to 0 and yields "".
            double remainder = Math.round(value * 100);
            double gp = Math.floor(remainder * 0.01);
            remainder -= gp * 100;
            double sp = Math.floor(remainder * 0.1);
            remainder -= sp * 10;
            double cp = remainder;
            StringBuilder buffer = new StringBuilder();
            if ( gp > 0 ) {if ( buffer.length() > 0 ) buffer.append(" ");
                buffer.append((int) gp);
                buffer.append(" gp");
            }
            if ( sp > 0 ) {if ( buffer.length() > 0 ) buffer.append(" ");
                buffer.append((int) sp);
                buffer.append(" sp");
            }
            if ( cp > 0 ) {if ( buffer.length() > 0 ) buffer.append(" ");
                buffer.append((int) cp);
                buffer.append(" cp");
            }
            return buffer.toString();
        }
        // Zero or negative values show an em dash instead of an amount.
        return "\u2014";
    }

    public String toXml()
    {
        StringBuilder xmlBuffer = new StringBuilder("<container>");
        if( !name.isEmpty()) xmlBuffer.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        if( !text.isEmpty()) xmlBuffer.append("<text>" + UiUtils.escapeHtml(text) + "</text>");
        // Each field is written only when it differs from its default; ignored is saved under
        // <ignore> as 1, and carried and expanded only when false, as 0.
        if( value != 0.0f) xmlBuffer.append("<value>" + value.toString() + "</value>");
        if( weight != 0.0f) xmlBuffer.append("<weight>" + weight.toString() + "</weight>");
        if( ignored) xmlBuffer.append("<ignore>1</ignore>");
        if( !carried) xmlBuffer.append("<carried>0</carried>");
        if( !expanded) xmlBuffer.append("<expanded>0</expanded>");
        for(Item i : items)
        {
            xmlBuffer.append(i.toXml());
        }
        xmlBuffer.append("</container>\n");
        return xmlBuffer.toString();
    }

    /**
     * The hash comes from name and text only, so containers differing just in value, weight or
     * items hash alike.
     */
    @Override
    public int hashCode() { return (name+text).hashCode(); }

    @Override
    public String toString() {
        return "CONTAINER " + name;
    }

};

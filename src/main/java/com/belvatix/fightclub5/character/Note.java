/*
 * Note holds a named free-text entry with expanded and archived flags and a list of Picture
 * entries. The copy constructor deep-copies it. toXml writes a note element that includes a child
 * only when its field differs from its default, followed by the XML of each picture.
 */
package com.belvatix.fightclub5.character;

import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class Note extends Sourced {

    public String name = "";
    public String text = "";
    public Boolean expanded = true;
    public Boolean archived = false;
    /**
     * Marked transient, so field-based serializers that honor the modifier skip the pictures;
     * toXml writes each one through Picture.toXml.
     */
    public transient ArrayList<Picture> entries = new ArrayList<>();

    public Note() {
    }

    public Note(Note note) {
        this.name = note.name;
        this.text = note.text;
        this.archived = note.archived;
        for (Picture entry : note.entries) {
            this.entries.add(new Picture(entry));
        }
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<note>");
        if (name.length() > 0) {
            sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        }
        if (text.length() > 0) {
            sb.append("<text>" + UiUtils.escapeHtml(text) + "</text>");
        }
        if (!expanded) {
            sb.append("<expanded>0</expanded>");
        }
        // Both flags are unboxed here, so a null expanded or archived throws.
        if (archived) {
            sb.append("<archived>1</archived>");
        }
        for (Picture entry : entries) {
            sb.append(entry.toXml());
        }
        sb.append("</note>");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Built from the concatenated name and text, so notes sharing those strings hash alike
        // whatever their flags or pictures.
        return (name + text).hashCode();
    }

    @Override
    public String toString() {
        return "NOTE " + name;
    }
}

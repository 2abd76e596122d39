/*
 * Lists the spells of one class, the bookmarked ones, or all of them, and lets the user tick
 * several. Spell.prepared serves as the selection mark: loadItems clears it, the row checkbox and
 * a row tap toggle it, and updateSelectButton enables Select while any is set. saveState and
 * restoreState carry the marks across recreation by hash code. Select copies the marked spells
 * into the static selectedSpells and either finishes or, for a single spell, opens the spell
 * editor.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Sourced;
import com.belvatix.fightclub5.character.Spell;

import java.util.ArrayList;

public class SelectSpellActivity extends BaseListActivity {

    /**
     * Static and refilled on each Select; setResult passes no data, so this list is the only
     * record of the choice.
     */
    public static ArrayList<Spell>          selectedSpells = new ArrayList<>();
    private ArrayList<Spell>                spells = new ArrayList<>();
    private String                          className = "";

    @Override
    protected SpannableStringBuilder buildSummary() {
        return Sourced.withDisclaimer("Where are the other spells?");
    }

    @Override
    protected String getDefaultTitle() { return "Select a Spell"; }

    @Override
    protected ArrayList<?> getItems() { return spells; }

    @Override
    protected void loadItems()
    {
        Intent intent = getIntent();
        className = intent.getStringExtra("CLASS");
        multipleSelect = true;

        // The CLASS values "All" and "Bookmarks" are reserved, and null or empty also mean all
        // spells. The first two branches put the data manager's own Spell objects into spells, so
        // clearing prepared below clears it on those shared objects too.
        if(className == null || className.isEmpty() || className.equals("All")) {
            spells.addAll(AppManager.getDataManager().spells);
        } else if(className.equals("Bookmarks")) {
            for (Spell spell : AppManager.getDataManager().spells) {
                if(spell.marked)
                    spells.add(spell);
            }
        } else {
            spells = AppManager.getDataManager().findSpellsByClass(className);
        }

        // Clear any selected spells
        for (Spell spell : spells)
            spell.prepared = false;
    }

    @Override
    protected void onAddClicked(View view) {
        AppManager.setSpellWithSource(new Spell(), AppManager.spellSource);
        Intent intent = new Intent(this, EditSpellActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onQueryChanged(String text) {
        // Matches a case-insensitive substring of the name, and an empty query shows the full
        // list. Filtered rows hold the same Spell objects, so ticks made while filtered stay on
        // spells.
        ArrayList<Spell> filteredSpells = new ArrayList<>();
        if(TextUtils.isEmpty(text))
            filteredSpells = spells;
        else {
            text = text.toLowerCase();
            for (Spell spell : spells) {
                if (spell.name.toLowerCase().contains(text))
                    filteredSpells.add(spell);
            }
        }

        adapter.setItems(filteredSpells);
    }

    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item) {
        if(item instanceof Spell) {
            // Spell
            Spell spell = (Spell) item;
            holder.titleText.setText(spell.name);
            holder.detailText.setText(spell.getFullDescription());
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(spell.prepared);
            // The checkbox gets its own listener, so a tap on the box toggles prepared just as a
            // row tap does in onItemClicked.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    spell.prepared = !spell.prepared;
                    ((CheckBox)view).setChecked(spell.prepared);
                    updateSelectButton();
                }
            });

            return true;
        }

        return false;
    }

    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object object) {

        if(object instanceof Spell) {
            Spell spell = (Spell) object;
            spell.prepared = !spell.prepared;
            holder.checkBox.setChecked(spell.prepared);
            updateSelectButton();
        }

        return false;
    }

    protected void updateSelectButton()
    {
        // Scans the full list, not the filtered rows, so a selection hidden by the search still
        // keeps Select enabled.
        boolean canSave = false;
        for (Spell spell : spells) {
            if (spell.prepared) {
                canSave = true;
                break;
            }
        }

        selectMenuItem.setEnabled(canSave);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Marks are matched by hashCode: the first spell with a matching hash is marked, and only
        // spells already in spells can be restored.
        ArrayList<Integer> selectedHashes = savedInstanceState.getIntegerArrayList("SELECTED");
        for(Integer hash : selectedHashes) {
            for(Spell spell : spells) {
                if(spell.hashCode() == hash) {
                    spell.prepared = true;
                    break;
                }
            }
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        ArrayList<Integer> selectedHashes = new ArrayList<>();
        for(Spell spell : spells) {
            if(spell.prepared)
                selectedHashes.add(spell.hashCode());
        }
        outState.putIntegerArrayList("SELECTED", selectedHashes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_select) {
            // The select button was clicked, return the selected choice
            selectedSpells = new ArrayList<>();
            for (Spell spell : spells) {
                if (spell.prepared)
                    selectedSpells.add(new Spell(spell));
            }

            //  If we selected more than one option we are done
            if(selectedSpells.size() > 1) {
                setResult(RESULT_OK);
                finish();
                return true;
            } else if(selectedSpells.size() == 1) {
                // Try to launch the edit spell activity
                AppManager.setSpellWithSource(selectedSpells.get(0), AppManager.spellSource);
                Intent intent = new Intent(baseContext, EditSpellActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("SLIDE", true);
                startActivityForResult(intent, 100);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}

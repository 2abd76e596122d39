/*
 * Lists the character classes from the data manager and narrows them by name as the search query
 * changes. Picking a class stores a copy in AppManager with its level reset to 0 and opens
 * SelectClassFeaturesActivity at level 1, passing on the editable and builder flags. The add
 * button instead opens EditClassActivity in create mode with a blank class. Binding, clicks and
 * queries are hooks that BaseListActivity calls on its adapter.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Sourced;

import java.util.ArrayList;

public class SelectClassActivity extends BaseListActivity {

    /**
     * Full list filled by loadItems; filtering builds separate lists and never changes this one.
     */
    private ArrayList<CharacterClass> classes = new ArrayList<>();


    @Override
    protected SpannableStringBuilder buildSummary() {
        return Sourced.withDisclaimer("Where are the other classes?");
    }


    @Override
    protected ArrayList<?> getItems() {
        return classes;
    }


    @Override
    protected String getDefaultTitle() {
        return "Choose a Class";
    }


    @Override
    protected void loadItems() {
        // Copies references, so the rows show the same CharacterClass objects the data manager
        // holds.
        classes.addAll(AppManager.getDataManager().classes);
    }


    @Override
    protected void onAddClicked(View view) {
        AppManager.setCharacterClass(new CharacterClass());
        Intent intent = new Intent(this, EditClassActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }


    @Override
    protected void onQueryChanged(String search) {
        ArrayList<CharacterClass> filteredClasses = new ArrayList<>();
        // An empty or null query shows the full list itself. Otherwise matching is a
        // case-insensitive substring test, so "wiz" keeps "Wizard".
        if (TextUtils.isEmpty(search))
            filteredClasses = classes;
        else {
            String filter = search.toLowerCase();
            for (CharacterClass clazz : classes) {
                if (clazz.name.toLowerCase().contains(filter))
                    filteredClasses.add(clazz);
            }
        }

        // Update the adapter
        adapter.setItems(filteredClasses);
    }


    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item) {
        boolean isBound = false;
        if (item instanceof CharacterClass) {
            CharacterClass clazz = (CharacterClass) item;
            holder.titleText.setText(clazz.name);
            // The detail line shows the class's proficiency names rather than a description.
            holder.detailText.setText(clazz.proficiencyNames());
            isBound = true;
        }
        return isBound;
    }


    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object item) {
        boolean handled = false;
        if (item instanceof CharacterClass) {
            handled = true;
            // A copy is stored so that the following screens do not alter the data manager's
            // class. Its level is zeroed while the features screen is told to start at level 1.
            AppManager.setCharacterClass(new CharacterClass((CharacterClass) item));
            AppManager.characterClass.level = 0;
            Intent intent = new Intent(baseContext, SelectClassFeaturesActivity.class);
            intent.putExtra("LEVEL", 1);
            intent.putExtra("EDITABLE", editable);
            intent.putExtra("BUILDER", builderMode);
            intent.putExtra("SLIDE", true);
            startActivityForResult(intent, 100);
        }

        return handled;
    }
}

/*
 * Shows a pick list of spell filters: "Bookmarks" first, then each name from the data manager's
 * getSourceNames, then "All". Tapping a row opens SelectSpellActivity with that string as its
 * CLASS extra. The two fixed entries match the special cases SelectSpellActivity checks for, and
 * every other name is passed to its findSpellsByClass.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Spell;

import java.util.ArrayList;

public class SelectSpellClassActivity extends BaseListActivity {
    @Override
    protected SpannableStringBuilder buildSummary() {
        return null;
    }

    @Override
    protected String getDefaultTitle() { return "Select a Spell"; }

    @Override
    protected ArrayList<?> getItems() {
        // Built fresh on every call from the data manager, and loadItems is empty because the list
        // is made here.
        ArrayList<String> classes = new ArrayList<>(AppManager.getDataManager().getSourceNames());
        classes.add(0, "Bookmarks");
        classes.add("All");
        return classes;
    }

    @Override
    protected boolean isSearchEnabled() { return false; }

    @Override
    protected void loadItems() {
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
    }

    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item) {
        if(item instanceof String) {
            SpannableStringBuilder builder = new SpannableStringBuilder((String)item);
            // The whole label is bold. Rows other than Bookmarks hide the icon with INVISIBLE,
            // which keeps its space, so every title starts at the same place.
            builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.titleText.setText(builder);
            holder.detailText.setText("");
            if(builder.toString().equals("Bookmarks")) {
                holder.icon.setImageResource(R.drawable.ic_bookmark_white_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }
            return true;
        }

        return false;
    }

    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object object) {

        if(object instanceof String) {
            // Opens the spell list for the tapped entry with request code 100.
            Intent intent = new Intent(this, SelectSpellActivity.class);
            intent.putExtra("SELECT", true);
            intent.putExtra("CLASS", (String)object);
            intent.putExtra("SLIDE", true);
            startActivityForResult(intent, 100);
            return true;
        }

        return false;
    }
}

/*
 * Offers each Monster.SortOrder as a row and opens SelectMonsterActivity with the tapped one in
 * the CATEGORY extra, where it decides bookmark filtering and sorting. Nothing needs loading or
 * searching, so loadItems and onQueryChanged do nothing and search is turned off.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Monster;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectMonsterCategoryActivity extends BaseListActivity {

    @Override
    protected SpannableStringBuilder buildSummary() {
        return null;
    }

    @Override
    protected ArrayList<?> getItems() {
        // Every sort order is listed, in declaration order.
        return new ArrayList<Monster.SortOrder>(Arrays.asList(Monster.SortOrder.values()));
    }

    @Override
    protected String getDefaultTitle() {
        return "Select a Creature";
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    protected void loadItems() {

    }

    @Override
    protected void onAddClicked(View view) {
        // Add skips the list and opens the editor on a new Monster held in AppManager.
        AppManager.setMonster(new Monster());
        Intent intent = new Intent(this, EditMonsterActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onQueryChanged(String filter) {

    }

    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object row) {
        boolean result = false;
        if (row instanceof Monster.SortOrder) {
            result = true;
            Monster.SortOrder category = (Monster.SortOrder)row;
            SpannableStringBuilder title = new SpannableStringBuilder(category.getLabel());
            // Each label is bold over its whole length.
            title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.titleText.setText(title);
            holder.detailText.setText("");
            holder.icon.setVisibility(View.VISIBLE);
            // Only BOOKMARK shows an icon; other rows hide it but keep its space.
            if (category == Monster.SortOrder.BOOKMARK) {
                holder.icon.setImageResource(R.drawable.ic_bookmark_white_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }
        return result;
    }

    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object row) {
        boolean result = false;
        if (row instanceof Monster.SortOrder) {
            result = true;
            Monster.SortOrder category = (Monster.SortOrder)row;
            // SelectMonsterActivity reads CATEGORY back in its loadItems.
            Intent intent = new Intent(this, SelectMonsterActivity.class);
            intent.putExtra("SELECT", true);
            intent.putExtra("CATEGORY", category);
            intent.putExtra("SLIDE", true);
            startActivityForResult(intent, 100);
        }
        return result;
    }

}

/*
 * Shows item categories as the first step of picking an item and forwards the tapped category to
 * the screen that lists it. loadItems only reads the CONTAINERS flag, which getItems uses to
 * choose between every Item.Category value and Item.Category.getCategories(). Tapping CONTAINERS
 * clears AppManager's container and opens SelectContainerActivity. Any other category clears
 * AppManager.item and opens SelectItemActivity with that category, which that screen reads back in
 * its own loadItems.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Item;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectItemCategoryActivity extends BaseListActivity {

    /**
     * Set from the CONTAINERS extra in loadItems.
     */
    private boolean containersOnly = false;

    // BASE

    @Override
    protected SpannableStringBuilder buildSummary() {
        return null;
    }

    @Override
    protected ArrayList<?> getItems() {
        // Builds a fresh list on each call, based on the flag.
        return new ArrayList<Item.Category>(Arrays.asList((containersOnly) ? Item.Category.values() : Item.Category.getCategories()));
    }

    @Override
    protected String getDefaultTitle() {
        return "Select an Item";
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    protected void loadItems() {
        Intent intent = getIntent();
        containersOnly = intent.getBooleanExtra("CONTAINERS", false);
    }

    @Override
    protected void onAddClicked(View view) {
        // Create starts from a blank Item with no category-based type, unlike the add action in
        // SelectItemActivity.
        AppManager.setItem(new Item());
        Intent intent = new Intent(this, EditItemActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onQueryChanged(String filter) {

    }

    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object row) {
        boolean result = false;
        if (row instanceof Item.Category) {
            result = true;
            Item.Category category = (Item.Category)row;
            SpannableStringBuilder title = new SpannableStringBuilder(category.getName());
            // The bold span covers the whole category name.
            title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.titleText.setText(title);
            holder.detailText.setText("");
            if (category == Item.Category.BOOKMARK) {
                holder.icon.setImageResource(R.drawable.ic_bookmark_white_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so titles line up with the
                // bookmark row.
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }
        return result;
    }

    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object row) {
        if (row instanceof Item.Category) {
            Item.Category category = (Item.Category) row;
            Intent intent;
            if (category == Item.Category.CONTAINERS) {
                AppManager.setContainer(null);
                intent = new Intent(this, SelectContainerActivity.class);
                intent.putExtra("SELECT", true);
            } else {
                AppManager.setItem(null);
                intent = new Intent(this, SelectItemActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("CATEGORY", category);
            }
            // Both paths slide in and use request code 100.
            intent.putExtra("SLIDE", true);
            startActivityForResult(intent, 100);
            return true;
        } else {
            return false;
        }
    }

}

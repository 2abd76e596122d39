/*
 * Lists the feats from the data manager and narrows them by name, in two modes. Outside
 * selectMode, tapping a feat opens EditFeatActivity with a copy of it. In selectMode each row has
 * a checkbox, the feat's expanded flag records whether it is checked, and updateSelectButton
 * enables the select menu item while any feat is checked. Choosing select copies the checked feats
 * into the static selectedFeats list: with more than one it returns RESULT_OK, and with exactly
 * one it sends that feat through EditFeatActivity. Checked state survives recreation by saving the
 * hash codes of checked feats and marking the matching feats on restore.
 */
package com.belvatix.fightclub5.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Sourced;

import java.util.ArrayList;

public class SelectFeatActivity extends BaseListActivity {

    /**
     * Static so the caller can read the chosen copies after this activity finishes; replaced with
     * a new list on every select.
     */
    public static ArrayList<Feat> selectedFeats = new ArrayList<>();
    private ArrayList<Feat> feats = new ArrayList<>();


    @Override
    protected SpannableStringBuilder buildSummary() {
        return Sourced.withDisclaimer("Where are the other feats?");
    }


    @Override
    protected ArrayList<?> getItems() {
        return feats;
    }


    @Override
    protected String getDefaultTitle() {
        return "Select a Feat";
    }


    @Override
    protected void loadItems() {
        feats.addAll(AppManager.getDataManager().feats);
        // These are the data manager's own Feat objects, and expanded doubles as the checked flag,
        // so every load starts with nothing selected, in the data manager as well.
        for (Feat feat : feats)
            feat.expanded = false;
    }


    @Override
    protected void onAddClicked(View view) {
        AppManager.setFeat(new Feat());
        Intent intent = new Intent(this, EditFeatActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }


    @Override
    protected void onQueryChanged(String search) {
        ArrayList<Feat> filteredItems = new ArrayList<>();
        if (TextUtils.isEmpty(search))
            filteredItems = feats;
        else {
            String filter = search.toLowerCase();
            for (Feat feat : feats) {
                if (feat.name.toLowerCase().contains(filter))
                    filteredItems.add(feat);
            }
        }

        // Update the adapter
        adapter.setItems(filteredItems);
    }


    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item) {
        boolean isBound = false;
        if (item instanceof Feat) {
            final Feat feat = (Feat) item;
            holder.titleText.setText(feat.name);
            // An empty prerequisite leaves the detail line blank.
            holder.detailText.setText(!feat.prerequisite.isEmpty() ? "Prerequisite: " + feat.prerequisite : "");
            holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(feat.expanded);
            // The checkbox and the row click both flip the same expanded flag, so either way of
            // ticking stays in step with the other.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feat.expanded = !feat.expanded;
                    ((CheckBox)view).setChecked(feat.expanded);
                    updateSelectButton();
                }
            });
            isBound = true;
        }
        return isBound;
    }


    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object item) {
        boolean handled = false;
        if (item instanceof Feat) {
            final Feat feat = (Feat) item;
            if (!selectMode) {
                handled = true;
                AppManager.setFeat(new Feat(feat));
                Intent intent = new Intent(baseContext, EditFeatActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("SLIDE", true);
                startActivityForResult(intent, 100);
            }
            else {
                feat.expanded = !feat.expanded;
                holder.checkBox.setChecked(feat.expanded);
                updateSelectButton();
            }
        }
        return handled;
    }


    /**
     * Enables the select item exactly when at least one feat in the full list is checked,
     * including feats hidden by the current filter.
     */
    protected void updateSelectButton() {
        boolean selected = false;
        for (Feat feat : feats) {
            if (feat.expanded) {
                selected = true;
                break;
            }
        }

        selectMenuItem.setEnabled(selected);
    }


    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Each saved hash marks only the first feat with an equal hashCode. The feats must already
        // be loaded for any match to be found.
        ArrayList<Integer> selectedHashes = savedInstanceState.getIntegerArrayList("SELECTED");
        for (Integer selected : selectedHashes) {
            for (Feat feat : feats) {
                if (feat.hashCode() == selected) {
                    feat.expanded = true;
                    break;
                }
            }
        }
    }


    @Override
    protected void saveState(Bundle savedInstanceState) {
        // Only checked feats are recorded, as their hash codes under "SELECTED".
        ArrayList<Integer> selectedHashes = new ArrayList<>();
        for (Feat feat : feats)
            if (feat.expanded)
                selectedHashes.add(feat.hashCode());
        savedInstanceState.putIntegerArrayList("SELECTED", selectedHashes);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select)
        {
            // Copies are collected, so editing them later does not change the listed feats.
            selectedFeats = new ArrayList<>();
            for (Feat feat : feats)
                if (feat.expanded)
                    selectedFeats.add(new Feat(feat));
            // With no checked feat, neither branch runs and the item falls through to the base
            // class.
            if (selectedFeats.size() > 1)
            {
                setResult(Activity.RESULT_OK);
                finish();
                return true;
            }
            else if (selectedFeats.size() == 1)
            {
                // Open the edit pane activity
                AppManager.setFeat(selectedFeats.get(0));
                Intent intent = new Intent(baseContext, EditFeatActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("SLIDE", true);
                startActivityForResult(intent, 100);

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

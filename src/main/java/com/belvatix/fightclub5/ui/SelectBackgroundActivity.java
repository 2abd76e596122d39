/*
 * Lists the backgrounds from the data manager through BaseListActivity's hooks, filtering by a
 * case-insensitive substring of the name. Tapping an entry stores a Background built from it in
 * AppManager.background and opens the feature selection screen. The add action stores an empty
 * Background there and opens the editor in create mode. Both launches use request code 100.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Sourced;

import java.util.ArrayList;

public class SelectBackgroundActivity extends BaseListActivity {

    /**
     * The full list that every query filters from. The adapter receives either this same list or a
     * new filtered one.
     */
    private ArrayList<Background> backgrounds = new ArrayList<>();

    @Override
    protected SpannableStringBuilder buildSummary() {
        return Sourced.withDisclaimer("Where are the other backgrounds?");
    }

    @Override
    protected ArrayList<?> getItems() {
        return backgrounds;
    }

    @Override
    protected String getDefaultTitle() {
        return "Choose a Background";
    }

    @Override
    protected void loadItems(){
        // Appends every background the data manager holds, so the list starts in the data
        // manager's order.
        backgrounds.addAll(AppManager.getDataManager().backgrounds);
    }

    @Override
    protected void onAddClicked(View create) {
        //empty background to hold customized data
        AppManager.background = new Background();
        //show the background editor
        Intent intent = new Intent(this, EditBackgroundActivity.class);
        intent.putExtra("CREATE", true);
        // Uses the same request code, 100, as choosing an existing background.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onQueryChanged(String filt) {
        ArrayList<Background> filtered = new ArrayList<Background>();

        if(TextUtils.isEmpty(filt)) {
            // An empty or null query hands the adapter the backing list itself rather than a copy.
            filtered = backgrounds;
        }else {
            for (Background item : backgrounds) {
                // Both sides are lowercased, so a query such as "ag" matches any name containing
                // "ag" in any case, for example "Sage".
                if(item.name.toLowerCase().contains(filt.toLowerCase()))
                    filtered.add(item);
            }
        }
        adapter.setItems(filtered);
    }

    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder dv, Object content) {
        boolean ret = true;
        if (content instanceof Background) {
            Background background = (Background) content;
            dv.titleText.setText(background.name);
            dv.detailText.setText(background.proficiencyNames());
        } else
            ret = false;
        // Returns false for content that is not a Background, leaving it unbound here.
        return ret;
    }

    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder dv, Object content) {
        boolean ret = true;
        if (content instanceof Background) {
            //create a copy of the library template to customize
            AppManager.background = new Background((Background) content);
            //show a new activity to select background features
            Intent intent = new Intent(baseContext, SelectBackgroundFeaturesActivity.class);
            intent.putExtra("SELECT", true);
            // Passes this list's inherited editable flag through to the feature screen.
            intent.putExtra("EDITABLE", editable);
            intent.putExtra("SLIDE", true);
            startActivityForResult(intent, 100);
        }else
            ret = false;
        return ret;
    }

}

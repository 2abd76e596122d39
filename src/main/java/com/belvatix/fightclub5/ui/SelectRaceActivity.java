/*
 * Lists races from the data manager for choosing, filtered by name as the query changes. A tap
 * stores a copy of the race in AppManager.race and opens SelectRaceTraitsActivity. It passes this
 * screen's select mode on as EDITABLE.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Sourced;

import java.util.ArrayList;

public class SelectRaceActivity extends BaseListActivity {

    /**
     * Filled once in loadItems by appending the data manager's races.
     */
    private ArrayList<Race> races = new ArrayList<Race>();

    // BASE

    @Override
    protected SpannableStringBuilder buildSummary() {
        return Sourced.withDisclaimer("Where are the other races?");
    }

    @Override
    protected ArrayList<?> getItems() {
        return races;
    }

    @Override
    protected String getDefaultTitle() {
        return "Choose a Race";
    }

    @Override
    protected void loadItems() {
        races.addAll(AppManager.getDataManager().races);
    }

    @Override
    protected void onAddClicked(View view) {
        // Create puts a blank Race in AppManager.race before opening the editor in create mode.
        AppManager.race = new Race();
        Intent intent = new Intent(this, EditRaceActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onQueryChanged(String filter) {
        ArrayList<Race> filteredRaces = new ArrayList<Race>();
        // An empty query shows the whole list; otherwise the match is a case-insensitive substring
        // test on the name.
        if (TextUtils.isEmpty(filter)) {
            filteredRaces = races;
        } else {
            filter = filter.toLowerCase();
            for (Race race : races) {
                if (race.name.toLowerCase().contains(filter)) {
                    filteredRaces.add(race);
                }
            }
        }
        adapter.setItems(filteredRaces);
    }

    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object row) {
        boolean result = false;
        if (row instanceof Race) {
            result = true;
            Race race = (Race) row;
            holder.titleText.setText(race.name);
            // The detail line shows the race's ability score text.
            holder.detailText.setText(race.getAbilityScoreText());
        }
        return result;
    }

    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object row) {
        boolean result = false;
        if (row instanceof Race) {
            // Copies the race so the traits screen works on its own Race rather than the listed
            // one.
            Race race = new Race((Race) row);
            AppManager.race = race;
            Intent intent = new Intent(baseContext, SelectRaceTraitsActivity.class);
            intent.putExtra("SELECT", true);
            // EDITABLE carries this screen's selectMode, not a fixed value.
            intent.putExtra("EDITABLE", selectMode);
            intent.putExtra("SLIDE", true);
            startActivityForResult(intent, 100);
            result = true;
        }
        return result;
    }

}

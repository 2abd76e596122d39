/*
 * Lists creatures from the data manager for picking, filtered or ordered by the sort order passed
 * in the CATEGORY extra. loadItems fills creatures once and onQueryChanged narrows them by name. A
 * tap stores a copy of the creature in AppManager and opens EditMonsterActivity in select mode
 * with request code 100.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Sourced;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectMonsterActivity extends BaseListActivity {

    /**
     * Replaced from the intent in loadItems. A missing extra leaves it null, which matches no
     * branch, so every creature shows in data manager order.
     */
    private Monster.SortOrder category = Monster.SortOrder.ALPHABETICAL;
    private ArrayList<Monster> creatures = new ArrayList<Monster>();

    // BASE

    @Override
    protected SpannableStringBuilder buildSummary() {
        return Sourced.withDisclaimer("Where are the other creature?");
    }

    @Override
    protected ArrayList<?> getItems() {
        return creatures;
    }

    @Override
    protected String getDefaultTitle() {
        return "Select a Creature";
    }

    @Override
    protected void loadItems() {
        Intent intent = getIntent();
        category = (Monster.SortOrder)intent.getSerializableExtra("CATEGORY");
        // BOOKMARK keeps only creatures flagged as marked; every other order starts from the full
        // list.
        if (category == Monster.SortOrder.BOOKMARK) {
            for (Monster creature : AppManager.getDataManager().monsters) {
                if (creature.marked) {
                    creatures.add(creature);
                }
            }
        } else {
            creatures.addAll(AppManager.getDataManager().monsters);
        }
        // Only CR and TYPE re-sort; ALPHABETICAL and BOOKMARK keep the data manager's order.
        // Collections.sort is stable, so ties keep that order too.
        if (category == Monster.SortOrder.CR) {
            Collections.sort(creatures, new Comparator<Monster>() {
                @Override
                public int compare(Monster mon1, Monster mon2) {
                    // Relies on challengeRating's own compareTo, so ordering follows that type's
                    // natural order.
                    return mon1.challengeRating.compareTo(mon2.challengeRating);
                }
            });
        } else if (category == Monster.SortOrder.TYPE) {
            Collections.sort(creatures, new Comparator<Monster>() {
                @Override
                public int compare(Monster mon1, Monster mon2) {
                    return mon1.type.compareTo(mon2.type);
                }
            });
        }
    }

    @Override
    protected void onAddClicked(View view) {
        // Create starts from a blank Monster stored in AppManager before the editor opens.
        AppManager.setMonster(new Monster());
        Intent intent = new Intent(this, EditMonsterActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onQueryChanged(String filter) {
        ArrayList<Monster> filteredCreatures = new ArrayList<Monster>();
        // Uses the same lowercase substring match as the other lists. An empty query hands back
        // the full creatures list itself.
        if (TextUtils.isEmpty(filter)) {
            filteredCreatures = creatures;
        } else {
            filter = filter.toLowerCase();
            for (Monster creature : creatures) {
                if (creature.name.toLowerCase().contains(filter)) {
                    filteredCreatures.add(creature);
                }
            }
        }
        adapter.setItems(filteredCreatures);
    }


    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object row) {
        boolean result = false;
        if (row instanceof Monster) {
            result = true;
            Monster monster = (Monster)row;
            holder.titleText.setText(monster.name);
            holder.detailText.setText(monster.getSummaryLine());
        }
        return result;
    }

    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object row) {
        boolean result = false;
        if (row instanceof Monster) {
            // The copy constructor gives the editor its own Monster instead of the listed one.
            Monster creature = new Monster((Monster)row);
            AppManager.setMonster(creature);

            Intent intent = new Intent(baseContext, EditMonsterActivity.class);
            intent.putExtra("SELECT", true);
            intent.putExtra("SLIDE", true);
            startActivityForResult(intent, 100);
            result = true;
        }
        return result;
    }

}

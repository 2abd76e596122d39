/*
 * Lists the containers known to the data manager, with behaviour set by the "PURCHASE" extra.
 * Normally, tapping a container stores a copy in AppManager.container and either opens
 * EditContainerActivity or returns RESULT_OK at once. In purchase mode a tap offers Buy or Sell
 * for AppManager.character. Buying adds a copy to the character's item groups and deducts its
 * value from money; selling removes the owned container and refunds its value. Ownership is
 * matched by name through findOwned, which also adds the "(owned)" marker to row titles.
 */
package com.belvatix.fightclub5.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Toast;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;

public class SelectContainerActivity extends BaseListActivity {

    /**
     * Set from the "PURCHASE" extra in loadItems; false means plain selection.
     */
    private Boolean purchaseMode = false;


    /**
     * Returns the first of the character's item groups whose name equals the container's, or null.
     * Reads AppManager.character directly, so a character must be set whenever rows are bound or
     * clicked.
     */
    private Container findOwned(Container container) {
        Container owned = null;
        for (Container inventory : AppManager.character.itemGroups) {
            if (container.name.equals(inventory.name)) {
                owned = inventory;
                break;
            }
        }
        return owned;
    }


    /**
     * When a container of that name is already owned it becomes current, otherwise a copy is
     * placed in the character's inventory. Either way, the current container's value is
     * subtracted, for example money 10 and value 2 leave 8.
     */
    private void buyContainer(Container container) {
        // Load up the character
        Character character = AppManager.character;
        if (character != null) {
            // Check if the character already has the container
            Container ownedContainer = findOwned(container);
            if (ownedContainer != null)
                AppManager.setContainer(ownedContainer);
            else {
                AppManager.setContainer(new Container(container));
                AppManager.container.location = character;
                character.itemGroups.add(AppManager.container);
            }
            character.money -= AppManager.container.value;
            // Rebinding the rows updates the "(owned)" marker on the title.
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * A null container skips straight to finishing with RESULT_OK. When editing is allowed, the
     * result is instead left to EditContainerActivity.
     */
    private void selectContainer(Container container) {
        boolean finish = true;
        if (container != null) {
            AppManager.setContainer(new Container(container));
            if (editable) {
                finish = false;
                Intent intent = new Intent(baseContext, EditContainerActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("SLIDE", true);
                startActivityForResult(intent, 100);
            }
        }
        if (finish) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }


    /**
     * Refunds the owned container's value. The current container is cleared even when nothing of
     * that name was owned.
     */
    private void sellContainer(Container container) {
        // Load up the character
        Character character = AppManager.character;
        if (character != null) {
            // Check if the character already has the container
            Container ownedContainer = findOwned(container);
            if (ownedContainer != null) {
                // Remove the container
                character.itemGroups.remove(ownedContainer);
                character.money += ownedContainer.value;
            }
        }
        AppManager.setContainer(null);
        adapter.notifyDataSetChanged();
    }


    @Override
    protected SpannableStringBuilder buildSummary() {
        return null;
    }


    @Override
    protected ArrayList<?> getItems() {
        // Returns a new list on each call, so the adapter never holds the data manager's own list.
        return new ArrayList<>(AppManager.getDataManager().containers);
    }


    @Override
    protected String getDefaultTitle() {
        return "Container";
    }


    @Override
    protected boolean isSearchEnabled() {
        return false;
    }


    @Override
    protected void loadItems() {
        Intent intent = getIntent();
        purchaseMode = intent.getBooleanExtra("PURCHASE", false);
        // In purchase mode the rows are rebound so that each shows whether it is owned.
        if (purchaseMode)
            adapter.notifyDataSetChanged();
    }


    @Override
    protected void onAddClicked(View view) {
        AppManager.setContainer(new Container());
        Intent intent = new Intent(this, EditContainerActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }


    @Override
    protected void onQueryChanged(String search) {

    }


    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item) {
        boolean isBound = false;
        if (item instanceof Container) {
            Container container = (Container) item;
            // For example, "Backpack" becomes "Backpack (owned)" when an item group of that name
            // exists.
            holder.titleText.setText(container.name + ((findOwned(container) != null) ? " (owned)" : ""));
            holder.detailText.setText(container.describe());
            isBound = true;
        }
        return isBound;
    }


    @Override
    protected boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder, Object item) {
        boolean handled = false;
        // Without a current character every tap is ignored, in plain selection mode as well.
        if (AppManager.character != null && item instanceof Container) {
            View view = holder.itemView;
            final Container container = (Container) item;
            if (!purchaseMode) {
                selectContainer(container);
                handled = true;
            }
            else {
                // The popup opens when the container is owned or money is at least its value;
                // otherwise a toast is shown.
                if (findOwned(container) != null || AppManager.character.money >= container.value) {
                    ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                    // Exactly one option is offered: Buy with id 0 when not owned, or Sell with id
                    // 1 when owned. The earlier money check means Buy appears only when money
                    // covers the value.
                    if (findOwned(container) == null)
                        options.add(new OptionsPopup.Option("Buy", R.drawable.ic_add_circle_white_24dp, 0));
                    else
                        options.add(new OptionsPopup.Option("Sell", R.drawable.ic_remove_circle_white_24dp, 1));
                    new OptionsPopup(this, options, new OptionsPopup.OptionListener() {
                        @Override
                        public void onOptionSelected(OptionsPopup.Option option) {
                            if (option.id == 0)
                                buyContainer(container);
                            else if (option.id == 1)
                                sellContainer(container);
                        }
                    }).showAuto(view);
                }
                else
                    Toast.makeText(this, "Not enough money", Toast.LENGTH_SHORT).show();
            }
        }
        // Only plain selection reports the click as handled; purchase-mode taps return false even
        // when the popup opens.
        return handled;
    }
}

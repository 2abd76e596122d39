/*
 * Lists items of one category for the current character, either to pick one or, in purchase mode,
 * to buy and sell against the character's money. loadItems reads the category and purchase flag
 * from the launching intent and fetches the list. onQueryChanged narrows that list by name, and
 * onItemBound labels each row with how many the character already owns. Picking copies the item
 * into AppManager.item and then either opens the item editor or returns RESULT_OK. Buying and
 * selling change AppManager.character's items and money directly and then refresh the adapter;
 * ownership is matched by item name only.
 */
package com.belvatix.fightclub5.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Sourced;
import com.belvatix.fightclub5.common.OptionsPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectItemActivity extends BaseListActivity {

    /**
     * Replaced in loadItems by the intent's CATEGORY extra. It decides whether loadItems sorts and
     * which starting type onAddClicked gives a new item.
     */
    private Item.Category category = Item.Category.ALL;
    /**
     * Set from the PURCHASE extra; when true, a tap opens buy or sell popups instead of choosing
     * the item.
     */
    private Boolean purchaseMode = false;
    private ArrayList<Item> items = new ArrayList<Item>();

    // UTILITIES

    private Integer ownedCount(Item item) {
        // Returns the owned stack's quantity, or 0 when no owned item shares the name, so an
        // unowned row shows no count.
        Item foundItem = findOwnedItem(item);
        return (foundItem != null) ? foundItem.quantity : 0;
    }

    /**
     * Linear scan of the character's items comparing names exactly and case-sensitively. The first
     * match wins, so later items with the same name are never found, and null means not owned.
     */
    private Item findOwnedItem(Item item) {
        for (Item ownedItem : AppManager.character.items) {
            if (item.name.equals(ownedItem.name)) {
                return ownedItem;
            }
        }
        return null;
    }

    /**
     * Does nothing when there is no character or the quantity is 0 or less. An owned stack grows
     * in place: owning 2 at value 10 and buying 3 gives quantity 5 and takes 30 from money.
     * Otherwise a new item joins the inventory and may be equipped.
     */
    private void buyItem(Item item, int quantity) {
        if ((AppManager.character != null) && (quantity > 0)) {
            Item ownedItem = findOwnedItem(item);
            if (ownedItem != null) {
                // Points AppManager.item at the existing stack so the money step at the end reads
                // that stack's value.
                AppManager.setItem(ownedItem);
                AppManager.item.quantity += quantity;
            } else {
                // Stores a new Item built from the catalog entry, so the quantity, owner and slot
                // set below go on that new object and not on the listed one.
                AppManager.setItem(new Item(item));
                AppManager.item.quantity = quantity;
                AppManager.item.creature = AppManager.character;
                AppManager.character.items.add(AppManager.item);
                if (AppManager.item.type.isWeapon()) {
                    // A weapon gets a weapon-attack bonus modifier of 0 whose value source is the
                    // character.
                    Modifier modifier = new Modifier(Modifier.Category.BONUS, Modifier.BonusType.WEAPON_ATTACK.ordinal(), 0);
                    modifier.valueSource = AppManager.character;
                    AppManager.item.effects.add(modifier);
                }
                // Items are equipped only into free slots: armor only when none is worn, and a
                // shield only when the off hand is empty.
                if (AppManager.item.type.isArmor() && (AppManager.character.getArmor() == null)) {
                    AppManager.item.slot = Item.Slot.ARMOR;
                }
                if (AppManager.item.type.isShield() && (AppManager.character.getOffHandItem() == null)) {
                    AppManager.item.slot = Item.Slot.OFF_HAND;
                }
                if (AppManager.item.type.isWeapon() && (AppManager.character.getMainHandWeapon() == null)) {
                    // A two-handed weapon needs the off hand free as well. For example, with a
                    // shield already in the off hand it stays unslotted, while a one-handed weapon
                    // only needs the main hand empty.
                    if (AppManager.item.isTwoHanded()) {
                        if (AppManager.character.getOffHandItem() == null) {
                            AppManager.item.slot = Item.Slot.TWO_HAND;
                        }
                    } else {
                        AppManager.item.slot = Item.Slot.ONE_HAND;
                    }
                }
            }
            // Runs for both branches. The charge is the item's value times the quantity just
            // bought, not the value of the whole stack.
            AppManager.character.money -= (AppManager.item.value * quantity);
            // Redraws rows so the owned count in each title updates.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores a single copy of the item in AppManager.item. In select mode it opens the item editor
     * with request code 100 and keeps this screen open. Otherwise, or when item is null, it
     * returns RESULT_OK and closes, leaving AppManager.item untouched in the null case.
     */
    private void chooseItem(Item item) {
        boolean finish = true;
        if (item != null) {
            AppManager.setItem(new Item(item));
            AppManager.item.quantity = 1;
            if (AppManager.item.type.isWeapon()) {
                Modifier modifier = new Modifier(Modifier.Category.BONUS, Modifier.BonusType.WEAPON_ATTACK.ordinal(), 0);
                modifier.valueSource = AppManager.character;
                AppManager.item.effects.add(modifier);
            }

            if (selectMode) {
                finish = false;
                Intent intent = new Intent(baseContext, EditItemActivity.class);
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
     * Removes the whole owned stack, not one unit, and refunds quantity times value: 5 at value 10
     * adds 50. AppManager.item is cleared even when nothing was owned.
     */
    private void sellItem(Item item) {
        if (AppManager.character != null) {
            Item ownedItem = findOwnedItem(item);
            if (ownedItem != null) {
                AppManager.character.items.remove(ownedItem);
                AppManager.character.money += (ownedItem.quantity * ownedItem.value);
            }
        }
        AppManager.setItem(null);
        adapter.notifyDataSetChanged();
    }

    // BASE

    @Override
    protected SpannableStringBuilder buildSummary() {
        return Sourced.withDisclaimer("Where are the other items?");
    }

    @Override
    protected ArrayList<?> getItems() {
        return items;
    }

    @Override
    protected String getDefaultTitle() {
        return "Select an Item";
    }

    @Override
    protected void loadItems() {
        Intent intent = getIntent();
        // The data manager filters by both extras read here.
        category = (Item.Category) intent.getSerializableExtra("CATEGORY");
        purchaseMode = intent.getBooleanExtra("PURCHASE", false);
        items = AppManager.getDataManager().getItemsFor(category, purchaseMode);
        if (category != Item.Category.ALL) {
            // Collections.sort is stable, so items of the same type keep the data manager's order
            // while the groups follow type declaration order. The ALL list is left exactly as
            // returned.
            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(Item item1, Item item2) {
                    return (Integer.valueOf(item1.type.ordinal()).compareTo(item2.type.ordinal()));
                }
            });
        }
    }

    @Override
    protected void onAddClicked(View view) {
        // A new item gets a starting type that matches the current category. Categories not listed
        // here, such as ALL, keep the new Item's own default type. Weapons also get the 0 attack
        // bonus.
        AppManager.setItem(new Item());
        switch (category) {
            case GEAR:
                AppManager.item.type = Item.ItemType.GEAR;
                break;
            case ARMOR:
                AppManager.item.type = Item.ItemType.ARMOR_LIGHT;
                break;
            case WEALTH:
                AppManager.item.type = Item.ItemType.MONEY;
                break;
            case WEAPONS:
                AppManager.item.type = Item.ItemType.WEAPON_MELEE;
                AppManager.item.effects.add(new Modifier(Modifier.Category.BONUS, Modifier.BonusType.WEAPON_ATTACK.ordinal(), 0));
                break;
            case WONDROUS:
                AppManager.item.type = Item.ItemType.WONDROUS_ITEM;
                break;
        }
        // Opens the editor in create mode on the Item just stored in AppManager.item.
        Intent intent = new Intent(this, EditItemActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onQueryChanged(String filter) {
        ArrayList<Item> filteredItems = new ArrayList<Item>();
        // An empty query shows the full list. Otherwise the match is a lowercase substring test on
        // the name, so "Sword" matches "Longsword".
        if (TextUtils.isEmpty(filter)) {
            filteredItems = items;
        } else {
            filter = filter.toLowerCase();
            for (Item item : items) {
                if (item.name.toLowerCase().contains(filter)) {
                    filteredItems.add(item);
                }
            }
        }
        adapter.setItems(filteredItems);
    }

    @Override
    protected boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object row) {
        // Returns true only when the row is an Item and has been filled in.
        boolean result = false;
        if (row instanceof Item) {
            result = true;
            Item item = (Item) row;
            Integer ownedCount = ownedCount(item);
            // An item named Rope with 2 owned reads "Rope (2 owned)".
            holder.titleText.setText(item.name + ((ownedCount > 0) ? (" (" + ownedCount.toString() + " owned)") : ""));
            holder.detailText.setText(item.getDescription());
        }
        return result;
    }

    @Override
    protected boolean onItemClicked(final ChoiceAdapter.ChoiceHolder holder, Object row) {
        // Does nothing without a current character. Only plain choosing returns true; in purchase
        // mode a popup is shown but the result stays false.
        boolean result = false;
        if ((AppManager.character != null) && (row instanceof Item)) {
            final Item item = (Item) row;
            if (!purchaseMode) {
                // simply choosing an item
                result = true;
                chooseItem(item);
            } else {
                // buying or selling an item
                if (findOwnedItem(item) != null) {
                    // already owned: can buy more or sell
                    ArrayList<OptionsPopup.Option> options = new ArrayList<OptionsPopup.Option>();
                    // Ids 0 and 1 are what onOptionSelected checks to tell Buy from Sell.
                    options.add(new OptionsPopup.Option("Buy", R.drawable.ic_add_circle_white_24dp, 0));
                    options.add(new OptionsPopup.Option("Sell", R.drawable.ic_remove_circle_white_24dp, 1));
                    OptionsPopup optionslist = new OptionsPopup(this, options, new OptionsPopup.OptionListener() {
                        @Override
                        public void onOptionSelected(OptionsPopup.Option option) {
                            // The dialog is given the character's current money, and its listener
                            // passes the chosen quantity to buyItem.
                            if (option.id == 0) {
                                (new PurchaseDialog(SelectItemActivity.this, item, AppManager.character.money, new PurchaseDialog.PurchaseListener() {
                                    @Override
                                    public void onPurchase(Item item, Integer quantity) {
                                        buyItem(item, quantity);
                                    }
                                })).showPopup(holder.rootView);
                            } else if (option.id == 1) {
                                sellItem(item);
                            }
                        }
                    });
                    optionslist.showAuto(holder.rootView);
                } else {
                    // first purchase of this item.
                    (new PurchaseDialog(SelectItemActivity.this, item, AppManager.character.money, new PurchaseDialog.PurchaseListener() {
                        @Override
                        public void onPurchase(Item item, Integer quantity) {
                            buyItem(item, quantity);
                        }
                    })).showPopup(holder.rootView);
                }
            }
        }
        return result;
    }
}

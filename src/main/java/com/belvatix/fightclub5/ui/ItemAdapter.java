/*
 * Shows a character's items in a RecyclerView and wires each row's controls. Tapping the row opens
 * the item popup, tapping the equip cell toggles equipment slots, and long-pressing it opens the
 * container move menu. Tapping the quantity opens a calculator, and long-pressing it offers
 * deletion. Each change redraws the main screen and saves the character through AppManager.
 * moveItem carries out transfers between the character and its containers, and drag reordering
 * rearranges the shown list in place.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.TouchActionListener;

import java.util.ArrayList;
import java.util.Collections;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> implements TouchActionListener {
    private LayoutInflater inflater;
    /**
     * The list is held by reference, so reordering and deletions here change the very list that
     * was passed in.
     */
    private ArrayList<Item> items;
    /**
     * Package-visible so the menu and drop listeners can build popups and dialogs on it.
     */
    Context context;

    ItemAdapter(Context context) {
        this(context, new ArrayList<Item>());
    }

    ItemAdapter(Context context, ArrayList<Item> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Moves quantity units of item from one holder to another, where a null container stands for
     * the character's own items. Moving part of a stack splits it: with 5 and quantity 2, a copy
     * holding 2 is moved and the original keeps 3 where it was. Moving the whole stack removes it
     * from its source. At the target, every item with the same name gains the moved quantity, and
     * the moved item is added only when no name matches.
     */
    public void moveItem(Item item, Container from, Container to, Integer quantity) {
        Character character = AppManager.character;
        Item toItem = item;
        if (quantity < item.quantity) {
            // Split off the moved quantity into a new stack.
            toItem = new Item(item);
            toItem.quantity = quantity;
            // onBindViewHolder reads creature as the owner for the equip and quantity controls, so
            // the split copy gets the current character.
            toItem.creature = AppManager.character;
            item.quantity -= quantity;
            // A null item means the source stack stays in place and only its count changes.
            item = null;
        }
        //Take from the source container.
        if (item != null) {
            if (from != null) {
                from.items.remove(item);
                // Clearing the container leaves the item correct if it ends up among the
                // character's items; a move into a container sets it again below.
                item.container = null;
            }
            else {
                character.items.remove(item);
            }
        }
        //Add to toItem container.
        if (toItem != null) {
            boolean found = false;
            if (to != null) {
                for (Item i : to.items) {
                    if (toItem.name.equals(i.name)) {
                        //Exists in the new container, stack.
                        i.quantity += toItem.quantity;
                        found = true;
                    }
                }
                if (!found) {
                    to.items.add(toItem);
                    toItem.container = to;
                }
            } else {
                //Null == character iteself.
                for (Item i : character.items) {
                    if (toItem.name.equals(i.name)) {
                        //Exists in the new container, stack.
                        i.quantity += toItem.quantity;
                        found = true;
                    }
                }
                if (!found) {
                    character.items.add(toItem);
                }
            }
        }

        MainActivity.getInstance().refreshView();
        AppManager.saveCharacterChanges();
    }

    // inflate the layout from xml when needed
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_item, parent, false);
        return new ItemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final Item item = items.get(position);
        // The owner drives all the equip rules and is passed to both long-press listeners; with a
        // null owner the container menu does nothing.
        final Character owner = item.creature;

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().showPopup(v, item);
            }
        });
        holder.nameView.setText(item.name);

        String details = item.getArmorDescription();
        holder.detailView.setText(details);
        // Rows with no armor description hide the detail line instead of leaving an empty gap.
        if (!details.isEmpty()) {
            holder.detailView.setVisibility(View.VISIBLE);
        }
        else {
            holder.detailView.setVisibility(View.GONE);
        }
        // An unequipped item shows a blank equip cell; any other slot shows its abbreviation.
        holder.equipView.setText(item.slot != Item.Slot.UNEQUIPPED ? item.slot.getAbbreviation() : "");
        holder.equipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.slot.isEquipped()) {
                    // Attempt to convert a "one hand" into "two hand" before unequipping.
                    if (item.slot == Item.Slot.ONE_HAND && owner.getOffHandItem() == null) {
                        item.slot = Item.Slot.TWO_HAND;
                    } else {
                        // Unequip item.
                        item.slot = Item.Slot.UNEQUIPPED;
                    }
                } else {
                    // Equipping depends on various parameters.
                    if (item.type.isWeapon()) {
                        // Special considerations for equipping a weapon.
                        Item mainHand = owner.getMainHandWeapon();
                        Item offHand = owner.getOffHandItem();
                        // A two-handed main weapon is always taken off when another weapon is
                        // equipped, and the main hand is then treated as empty.
                        if (mainHand != null && mainHand.slot == Item.Slot.TWO_HAND) {
                            mainHand.slot = Item.Slot.UNEQUIPPED;
                            mainHand = null;
                        }
                        if (item.isTwoHanded()) {
                            // Clear other hands.
                            if (mainHand != null) mainHand.slot = Item.Slot.UNEQUIPPED;
                            if (offHand != null) offHand.slot = Item.Slot.UNEQUIPPED;
                            item.slot = Item.Slot.TWO_HAND;
                        } else {
                            // Go main hand, then off hand.
                            if (mainHand != null && offHand != null) {
                                // With both hands full, the old main-hand weapon is dropped and
                                // the new one takes ONE_HAND while the off-hand item stays.
                                mainHand.slot = Item.Slot.UNEQUIPPED;
                                item.slot = Item.Slot.ONE_HAND;
                            } else if (mainHand != null) {
                                // Only the main hand is held, so the new weapon fills the off
                                // hand.
                                item.slot = Item.Slot.OFF_HAND;
                            } else {
                                // With no main-hand weapon the new weapon takes ONE_HAND, even if
                                // an off-hand item is held.
                                item.slot = Item.Slot.ONE_HAND;
                            }
                        }
                    } else if (item.type.isArmor()) {
                        // Unequip all other armor.
                        Item armor = owner.getArmor();
                        // Only the single armor returned by getArmor is taken off.
                        if (armor != null) armor.slot = Item.Slot.UNEQUIPPED;
                        item.slot = Item.Slot.ARMOR;
                    } else if (item.type.isShield()) {
                        Item offHandItem = owner.getOffHandItem();
                        Item twoHandItem = owner.getTwoHandItem();
                        // A shield clears the off hand first; a two-handed item is taken off only
                        // when the off hand is already empty.
                        if (offHandItem != null) offHandItem.slot = Item.Slot.UNEQUIPPED;
                        else if (twoHandItem != null) twoHandItem.slot = Item.Slot.UNEQUIPPED;
                        item.slot = Item.Slot.OFF_HAND;
                    } else {
                        item.slot = Item.Slot.EQUIPPED;
                    }
                    // The equip tip is consumed only when equipping, not when unequipping.
                    AppManager.consumeUse("tip_equip_item", true);
                    MainActivity.getInstance().refreshTips();
                }
                MainActivity.getInstance().refreshView();
                AppManager.saveCharacterChanges();
            }
        });
        holder.equipView.setOnLongClickListener(new ContainerLongClickListener(this, owner, item));
        // A quantity of exactly 1 shows a blank cell.
        holder.quantityView.setText(item.quantity != 1 ? item.quantity.toString() : "");
        holder.quantityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expression starts as the current quantity followed by "+", and the rolled
                // result replaces the quantity outright.
                CalculatorPanel.showWithExpression(v, "QUANTITY", CalculatorPanel.InputMode.INPUT_NUM,
                                                   item.quantity.toString() + "+", owner,
                        new CalculatorPanel.ResultListener() {
                            @Override
                            public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                                item.quantity = result.rolled;
                                MainActivity.getInstance().refreshView();
                                AppManager.saveCharacterChanges();
                                // The new quantity is saved before the prompt, so a count of 0 or
                                // less is kept if the user picks Keep.
                                if (item.quantity <= 0) {
                                    // Item depleted. Give them a chance to delete.
                                    new AlertDialog.Builder(context)
                                            .setMessage("Do you want to delete this item?")
                                            .setPositiveButton("Keep", null)
                                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Removal acts on this adapter's list, the same
                                                    // object passed to the constructor or to setItems.
                                                    items.remove(item);
                                                    MainActivity.getInstance().refreshView();
                                                    AppManager.saveCharacterChanges();
                                                }
                                            }).create().show();
                                }
                            }
                        });
            }
        });
        holder.quantityView.setOnLongClickListener(new DropLongClickListener(this, item, owner));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
        // The whole list is redrawn because the new list may differ at any position.
        ItemAdapter.this.notifyDataSetChanged();
    }
    
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Dragging shifts one element with adjacent swaps, so the items in between each move one
        // place; from 1 to 3 swaps (1,2) then (2,3), leaving the old items 2 and 3 at positions 1
        // and 2.
        Log.d("ITEM MOVE", "Move " + items.get(fromPosition) + " from " + fromPosition + " to " + toPosition);
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items,i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // notifyItemMoved lets the RecyclerView animate the single move without rebinding every
        // row.
        notifyItemMoved(fromPosition, toPosition);
        AppManager.consumeUse("tip_move_item", true);
        MainActivity.getInstance().refreshTips();
        return false;
    }

    @Override
    public void onItemSwiped(int position) {}

    /**
     * Holds a row's views, looked up once when the row is inflated so binding does not search the
     * layout again.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView detailView;
        public TextView equipView;
        public TextView quantityView;
        public View layout;
        ItemViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            nameView = itemView.findViewById(R.id.name);
            detailView = itemView.findViewById(R.id.detail);
            equipView = itemView.findViewById(R.id.equip);
            quantityView = itemView.findViewById(R.id.quantity);
        }
    }
}

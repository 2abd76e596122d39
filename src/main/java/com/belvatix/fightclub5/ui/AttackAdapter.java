/*
 * Binds a list of attacks to RecyclerView rows, each showing a name, a hit bonus, damage and a
 * disadvantage arrow, and starts dice rolls from them. onBindViewHolder builds each row's
 * listeners around the row's Attack and the global AppManager.character. Tapping the bonus or the
 * damage calls performRoll, which configures and shows a DiceRoll dialog. Long presses hand off to
 * AdvantageLongClickListener and CritLongClickListener, which call back into performRoll. A long
 * press on the name of an item-owned attack offers equip choices that rewrite item slots, then
 * refresh the view and save.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class AttackAdapter extends RecyclerView.Adapter<AttackAdapter.AttackViewHolder> {

    /**
     * Looks up the row's child views once per holder, so binding does not repeat findViewById for
     * each position.
     */
    public class AttackViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView attackView;
        public TextView damageView;
        public ImageView arrowView;
        AttackViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            attackView = view.findViewById(R.id.attack);
            damageView = view.findViewById(R.id.damage);
            arrowView = view.findViewById(R.id.arrow);
        }
    }

    /**
     * Package-visible so the long-press listener classes can build their popups with it.
     */
    Context context;
    private LayoutInflater inflater;
    /**
     * The adapter keeps the list reference it is given rather than copying it, so a change to that
     * list shows only after setAttacks or a notify call.
     */
    private ArrayList<Attack> attacks = new ArrayList<>();

    AttackAdapter(Context context) {
        this(context, new ArrayList<Attack>());
    }

    AttackAdapter(Context context, ArrayList<Attack> attacks) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.attacks = attacks;
    }

    /**
     * Only ATTACK selects ACTION_ATTACK mode; DAMAGE and CRIT both get ACTION_DAMAGE. actionType
     * is stored as well, so the dialog receives which of the two was asked for.
     */
    final void performRoll(View view, final Attack attack, DiceRoll.ActionType actionType, DiceRoll.AdvantageState advantageState) {
        DiceRoll rollDialog = new DiceRoll(MainActivity.getInstance());
        rollDialog.rollMode = (actionType == DiceRoll.ActionType.ATTACK ? DiceRoll.RollMode.ACTION_ATTACK : DiceRoll.RollMode.ACTION_DAMAGE);
        rollDialog.advantageState = advantageState;
        rollDialog.actionType = actionType;
        rollDialog.rollTitle = attack.name;
        // The attack formula is a single d20 followed by the attack's hit bonus as a signed
        // string.
        rollDialog.attackFormula = "1d20" + UiUtils.signedString(attack.hitBonus());
        rollDialog.damageFormula = attack.damageFormula();
        rollDialog.critFormula = attack.critFormula();
        rollDialog.damageType = attack.damageType;
        // Uses the global character at roll time, not the character captured when the row was
        // bound.
        rollDialog.character = AppManager.character;
        rollDialog.show(view);
    }

    @Override
    public void onBindViewHolder(AttackViewHolder holder, int position) {
        // The character is read once at bind time, and every listener below captures that
        // instance.
        final Attack attack = attacks.get(position);
        final Character character = AppManager.character;
        holder.nameView.setText(attack.name);
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item-owned attack shows the item popup. An attack in character.attacks opens
                // the editor. Any other attack does nothing on tap.
                if (attack.owner != null) {
                    MainActivity.getInstance().showPopup(view, attack.owner);
                } else if (character.attacks.contains(attack)) {
                    // Clearing the listener makes further taps on this name do nothing until the
                    // row is bound again.
                    view.setOnClickListener(null);
                    MainActivity.getInstance().openAttackEditor(attack);
                }
            }
        });
        holder.nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only item-owned attacks get the equip menu; returning false leaves the long
                // press unconsumed for other attacks.
                if (attack.owner != null) {
            ArrayList<OptionsPopup.Option> options = new ArrayList<OptionsPopup.Option>();
            OptionsPopup.Option option;
            // An unequipped two-handed item gets a single Equip choice with id 4. Any other
            // unequipped item gets ids 4, 3 and 2. An equipped item gets only Unequip with id 0.
            if (attack.owner.slot == Item.Slot.UNEQUIPPED) {
                if (attack.owner.isTwoHanded()) {
                    option = new OptionsPopup.Option("Equip",
                            0,
                            4);
                } else {
                    option = new OptionsPopup.Option("Equip in two hands",
                            0,
                            4);
                    options.add(option);
                    option = new OptionsPopup.Option("Equip in one hand",
                            0,
                            3);
                    options.add(option);
                    option = new OptionsPopup.Option("Equip in off hand",
                            0,
                            2);
                }
            }
            else {
                option = new OptionsPopup.Option("Unequip",
                        0,
                        0);
            }
            options.add(option);
            new OptionsPopup(context, options, new OptionsPopup.OptionListener() {
                @Override
                public void onOptionSelected(OptionsPopup.Option option) {
                // The current hands are read when the choice is made, not when the menu opened, so
                // they reflect any change made in between.
                Item mainHand = character.getMainHandWeapon();
                Item offHand = character.getOffHandItem();
                // Option ids: 4 two hands, 3 one hand, 2 off hand, 1 equip by item type, 0 unequip
                int id = option.id;
                // Equipping in two hands frees both hands first, so no other item stays in a hand
                // slot.
                if (id == 4) {
                    if (mainHand != null) mainHand.slot = Item.Slot.UNEQUIPPED;
                    if (offHand != null) offHand.slot = Item.Slot.UNEQUIPPED;
                    attack.owner.slot = Item.Slot.TWO_HAND; } else if (id == 3)
                {
                // The main-hand item is freed unless that same item is also the off-hand item, so
                // an off-hand item is not displaced by a one-hand equip.
                if (mainHand != null && mainHand != offHand) mainHand.slot = Item.Slot.UNEQUIPPED;
                attack.owner.slot = Item.Slot.ONE_HAND; } else if (id == 2)
                {
                // The off-hand slot is freed, and so is a two-handed main weapon, because it also
                // occupies the hand being filled.
                if (offHand != null) offHand.slot = Item.Slot.UNEQUIPPED;
                if (mainHand != null && mainHand.slot == Item.Slot.TWO_HAND)
                    mainHand.slot = Item.Slot.UNEQUIPPED;
                attack.owner.slot = Item.Slot.OFF_HAND; } else if (id == 1)
                {
                // Armor goes to the ARMOR slot, and any other non-shield goes to EQUIPPED. A
                // shield follows the same off-hand rules as id 2.
                if (attack.owner.type.isArmor()) attack.owner.slot = Item.Slot.ARMOR;
                else if (!attack.owner.type.isShield()) attack.owner.slot = Item.Slot.EQUIPPED;
                else {
                    if (offHand != null) offHand.slot = Item.Slot.UNEQUIPPED;
                    if (mainHand != null && mainHand.slot == Item.Slot.TWO_HAND)
                        mainHand.slot = Item.Slot.UNEQUIPPED;
                    attack.owner.slot = Item.Slot.OFF_HAND; }
            } else if (id == 0)
            {
                attack.owner.slot = Item.Slot.UNEQUIPPED;
            }

            // Refreshes the view before saving, so the new slots appear even while the save runs.
            MainActivity.getInstance().refreshView();
                    AppManager.saveCharacterChanges();
                }
            }).showAuto(view);
            return true;
        } else
        {
            return false;
        }
        }
        });

        // Rows are recycled, so the else branch must clear the text and listeners; otherwise a row
        // would keep another attack's roll handlers.
        if (!attack.attackBonus.isEmpty()) {
            holder.attackView.setText(UiUtils.signedString(attack.hitBonus()));
            holder.attackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A tap rolls with disadvantage when the character has it and normally
                    // otherwise; advantage is reachable only through the long-press menu.
                    DiceRoll.AdvantageState advantageState = character.hasDisadvantageOnAttacks()
                            ? DiceRoll.AdvantageState.DISADVANTAGE
                            : DiceRoll.AdvantageState.NORMAL;
                    performRoll(view, attack, DiceRoll.ActionType.ATTACK, advantageState);
                }
            });
            holder.attackView.setOnLongClickListener(
                    new AdvantageLongClickListener(this, character, attack));
            // The arrow signals that taps on this bonus will roll at disadvantage.
            holder.arrowView.setVisibility(character.hasDisadvantageOnAttacks()
                        ? View.VISIBLE
                        : View.GONE);
        } else {
            holder.attackView.setText("");
            holder.attackView.setOnClickListener(null);
            holder.attackView.setOnLongClickListener(null);
            holder.arrowView.setVisibility(View.GONE);
        }

        // The label is the display form of the damage formula, then a space, then the damage
        // type's display name.
        if (!attack.damage.isEmpty()) {
            holder.damageView.setText(DiceExpression.toDisplay(attack.damageFormula())
                    + " " + attack.damageType.displayName());
            holder.damageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // Damage rolls take disadvantage from exhaustion alone: exhaustion 3 or more gives
                // DISADVANTAGE, while 2 gives NORMAL.
                DiceRoll.AdvantageState advantageState = character.exhaustion >= 3
                        ? DiceRoll.AdvantageState.DISADVANTAGE
                        : DiceRoll.AdvantageState.NORMAL;
                    performRoll(view, attack, DiceRoll.ActionType.DAMAGE, advantageState);
                }
            });
            holder.damageView.setOnLongClickListener(new CritLongClickListener(this, character, attack));
        } else {
            // Cleared for the same recycling reason as the attack cell, so no stale damage handler
            // survives on a reused row.
            holder.damageView.setText("");
            holder.damageView.setOnClickListener(null);
            holder.damageView.setOnLongClickListener(null);
        }
    }

    @Override
    public AttackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_attack, parent, false);
        return new AttackViewHolder(view);
    }

    /**
     * Replaces the whole list and redraws every row, because no finer change notice is sent.
     */
    public void setAttacks(ArrayList<Attack> attacks) {
        this.attacks = attacks;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return attacks.size();
    }

}

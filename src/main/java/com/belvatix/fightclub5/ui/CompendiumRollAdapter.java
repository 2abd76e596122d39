/*
 * Fills a RecyclerView with rollable rows built from a mixed list of attacks, monster saving
 * throws, monster skill bonuses and plain dice-formula strings. Binding picks the row text and
 * click handlers by each item's runtime type. A tap opens a DiceRoll popup at normal advantage.
 * For the first three kinds, a long press offers Advantage or Disadvantage through the matching
 * long-click listener, which reads context or startRoll from this adapter. The list is held by
 * reference and replaced as a whole by setItems.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

public class CompendiumRollAdapter extends RecyclerView.Adapter<CompendiumRollAdapter.RollViewHolder> {
    /**
     * Package-visible so the long-click listeners can build their options popup with it.
     */
    Context context;
    /**
     * Holds Attack, Monster.SavingThrow, Monster.SkillBonus or String entries; any other type gets
     * no text or listeners from onBindViewHolder.
     */
    private ArrayList<Object> items;
    private LayoutInflater inflater;

    /**
     * Starts with an empty list; call setItems to supply rows.
     */
    public CompendiumRollAdapter(Context context) {
        this(context, new ArrayList<Object>(), false);
    }

    public CompendiumRollAdapter(Context context, ArrayList<Object> items) {
        this(context, items, false);
    }

    /**
     * The list is stored as passed, not copied, so later edits to it show only after a
     * notifyDataSetChanged.
     */
    public CompendiumRollAdapter(Context context, ArrayList<Object> items, boolean isSelection) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Tap path for attacks, always at normal advantage; the long-press path calls startRoll
     * directly with the chosen state.
     */
    private void rollAction(View view, Attack attack, DiceRoll.ActionType actionType) {
        startRoll(view, attack, actionType, DiceRoll.AdvantageState.NORMAL);
    }

    /**
     * Puts the DiceRoll in an action mode so its type button can switch between the attack, damage
     * and crit formulas stored here. show() then copies the formula for the current action type
     * into place, so no plain formula is set. No character is attached to these rolls.
     */
    final void startRoll(View view, Attack attack, DiceRoll.ActionType actionType, DiceRoll.AdvantageState advantageState) {
        DiceRoll diceRoll = new DiceRoll(context);
        diceRoll.rollMode = actionType == DiceRoll.ActionType.ATTACK ? DiceRoll.RollMode.ACTION_ATTACK : DiceRoll.RollMode.ACTION_DAMAGE;
        diceRoll.advantageState = advantageState;
        diceRoll.actionType = actionType;
        diceRoll.rollTitle = attack.name;
        // The attack roll is 1d20 followed by the signed hit bonus.
        diceRoll.attackFormula = "1d20" + UiUtils.signedString(attack.hitBonus());
        diceRoll.damageFormula = attack.damageFormula();
        diceRoll.critFormula = attack.critFormula();
        diceRoll.damageType = attack.damageType;
        diceRoll.character = null;
        diceRoll.show(view);
    }

    @Override
    public void onBindViewHolder(RollViewHolder holder, int position) {
        if (position >= 0 && position < this.items.size()) {
            final Object item = this.items.get(position);
            if (item instanceof Attack) {
                final Attack attack = (Attack)item;
                // An attack with an owner shows as name and description through formatColonLabel.
                // An ownerless one uses a space label whose prefix is the name plus a trailing
                // period, or no prefix when the name is empty.
                if (attack.owner != null) {
                    holder.textView.setText(UiUtils.formatColonLabel(attack.name, attack.rollDescription()));
                } else {
                    String prefix = "";
                    if (!attack.name.isEmpty()) {
                        prefix = attack.name + ".";
                    }
                    holder.textView.setText(UiUtils.formatSpaceLabel(prefix, attack.rollDescription()));
                }
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rollAction(view, attack, DiceRoll.ActionType.ATTACK);
                    }
                });
                holder.rowView.setOnLongClickListener(new AttackLongClickListener(this, attack));
                // Only attack rows set the divider visible.
                holder.divider.setVisibility(View.VISIBLE);
            } else if (item instanceof Monster.SavingThrow) {
                final Monster.SavingThrow savingThrow = (Monster.SavingThrow)item;
                // The label is the ability name plus " Saving Throw"; it is also the roll title
                // for both the tap and the long press.
                final String label = savingThrow.ability.getNameOrNone() + " Saving Throw";
                holder.textView.setText(UiUtils.formatSpaceLabel(label, UiUtils.signedString(savingThrow.modifier.intValue())));
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DiceRoll.showCheck(view, label, savingThrow.modifier);
                    }
                });
                holder.rowView.setOnLongClickListener(new SavingThrowLongClickListener(this, label, savingThrow));
            } else if (item instanceof Monster.SkillBonus) {
                final Monster.SkillBonus skillBonus = (Monster.SkillBonus)item;
                final String skillName = skillBonus.skill.getDisplayName();
                holder.textView.setText(UiUtils.formatSpaceLabel(skillName, UiUtils.signedString(skillBonus.modifier.intValue())));
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same setup as DiceRoll.showCheck, but built with the adapter's context
                        // rather than the app context.
                        DiceRoll diceRoll = new DiceRoll(context);
                        diceRoll.rollTitle = skillName;
                        diceRoll.formula = "1d20" + UiUtils.signedString(skillBonus.modifier);
                        diceRoll.character = AppManager.character;
                        diceRoll.advantageState = DiceRoll.AdvantageState.NORMAL;
                        diceRoll.show(view);
                    }
                });
                holder.rowView.setOnLongClickListener(new SkillCheckLongClickListener(this, skillName, skillBonus));
            } else if (item instanceof String) {
                String formula = (String)item;
                // When there is a current character, the string is resolved against it before it
                // is displayed and rolled; otherwise the raw string is used as is.
                if (AppManager.character != null) {
                    formula = DiceExpression.resolve(new DiceExpression.ExpressionInput((String) item, AppManager.character));
                }
                SpannableStringBuilder displayFormula = new SpannableStringBuilder(DiceExpression.toDisplay(formula));
                displayFormula.setSpan(
                        new StyleSpan(Typeface.BOLD), 0, displayFormula.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.textView.setText(displayFormula);
                // An effectively final copy is needed because formula is reassigned above, and the
                // anonymous listener can only capture effectively final locals.
                final String diceFormula = formula;
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DiceRoll diceRoll = new DiceRoll(context);
                        diceRoll.rollTitle = "Dice Roll";
                        diceRoll.formula = diceFormula;
                        diceRoll.character = AppManager.character;
                        diceRoll.advantageState = DiceRoll.AdvantageState.NORMAL;
                        diceRoll.show(view);
                    }
                });
            }
        }
    }

    @Override
    public RollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View item = inflater.inflate(R.layout.item_compendium_roll, parent, false);

        return new RollViewHolder(item);
    }

    /**
     * Replaces the list reference and rebinds every row through notifyDataSetChanged.
     */
    public void setItems(ArrayList<Object> items, boolean animate) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressWarnings("WeakerAccess")
    public class RollViewHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public TextView textView;
        public ImageView iconView;
        public View divider;

        /**
         * Looks up the text, icon and divider views once, so binding does not search the row each
         * time.
         */
        RollViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.textView = this.rowView.findViewById(R.id.text);
            this.iconView = this.rowView.findViewById(R.id.icon);
            this.divider = this.rowView.findViewById(R.id.line);
        }
    }
}

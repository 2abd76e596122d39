/*
 * Supplies a RecyclerView with one labeled box per Entry, where an entry wraps a tracker, an item
 * or one of the character's derived stats. Each bind reads the current AppManager.character to
 * build label and value text and installs new tap and long-press handlers on the value view. Taps
 * go to EntryClickListener; long presses open the calculator for items, counters and roll
 * formulas, or an advantage popup for initiative and proficiency. Edits go onto the character, are
 * saved through AppManager.saveCharacterChanges, and are redrawn as one row or through
 * MainActivity.refreshView.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.LabeledBoxView;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * RecyclerView.Adapter showing the current character's trackers, items and stats as labeled boxes
 */
public class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.TrackerViewHolder> {
    /**
     * Read by the option listeners, which locate a row by indexOf on this list; setItems swaps in
     * the caller's list rather than a copy.
     */
    ArrayList<Entry> items = new ArrayList<>();
    /**
     * Used by EntryClickListener and the long-press popup to build OptionsPopup windows.
     */
    Context context;

    public class TrackerViewHolder extends RecyclerView.ViewHolder {
        public LabeledBoxView boxView;

        TrackerViewHolder(View itemView) {
            super(itemView);
            boxView = itemView.findViewById(R.id.box);
        }
    }

    private LayoutInflater inflater;

    TrackerAdapter(Context context) {
        // Starts with an empty list, so getItemCount is 0 until setItems supplies entries.
        this(context, new ArrayList<Entry>());
    }

    TrackerAdapter(Context context, ArrayList<Entry> trackers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself, so later changes to that list appear once the adapter is
        // notified.
        this.items = trackers;
    }

    @Override
    public TrackerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.item_tracker, parent, false);
        return new TrackerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackerViewHolder holder, int position) {
        final Entry entry = items.get(position);
        // Default label comes from the type; item and tracker rows replace it, and with a null
        // item or tracker they keep the empty label and value.
        String label = entry.type.getLabel();
        String valueStr = "";
        int arrowVisibility = View.GONE;
        // Values are read from the shared character on every bind, so any redraw shows edits made
        // elsewhere.
        final Character character = AppManager.character;
        switch (entry.type) {
            case AC:
                valueStr = character.getArmorClass().toString();
                break;
            case INITIATIVE:
                valueStr = UiUtils.signedString(character.getInitiative());
                break;
            case SPEED:
                // e.g. speed 30 shows "30 feet"; the arrow shows at exhaustion 2 or more and is
                // hidden below that.
                valueStr = character.getSpeed().toString() + " feet";
                arrowVisibility = (character.exhaustion >= 2) ? View.VISIBLE : View.GONE;
                break;
            case PASSIVE:
                valueStr = character.getPassivePerception().toString();
                break;
            case PROFICIENCY:
                valueStr = UiUtils.signedString(character.getProficiencyBonus());
                break;
            case INSPIRATION:
                valueStr = character.inspiration.toString();
                break;
            case ITEM:
                if (entry.item != null) {
                    label = entry.item.name.toUpperCase();
                    valueStr = entry.item.quantity.toString();
                }
                break;
            case TRACKER:
                if (entry.tracker != null) {
                    label = entry.tracker.label.toUpperCase();
                    if (entry.tracker.type == Tracker.TrackerType.ROLL) {
                        // show roll
                        String expression = DiceExpression.resolve(new DiceExpression.ExpressionInput(entry.tracker.formula, character));
                        // The resolved formula is shown rather than a rolled number, with symbols
                        // replaced using the tracker's own character field.
                        valueStr = DiceExpression.replaceSymbols(expression, entry.tracker.character);
                    } else {
                        // Locale.US gives comma grouping whatever the device locale, e.g. 12345
                        // shows "12,345".
                        valueStr = NumberFormat.getNumberInstance(Locale.US).format(entry.tracker.value);
                    }
                }
                break;
        }

        // set up view
        holder.boxView.label.setText(label);
        holder.boxView.value.setText(valueStr);

        // Handlers are set on every bind because rows are recycled; otherwise a reused view would
        // act on the entry it showed before.
        holder.boxView.value.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // edit the value in the calculator, or roll with advantage / disadvantage
                switch(entry.type) {
                    case ITEM:
                        if (entry.item != null) {
                            // Prefilled like "5+" for quantity 5; the result replaces the
                            // quantity, then the whole view refreshes and the character is saved.
                            CalculatorPanel.showWithExpression(view, "QUANTITY", CalculatorPanel.InputMode.INPUT_NUM,
                                    entry.item.quantity.toString() + "+", character, new CalculatorPanel.ResultListener() {
                                @Override
                                public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                                    entry.item.quantity = result.rolled;
                                    MainActivity.getInstance().refreshView();
                                    AppManager.saveCharacterChanges();
                                }
                            });
                            return true;
                        }
                        break;

                    case TRACKER:
                        if (entry.tracker != null) {
                            CalculatorPanel.InputMode mode;
                            String text;
                            CalculatorPanel.ResultListener listener;
                            String label;
                            switch (entry.tracker.type) {
                                case COUNTER:
                                    mode = CalculatorPanel.InputMode.INPUT_NUM;
                                    // Same pattern as items: value 7 prefills "7+" and the result
                                    // becomes the new value.
                                    text = entry.tracker.value.toString() + "+";
                                    listener = new CalculatorPanel.ResultListener() {
                                        @Override
                                        public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                                            // set counter value directly
                                            entry.tracker.value = result.rolled;
                                            MainActivity.getInstance().refreshView();
                                            AppManager.saveCharacterChanges();
                                        }
                                    };
                                    label = "QUANTITY";
                                    break;
                                case ROLL:
                                    // Formula mode edits the text itself, and the saved formula is
                                    // expression.getText(), not a rolled number.
                                    mode = CalculatorPanel.InputMode.INPUT_FORMULA;
                                    text = entry.tracker.formula;
                                    listener = new CalculatorPanel.ResultListener() {
                                        @Override
                                        public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                                            entry.tracker.formula = expression.getText();
                                            MainActivity.getInstance().refreshView();
                                            AppManager.saveCharacterChanges();
                                        }
                                    };
                                    label = "Roll";
                                    break;
                                default:
                                    // Any other tracker type, such as NUMBER, returns false so the
                                    // long press is not consumed; number trackers open the
                                    // calculator on tap instead.
                                    return false;
                            }
                            CalculatorPanel.showWithExpression(view, label, mode, text, character, listener);
                            return true;
                        }
                        break;

                    case INITIATIVE:
                    case PROFICIENCY:
                        final ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                        // Ids 0 and 1 select advantage or disadvantage; the label and modifier are
                        // picked from the entry type when the option fires.
                        options.add(new OptionsPopup.Option("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
                        options.add(new OptionsPopup.Option("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
                        OptionsPopup popup = new OptionsPopup(context, options, new OptionsPopup.OptionListener() {
                            @Override
                            public void onOptionSelected(OptionsPopup.Option option) {
                                if (option.id == 0) {
                                    // advantage
                                    DiceRoll.showCheckWithMode(view, entry.type == EntryType.INITIATIVE ? "Initiative" : "Proficiency Bonus",
                                            entry.type == EntryType.INITIATIVE ? character.getInitiative() : character.getProficiencyBonus(),
                                            DiceRoll.AdvantageState.ADVANTAGE);
                                } else if (option.id == 1) {
                                    // disadvantage
                                    DiceRoll.showCheckWithMode(view, entry.type == EntryType.INITIATIVE ? "Initiative" : "Proficiency Bonus",
                                            entry.type == EntryType.INITIATIVE ? character.getInitiative() : character.getProficiencyBonus(),
                                            DiceRoll.AdvantageState.DISADVANTAGE);
                                }
                                // Runs after any selected option, recording a use of the
                                // "tip_roll" key and then refreshing the tips shown.
                                AppManager.consumeUse("tip_roll", true);
                                MainActivity.getInstance().refreshTips();

                            }
                        });
                        popup.showAuto(view);
                        return true;
                }
                // Armor class, speed, passive perception, inspiration, and item or tracker rows
                // with null data end up here and return false.
                return false;
            }
        });

        holder.boxView.value.setOnClickListener(new EntryClickListener(this, entry, character));
        // Set on every bind so a recycled view does not keep a speed row's arrow.
        holder.boxView.arrow.setVisibility(arrowVisibility);
    }

    public void setItems(ArrayList<Entry> items) {
        // Replaces the list reference and redraws every row; listeners still holding old Entry
        // objects then get -1 from indexOf and skip their update.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public enum EntryType {
        TRACKER,
        ITEM,
        AC,
        INITIATIVE,
        SPEED,
        PASSIVE,
        PROFICIENCY,
        INSPIRATION;

        /**
         * Indexed by ordinal, so this array must follow the declaration order, e.g. SPEED is
         * ordinal 4 and gets "SPEED"; tracker and item rows get empty labels that bind replaces.
         */
        final String[] labels = new String[] { "", "", "ARMOR CLASS", "INITIATIVE", "SPEED", "PASSIVE PERCEPTION", "PROFICIENCY", "INSPIRATION" };
        public String getLabel()
        {
            return labels[ordinal()];
        }
    }

    /**
     * No equals is defined, so lookups in the adapter's list match entries by identity.
     */
    public static final class Entry {
        Entry(Tracker tracker)
        {
            this.type = EntryType.TRACKER;
            this.tracker = tracker;
        }

        Entry(Item item)
        {
            this.type = EntryType.ITEM;
            this.item = item;
        }

        /**
         * Leaves tracker and item null, which suits the stat types; passing TRACKER or ITEM here
         * gives a row with a blank label and value.
         */
        Entry(EntryType type)
        {
            this.type = type;
        }

        /**
         * These initializers run before any constructor body, so the constructors' assignments
         * replace the defaults.
         */
        public EntryType type = EntryType.TRACKER;
        public Tracker tracker = null;
        public Item item = null;
    }
}

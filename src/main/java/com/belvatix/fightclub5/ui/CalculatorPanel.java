/*
 * A popup dice calculator builds a dice expression from key presses. It then rolls the expression
 * in place, hands the result to a listener, or applies it to a combatant as healing, temporary HP
 * or damage. The constructor inflates the layout for the InputMode, binds each CalcKey whose view
 * exists in that layout to handleKey and handleLongKey through the view tag, and collects the tab
 * buttons and panels. handleKey appends tokens to the shared DiceExpression, edits it or switches
 * tabs. ROLL animates a roll in place, while EQUALS and the HP keys roll once and dismiss the
 * popup. Callers open it through show or showWithExpression, which call showAt.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.PopupBase;
import com.belvatix.fightclub5.common.RatePrompt;
import com.belvatix.fightclub5.dice.DiceExpression;

public class CalculatorPanel extends PopupBase {
    public enum InputMode {
        ROLL_PC, INPUT_NUM, INPUT_FORMULA, INPUT_HP;

        /**
         * Picks the layout to inflate; ROLL_PC and any unlisted mode use the character-roll
         * layout.
         */
        public int layoutRes() {
            switch (this) {
                case INPUT_NUM: return R.layout.fragment_calculator_input_num;
                case INPUT_FORMULA: return R.layout.fragment_calculator_input_formula;
                case INPUT_HP: return R.layout.fragment_calculator_input_hp;
                case ROLL_PC:
                default:
                    return R.layout.fragment_calculator_pc;
            }
        }

        /**
         * Only ROLL_PC lacks input, so EQUALS reports a result to the listener in every other
         * mode.
         */
        public Boolean hasInput() {
            return this != ROLL_PC;
        }
    }

    public enum CalcTab {
        DICE, ABILITIES, COMBAT;

        /**
         * Maps each tab to the key whose button selects it, so the constructor can look up tab
         * buttons through CalcKey.resId.
         */
        public CalcKey tabButton() {
            switch (this) {
                case DICE: return CalcKey.OPT_DICE;
                case ABILITIES: return CalcKey.OPT_ABILITIES;
                case COMBAT: return CalcKey.OPT_COMBAT;
                default:
                    return CalcKey.OPT_DICE;
            }
        }

        /**
         * Indexed by ordinal, so the order must stay DICE, ABILITIES, COMBAT to match the
         * constants.
         */
        private static final int[] panelIds = {R.id.dice_options, R.id.ability_options, R.id.pc_options};
        public int panelId() { return panelIds[ordinal()]; }

        public static int count() {
            return values().length;
        }
    }

    public enum CalcKey {
        NUM_0, NUM_1, NUM_2, NUM_3, NUM_4,
        NUM_5, NUM_6, NUM_7, NUM_8, NUM_9,
        D4, D6, D8, D10, D12, D20, DX,
        STR, DEX, CON, INT, WIS, CHA,
        PROF, LVL, HLVL,
        WEAPON, OFF_HAND, SPELL,
        P_OPEN, P_CLOSE, OP_ADD, OP_MINUS, OP_MULT, OP_DIVIDE,
        ROLL, EQUALS, DEL,
        OPT_DICE, OPT_ABILITIES, OPT_COMBAT,
        HEAL, TEMP_HP, DAMAGE;

        /**
         * Indexed by ordinal in resId, so each id must sit at the same position as its constant; a
         * constant added without an id here would bind to the wrong view or index past the end.
         */
        private static final int[] keyIds = {
        R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9,
        R.id.d4, R.id.d6, R.id.d8, R.id.d10, R.id.d12, R.id.d20, R.id.dx,
        R.id.ability_str, R.id.ability_dex, R.id.ability_con, R.id.ability_int, R.id.ability_wis, R.id.ability_cha,
        R.id.combat_prof, R.id.combat_lvl, R.id.combat_hlvl,
        R.id.combat_w, R.id.combat_wo, R.id.combat_spell,
        R.id.p_open, R.id.p_close, R.id.op_add, R.id.op_minus, R.id.op_mult, R.id.op_divide,
        R.id.roll, R.id.equals, R.id.del,
        R.id.opt_dice, R.id.opt_ability, R.id.opt_combat,
        R.id.heal, R.id.temp_hp, R.id.damage
        };

        public int resId() { return keyIds[ordinal()]; }
    };

    /**
     * One slot per tab, indexed by ordinal; a slot stays null when the inflated layout lacks that
     * view, and selectTab skips null slots.
     */
    private ImageButton[] optionButtons = new ImageButton[CalcTab.count()];
    private View[] optionPanels = new View[CalcTab.count()];

    private InputMode inputMode = InputMode.ROLL_PC;
    /**
     * The expression being built; key presses edit it and every roll re-reads its text.
     */
    private DiceExpression calculator = new DiceExpression();
    private TextView inputView, resultView, detailsView;
    private CalcTab selectedTab = CalcTab.DICE;

    private ResultListener resultListener = null;
    /**
     * Target of HP keys and of the values that ability and combat tokens resolve to; the
     * constructor falls back to AppManager.character when none is given.
     */
    private Stats combatant = null;
    /**
     * Counts animation frames rather than time: each 50 ms frame adds 0.05, and frames stop once
     * it reaches 0.3, giving roughly six re-rolls.
     */
    private Float animDelay = 0f;

    /**
     * Becomes true after a token is appended in INPUT_NUM or INPUT_FORMULA mode, and is cleared
     * whenever the panel finishes or is dismissed.
     */
    private boolean hasNumberInput = false;

    /**
     * Rolls the whole expression anew on every frame, so the shown total flickers through random
     * values; the breakdown stays blank until the last frame.
     */
    private void animateRoll() {
        DiceExpression.RollResult result = DiceExpression.rollRange(new DiceExpression.ExpressionInput(calculator.getText(), combatant));
        if (resultView != null) {
            resultView.setText(result.rolled.toString());
        }
        if (detailsView != null) {
            detailsView.setText("");
        }
        // Expressions without dice skip the animation and show their breakdown at once; otherwise
        // the method reposts itself on the current thread's looper until animDelay reaches the
        // limit.
        if (result.hasDice && animDelay < 0.3f) {
            animDelay += 0.05f;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateRoll();
                }
            }, 50);
        } else if (detailsView != null) {
            // The final frame shows the roll breakdown followed by " = ", placed beside the total
            // already in resultView.
            detailsView.setText(result.display + " = ");
        }
    }

    private void handleKey(CalcKey key) {
        if (key == CalcKey.ROLL) {
            rollDice();
            return;
        }
        if (key == CalcKey.EQUALS) {
            DiceExpression.RollResult result =
            DiceExpression.rollRange(new DiceExpression.ExpressionInput(calculator.getText(), combatant));
            // In ROLL_PC mode EQUALS only closes the panel, without reporting.
            if (inputMode.hasInput() && resultListener != null) {
                resultListener.onResult(result, calculator);
            }
            hasNumberInput = false;
            popup.dismiss();
            return;
        } else if (key == CalcKey.HEAL || key == CalcKey.TEMP_HP || key == CalcKey.DAMAGE) {
            // An empty expression leaves the popup open and changes nothing.
            if (calculator.getText().isEmpty()) {
                return;
            }
            DiceExpression.RollResult result =
            DiceExpression.rollRange(new DiceExpression.ExpressionInput(calculator.getText(), combatant));

            if (combatant != null) {
                boolean alive = combatant.hpCurrent > 0;
                // The magnitude is used because the key, not the sign, decides the direction; a
                // roll of -4 still heals, grants or deals 4.
                int hpChange = Math.abs(result.rolled);
                if (key == CalcKey.HEAL) {
                    // If we were dead, we start our hp at zero before applying healing
                    int hp = Math.max(combatant.hpCurrent, 0);
                    combatant.hpCurrent = hp + hpChange;
                } else if (key == CalcKey.TEMP_HP) {
                    combatant.hpTemp += hpChange;
                } else if (key == CalcKey.DAMAGE) {
                    // Damage drains temporary HP first and carries any excess into current HP; for
                    // example hpTemp 3 and 8 damage leave hpTemp at -5, current HP drops from 20
                    // to 15, and hpTemp is then reset to 0 below. Current HP is not floored at
                    // zero.
                    combatant.hpTemp -= hpChange;
                    if (combatant.hpTemp < 0) {
                        combatant.hpCurrent = combatant.hpCurrent + combatant.hpTemp;
                    }
                }
                // Caps current HP at the maximum after any of the three keys, so healing cannot
                // overfill.
                if (combatant.hpCurrent > combatant.getHpMax()) {
                    combatant.hpCurrent = combatant.getHpMax();
                }
                if (combatant.hpTemp < 0) {
                    combatant.hpTemp = 0;
                }
                // Death-save counters change only for player characters and only when the change
                // is non-zero: healing clears both, and damage taken while already at 0 HP or
                // below (checked before the change) adds one failure.
                if (hpChange > 0 && combatant instanceof Character) {
                    Character pc = (Character) combatant;
                    if (key == CalcKey.HEAL) {
                        pc.deathSuccesses = 0;
                        pc.deathFailures = 0;
                    } else if (key == CalcKey.DAMAGE) {
                        if (!alive) {
                            pc.deathFailures = pc.deathFailures + 1;
                        }
                    }
                }
                RatePrompt.incrementCounter("rate_hp");
            }
            // Unlike EQUALS, the HP keys report to the listener whatever the input mode.
            if (resultListener != null) {
                resultListener.onResult(result, calculator);
            }
            hasNumberInput = false;
            popup.dismiss();
            return;
        } else if (key == CalcKey.DEL) {
            calculator.trimTrailing();
        } else if (key == CalcKey.OPT_DICE) {
            selectTab(CalcTab.DICE);
            return;
        } else if (key == CalcKey.OPT_ABILITIES) {
            selectTab(CalcTab.ABILITIES);
            return;
        } else if (key == CalcKey.OPT_COMBAT) {
            selectTab(CalcTab.COMBAT);
            return;
        } else {
            // Dice keys insert a single die such as "1d6", and the ability and combat keys insert
            // the short codes that DiceExpression resolves against the combatant. Every CalcKey is
            // handled either above or in this switch, so the default is reached only by a constant
            // added without a token.
            String addition;
            switch (key) {
                case NUM_0: addition = "0"; break;
                case NUM_1: addition = "1"; break;
                case NUM_2: addition = "2"; break;
                case NUM_3: addition = "3"; break;
                case NUM_4: addition = "4"; break;
                case NUM_5: addition = "5"; break;
                case NUM_6: addition = "6"; break;
                case NUM_7: addition = "7"; break;
                case NUM_8: addition = "8"; break;
                case NUM_9: addition = "9"; break;
                case D4: addition = "1d4"; break;
                case D6: addition = "1d6"; break;
                case D8: addition = "1d8"; break;
                case D10: addition = "1d10"; break;
                case D12: addition = "1d12"; break;
                case D20: addition = "1d20"; break;
                case DX: addition = "1n"; break;
                case STR: addition = "%1"; break;
                case DEX: addition = "%2"; break;
                case CON: addition = "%3"; break;
                case INT: addition = "%4"; break;
                case WIS: addition = "%5"; break;
                case CHA: addition = "%6"; break;
                case PROF: addition = "%8"; break;
                case LVL: addition = "%7"; break;
                case HLVL: addition = "%10"; break;
                case WEAPON: addition = "1w"; break;
                case OFF_HAND: addition = "1o"; break;
                case SPELL: addition = "%0"; break;
                case P_OPEN: addition = "("; break;
                case P_CLOSE: addition = ")"; break;
                case OP_ADD: addition = "+"; break;
                case OP_MINUS: addition = "-"; break;
                case OP_MULT: addition = "*"; break;
                case OP_DIVIDE: addition = "/"; break;
                default:
                    throw new AssertionError();
            }
            if (addition.isEmpty()) {
                return;
            }
            calculator.append(addition);
            // Any other mode resets the flag, so it reflects only the latest append.
            hasNumberInput = (inputMode == InputMode.INPUT_NUM || inputMode == InputMode.INPUT_FORMULA);
        }
        refreshInput();
    }

    /**
     * Only DEL has a long-press action, which clears the whole expression; returning false for
     * other keys leaves the long press unconsumed.
     */
    private boolean handleLongKey(CalcKey key) {
        if (key == CalcKey.DEL) {
            calculator.setText("");
            refreshInput();
            return true;
        }
        return false;
    }

    CalculatorPanel(Context context, String title, InputMode mode, String formula, Stats combatant, ResultListener resultListener) {
        this.context = context;
        inputMode = mode;
        // Each InputMode uses its own layout, so the views and keys below may or may not exist;
        // that is why each lookup is null-checked.
        contentView = LayoutInflater.from(context).inflate(inputMode.layoutRes(), null);
        this.combatant = combatant;
        if (combatant == null) {
            this.combatant = AppManager.character;
        }
        // Pre-fills the expression from the caller, for example an existing formula being edited.
        calculator.setText(formula);
        this.resultListener = resultListener;
        inputView = contentView.findViewById(R.id.input);
        resultView = contentView.findViewById(R.id.result);
        detailsView = contentView.findViewById(R.id.result_details);
        if (inputView != null) inputView.setText("");
        if (resultView != null) resultView.setText("");
        if (detailsView != null) detailsView.setText("");

        // Each key's enum value is stored as the view tag, so one listener shape serves every key.
        // Button and ImageButton need separate branches because ImageButton is not a Button
        // subclass.
        for (CalcKey key : CalcKey.values()) {
            View container = contentView.findViewById(key.resId());
            if (container != null) {
                if (container instanceof Button) {
                    Button button = (Button) container;
                    button.setTag(key);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleKey((CalcKey)view.getTag());
                        }
                    });
                    button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return handleLongKey((CalcKey)view.getTag());
                        }
                    });
                } else if (container instanceof ImageButton) {
                    ImageButton button = (ImageButton) container;
                    button.setTag(key);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleKey((CalcKey)view.getTag());
                        }
                    });
                    button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return handleLongKey((CalcKey)view.getTag());
                        }
                    });
                }
            }
        }
        for (CalcTab tab : CalcTab.values()) {
            optionButtons[tab.ordinal()] = (ImageButton)contentView.findViewById(tab.tabButton().resId());
            optionPanels[tab.ordinal()] = contentView.findViewById(tab.panelId());
        }

        refreshInput();
        // Landscape layouts open on the abilities tab; portrait opens on dice.
        selectTab(AppManager.isLandscape() ? CalcTab.ABILITIES : CalcTab.DICE);
    }

    /**
     * Opens with an empty expression and no listener, so EQUALS and the HP keys produce no
     * callback.
     */
    public static void show(View rootView, String title, InputMode mode, Stats combatant) {
        showWithExpression(rootView, title, mode, "", combatant, null);
    }

    public static void showWithExpression(View rootView, String title, InputMode mode, String expression, Stats combatant,
                                          ResultListener listener) {
        Context context = rootView.getContext();
        CalculatorPanel panel = new CalculatorPanel(context, title, mode, expression, combatant, listener);
        panel.showAt(rootView);
    }

    /**
     * Resetting animDelay makes every ROLL press run the full animation. The sound plays only when
     * DiceExpression.hasVariable reports true for the text.
     */
    private void rollDice() {
        animDelay = 0f;
        if (DiceExpression.hasVariable(calculator.getText())) {
            AppManager.playRollSound();
        }
        animateRoll();
    }
    private void refreshInput() {
        if (inputView != null) {
            // The expression is rendered for the combatant, and an empty one is shown as "0".
            String expression = calculator.displayFor(combatant);
            if (expression.isEmpty()) {
                expression = "0";
            }
            inputView.setText(expression);
        }
    }

    private void selectTab(CalcTab tab) {
        selectedTab = tab;
        for (CalcTab showTab : CalcTab.values()) {
            boolean wantSelect = (selectedTab == showTab);
            int i = showTab.ordinal();
            if (optionButtons[i] != null) {
                // Selected tab buttons take the theme's calcDice color at full opacity and the
                // others take calcFunc at half opacity; 0 is the fallback color. The TypedArray is
                // obtained and recycled once per button.
                TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.calcDice, R.attr.calcFunc});
                optionButtons[i].setBackgroundColor(wantSelect ? ta.getColor(0, 0x0) : ta.getColor(1, 0x0));
                optionButtons[i].setAlpha(wantSelect ? 1.0f : 0.5f);
                ta.recycle();
            }
            if (optionPanels[i] != null) {
                optionPanels[i].setVisibility(wantSelect ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shows the popup window anchored to the given view
     * @param parent The view the popup will be anchored to
     */
    public void showAt(View parent) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A 16 dp margin on each side; for example density 2 and a 600 px wide screen give a 32 px
        // margin and a 536 px limit, so min(680, 536) makes the popup 536 px wide.
        int margin = (int)(16 * dm.density);

        // Portrait: fixed width limited by the screen; otherwise wrap content
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            int maxAllowedWidth = dm.widthPixels - (margin*2);
            width = (int)Math.min(340 * dm.density, maxAllowedWidth);
        }

        showCentered(parent, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Dismissing by any route clears hasNumberInput; the listener returns true.
        if (popup != null) {
            popup.setOnDismissListener(new DismissablePopupWindow.OnDismissListener() {
                @Override
                public boolean onDismiss() {
                    if (hasNumberInput) {
                        hasNumberInput = false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Receives the rolled result together with the panel's own DiceExpression, so the listener can
     * read the entered text.
     */
    public interface ResultListener {
        public void onResult(DiceExpression.RollResult results, DiceExpression origValue);
    }
}

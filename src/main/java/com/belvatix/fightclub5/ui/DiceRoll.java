/*
 * Popup that rolls a dice formula and shows the total, a breakdown and extra details. Callers set
 * the public fields and then call show(). show() fills in the title and formula, wires the type
 * and roll buttons, starts the first roll and places the popup below the anchor view. Each roll
 * runs through refreshResult, which re-rolls on a short timer for a tumbling effect before
 * settling on the final value and its details. In action modes the type button cycles through
 * attack, damage and crit, taking formula from the three stored action formulas.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.PopupBase;
import com.belvatix.fightclub5.common.RatePrompt;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

public class DiceRoll extends PopupBase {
    /**
     * Action modes come from CompendiumRollAdapter.startRoll and let the type button switch
     * formulas. ATTACK and ACTION_ATTACK turn on crit and miss detection; DAMAGE and ACTION_DAMAGE
     * show half and maximum. DEFAULT and DETAILED match none of the three helpers.
     */
    public enum RollMode {
        DEFAULT,
        ATTACK,
        DAMAGE,
        ACTION_ATTACK,
        ACTION_DAMAGE,
        DETAILED;

        public boolean isAction() {
            return this == ACTION_DAMAGE || this == ACTION_ATTACK;
        }

        public boolean isAttack() {
            return this == ATTACK || this ==ACTION_ATTACK;
        }

        public boolean isDamage() {
            return this == DAMAGE || this == ACTION_DAMAGE;
        }
    }

    public enum AdvantageState {
        NORMAL,
        ADVANTAGE,
        DISADVANTAGE;

        /**
         * A modified state makes refreshResult roll the formula twice and keep the higher or the
         * lower total.
         */
        public boolean isModified() {
            return this == ADVANTAGE || this == DISADVANTAGE;
        }
    }

    public enum ActionType {
        ATTACK,
        DAMAGE,
        CRIT;

        /**
         * Indexed by ordinal, so the order must match the constants above.
         */
        final static String [] labels = new String[] { "Attack", "Damage", "Crit" };

        public String label() {
            return labels[ordinal()];
        }

        /**
         * Cycles ATTACK, DAMAGE, CRIT, then back to ATTACK; the type button uses it.
         */
        public ActionType next() {
            switch (this) {
                case ATTACK:
                    return DAMAGE;
                case DAMAGE:
                    return CRIT;
                default:
                    return ATTACK;
            }
        }
    }

    public String rollTitle = "";
    public RollMode rollMode = RollMode.DEFAULT;
    public AdvantageState advantageState = AdvantageState.NORMAL;
    public ActionType actionType = ActionType.ATTACK;
    public Character character = null;
    /**
     * The formula actually rolled and shown; in action modes refreshType overwrites it with one of
     * the three action formulas below.
     */
    public String formula = "";
    public String attackFormula = "";
    public String damageFormula = "";
    public String critFormula = "";
    /**
     * ANY suppresses the damage-type suffix on damage and crit formulas.
     */
    public Attack.DamageType damageType = Attack.DamageType.ANY;

    /**
     * Animation counter for refreshResult; restartRoll resets it to zero at the start of each
     * roll.
     */
    private Float progress = 0.0f;
    private TextView titleView;
    private TextView formulaView;
    private TextView resultValueView;
    private TextView resultDetailsView;
    private ImageView titleIconView;
    private View leftDetailView;
    private TextView leftDetailLabelView;
    private TextView leftDetailValueView;

    private View rightDetailView;
    private TextView rightDetailLabelView;
    private TextView rightDetailValueView;

    /**
     * Package-private, so code outside the package goes through the static show helpers. Inflates
     * the roller layout and caches its views. Fields may be set before show(), but the views are
     * only filled in there.
     */
    DiceRoll(Context context) {
        super();

        this.context = context;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.fragment_roller, null);
        titleView = contentView.findViewById(R.id.title);
        formulaView = contentView.findViewById(R.id.formula);
        resultValueView = contentView.findViewById(R.id.result_value);
        resultDetailsView = contentView.findViewById(R.id.result_details);
        titleIconView = contentView.findViewById(R.id.title_icon);
        leftDetailView = contentView.findViewById(R.id.left_detail);
        leftDetailLabelView = contentView.findViewById(R.id.left_detail_label);
        leftDetailValueView = contentView.findViewById(R.id.left_detail_value);
        rightDetailView = contentView.findViewById(R.id.right_detail);
        rightDetailLabelView = contentView.findViewById(R.id.right_detail_label);
        rightDetailValueView = contentView.findViewById(R.id.right_detail_value);
    }

    private void refreshResult() {
        DiceExpression.RollResult resultRange = null;
        DiceExpression.RollResult leftRollRange = null;
        DiceExpression.RollResult rightRollRange = null;
        DiceExpression.RollResult lowerRollRange = null;
        DiceExpression.RollResult higherRollRange = null;

        // With advantage or disadvantage, two independent rolls are made and ordered; on a tie the
        // left roll counts as the lower one.
        if (advantageState.isModified()) {
            resultRange = null;
            leftRollRange = DiceExpression.rollRange(new DiceExpression.ExpressionInput(formula, character));
            rightRollRange = DiceExpression.rollRange(new DiceExpression.ExpressionInput(formula, character));
            if (leftRollRange.rolled > rightRollRange.rolled) {
                lowerRollRange = rightRollRange;
                higherRollRange = leftRollRange;
            } else {
                lowerRollRange = leftRollRange;
                higherRollRange = rightRollRange;
            }
            if (advantageState == AdvantageState.ADVANTAGE) {
                resultRange = higherRollRange;
            } else if (advantageState == AdvantageState.DISADVANTAGE) {
                resultRange = lowerRollRange;
            }
        } else {
            resultRange = DiceExpression.rollRange(new DiceExpression.ExpressionInput(formula, character));
        }

        // Every pass writes its new total at once, so the intermediate rolls flicker through the
        // value view.
        resultValueView.setText(Integer.toString(resultRange.rolled));
        resultDetailsView.setText("");
        // Re-roll a few times in quick succession to animate the result
        if (resultRange.hasDice && progress < 0.3f) {
            // Each pass adds 0.05 and waits 50 ms, so about six re-rolls run before the final
            // pass. A formula without dice skips straight to the final display.
            progress += 0.05f;
            leftDetailView.setVisibility(View.GONE);
            rightDetailView.setVisibility(View.GONE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshResult();
                }
            }, 50);
        } else {
            resultDetailsView.setText(resultRange.display);
            // Damage modes take precedence over the advantage details. HALF uses integer division,
            // so a total of 7 shows 3.
            if (rollMode.isDamage()) {
                leftDetailView.setVisibility(View.VISIBLE);
                rightDetailView.setVisibility(View.VISIBLE);
                leftDetailLabelView.setText("HALF");
                leftDetailValueView.setText(Integer.toString(resultRange.rolled / 2));
                rightDetailLabelView.setText("MAX");
                rightDetailValueView.setText(Integer.toString(resultRange.maximum));
            }
            else if (advantageState.isModified()) {
                leftDetailView.setVisibility(View.VISIBLE);
                rightDetailView.setVisibility(View.VISIBLE);
                leftDetailLabelView.setText("LOW");
                leftDetailValueView.setText(Integer.toString(lowerRollRange.rolled));
                rightDetailLabelView.setText("HIGH");
                rightDetailValueView.setText(Integer.toString(higherRollRange.rolled));
                // The breakdown lists the left and right rolls joined by "vs", replacing the
                // single display set just above.
                resultDetailsView.setText(leftRollRange.display + " vs " + rightRollRange.display);
            }
            if (rollMode.isAttack()) {
                // Treats maximum as the total when the d20 shows 20. For 1d20+5 the maximum is 25,
                // so a crit needs 25, and the miss check below is 25 - 20 + 1 = 6. This holds only
                // when the d20 is the formula's one die.
                int d20 = resultRange.maximum;
                if (resultRange.rolled >= d20) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.positive);
                    resultValueView.startAnimation(animation);
                    resultDetailsView.setText("CRITICAL HIT!");
                } else if (resultRange.rolled == (resultRange.maximum - 20) + 1) {
                    // Lowest possible total, i.e. the d20 came up 1
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.negative);
                    resultValueView.startAnimation(animation);
                    resultDetailsView.setText("AUTOMATIC MISS");
                }
            }
        }
    }

    private void restartRoll() {
        // Resetting progress restarts the tumbling animation for a new roll. The roll sound plays
        // only when DiceExpression.hasVariable reports true for the formula.
        progress = 0.0f;
        if (DiceExpression.hasVariable(formula)) {
            AppManager.playRollSound();
        }
        refreshResult();
    }

    /**
     * Plain roll of any formula at normal advantage, using the app context and the current
     * character.
     */
    public static void showRoll(View view, String title, String formula) {
        DiceRoll diceRoll = new DiceRoll(AppManager.getContext());
        diceRoll.rollTitle = title;
        diceRoll.formula = formula;
        diceRoll.character = AppManager.character;
        diceRoll.advantageState = AdvantageState.NORMAL;
        diceRoll.show(view);
    }

    public static void showCheck(View view, String title, Integer modifier) {
        showCheckWithMode(view, title, modifier, AdvantageState.NORMAL);
    }

    /**
     * Builds the check formula as 1d20 plus the signed modifier; the advantage state stays fixed
     * for this popup.
     */
    public static void showCheckWithMode(View view, String title, Integer modifier, AdvantageState advantageState) {
        DiceRoll diceRoll = new DiceRoll(AppManager.getContext());
        diceRoll.rollTitle = title;
        diceRoll.formula = "1d20" + UiUtils.signedString(modifier);
        diceRoll.character = AppManager.character;
        diceRoll.advantageState = advantageState;
        diceRoll.show(view);
    }

    /**
     * Like showCheckWithMode but in ATTACK mode, so the crit and automatic-miss messages can
     * appear.
     */
    public static void showAttackRoll(View view, String title, Integer modifier, AdvantageState advantageState) {
        DiceRoll diceRoll = new DiceRoll(AppManager.getContext());
        diceRoll.rollMode = RollMode.ATTACK;
        diceRoll.rollTitle = title;
        diceRoll.formula = "1d20" + UiUtils.signedString(modifier);
        diceRoll.character = AppManager.character;
        diceRoll.advantageState = advantageState;
        diceRoll.show(view);
    }

    /**
     * Does nothing outside action modes. Sets rollMode and formula for the current actionType.
     * CRIT uses ACTION_DAMAGE, so it gets the half and max details, not crit detection.
     */
    private void refreshType() {
        if (rollMode.isAction()) {
            switch (actionType) {
                case ATTACK:
                    rollMode = RollMode.ACTION_ATTACK;
                    formula = attackFormula;
                    break;
                case DAMAGE:
                    rollMode = RollMode.ACTION_DAMAGE;
                    formula = damageFormula;
                    break;
                case CRIT:
                    rollMode = RollMode.ACTION_DAMAGE;
                    formula = critFormula;
                    break;
            }
            titleIconView.setVisibility(View.VISIBLE);
            // The advantage arrow shows only on the attack step; damage has no icon, and crit has
            // its own.
            if (actionType == ActionType.ATTACK && advantageState == AdvantageState.ADVANTAGE) {
                titleIconView.setImageResource(R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp);
            } else if (actionType == ActionType.ATTACK && advantageState == AdvantageState.DISADVANTAGE) {
                titleIconView.setImageResource(R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp);
            } else if (actionType == ActionType.CRIT) {
                titleIconView.setImageResource(R.drawable.ic_crit);
            } else {
                titleIconView.setVisibility(View.INVISIBLE);
            }
            titleView.setText(rollTitle + " " + actionType.label());
            // Symbols in the formula are replaced for display using the character; the damage type
            // name is appended in lower case only on damage and crit steps.
            StringBuilder resolvedFormula = new StringBuilder(DiceExpression.replaceSymbols(formula, character));
            if (damageType != Attack.DamageType.ANY && (actionType == ActionType.DAMAGE || actionType == ActionType.CRIT)) {
                resolvedFormula.append(" " + damageType.displayName().toLowerCase());
            }
            formulaView.setText(resolvedFormula);
        }
    }

    public void show(View view) {
        // Action modes must run refreshType before restartRoll below, because formula stays empty
        // until refreshType copies the action formula in.
        if (rollMode.isAction()) {
            refreshType();
        } else {
            if (actionType == ActionType.ATTACK && advantageState == AdvantageState.ADVANTAGE) {
                titleIconView.setImageResource(R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp);
            } else if (actionType == ActionType.ATTACK && advantageState == AdvantageState.DISADVANTAGE) {
                titleIconView.setImageResource(R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp);
            } else if (actionType == ActionType.CRIT) {
                titleIconView.setImageResource(R.drawable.ic_crit);
            } else {
                titleIconView.setVisibility(View.INVISIBLE);
            }
            titleView.setText(rollTitle);

            formulaView.setText(DiceExpression.replaceSymbols(formula, character));
        }
        // The type button exists only for action rolls. Pressing it switches the formula and
        // labels but does not re-roll, so the shown result stays until Roll is pressed.
        ImageButton typeButton = contentView.findViewById(R.id.type);
        typeButton.setVisibility(rollMode.isAction() ? View.VISIBLE : View.GONE);
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionType = actionType.next();
                refreshType();
            }
        });

        // Details stay hidden until the final pass of refreshResult decides whether to show them.
        leftDetailView.setVisibility(View.GONE);
        rightDetailView.setVisibility(View.GONE);

        Button rollButton = contentView.findViewById(R.id.button_roll);
        rollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartRoll();
            }
        });

        restartRoll();

        // Counters feed RatePrompt: every show call counts as a roll, and attack-mode rolls and
        // non-normal advantage rolls are also counted separately.
        if (rollMode.isAttack()) {
            RatePrompt.incrementCounter("rate_attacked");
        }
        if (advantageState != AdvantageState.NORMAL) {
            RatePrompt.incrementCounter("rate_roll_advantage");
        }
        RatePrompt.incrementCounter("rate_rolls");

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        // 16 dp of padding, and a width of at most 340 dp that still leaves the padding on both
        // sides. At density 2.0 on a 720 px wide screen this is min(680, 656) = 656 px.
        int padding = (int)(16.0f * density);
        int maxWidth = (int)Math.min(340.0f * density, metrics.widthPixels - padding * 2);

        showAt(view, maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT, padding, Placement.BELOW);
    }
}

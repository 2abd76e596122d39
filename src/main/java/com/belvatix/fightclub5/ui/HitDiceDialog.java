/*
 * Shows a popup for spending one hit die of a chosen size. show builds a formula of one die plus
 * the Constitution modifier and wires the buttons. The roll button calls rollHitDice, which resets
 * state and starts a chain of delayed roll calls that flicker values before settling on one. The
 * apply button adds the settled lastRoll to current hp, removes one matching hit die from the
 * classes, then refreshes and saves. The dialog reads AppManager.character in show and the
 * listeners are only attached there, so show must run before either button works.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.PopupBase;
import com.belvatix.fightclub5.dice.DiceExpression;

public class HitDiceDialog extends PopupBase {
    private TextView titleView;
    private TextView detailView;
    private Button rollButton;
    private TextView rollValueView;
    private TextView rollResultView;
    private Button applyButton;

    private Character character = null;
    private CharacterClass.HitDie hitDie = CharacterClass.HitDie.D6;
    private String rollFormula = "1d6";
    /**
     * Counts animation passes for the current roll, not a probability: each pass adds 0.05 and the
     * chain of re-rolls stops once it reaches 0.3.
     */
    private Float rerollChance = 0.0f;
    /**
     * Total of the last settled roll; rollHitDice resets it to 0 and it is only set again once the
     * animation settles.
     */
    private Integer lastRoll = 0;

    /**
     * Only inflates the layout and finds the views; listeners and texts are set later in show,
     * because they depend on the character and die size.
     */
    HitDiceDialog(Context context) {
        super();

        this.context = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        contentView = layoutInflater.inflate(R.layout.fragment_hd, null);

        titleView = contentView.findViewById(R.id.title);
        detailView = contentView.findViewById(R.id.detail);
        rollValueView = contentView.findViewById(R.id.roll_value);
        rollResultView = contentView.findViewById(R.id.roll_result);
        rollButton = contentView.findViewById(R.id.button_roll);
        applyButton = contentView.findViewById(R.id.button_apply);
    }

    /**
     * Rolls the formula once, then either schedules another pass 50 ms later or settles. A formula
     * without dice settles on the first pass, while a dice formula shows around six changing
     * values before the last one becomes lastRoll.
     */
    private void roll() {
        Character character = AppManager.character;

        DiceExpression.ExpressionInput input =
                new DiceExpression.ExpressionInput(rollFormula, character);
        DiceExpression.RollResult result = DiceExpression.rollRange(input);
        
        rollValueView.setText(Integer.toString(result.rolled));
        rollValueView.setVisibility(View.VISIBLE);

        // Re-roll a few times with short delays before settling on a result
        if(result.hasDice && rerollChance < 0.3f) {
            rerollChance += 0.05f;

            // The result text is hidden and apply is disabled until the roll settles, so an
            // intermediate value can't be applied.
            rollResultView.setVisibility(View.INVISIBLE);
            applyButton.setAlpha(0.5f);
            applyButton.setClickable(false);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                   roll();
                }
            }, 50);
        }
        else {
            // Only the settled value is kept, and apply is enabled only here.
            lastRoll = result.rolled;
            rollResultView.setVisibility(View.VISIBLE);
            rollResultView.setText(result.display);
            applyButton.setAlpha(1.0f);
            applyButton.setClickable(true);
        }
    }

    /**
     * Sums the remaining dice of the selected size over all classes, so a multiclass character
     * with two d8 classes that have 2 and 3 left reports 5.
     */
    private Integer countAvailableHitDice() {
        Integer count = 0;
        for(CharacterClass charClass : character.classes) {
            if(charClass.hitDie == hitDie)
                count += charClass.currentHitDice;
        }

        return count;
    }

    /**
     * Refreshes the count text and disables rolling when no die of this size is left; apply calls
     * it, so spending the last die locks the roll button.
     */
    private void updateButtons() {
        Integer hitDiceCount = countAvailableHitDice();
        detailView.setText(hitDiceCount.toString() + hitDie.dieName() + " available");

        if(hitDiceCount > 0) {
            rollButton.setAlpha(1.0f);
            rollButton.setClickable(true);
        }
        else {
            rollButton.setAlpha(0.5f);
            rollButton.setClickable(false);
        }
    }

    /**
     * Starts a fresh roll: clearing the pass counter lets the animation run again, and zeroing
     * lastRoll drops the previous result.
     */
    private void rollHitDice() {
        rerollChance = 0f;
        lastRoll = 0;

        // The sound plays only when DiceExpression.hasVariable reports true for the formula.
        if(DiceExpression.hasVariable(rollFormula))
            AppManager.playRollSound();

        roll();
    }

    public void show(View anchor, CharacterClass.HitDie hitDie) {
        this.character = AppManager.character;
        this.hitDie = hitDie;
        // Example: if dieName returns d8 and the Constitution modifier is 2, the formula is 1d8+2;
        // the modifier is read here, so a later change only takes effect on the next show.
        this.rollFormula = "1" + hitDie.dieName() + "+" +
                character.getModifier(Stats.Ability.CONSTITUTION);

        titleView.setText("Spend " + hitDie.dieName() + " HD");
        rollValueView.setVisibility(View.INVISIBLE);
        rollResultView.setVisibility(View.INVISIBLE);

        rollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rollHitDice();
            }
        });

        applyButton.setAlpha(0.5f);
        applyButton.setClickable(false);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alpha at or below 0.5 marks the disabled state, which blocks applying while a
                // roll animates and a second apply of the same roll after the reset below.
                if(view.getAlpha() <= 0.5f) return;

                // Negative hp counts as 0 and a negative roll adds nothing; e.g. hp 18 and roll 5
                // with max 20 gives 23, which is clamped to 20.
                character.hpCurrent = Math.max(character.hpCurrent, 0) + Math.max(lastRoll, 0);
                if(character.hpCurrent > character.getHpMax())
                    character.hpCurrent = character.getHpMax();

                // Exhaustion level 6 is reduced on regaining hp
                if(character.exhaustion == 6)
                    character.decrementExhaustion();

                // Decrement hit die count
                for(CharacterClass charClass : character.classes) {
                    // Only one die is spent, taken from the first class of this size that still
                    // has one left.
                    if(charClass.hitDie == hitDie && charClass.currentHitDice > 0) {
                        charClass.currentHitDice--;
                        break;
                    }
                }

                // Regaining hp clears both death save tallies.
                character.deathSuccesses = character.deathFailures = 0;

                // Update dialog
                applyButton.setAlpha(0.5f);
                applyButton.setClickable(false);
                // Recounting after the decrement updates the available text and disables rolling
                // if none are left.
                updateButtons();

                // Trigger refresh
                MainActivity.getInstance().refreshView();
                // Persists the hp, exhaustion, death save and hit die changes made above.
                AppManager.saveCharacterChanges();
            }
        });

        updateButtons();

        Resources rs = context.getResources();
        DisplayMetrics displayMetrics = rs.getDisplayMetrics();
        float dp = displayMetrics.density;
        // Example at density 2 on a 600 px wide screen: padding is 32 px, the area is 536 px, and
        // min(680, 536) gives a 536 px popup; wider screens cap it at 340 dp.
        int windowPadding = (int)(dp * 16f);
        int popupAreaWidth = displayMetrics.widthPixels - windowPadding * 2;
        int popupWidth = (int) Math.min(dp * 340f, popupAreaWidth);
        int popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        showAt(anchor, popupWidth, popupHeight, windowPadding, Placement.BELOW);
    }
}

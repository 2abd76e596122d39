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
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.common.PopupBase;
import com.belvatix.fightclub5.dice.DiceExpression;

/**
 * Popup that is launched when taking a death saving throw
 */
public class HealthPopup extends PopupBase {
    // Fields in the dialog
    private TextView rollValueText;
    private TextView rollResultText;
    private RadioButton successOne;
    private RadioButton successTwo;
    private RadioButton successThree;
    private RadioButton failOne;
    private RadioButton failTwo;
    private RadioButton failThree;
    private Button rollButton;
    private Button applyButton;

    // Items controlled by the dialog
    private String rollFormula = "1d20";
    /**
     * retryBias counts how far the current roll has spun. Each spin adds 0.05 until it reaches
     * 0.3.
     */
    private Float retryBias = 0.0f;
    /**
     * lastRoll starts at 10, but Apply stays disabled until a roll has finished, so the starting
     * value is never applied.
     */
    private Integer lastRoll = 10;

    /**
     * Creates a death saving throw dialog
     *
     * @param context Context to use for the dialog
     */
    HealthPopup(Context context) {
        // Construct using the base class
        this.context = context;

        // Load all controls used by this dialog
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_death, null);
        rollValueText = contentView.findViewById(R.id.roll_value);
        rollResultText = contentView.findViewById(R.id.roll_result);
        successOne = contentView.findViewById(R.id.success_1);
        successTwo = contentView.findViewById(R.id.success_2);
        successThree = contentView.findViewById(R.id.success_3);
        failOne = contentView.findViewById(R.id.fail_1);
        failTwo = contentView.findViewById(R.id.fail_2);
        failThree = contentView.findViewById(R.id.fail_3);
        rollButton = contentView.findViewById(R.id.button_roll);
        applyButton = contentView.findViewById(R.id.button_apply);
    }

    /**
     * Perform the death saving throw roll. If it has a die it will roll multiple times
     */
    private void performRoll() {
        // Roll the die
        Character character = AppManager.character;
        // Only the last roll of a spin sequence is stored in lastRoll. The intermediate rolls only
        // change the displayed number.
        DiceExpression.RollResult rollResult = DiceExpression.rollRange(
                new DiceExpression.ExpressionInput(rollFormula, character));
        rollValueText.setText(Integer.toString(rollResult.rolled));
        rollValueText.setVisibility(View.VISIBLE);

        // Spin the numbers if has a die up to 30%
        if (rollResult.hasDice && (retryBias < 0.3f)) {
            // Increase the bias for next time
            retryBias += 0.05f;

            // Make a slight pause before next roll
            rollResultText.setVisibility(View.INVISIBLE);
            // Apply is disabled while the numbers spin, so an intermediate roll cannot be applied.
            applyButton.setAlpha(0.5f);
            applyButton.setClickable(false);
            // The roll repeats every 50 ms until the bias reaches 0.3, which gives about six
            // visible spins before the result counts. A formula without dice settles on the first
            // roll.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    performRoll();
                }
            }, 50);
        } else {
            // Update the result
            lastRoll = rollResult.rolled;
            rollResultText.setVisibility(View.VISIBLE);

            // Provide descriptive text based on result
            if (lastRoll >= 20) {
                // The thresholds are: 20 or more is a critical success, 1 or less a critical
                // failure, 10 to 19 a success, and 2 to 9 a failure. The apply handler uses the
                // same limits.
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.positive);
                rollValueText.startAnimation(shake);
                rollResultText.setText("CRITICAL SUCCESS!");
            } else if (lastRoll <= 1) {
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.negative);
                rollValueText.startAnimation(shake);
                rollResultText.setText("CRITICAL FAIL");
            } else
                rollResultText.setText((lastRoll >= 10) ? "SUCCESS" : "FAILURE");
            applyButton.setAlpha(1.0f);
            applyButton.setClickable(true);
        }
    }

    /**
     * Update the failure count
     * @param count Count to update
     */
    private void setFailCount(int count) {
        AppManager.character.deathFailures = count;
        refreshChecks();
    }

    /**
     * Update the success count
     * @param count Count to update
     */
    private void setSuccessCount(int count) {
        AppManager.character.deathSuccesses = count;
        refreshChecks();
    }

    /**
     * Refreshes the display of failure / success
     */
    private void refreshChecks() {
        Character character = AppManager.character;
        successOne.setChecked(character.deathSuccesses >= 1);
        successTwo.setChecked(character.deathSuccesses >= 2);
        successThree.setChecked(character.deathSuccesses >= 3);
        failOne.setChecked(character.deathFailures >= 1);
        failTwo.setChecked(character.deathFailures >= 2);
        failThree.setChecked(character.deathFailures >= 3);
    }

    /**
     * Clears the current roll
     */
    private void resetRoll() {
        // Every roll restarts from 1d20 with zero bias, so each press of the roll button gets a
        // full spin sequence.
        rollFormula = "1d20";
        retryBias = 0.0f;
        // The sound plays only when hasVariable reports a variable in the formula.
        if (DiceExpression.hasVariable(rollFormula))
            AppManager.playRollSound();
        performRoll();
    }

    /**
     * Shows the dialog
     * @param anchor Anchor for the dialog
     */
    public void showDialog(View anchor) {
        // Initial roll
        final Character character = AppManager.character;
        rollValueText.setVisibility(View.INVISIBLE);
        rollResultText.setVisibility(View.VISIBLE);
        rollResultText.setText("ROLL SAVING THROW");
        successOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first box toggles: tapping it at exactly one success clears to zero. The
                // second and third boxes set an exact count.
                setSuccessCount((character.deathSuccesses == 1) ? 0 : 1);
            }
        });
        successTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSuccessCount(2);
            }
        });
        successThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSuccessCount(3);
            }
        });
        failOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the success boxes: tapping at exactly one failure clears to zero.
                setFailCount((character.deathFailures == 1) ? 0 : 1);
        }
        });
        failTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFailCount(2);
            }
        });
        failThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFailCount(3);
            }
        });
        rollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetRoll();
            }
        });
        // A success or an ordinary failure adds one to its counter, capped at 3. A roll of 1 or
        // less adds two failures.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A roll of 20 or more -- Make sure we're stable and conscious
                if (lastRoll >= 20) {
                    // On a roll of 20 or more the character is set stable with 1 hit point. Both
                    // counters are then cleared below and the popup closes.
                    character.deathSuccesses = 3;
                    character.hpCurrent = 1;

                // Otherwise update successes/failures
                } else if (lastRoll >= 10)
                    character.deathSuccesses = Math.min(++character.deathSuccesses, 3);
                else if (lastRoll > 1)
                    character.deathFailures = Math.min(++character.deathFailures, 3);
                else
                    character.deathFailures = Math.min(character.deathFailures + 2, 3);

                // If made an exceptional success, reset failures / successes after applying HP
                if (lastRoll >= 20) {
                    character.deathSuccesses = 0;
                    character.deathFailures = 0;
                    popup.dismiss();
                }
                else {
                    // Disable button until another roll is made
                    applyButton.setAlpha(0.5f);
                    // Apply is disabled again after use, so one roll can be applied only once.
                    applyButton.setClickable(false);

                    // Refresh the display of successes & failures
                    refreshChecks();
                }

                // Make sure the UI updates
                MainActivity.getInstance().refreshView();
                AppManager.saveCharacterChanges();
            }
        });
        // Apply starts disabled and is enabled only when a roll finishes. This follows
        // setOnClickListener, which would make the button clickable again.
        applyButton.setAlpha(0.5f);
        applyButton.setClickable(false);
        refreshChecks();

        // Determine the number of pixels between dp values;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float pixels = metrics.density;
        int padding = (int)(16 * pixels);     // 16dp horizontal margin

        // Limit the dialog width to 340dp and to the screen width less the margins
        int maxWidth = (int)(340 * pixels);
        // This uses the same sizing as HelpPopup. At density 3.0 the dialog is capped at 1020 px
        // and keeps 48 px from each screen edge.
        int width = Math.min(maxWidth, metrics.widthPixels - padding * 2);

        // Show the dialog below the anchor
        showAt(anchor, width, ViewGroup.LayoutParams.WRAP_CONTENT, padding, PopupBase.Placement.BELOW);
    }
}

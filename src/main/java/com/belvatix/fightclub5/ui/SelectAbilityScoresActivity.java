/*
 * Edits the current character's six ability scores. Each score has a field with + and - buttons
 * that write straight into AppManager.character. After each change the point-buy counter
 * recomputes from every field. A roll button animates a list of six 4d6-drop-lowest results,
 * sorted high to low, into a separate box; those rolls are only shown and never assigned to a
 * score. saveData copies every field's text into the character and, when confirming, clears
 * needsAbilityScores. With no current character, both view hooks cancel and finish.
 */
package com.belvatix.fightclub5.ui;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectAbilityScoresActivity extends BaseEditActivity {
    /**
     * Indexed by Stats.Ability.ordinal(), the same index used for character.abilityScores, so
     * field i always edits score i.
     */
    private EditBoxText scoreInputs[] = new EditBoxText[Stats.Ability.countNamed()];
    private EditBoxSelect pointsBox;
    private EditBoxSelect scoresBox;
    private ImageView rollButton;
    /**
     * The roll animation's progress, reset to 0 on each click and raised by 0.05 per pass until it
     * reaches 0.3.
     */
    private Float rollProgress = 0f;



    /**
     * Each pass rerolls all six scores and overwrites the box, so the list flickers for a few
     * passes 50 ms apart. The last pass's numbers are the ones left showing.
     */
    private void rollScores(){
        final ArrayList<Integer> scores = new ArrayList<Integer>();

        scores.add(rollAbilityScore());
        scores.add(rollAbilityScore());
        scores.add(rollAbilityScore());
        scores.add(rollAbilityScore());
        scores.add(rollAbilityScore());
        scores.add(rollAbilityScore());

        Collections.sort(scores, new Comparator<Integer>() {
            @Override
            public int compare(Integer integer, Integer t1) {
                // Comparing t1 to integer reverses natural order, so the list sorts descending;
                // for example 9, 15, 12 becomes "15, 12, 9".
                return t1.compareTo(integer);
            }
        });

        StringBuilder sb = new StringBuilder();
        for(Integer score : scores){
            if(sb.length()>0)
                sb.append(", ");
            sb.append(score.toString());
        }

        scoresBox.setText(sb.toString());

        if(rollProgress<0.3f) {
            rollProgress += 0.05f;
            // The Handler is bound to the looper of the calling thread, so the next pass runs back
            // on the UI thread where the box can be updated.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    rollScores();
                }
            },50);
        }
    }

    private void refreshScoreField(int index){
        Stats stats = AppManager.character;
        // Shows the value held in the model, so a clamped value (for example 20 after a + at 20)
        // replaces whatever was typed.
        scoreInputs[index].text.setText(stats.abilityScores[index].toString());
    }

    private void refreshPointsField(){
        Integer remaining = getRemainingPoints();
        pointsBox.setText(remaining!=989 ? remaining.toString() : "Invalid");
    }

    //Rolls 4d6 and drops the lowest die
    private Integer rollAbilityScore(){
        // lowest starts at 20, above any d6 face, so the first roll always replaces it. For
        // example, rolls 3, 5, 1, 6 sum to 15, and dropping the 1 gives 14. Results range from 3
        // to 18.
        int rolls[] = new int[4];
        int lowest = 20;
        DiceExpression.ExpressionInput expr = new DiceExpression.ExpressionInput("1d6");
        for(int i=0;i<rolls.length;i++){
            rolls[i] = DiceExpression.rollRange(expr).rolled;
            if(lowest>rolls[i])
                lowest = rolls[i];
        }
        return rolls[0]+rolls[1]+rolls[2]+rolls[3]-lowest;
    }

    @Override
    protected String getDefaultTitle(){
        return "Determine Ability Scores";
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.activity_select_ability_scores;
    }

    @Override
    protected void initViews() {
        Character character = AppManager.character;
        if(character!=null){
            // Each field is bound to the slot of its ability, so the fixed layout ids line up with
            // the model's index order.
            scoreInputs[Stats.Ability.STRENGTH.ordinal()] = findViewById(R.id.input_str);
            scoreInputs[Stats.Ability.DEXTERITY.ordinal()] = findViewById(R.id.input_dex);
            scoreInputs[Stats.Ability.CONSTITUTION.ordinal()] = findViewById(R.id.input_con);
            scoreInputs[Stats.Ability.INTELLIGENCE.ordinal()] = findViewById(R.id.input_int);
            scoreInputs[Stats.Ability.WISDOM.ordinal()] = findViewById(R.id.input_wis);
            scoreInputs[Stats.Ability.CHARISMA.ordinal()] = findViewById(R.id.input_cha);

            for (Stats.Ability ability : Stats.Ability.all()) {
                int j = ability.ordinal();
                scoreInputs[j].text.setText(character.abilityScores[j].toString());
                // The ability is stored as a tag on the text and both buttons so the listeners in
                // updateViews can find their score from the clicked view alone.
                scoreInputs[j].text.setTag(ability);
                scoreInputs[j].iconButton.setTag(ability);
                scoreInputs[j].leftIconButton.setTag(ability);

                StringBuilder sb = new StringBuilder();
                // The label shows the ability name, then a parenthesised note when there is
                // anything to add: the signed bonus if nonzero, "Proficient" if the character is
                // proficient in that save, or both joined by a comma.
                int value = character.getAbilityScoreBonus(ability);
                if(value!=0)
                    sb.append(UiUtils.signedString(value));
                if(character.hasSaveProficiency(ability)) {
                    if(sb.length()>0)
                        sb.append(", ");
                    sb.append("Proficient");
                }
                scoreInputs[j].label.setText(ability.getNameOrNone()
                        + (sb.length()>0 ? " ("+sb.toString()+")" : ""));
            }

            rollButton = findViewById(R.id.roll);
            scoresBox = findViewById(R.id.scores);
            pointsBox = findViewById(R.id.points);

            rollButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    rollProgress = 0f;
                    AppManager.playRollSound();
                    rollScores();
                }
            });

            // This list is shown until the first roll.
            scoresBox.setText("15, 14, 13, 12, 10, 8");
        }else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void updateViews() {
        final Character character = AppManager.character;
        if(character!=null){
            //set ability score max and min
            for (Stats.Ability ability : Stats.Ability.all()) {
                final int j = ability.ordinal();

                // The + button parses the field (10 if not a number), adds one and caps the result
                // at 20. For example, 14 becomes 15, 20 stays 20, and unparsable text becomes 11.
                scoreInputs[j].iconButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if(view.getTag() instanceof Stats.Ability) {
                            Stats.Ability a = (Stats.Ability)view.getTag();
                            int i = a.ordinal();
                            int value = UiUtils.parseIntOrDefault(
                                    scoreInputs[i].text.getText().toString(),10);
                            character.abilityScores[i] = Math.min(value+1,20);
                            refreshScoreField(i);
                            refreshPointsField();
                        }
                    }
                });
                // The - button mirrors the + button with a floor of 1, so 1 stays 1 and unparsable
                // text becomes 9.
                scoreInputs[j].leftIconButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if(view.getTag() instanceof Stats.Ability) {
                            Stats.Ability a = (Stats.Ability)view.getTag();
                            int i = a.ordinal();
                            int value = UiUtils.parseIntOrDefault(
                                    scoreInputs[i].text.getText().toString(),10);
                            character.abilityScores[i] = Math.max(value-1,1);
                            refreshScoreField(i);
                            refreshPointsField();
                        }
                    }
                });

                refreshScoreField(j);
                // getRemainingPoints reads every field, so the counter reflects all six scores,
                // not just this one.
                refreshPointsField();
            }
        }else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected boolean saveData(boolean confirm){
        if(AppManager.character!=null){
            for (Stats.Ability ability : Stats.Ability.all()) {
                int j = ability.ordinal();
                AppManager.character.abilityScores[j] = UiUtils.parseIntOrDefault(scoreInputs[j].text.getText().toString(),10);
            }
            if(confirm)
                AppManager.character.needsAbilityScores = false;
        }
        return true;
    }

    //Point-buy budget of 27; 989 marks a score outside the 8-15 range
    public Integer getRemainingPoints(){
        // Besides counting, this writes each parsed field value into the character's scores as it
        // goes. It stops at the first score outside 8 to 15, so fields after that one are not
        // written. Costs rise by one per point up to 13 (5 points), then by two: 14 costs 7 and 15
        // costs 9. For example, 15, 14, 13, 12, 10, 8 costs 9+7+5+4+2+0 = 27, leaving 0. Spending
        // more than 27 yields a negative result.
        Stats stats = AppManager.character;
        int remaining = 27;
        for (Stats.Ability ability : Stats.Ability.all()) {
            int j = ability.ordinal();
            stats.abilityScores[j] = UiUtils.parseIntOrDefault(scoreInputs[j].text.getText().toString(),10);
            switch(stats.abilityScores[j]){
                case 8:
                    remaining -= 0;
                    break;
                case 9:
                    remaining -= 1;
                    break;
                case 10:
                    remaining -= 2;
                    break;
                case 11:
                    remaining -= 3;
                    break;
                case 12:
                    remaining -= 4;
                    break;
                case 13:
                    remaining -= 5;
                    break;
                case 14:
                    remaining -= 7;
                    break;
                case 15:
                    remaining -= 9;
                    break;
                default:
                    return 989;
            }
        }
        return remaining;
    }

}

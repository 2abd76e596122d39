package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;

/**
 * Walks AppManager.character through the builder steps: race, class, background, ability scores,
 * starting gold and equipment, then details. It has no screen of its own. After each RESULT_OK the
 * first step still missing on the character starts, so an unfinished character resumes where it
 * stopped. Any other result ends the builder with RESULT_CANCELED.
 */
public class CharacterBuilderActivity extends AppCompatActivity {

    private static final int STEP_RACE = 1;
    private static final int STEP_CLASS = 2;
    private static final int STEP_BACKGROUND = 3;
    private static final int STEP_SCORES = 4;
    private static final int STEP_ITEMS = 5;
    private static final int STEP_DETAILS = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppManager.character == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (savedInstanceState == null) {
            nextStep();
        }
    }

    /**
     * Starts the first missing step. Details come last because they turn the money left over
     * into coins and set the hit points from the class and Constitution.
     */
    private void nextStep() {
        Character character = AppManager.character;
        Intent intent;
        int step;
        if (!character.race.hasName()) {
            step = STEP_RACE;
            intent = new Intent(this, SelectRaceActivity.class);
        } else if (character.classes.isEmpty()) {
            step = STEP_CLASS;
            intent = new Intent(this, SelectClassActivity.class);
        } else if (!character.background.hasName()) {
            step = STEP_BACKGROUND;
            intent = new Intent(this, SelectBackgroundActivity.class);
        } else if (character.needsAbilityScores) {
            step = STEP_SCORES;
            intent = new Intent(this, SelectAbilityScoresActivity.class);
            intent.putExtra("SELECT", true);
        } else if (character.money <= 0 && character.items.isEmpty()) {
            step = STEP_ITEMS;
            intent = new Intent(this, CharacterBuilderItemsActivity.class);
            intent.putExtra("SELECT", true);
        } else if (character.needsHitPoints || character.name.isEmpty()) {
            step = STEP_DETAILS;
            intent = new Intent(this, CharacterBuilderDetailsActivity.class);
            intent.putExtra("SELECT", true);
        } else {
            setResult(character.canSave() ? RESULT_OK : RESULT_CANCELED);
            finish();
            return;
        }
        intent.putExtra("BUILDER", true);
        intent.putExtra("SLIDE", true);
        startActivityForResult(intent, step);
    }

    /**
     * The pickers hand their choice back through AppManager, as they do for EditProfileFragment;
     * the other steps change AppManager.character directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Character character = AppManager.character;
        if (resultCode != RESULT_OK || character == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (requestCode == STEP_RACE && AppManager.race != null) {
            AppManager.race.caster = character;
            character.race = AppManager.race;
        } else if (requestCode == STEP_CLASS && AppManager.characterClass != null) {
            AppManager.characterClass.caster = character;
            character.classes.add(AppManager.characterClass);
        } else if (requestCode == STEP_BACKGROUND && AppManager.background != null) {
            character.background = AppManager.background;
        }
        nextStep();
    }
}

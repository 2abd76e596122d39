/*
 * Edits a race taken from AppManager.race in two parts: a list of traits with checkboxes, and six
 * signed inputs for flat ability bonuses. onCreate reads the navigation flags, ties each input to
 * its ability and seeds the scores from the race's ABILITY_SCORE modifiers. onResume attaches the
 * plus and minus buttons and writes the scores into the text fields. On save, a new race is
 * rebuilt from the inputs and checkboxes and stored in AppManager.race. It is then either handed
 * on to EditRaceActivity or returned directly.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

/**
 * Lets the user choose which of a race's traits to keep and set flat ability score bonuses. It
 * reads the race from AppManager.race and, on save, writes a rebuilt copy back there.
 */
public class SelectRaceTraitsActivity extends AppCompatActivity {

    /**
     * The race being edited, as read from AppManager.race; its ability modifiers seed the score
     * inputs, and it is the source copied on save.
     */
    private Race               race;
    /**
     * Stored race found by name in the data manager, or the edited race itself when there is no
     * match; the trait list is built from its traits rather than from those of the edited race.
     */
    private Race               savedRace;
    /**
     * Working flat bonus for each named ability, indexed by Ability ordinal; it is what the inputs
     * display, and on save each entry is replaced by what its text field parses to.
     */
    private int[]              abilityScores = new int[Stats.Ability.countNamed()];
    /**
     * One input per ability, indexed by ordinal; filled only when onCreate finds a race.
     */
    private EditBoxText[]      scoreInputs = new EditBoxText[Stats.Ability.countNamed()];
    private ChoiceAdapter traitAdapter = null;
    /**
     * When true, save passes the rebuilt race on to EditRaceActivity; when false, it returns
     * RESULT_OK at once.
     */
    private boolean            editable = true;
    /**
     * slideIn plays the slide-from-right transition on open, and slideOut plays the reverse when
     * leaving by back.
     */
    private boolean            slideIn = false;
    private boolean            slideOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_race_traits);

        //  Extract the data type we're displaying
        Intent intent = getIntent();

        //  Options
        editable = intent.getBooleanExtra("EDITABLE", true);
        slideIn = intent.getBooleanExtra("SLIDE_IN", false);
        slideOut = intent.getBooleanExtra("SLIDE_OUT", false);
        // SLIDE is a shorthand that turns on both directions, whatever the two single flags say.
        if(intent.getBooleanExtra("SLIDE", false)) {
            slideIn = true;
            slideOut = true;
        }

        if(slideIn)
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        //  Retrieve the data and display it
        race = AppManager.race;
        if(race != null) {
            //  Toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Select Traits");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            //  Get the original saved item
            savedRace = AppManager.getDataManager().findRace(race.name);
            if(savedRace == null) {
                savedRace = race;
            }

            //  Initialize
            scoreInputs[Stats.Ability.STRENGTH.ordinal()] = findViewById(R.id.input_str);
            scoreInputs[Stats.Ability.DEXTERITY.ordinal()] = findViewById(R.id.input_dex);
            scoreInputs[Stats.Ability.CONSTITUTION.ordinal()] = findViewById(R.id.input_con);
            scoreInputs[Stats.Ability.INTELLIGENCE.ordinal()] = findViewById(R.id.input_int);
            scoreInputs[Stats.Ability.WISDOM.ordinal()] = findViewById(R.id.input_wis);
            scoreInputs[Stats.Ability.CHARISMA.ordinal()] = findViewById(R.id.input_cha);
            // Tags each ability's text field and both buttons with its Ability, so the click
            // handlers set in onResume can read their index back from the view. It then sums every
            // nonzero ABILITY_SCORE modifier aimed at that ability; for example, modifiers of +1
            // and +2 on DEXTERITY give abilityScores[DEXTERITY] = 3.
            for(Stats.Ability ability : Stats.Ability.all()) {
                int index = ability.ordinal();
                scoreInputs[index].text.setTag(ability);
                scoreInputs[index].iconButton.setTag(ability);
                scoreInputs[index].leftIconButton.setTag(ability);

                for(Modifier modifier : race.abilities) {
                    if(modifier.category == Modifier.Category.ABILITY_SCORE && modifier.target == ability.ordinal()) {
                        if(modifier.value != 0)
                            abilityScores[ability.ordinal()] += modifier.value;
                    }
                }

                scoreInputs[index].label.setText(ability.getNameOrNone());
            }

            //  Create the adapter for the features section
            traitAdapter = new ChoiceAdapter(this, savedRace.traits, new ChoiceAdapter.ChoiceListener() {
                @Override
                public void onItemClick(ChoiceAdapter.ChoiceHolder holder, Object object) {
                    if (object instanceof Feat) {
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    }
                }

                @Override
                public void onItemBound(ChoiceAdapter.ChoiceHolder holder, Object object) {
                    if (object instanceof Feat) {
                        Feat feat = (Feat) object;
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setChecked(!feat.optional);
                        holder.titleText.setText(feat.name);
                        holder.detailText.setText(feat.text);
                    }
                }
            });

            //  Create the recycler view
            RecyclerView listView = findViewById(R.id.list);
            listView.setAdapter(traitAdapter);
            listView.setLayoutManager(new LinearLayoutManager(this));
            listView.setFocusable(false);
            listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            findViewById(R.id.section_features).setVisibility(View.VISIBLE);
        } else {
            // Without a race there is nothing to show, so the screen closes as cancelled before
            // any view is wired.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_accept, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            if (race != null && savedRace != null) {
                // Duplicate the race, we're going to return a new one with the selected traits
                Race newRace = new Race(race);
                ArrayList<Modifier> filteredAbilities = new ArrayList<>();
                for(Modifier modifier : newRace.abilities) {
                    if(modifier.category != Modifier.Category.ABILITY_SCORE)
                        filteredAbilities.add(modifier);
                }

                // Clear the traits and abilities, we will rebuild them now
                newRace.traits.clear();
                newRace.abilities.clear();
                // Re-add all the non-ability-score modifiers
                for(Modifier modifier : filteredAbilities) {
                    newRace.abilities.add(modifier);
                }

                // Now process all of the flat bonuses we selected
                for(Stats.Ability ability : Stats.Ability.all()) {
                    int index = ability.ordinal();
                    abilityScores[index] = UiUtils.parseIntOrDefault(scoreInputs[index].text.getText().toString(), 0);
                    if(abilityScores[index] != 0) {
                        Modifier modifier = new Modifier();
                        modifier.category = Modifier.Category.ABILITY_SCORE;
                        modifier.target = index;
                        modifier.value = abilityScores[index];
                        newRace.abilities.add(modifier);
                    }
                }

                // Add all of the checked traits
                if(traitAdapter != null) {
                    for(int i=0; i<traitAdapter.getItemCount(); i++) {
                        ChoiceAdapter.ChoiceHolder holder = traitAdapter.getHolder(i);
                        if(holder.checkBox.isChecked()) {
                            Object object = traitAdapter.getItem(i);
                            if(object instanceof Feat) {
                                Feat checkedFeat = new Feat((Feat) object);
                                checkedFeat.expanded = false;
                                newRace.traits.add(checkedFeat);
                            }
                        }
                    }
                }

                // We've built the new race, return it to the parent activity
                AppManager.race = newRace;
            }

            // Request code 100 is not checked on return; onActivityResult treats any RESULT_OK as
            // done.
            if(editable) {
                // Start the edit race activity.  It will return the final result
                Intent intent = new Intent(getBaseContext(), EditRaceActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("SLIDE", true);
                startActivityForResult(intent, 100);
            } else {
                setResult(RESULT_OK);
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back always reports RESULT_CANCELED, even after a save whose editor was cancelled. The
        // transition override follows finish() so that it applies to this closing animation.
        setResult(RESULT_CANCELED);
        finish();
        if(slideOut)
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only success is passed up the chain. A cancelled editor leaves this screen open, while
        // AppManager.race already holds the race built on save.
        if(resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registers this activity as the app's current context each time it comes to the
        // foreground.
        AppManager.setContext(this);

        // Handlers are reattached and every field is rewritten from the array on each resume, so
        // the array, not text typed but not yet saved, is what survives a pause. Plus clamps at
        // 100 and minus at -100, both starting from the parsed field text: a field reading 100
        // stays 100 on plus, and one reading -3 becomes -4 on minus.
        for(Stats.Ability ability : Stats.Ability.all()) {
            int index = ability.ordinal();
            scoreInputs[index].iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (tag instanceof Stats.Ability) {
                        int ndx = ((Stats.Ability) tag).ordinal();
                        int value = UiUtils.parseIntOrDefault(scoreInputs[ndx].text.getText().toString(), 0);
                        abilityScores[ndx] = Math.min(value + 1, 100);
                        updateScoreText(ndx);
                    }
                }
            });
            scoreInputs[index].leftIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (tag instanceof Stats.Ability) {
                        int ndx = ((Stats.Ability) tag).ordinal();
                        int value = UiUtils.parseIntOrDefault(scoreInputs[ndx].text.getText().toString(), 0);
                        abilityScores[ndx] = Math.max(value - 1, -100);
                        updateScoreText(ndx);
                    }

                }
            });
            updateScoreText(index);
        }
    }

    /**
     * Writes the array value back into the field as formatted by UiUtils.signedString; the step
     * buttons parse that same text on their next press.
     */
    private void updateScoreText(int index) {
        scoreInputs[index].text.setText(UiUtils.signedString(abilityScores[index]));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like back, including the cancelled result and the
        // slide-out animation.
        onBackPressed();
        return false;
    }
}

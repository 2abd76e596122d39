/*
 * Lets the player choose what a character class gains when it rises from its current level to a
 * target level given in the launch intent, and applies those choices to the shared AppManager
 * character when Save is chosen. onCreate walks the class's level entries from the current level
 * up to the target, gathers features, ability score improvement levels, average hit points and
 * spell slot data, and shows only the sections that apply. The nested AbilityScoreAdapter holds
 * the ability picks, and its spinner listeners recompute the hit point and feat sections. The feat
 * and spell pickers return through onActivityResult, which copies their shared AppManager
 * selection into local lists. onOptionsItemSelected then writes spells, slots, features, ability
 * modifiers, feats, hit points, proficiencies and trackers onto the class and hands it back
 * through AppManager.setCharacterClass.
 */
package com.belvatix.fightclub5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.ClassLevel;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Sourced;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.character.Stats.Skill;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.UiUtils;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * State is kept in fields between onCreate, the picker results and Save, so every update method
 * reads the same lists and the shared AppManager character and class.
 */
public class SelectClassFeaturesActivity extends AppCompatActivity
{

  /**
   * Zero-based indices into the class's level entries whose entry grants a score improvement; the
   * level shown to the player is the index plus one.
   */
  private ArrayList<Integer> scoreIncreaseLevels;
  private Integer levelsGained;
  /**
   * Starts as the sum of the hit die average for each gained level and is replaced by fresh rolls
   * when the roll button is used; the Constitution part is added separately.
   */
  private Integer hpGained = 0;
  /**
   * Taken from the LEVEL extra, defaulting to -1, which falls outside the accepted 1 to MAX_LEVEL
   * range so no levels are gathered.
   */
  private Integer targetLevel;
  private boolean editable = true;
  private boolean builderMode = false;
  private boolean slideIn = false;
  private boolean slideOut = false;
  /**
   * Drives the roll animation: the roll button resets it to 0 and each reroll adds 0.05 until it
   * reaches 0.3.
   */
  private Float hpRollProgress = 0f;
  private AbilityScoreAdapter abilityScoreAdapter;
  private ArraySet<Skill> selectedSkills = new ArraySet<>();
  private EditBoxSelect hpSelect;
  private EditBoxSelect skillsSelect;
  /**
   * Never grows past getFeatSlots() when filled from a picker result.
   */
  private ArrayList<Feat> selectedFeats = new ArrayList<>();
  private EditBoxSelect featsSelect;
  private ArrayList<Spell> selectedSpells = new ArrayList<>();
  private CheckBox spellsCheckBox;

  /**
   * The class being levelled, taken from AppManager; in level-up mode Save changes it in place.
   */
  private CharacterClass editedClass;
  /**
   * The data manager's copy of the class, looked up by name, whose level entries supply features,
   * slots and trackers; it stays null when the target level is out of range, and Save then changes
   * nothing on the class.
   */
  private CharacterClass originalClass;

  private ChoiceAdapter featureAdapter;

  /**
   * Holds the slot counts shown in the ten slot boxes, which read indices 0 to 9; it is filled
   * with zeros before any data is applied.
   */
  private Integer[] spellSlots = new Integer[CharacterClass.MAX_SLOT_LEVEL];

  /**
   * Rolls the hit die once per gained level, replaces hpGained with the total and redraws the
   * text, then schedules another roll 50 ms later until the progress counter passes 0.3, so the
   * number changes several times and the last roll is the one kept.
   */
  private void rollHitPoints()
  {

    hpGained = 0;
    for (int i = 0; i < levelsGained; i++) {
      DiceExpression.RollResult rolledDice = DiceExpression.rollRange(new DiceExpression.ExpressionInput(editedClass.hitDie.rollNotation()));
      hpGained += rolledDice.rolled;
    }

    updateHpText();

    // With the counter reset to 0 by the button, each pass adds 0.05, so the chain stops after
    // roughly six or seven rolls.
    if (hpRollProgress < 0.3f) {
      hpRollProgress += 0.05f;
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run()
        {
          rollHitPoints();
        }
      }, 50);
    }
  }

  /**
   * Extra hit points owed at the character's current level because of Constitution raised in this
   * screen. The base modifier counts none of the picks, because every row unlocks above the
   * class's current level. Example: Constitution 15 raised twice to 17 moves the modifier from 2
   * to 3, so a level 5 character gains 1 × 5 = 5.
   */
  private Integer getConstitutionHpBonus()
  {
    int previousModifier = getConstitutionModifierAt(editedClass.level);
    int maxModifier = getMaxConstitutionModifier();
    int difference = maxModifier - previousModifier;

    return difference * AppManager.character.getLevel();
  }

  /**
   * Counts every bound ability row, since no unlock level exceeds MAX_LEVEL.
   */
  private Integer getMaxConstitutionModifier()
  {
    return getConstitutionModifierAt(CharacterClass.MAX_LEVEL);
  }

  /**
   * Adds 1 to the character's Constitution score for each pick of Constitution in rows whose
   * unlock level is at or below the given level, then takes floor(score / 2) - 5 plus the
   * character's ability bonus. Example: score 15 gives 7 - 5 = 2, and one +1 pick makes it 16,
   * giving 8 - 5 = 3.
   */
  private Integer getConstitutionModifierAt(int level)
  {
    Character character = AppManager.character;
    int constitutionScore = character.getScore(Stats.Ability.CONSTITUTION);
    // Before the adapter exists the character's plain score is used.
    if (abilityScoreAdapter != null) {
      ArrayList<Stats.Ability> abilities = abilityScoreAdapter.getAbilitiesUpToLevel(level);
      for (Stats.Ability ability : abilities) {
        if (ability == Stats.Ability.CONSTITUTION) {
          constitutionScore += 1;
        }
      }
    }

    int constitutionModifier = (int)Math.floor(constitutionScore / 2.0) - 5 + character.getAbilityBonus(Stats.Ability.CONSTITUTION);
    return constitutionModifier;
  }

  /**
   * Counts spinner slots left at INVALID; each bound row adds two entries, so a row with nothing
   * chosen counts twice.
   */
  private Integer countUnassignedScores()
  {
    int count = 0;
    if (abilityScoreAdapter != null) {
      for (Stats.Ability ability : abilityScoreAdapter.getSelectedAbilities()) {
        if (ability == Stats.Ability.INVALID) {
          count += 1;
        }
      }
    }

    return count;
  }

  /**
   * Every two unassigned increases become one feat slot, rounded down. Example: one row left empty
   * and one half-filled give 3 unassigned, so 3 / 2 = 1 slot.
   */
  private Integer getFeatSlots()
  {
    int unassignedScores = countUnassignedScores();
    return unassignedScores / 2;
  }

  /**
   * Shows the feat section only while at least one feat slot exists, listing the chosen feat names
   * with a delete icon, or a prompt such as "Choose two Feats" with an add icon when none are
   * chosen.
   */
  private void updateFeatsSection()
  {
    // Ability spinner listeners can call this before featsSelect is found in onCreate, so null
    // skips the update.
    if (featsSelect != null) {

      int featSlots = getFeatSlots();
      if (featSlots > 0) {
        if (selectedFeats.size() > 0) {
          StringBuilder textBuilder = new StringBuilder();
          for (Feat feat : selectedFeats) {
            // Feats with an empty name are left out of the joined list.
            if (feat.name.length() > 0) {
              if (textBuilder.length() > 0) {
                textBuilder.append(", ");
              }
              textBuilder.append(feat.name);
            }
          }
          featsSelect.setText(textBuilder.toString());
          featsSelect.iconButton.setImageResource(R.drawable.ic_remove_circle_white_24dp);
          featsSelect.setIconBackground(getResources().getDrawable(R.drawable.selectable_delete_background));
        } else {
          String label = featSlots == 1 ? "Choose a Feat" : "Choose " + UiUtils.numberToWord(featSlots) + " Feats";
          featsSelect.setText(label);
          featsSelect.iconButton.setImageResource(R.drawable.ic_add_circle_white_24dp);
          featsSelect.setIconBackground(getResources().getDrawable(R.drawable.selectable_add_background));
        }
        findViewById(R.id.section_feats).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.section_feats).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds "current max + gained + Constitution bonus", where gained is hpGained plus the highest
   * Constitution modifier times the number of gained levels. Example: max 30, hpGained 10,
   * modifier 3, two levels and a bonus of 5 show "30 + 16 + 5"; a zero bonus drops the last term.
   */
  private void updateHpText()
  {
    int hitPointsPerLevel = getMaxConstitutionModifier();
    // Recomputed here from targetLevel rather than read from the levelsGained field, which this
    // local hides.
    int levelsGained = targetLevel - editedClass.level;
    int bonusHp = hitPointsPerLevel * levelsGained;
    int rolledHp = hpGained + bonusHp;

    int constitutionHp = getConstitutionHpBonus();

    String text;
    if (constitutionHp != 0) {
      text = AppManager.character.getHpMax().toString() + " + " + String.valueOf(rolledHp) + " + " + String.valueOf(constitutionHp);
    } else {
      text = AppManager.character.getHpMax().toString() + " + " + String.valueOf(rolledHp);
    }
    hpSelect.setText(text);
  }

  /**
   * Shows the hit point explanation only for targets above level 1, quoting the hit die notation,
   * its average and the signed highest Constitution modifier, and adds the retroactive increase
   * sentence only when that bonus is not zero.
   */
  private void updateHpSection()
  {
    if (targetLevel              > 1) {
      findViewById(R.id.section_hp).setVisibility(View.VISIBLE);
      String text = "You gain hit points equal to " + editedClass.hitDie.rollNotation() + " (or " + editedClass.hitDie.averageRoll().toString() + ") + your Constitution modifier (" + UiUtils.signedString(getMaxConstitutionModifier()) + ") per level increased.";

      if (getConstitutionHpBonus() != 0) {
        text += " When your Constitution modifier increases, your hit point maximum increases in proportion for each level you have attained.";
      }

      TextView detailView = findViewById(R.id.detail_hp);
      detailView.setText(text);
    } else {
      findViewById(R.id.section_hp).setVisibility(View.GONE);
    }

  }

  /**
   * Lists the selected skills joined by commas, sorted by their toString values even though
   * display names are shown, so the order does not depend on the order of the checks.
   */
  private void updateSkillsText()
  {

    StringBuilder stringBuilder = new StringBuilder();
    ArrayList<Skill> skills = UiUtils.sortedCopy(selectedSkills, new Comparator<Skill>()
    {
      @Override
      public int compare(Skill lhs, Skill rhs)
      {
        return lhs.toString().compareTo(rhs.toString());
      }
    });
    for (Skill skill : skills) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append(", ");
      }
      stringBuilder.append(skill.getDisplayName());
    }
    skillsSelect.setText(stringBuilder.toString());
  }

  /**
   * Shows the chosen spell names or a tap prompt; the view lookup may find nothing, in which case
   * nothing is changed.
   */
  private void updateLearnSpellsText()
  {
    TextView textView = findViewById(R.id.learn_spells_text);
    if (textView != null) {

      String text;
      if (selectedSpells.size() > 0) {
        StringBuilder textBuilder = new StringBuilder();
        for (Spell spell : selectedSpells) {
          if (spell.name.length() > 0) {
            if (textBuilder.length() > 0) {
              textBuilder.append(", ");
            }
            textBuilder.append(spell.name);
          }
        }
        text = textBuilder.toString();
      } else {
        text = "Tap here to choose spells.";
      }

      textView.setText(text);
    }
  }

  /**
   * On an OK result, 1090 (the spell picker started here) adds either the single AppManager spell
   * or the picker's static selection list, each tagged with this class as its spellcasting source,
   * and 1040 (the feat picker) adds feats only while free slots remain. Any other OK result, such
   * as the class editor started with 100 on Save, passes its code on and closes this screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 1090:
          if (AppManager.spell != null) {
            Spell spell = AppManager.spell;
            spell.spellcasting = editedClass;
            selectedSpells.add(spell);
          } else {
            for (Spell spell : SelectSpellActivity.selectedSpells) {
              spell.spellcasting = editedClass;
              selectedSpells.add(spell);
            }
          }
          break;

        case 1040:

          int slots = getFeatSlots();
          if (AppManager.feat != null) {
            if (selectedFeats.size() < slots) {
              selectedFeats.add(AppManager.feat);
            }
          } else {
            for (Feat feat : SelectFeatActivity.selectedFeats) {
              if (selectedFeats.size() < slots) {
                selectedFeats.add(feat);
              }
            }
          }
          break;

        default:
          setResult(resultCode);
          finish();
          break;
      }
    }

    // Runs for every result, OK or not: clears the shared feat or spell selection so it cannot
    // leak into a later picker, refreshes the matching text and saves data.
    switch (requestCode) {
      case 1040:
      case 1041:
      case 1042:
        AppManager.setFeat(null);
        updateFeatsSection();
        AppManager.getDataManager().save(true);
        break;

      case 1090:
      case 1091:
      case 1092:
        AppManager.setSpellWithSource(null, null);
        updateLearnSpellsText();
        AppManager.getDataManager().save(true);
        break;

      default:
        AppManager.getDataManager().save(true);
        break;
    }
  }

  /**
   * Cancels without touching the character; the slide animation is applied after finish() only
   * when the launch intent asked for it.
   */
  @Override
  public void onBackPressed()
  {
    setResult(Activity.RESULT_CANCELED);
    finish();
    if (slideOut) {
      overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
  }

  /**
   * Reads the launch options, then builds each section from AppManager's character and class; if
   * either is missing the screen cancels at once.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_class_features);

    Character character = AppManager.character;
    Intent intent = getIntent();

    targetLevel = getIntent().getIntExtra("LEVEL", -1);
    editable = intent.getBooleanExtra("EDITABLE", true);
    builderMode = intent.getBooleanExtra("BUILDER", false);
    slideIn = intent.getBooleanExtra("SLIDE_IN", false);
    slideOut = intent.getBooleanExtra("SLIDE_OUT", false);
    boolean slide = intent.getBooleanExtra("SLIDE", false);
    // SLIDE is shorthand for both SLIDE_IN and SLIDE_OUT.
    if (slide) {
      slideIn = slideOut = true;
    }

    if (slideIn) {
      overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    levelsGained = 0;
    hpGained = 0;
    scoreIncreaseLevels = new ArrayList<>();

    Arrays.fill(spellSlots, 0);

    editedClass = AppManager.characterClass;
    if (editedClass != null && character != null) {
      // Final because the spell slot code below passes it on to getUsableLevel.
      final int levelDelta = targetLevel - editedClass.level;
      boolean spellcaster = false, slotsOptional = false;
      setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
      getSupportActionBar().setTitle("Select Features");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      ArrayList<Object> features = new ArrayList<>();
      ClassLevel targetLevelEntry = null;

      // A target outside 1 to MAX_LEVEL gathers nothing, leaves originalClass null and turns the
      // spell sections off.
      if (targetLevel > 0 && targetLevel <= CharacterClass.MAX_LEVEL) {
        originalClass = AppManager.getDataManager().findClassByName(editedClass.name);
        if (originalClass == null) {
          originalClass = editedClass;
        }

        // Entry index equals the level already held, so a class at level 3 going to 5 reads
        // indices 3 and 4, the entries for levels 4 and 5; targetLevelEntry ends on the target
        // level's entry, or stays null when the target is not above the current level.
        for (int level = editedClass.level; level < targetLevel; level++) {
          targetLevelEntry = originalClass.levelEntries.get(level);
          features.addAll(targetLevelEntry.features);
          levelsGained += 1;

          if (targetLevelEntry.scoreImprovement) {
            scoreIncreaseLevels.add(level);
          }

          // Average hit dice are the default until the player rolls.
          hpGained += editedClass.hitDie.averageRoll();
        }

        if (targetLevelEntry != null) {
          spellcaster = targetLevelEntry.hasSpellSlots();
          slotsOptional = targetLevelEntry.spellSlotsOptional;
        }
      }

      // Builds a phrase naming the improvement levels as ordinals, joined as "A and B" for two and
      // "A, B, and C" for three or more, with "level" made plural when needed.
      if (scoreIncreaseLevels.size() > 0) {
        findViewById(R.id.section_scores).setVisibility(View.VISIBLE);
        StringBuilder stringBuilder = new StringBuilder();
        int numLevels = scoreIncreaseLevels.size();
        for (int i = 0; i < numLevels; i++) {
          if (stringBuilder.length() > 0) {
            stringBuilder.append(numLevels > 2 ? ", " : " ");
          }
          if (numLevels > 1 && i == numLevels - 1) {
            stringBuilder.append("and ");
          }
          stringBuilder.append(UiUtils.ordinalSuffix(scoreIncreaseLevels.get(i) + 1));
        }

        TextView detailView = findViewById(R.id.detail_score);
        detailView.setText("When you reach " + stringBuilder.toString() + " level" + (numLevels > 1 ? "s" : "") + ", you can increase one ability score of your choice by 2, or you can increase two ability scores of your choice by 1.");
      }

      // Must exist before updateHpText and updateFeatsSection run below, because they read its
      // selections.
      abilityScoreAdapter = new AbilityScoreAdapter(this, scoreIncreaseLevels);
      RecyclerView scoreList = findViewById(R.id.list_score);

      final RecyclerView.LayoutManager ourLayoutManager = new LinearLayoutManager(this);
      scoreList.setLayoutManager(ourLayoutManager);
      scoreList.setAdapter(abilityScoreAdapter);
      scoreList.setFocusable(false);

      // Puts the standard vertical gap under every score row except the last.
      scoreList.addItemDecoration(new RecyclerView.ItemDecoration()
      {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
          super.getItemOffsets(outRect, view, parent, state);
          int index = parent.getChildAdapterPosition(view);
          if (index < scoreIncreaseLevels.size() - 1) {
            int gap = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            outRect.bottom = gap;
          }
        }
      });

      featsSelect = findViewById(R.id.select_feats);
      // Opens the feat picker only while slots remain, asking for multiple selection when more
      // than one is free.
      featsSelect.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          int slots = getFeatSlots();
          int remainingSlots = slots - selectedFeats.size();

          if (remainingSlots > 0) {
            Intent intent = new Intent(SelectClassFeaturesActivity.this, SelectFeatActivity.class);
            intent.putExtra("MULTIPLE", remainingSlots > 1);
            startActivityForResult(intent, 1040);
          }
        }
      });

      // The icon does double duty: with feats chosen it asks to clear them all, otherwise it
      // behaves like the row and opens the picker.
      featsSelect.iconButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          int selectedFeatCount = selectedFeats.size();
          if (selectedFeatCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SelectClassFeaturesActivity.this);
            builder.setMessage(selectedFeats.size() == 1 ? "Are you sure you want to delete this feat?" : "Are you sure you want to delete these feats?");
            // "Keep" only dismisses; the clear happens under the negative "Delete" button.
            builder.setPositiveButton("Keep", null);
            builder.setNegativeButton("Delete", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                selectedFeats.clear();
                updateFeatsSection();
              }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
          } else {
            int slots = getFeatSlots();
            int remainingSlots = slots - selectedFeats.size();
            if (remainingSlots > 0) {
              Intent intent = new Intent(SelectClassFeaturesActivity.this, SelectFeatActivity.class);
              intent.putExtra("MULTIPLE", remainingSlots > 1);
              startActivityForResult(intent, 1040);
            }
          }
        }
      });

      // The roll button and explanation are set up only when levels are gained, but the hit point
      // text is filled in every case.
      hpSelect = findViewById(R.id.select_hp);
      if (levelsGained > 0) {
        hpSelect.iconButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            hpRollProgress = 0f;
            AppManager.playRollSound();
            rollHitPoints();
          }
        });

        updateHpSection();
      }
      updateHpText();

      skillsSelect = findViewById(R.id.select_skills);
      // Skill choices appear only when taking a class's first level; the options are the class's
      // proficient skills, or every skill if the class lists none.
      if (targetLevel == 1) {
        final ArrayList<Skill> skills = new ArrayList<>();
        for (Skill skill : Skill.values()) {
          if (editedClass.hasProficiency(skill)) {
            skills.add(skill);
          }
        }
        if (skills.size() == 0) {
          for (Skill skill : Skill.values()) {
            skills.add(skill);
          }
        }

        skillsSelect.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            int count = skills.size();
            CharSequence[] items = new CharSequence[count];
            boolean[] values = new boolean[count];

            for (int i = 0; i < count; i++) {
              items[i] = skills.get(i).getDisplayName();
            }

            // Default the check marks relative to current selections
            for (Skill skill : selectedSkills) {
              int index = skills.indexOf(skill);
              if (index >= 0 && index < count) {
                values[index] = true;
              }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SelectClassFeaturesActivity.this);
            builder.setTitle("Skills");
            builder.setMultiChoiceItems(items, values, new DialogInterface.OnMultiChoiceClickListener()
            {
              // Each tick updates selectedSkills and the text immediately; "Done" only closes the
              // dialog.
              @Override
              public void onClick(DialogInterface dialog, int which, boolean isChecked)
              {
                Skill skill = skills.get(which);
                if (isChecked) {
                  selectedSkills.add(skill);
                } else {
                  selectedSkills.remove(skill);
                }
                updateSkillsText();
              }
            });
            builder.setPositiveButton("Done", null);
            AlertDialog dialog = builder.create();
            dialog.show();
          }
        });

        findViewById(R.id.section_skills).setVisibility(View.VISIBLE);

        TextView detailView = findViewById(R.id.detail_skills);
        String detail;
        // The skill count is offered for a first class, or in builder mode while this is the only
        // class; otherwise the player is pointed to the multiclassing rules.
        if (character.classes.size() == 0 || (builderMode && character.classes.size() == 1)) {
          detail = "You gain proficiency in " + UiUtils.numberToWord(editedClass.numSkills) + " skills of your choice.";
        } else {
          detail = "Please check the multiclassing rules for this class for which proficiencies you gain.";
        }
        detailView.setText(detail);
      }
      updateSkillsText();

      // The learn spells section appears only when the target level's entry has spell slots.
      if (spellcaster) {
        findViewById(R.id.section_learn_spells).setVisibility(View.VISIBLE);
        findViewById(R.id.section_learn_spells).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // Marks this class as the spell source before the picker opens; onActivityResult
            // clears it again.
            AppManager.setSpellWithSource(null, editedClass);
            Intent intent = new Intent(SelectClassFeaturesActivity.this, SelectSpellActivity.class);
            intent.putExtra("SELECT", true);
            intent.putExtra("CLASS", editedClass.name);
            intent.putExtra("SLIDE", true);

            startActivityForResult(intent, 1090);
          }
        });

        updateLearnSpellsText();
      }

      spellsCheckBox = findViewById(R.id.checkbox_spells);
      // Applying slots is on by default only for casters whose slots are not optional.
      spellsCheckBox.setChecked(spellcaster && !slotsOptional);
      if (spellcaster) {
        findViewById(R.id.section_spells).setVisibility(View.VISIBLE);
        spellsCheckBox.setVisibility(View.VISIBLE);
        // Slots count as multiclass when they do not reset on a short rest, the character is
        // multiclassed with this class and builder mode is off.
        Boolean isMulticlass = editedClass.slotsReset != Tracker.ResetType.SHORT_REST && character.isMulticlassWith(editedClass) && !builderMode;
        if (isMulticlass) {
          // Multiclass slots come from the character-wide table for the usable level; index 0 is
          // then replaced by this class's own target value plus index 0 of every other class.
          Integer[] characterSlots = Character.spellSlotsFor(character.getUsableLevel(editedClass, levelDelta));
          if (characterSlots != null) {
            spellSlots = characterSlots;
          }

          if (targetLevelEntry != null) {
            spellSlots[0] = targetLevelEntry.slots[0];
          }

          for (CharacterClass otherClass : character.classes) {
            if (!editedClass.name.equals(otherClass.name)) {
              spellSlots[0] += otherClass.slots[0];
            }
          }
        } else if (targetLevelEntry != null) {
          // Outside multiclassing the class entry's slot array is used directly.
          spellSlots = targetLevelEntry.slots;
        }

        TextView titleView = findViewById(R.id.slots_title);
        titleView.setText(isMulticlass ? "Multiclass Spell Slots" : "Class Spell Slots");

        ((EditBoxSelect)findViewById(R.id.slot_0)).setText(spellSlots[0].toString());
        ((EditBoxSelect)findViewById(R.id.slot_1)).setText(spellSlots[1].toString());
        ((EditBoxSelect)findViewById(R.id.slot_2)).setText(spellSlots[2].toString());
        ((EditBoxSelect)findViewById(R.id.slot_3)).setText(spellSlots[3].toString());
        ((EditBoxSelect)findViewById(R.id.slot_4)).setText(spellSlots[4].toString());
        ((EditBoxSelect)findViewById(R.id.slot_5)).setText(spellSlots[5].toString());
        ((EditBoxSelect)findViewById(R.id.slot_6)).setText(spellSlots[6].toString());
        ((EditBoxSelect)findViewById(R.id.slot_7)).setText(spellSlots[7].toString());
        ((EditBoxSelect)findViewById(R.id.slot_8)).setText(spellSlots[8].toString());
        ((EditBoxSelect)findViewById(R.id.slot_9)).setText(spellSlots[9].toString());
      }

      // Feature rows that are Feats start checked unless marked optional, and a tap toggles the
      // check; Save keeps only checked rows.
      featureAdapter = new ChoiceAdapter(this, features, new ChoiceAdapter.ChoiceListener()
      {
        @Override
        public void onItemClick(ChoiceAdapter.ChoiceHolder holder, Object item)
        {
          if (item instanceof Feat) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
          }
        }

        @Override
        public void onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item)
        {
          if (item instanceof Feat) {
            Feat feat = (Feat)item;
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(!feat.optional);
            holder.titleText.setText(feat.name);
            holder.detailText.setText(feat.text);
          }
        }
      });

      RecyclerView featureList = findViewById(R.id.list);
      featureList.setAdapter(featureAdapter);
      featureList.setLayoutManager(new LinearLayoutManager(this));
      featureList.setFocusable(false);

      DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
      featureList.addItemDecoration(itemDecoration);

      findViewById(R.id.section_features).setVisibility(View.VISIBLE);

      // The footer appears only when at least one feature was gathered.
      if (features.size() > 0) {
        TextView footer = findViewById(R.id.footer);
        footer.setVisibility(View.VISIBLE);
        footer.setText(Sourced.withDisclaimer("Where are the other features?"));
      }
    } else {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_edit_accept, menu);
    return true;
  }

  /**
   * Save applies every choice to the class, then either opens the class editor or finishes with
   * OK.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    if (id == R.id.action_save) {
      // Above level 1 the existing class is changed in place; for level 1 a copy is made and
      // handed back through AppManager.
      boolean addingLevel = targetLevel > 1;

      if (editedClass != null && originalClass != null) {
        Character character = AppManager.character;

        CharacterClass charClass = addingLevel ? editedClass : new CharacterClass(editedClass);

        if (selectedSpells.size() > 0) {
          charClass.spells.addAll(selectedSpells);
        }

        // Uses index targetLevel - 1, the target level's entry; the computed spellSlots go onto
        // the character only when this class's slots do not reset on a short rest.
        if (spellsCheckBox.isChecked() && targetLevel > 0 && targetLevel <= originalClass.levelEntries.size()) {
          ClassLevel targetLevelEntry = originalClass.levelEntries.get(targetLevel - 1);
          charClass.slots = targetLevelEntry.slots;
          if (charClass.slotsReset != Tracker.ResetType.SHORT_REST) {
            character.slots = spellSlots;
          }
        }

        if (featureAdapter != null) {
          for (int i = 0; i < featureAdapter.getItemCount(); i++) {
            ChoiceAdapter.ChoiceHolder holder = featureAdapter.getHolder(i);
            if (holder.checkBox.isChecked()) {
              Object entry = featureAdapter.getItem(i);
              if (entry instanceof Feat) {

                // A new Feat is built from each checked item, with expanded cleared, before it
                // goes onto the class.
                Feat feat = new Feat((Feat)entry);
                feat.expanded = false;
                charClass.featureGroups.add(feat);
              }
            }
          }
        }

        // Unlike onCreate, this only checks for more than one class, without the reset type or
        // isMulticlassWith test.
        boolean isMulticlass = character.hasMultipleClasses() && !builderMode;

        // Each chosen increase becomes its own +1 ability modifier, so picking the same ability in
        // both spinners gives +2 through two modifiers.
        ArrayList<Stats.Ability> abilities = abilityScoreAdapter.getSelectedAbilities();
        for (Stats.Ability ability : abilities) {
          if (ability != Stats.Ability.INVALID) {
            Modifier modifier = new Modifier(Modifier.Category.ABILITY_SCORE, ability.ordinal(), 1);
            modifier.name = "Ability Score Improvement";
            modifier.valueSource = AppManager.character;
            charClass.features.add(modifier);
          }
        }

        for (Feat feat : selectedFeats) {
          character.feats.add(feat);
        }

        // The hit point bonus is skipped when hpGained is 0. The total uses the character's
        // current Constitution modifier, not the highest one shown on screen. Example: hpGained
        // 10, modifier 2, two levels and a bonus of 2 add 10 + 4 + 2 = 16 to the maximum.
        if (hpGained > 0) {
          int levelDelta = (targetLevel - editedClass.level);
          int constitutionModifier = character.getModifier(Stats.Ability.CONSTITUTION);
          int constitutionHp = constitutionModifier * levelDelta;
          int constitutionBonusHp = getConstitutionHpBonus();

          int totalHp = hpGained + constitutionHp + constitutionBonusHp;
          character.hpMax += totalHp;
          // Current hit points rise only when above 0.
          if (character.hpCurrent > 0) {
            character.hpCurrent += totalHp;
          }
        }

        // When adding a level, existing keys are kept; otherwise only ability keys outside multiclassing are.
        ArraySet<Integer> characterKeys = new ArraySet<>();
        // Outside level-up mode, non-ability keys are dropped and ability keys are kept only when
        // not multiclassing; the chosen skills are then added to whatever remains.
        for (Integer characterKey : charClass.proficiencies) {
          if (addingLevel || (Character.StatKey.isAbilityKey(characterKey) && !isMulticlass)) {
            characterKeys.add(characterKey);
          }
        }

        for (Skill skill : selectedSkills) {
          characterKeys.add(Character.StatKey.skillKey(skill));
        }
        charClass.proficiencies = characterKeys;

        // Add level based resources to the class.
        for (int level = charClass.level + 1; level <= targetLevel && level <= originalClass.levelEntries.size(); level++) {
          ClassLevel levelEntry = originalClass.levelEntries.get(level - 1);
          for (Tracker extra : levelEntry.extras) {
            Boolean found = false;
            for (Tracker trackerEntry : charClass.traits) {
              if (trackerEntry.label.equals(extra.label)) {
                trackerEntry.formula = extra.formula;
                trackerEntry.resetType = extra.resetType;
                found = true;
                break;
              }
            }
            if (!found) {
              Tracker newValue = new Tracker(extra);
              newValue.value = UiUtils.parseIntOrDefault(newValue.formula, 0);
              charClass.traits.add(newValue);
            }
          }
        }

        // Must run after the tracker loop, which reads the old level; the gained levels are also
        // added to the available hit dice.
        int levelDelta = targetLevel - charClass.level;
        charClass.level = targetLevel;
        charClass.currentHitDice += levelDelta;

        // Set the class on the character.
        AppManager.setCharacterClass(charClass);
      }

      Intent intent;
      // A new class at level 1 goes on to the editor with request 100, whose OK result makes
      // onActivityResult finish this screen as well.
      if (targetLevel == 1 && editable) {
        intent = new Intent(getBaseContext(), EditClassActivity.class);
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

  /**
   * Returns false because onBackPressed has already finished the activity.
   */
  @Override
  public boolean onSupportNavigateUp()
  {
    onBackPressed();
    return false;
  }

  /**
   * One row per score improvement level, each with two "+1 to..." spinners listing every ability
   * with the character's current score.
   */
  public class AbilityScoreAdapter extends RecyclerView.Adapter<AbilityScoreAdapter.AbilityScoreViewHolder>
  {
    private ArrayList<Integer> levels;
    /**
     * Filled by onBindViewHolder, so a row counts in the selections only once it has been bound.
     */
    private ArrayList<AbilityScoreViewHolder> scoreHolders;
    private LayoutInflater inflater;
    private Context context;
    private String[] abilityLabels;

    public class AbilityScoreViewHolder extends RecyclerView.ViewHolder
    {
      /**
       * The class level at which the row's increase applies: the entry index plus one.
       */
      public Integer unlockLevel = 0;
      public EditBoxSpinner firstSpinner;
      public EditBoxSpinner secondSpinner;

      AbilityScoreViewHolder(View view)
      {
        super(view);
        firstSpinner = view.findViewById(R.id.spinner_1);
        secondSpinner = view.findViewById(R.id.spinner_2);
      }
    }

    AbilityScoreAdapter(Context context, ArrayList<Integer> levels)
    {
      Character character = AppManager.character;

      this.context = context;
      inflater = LayoutInflater.from(context);
      this.levels = levels;
      scoreHolders = new ArrayList<>(levels.size());
      abilityLabels = new String[Stats.Ability.count()];

      // Pre-sizes the holder list with nulls so onBindViewHolder can set by position.
      for (int i = 0; i < levels.size(); i++) {
        scoreHolders.add(null);
      }

      // Labels are indexed like Stats.Ability.fromIndex, so a spinner's position maps back to an
      // ability; the INVALID entry is labelled without a score.
      for (int i = 0; i < Stats.Ability.count(); i++) {
        Stats.Ability ability = Stats.Ability.fromIndex(i);
        if (ability != Stats.Ability.INVALID) {
          abilityLabels[i] = ability.getNameOrNone() + " " + character.getScore(ability);
        } else {
          abilityLabels[i] = ability.getNameOrNone();
        }
      }
    }

    /**
     * Returns two abilities for each bound row that unlocks at or below the given level, INVALID
     * included, which lets callers count Constitution picks and empty slots.
     */
    public ArrayList<Stats.Ability> getAbilitiesUpToLevel(int level)
    {
      ArrayList<Stats.Ability> abilities = new ArrayList<>();
      for (AbilityScoreViewHolder holder : scoreHolders) {
        if (holder != null) {
          if (holder.unlockLevel <= level) {
            Stats.Ability ability1 = Stats.Ability.fromIndex(holder.firstSpinner.spinner.getSelectedItemPosition());
            Stats.Ability ability2 = Stats.Ability.fromIndex(holder.secondSpinner.spinner.getSelectedItemPosition());
            abilities.add(ability1);
            abilities.add(ability2);
          }
        }
      }

      return abilities;
    }

    @Override
    public void onBindViewHolder(AbilityScoreViewHolder holder, int position)
    {
      // Rebinding a position replaces the holder stored for it.
      scoreHolders.set(position, holder);

      holder.unlockLevel = levels.get(position) + 1;

      holder.firstSpinner.label.setText("+1 to...");
      holder.secondSpinner.label.setText("+1 to...");

      UiUtils.setupSpinnerDefault(context, holder.firstSpinner.spinner, abilityLabels);
      UiUtils.setupSpinnerDefault(context, holder.secondSpinner.spinner, abilityLabels);

      // Any spinner change reruns the hit point and feat updates, because both depend on
      // Constitution picks and unassigned slots.
      holder.firstSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          updateHpSection();
          updateHpText();
          updateFeatsSection();
        }

        @Override public void onNothingSelected(AdapterView<?> parent)
        {
        }
      });

      holder.secondSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          updateHpSection();
          updateHpText();
          updateFeatsSection();
        }

        @Override public void onNothingSelected(AdapterView<?> parent)
        {
        }
      });
    }

    @Override
    public AbilityScoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View view = inflater.inflate(R.layout.item_class_ability_score, parent, false);
      return new AbilityScoreViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
      return levels.size();
    }

    /**
     * Every bound row's picks, since no row unlocks above MAX_LEVEL.
     */
    public ArrayList<Stats.Ability> getSelectedAbilities()
    {
      return getAbilitiesUpToLevel(CharacterClass.MAX_LEVEL);
    }
  }
}

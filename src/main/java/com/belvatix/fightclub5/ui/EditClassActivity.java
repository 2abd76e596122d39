/*
 * Edits the class held in AppManager.characterClass, either as a compendium entry or as a class a
 * character has taken. initViews finds the widgets and wires their listeners, updateViews fills
 * them from the class, and saveData copies them back, checking that a name is filled in. Features,
 * trackers, modifiers and level entries are edited in child activities. The object being edited is
 * handed over through static fields on AppManager or EditModifierActivity. onActivityResult adds
 * new objects to the class and clears those shared fields. The compendium flag decides which
 * sections are shown.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.CharacterClass.HitDie;
import com.belvatix.fightclub5.character.ClassLevel;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Character.StatKey;
import com.belvatix.fightclub5.character.Stats.Ability;
import com.belvatix.fightclub5.character.Stats.Skill;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EditClassActivity extends BaseEditActivity
{
	private EditBoxText nameInput;
	private EditBoxText armorInput;
	private EditBoxText weaponsInput;
	private EditBoxText toolsInput;
	private EditBoxText numSkillsInput;
	/**
	 * One input per spell slot level, filled from slotIds by index, so MAX_SLOT_LEVEL must not
	 * exceed the ten ids listed below; entry i is shown from and saved to slots[i].
	 */
	private EditBoxText[] slotInputs = new EditBoxText[CharacterClass.MAX_SLOT_LEVEL];
	private EditBoxSpinner levelSpinner;
	private EditBoxSpinner hitDiceSpinner;
	private EditBoxSpinner spellAbilitySpinner;
	private EditBoxSpinner spellResetSpinner;
	private EditBoxSelect wealthSelect;
	private EditBoxSelect savesSelect;
	private EditBoxSelect skillsSelect;
	private EditBoxSelect addFeatureSelect;
	private EditBoxSelect addTrackerSelect;
	private EditBoxSelect addModifierSelect;

	private EditableListAdapter featureAdapter;
	private EditableListAdapter trackerAdapter;
	private EditableListAdapter modifierAdapter;

	private int[] slotIds = { R.id.input_slot_0, R.id.input_slot_1, R.id.input_slot_2,
		R.id.input_slot_3, R.id.input_slot_4, R.id.input_slot_5, R.id.input_slot_6,
		R.id.input_slot_7, R.id.input_slot_8, R.id.input_slot_9 };
	/**
	 * Request codes for the child editors; onActivityResult switches on them twice, so every value
	 * must stay distinct. The 1000s create a new object, the 2000s open an existing one, and 100
	 * is the level-up picker.
	 */
	private final int LEVEL_UP_REQUEST = 100;
	private final int FEATURE_REQUEST = 1001;
	private final int TRACKER_REQUEST = 1002;
	private final int MODIFIER_REQUEST = 1000;
	private final int SHOW_FEATURE_REQUEST = 2001;
	private final int SHOW_TRACKER_REQUEST = 2002;
	private final int SHOW_LEVEL_REQUEST = 2003;
	private final int SHOW_MODIFIER_REQUEST = 2000;

	@Override
	protected String getDefaultTitle()
	{
		return "Class";
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_edit_class;
	}

	@Override
	protected void initViews()
	{
		// Every later step dereferences the shared class, so without one the screen closes at once
		// and reports RESULT_CANCELED to its caller.
		if (AppManager.characterClass == null)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Basic Info
		nameInput = findViewById(R.id.input_name);
		armorInput = findViewById(R.id.input_armor);
		weaponsInput = findViewById(R.id.input_weapons);
		toolsInput = findViewById(R.id.input_tools);
		numSkillsInput = findViewById(R.id.input_num_skills);
		// The skill count input is only made visible in compendium mode; otherwise it keeps the
		// visibility the layout gives it, though its value is still filled and saved.
		if (isCompendium) { numSkillsInput.setVisibility(View.VISIBLE); }

		// Spell Slots
		for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++)
			slotInputs[i] = findViewById(slotIds[i]);

		// Level, Hit Dice, Spellcasting
		levelSpinner = findViewById(R.id.input_level);
		hitDiceSpinner = findViewById(R.id.input_hd);
		// The compendium and character layouts each have their own spell ability and reset
		// spinner; the one chosen here is the one read in saveData, and the other is hidden
		// further down.
		spellAbilitySpinner = findViewById(isCompendium ? R.id.input_spell_ability_compendium : R.id.input_spell_ability);
		spellResetSpinner = findViewById(isCompendium ? R.id.input_spell_reset_compendium : R.id.input_spell_reset);

		// Spinner position p shows level p + 1, so position 0 reads "1" and the last position
		// reads MAX_LEVEL; saveData and the listener below both rely on this offset.
		ArrayList<String> levelNames = new ArrayList<>();
		for (int i = 1; i <= CharacterClass.MAX_LEVEL; i++)
			levelNames.add(Integer.toString(i));
		ArrayList<String> levelOptions = new ArrayList<>();
		levelOptions.add(" ");
		for (int i = 1; i <= CharacterClass.MAX_LEVEL; i++)
			levelOptions.add(Integer.toString(i));

		// Choosing a level above the current one opens the feature picker for that level instead
		// of changing the level directly; choosing the same or a lower level does nothing here and
		// is only picked up by saveData.
		levelSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
			{
				// Example: the class is at level 3 and the user picks position 5, so selectedLevel
				// is 6, which is above 3; the picker is started with LEVEL 6 and the spinner is
				// set back to position 2.
				int selectedLevel = position + 1;
				if (AppManager.characterClass.level < selectedLevel)
				{
					Intent intent = new Intent(baseContext, SelectClassFeaturesActivity.class);
					intent.putExtra("LEVEL", selectedLevel);
					startActivityForResult(intent, LEVEL_UP_REQUEST);

					// revert the field's value until we finish
					if (AppManager.characterClass.level > 0)
						levelSpinner.spinner.setSelection(AppManager.characterClass.level - 1);
				}
			}

			public void onNothingSelected(AdapterView<?> adapter)
			{

			}
		});

		// The starting selection is level - 1, which maps back to the current level, so the
		// level-up check above stays quiet for it.
		UiUtils.setupSpinnerAdapter(this, levelSpinner.spinner, levelNames.toArray(new String[levelNames.size()]), AppManager.characterClass.level - 1);
		// Each spinner is preselected by enum ordinal, and saveData turns positions back with
		// fromIndex, so each name list must be in the same order as its enum.
		UiUtils.setupSpinnerAdapter(this, hitDiceSpinner.spinner, HitDie.names(), AppManager.characterClass.hitDie.ordinal());
		UiUtils.setupSpinnerAdapter(this, spellAbilitySpinner.spinner, Ability.getNamesWithNone(), AppManager.characterClass.spellAbility.ordinal());
		UiUtils.setupSpinnerAdapter(this, spellResetSpinner.spinner, Tracker.ResetType.getNames(), AppManager.characterClass.slotsReset.ordinal());

		// Wealth
		wealthSelect = findViewById(R.id.input_wealth);
		// Wealth is entered as a formula in the calculator, and the expression text is stored
		// rather than a rolled number; the select then shows the expression's display form.
		wealthSelect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				hideKeyboard();
				CalculatorPanel.showWithExpression(view, "Attack",
					CalculatorPanel.InputMode.INPUT_FORMULA, AppManager.characterClass.wealth, null,
					new CalculatorPanel.ResultListener()
				{
					public void onResult(DiceExpression.RollResult result, DiceExpression expr)
					{
						AppManager.characterClass.wealth = expr.getText();
						wealthSelect.setText(DiceExpression.toDisplay(AppManager.characterClass.wealth));
					}
				});
			}
		});

		// Saves
		savesSelect = findViewById(R.id.input_saves);
		savesSelect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Saves and skills share one proficiencies set of stat keys, so only the ability
				// keys are used to tick boxes; the box index is the ability's ordinal. For
				// example, a stored key for the ability with ordinal 1 ticks checked[1].
				String[] names = Ability.getFullNames();
				boolean[] checked = new boolean[Ability.countNamed()];
				for (Integer statKey : AppManager.characterClass.proficiencies)
				{
					if (StatKey.isAbilityKey(statKey))
						checked[StatKey.toAbility(statKey).ordinal()] = true;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(EditClassActivity.this);
				builder.setTitle("Saving Throws");
				builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener()
				{
					// Each tick edits the class's set at once and refreshes the summary text; the
					// Done button only closes the dialog, so no change is rolled back.
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						Integer key = StatKey.abilityKey(Ability.fromIndex(which));
						ArraySet<Integer> saves = AppManager.characterClass.proficiencies;
						if (isChecked) saves.add(key);
						else saves.remove(key);
						savesSelect.setText(StatKey.joinAbilityNames(AppManager.characterClass.proficiencies));
					}
				});
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) { }
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				hideKeyboard();
			}
		});

		// Skills
		skillsSelect = findViewById(R.id.input_skills);
		skillsSelect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Same pattern as the saves dialog, but it keeps only the skill keys and indexes
				// the boxes by skill ordinal.
				String[] names = Skill.getDisplayNames();
				boolean[] checked = new boolean[Skill.count()];
				for (Integer statKey : AppManager.characterClass.proficiencies)
				{
					if (StatKey.isSkillKey(statKey))
						checked[StatKey.toSkill(statKey).ordinal()] = true;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(EditClassActivity.this);
				builder.setTitle("Skills");
				builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener()
				{
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						Integer key = StatKey.skillKey(Skill.fromIndex(which));
						ArraySet<Integer> skills = AppManager.characterClass.proficiencies;
						if (isChecked) skills.add(key);
						else skills.remove(key);
						skillsSelect.setText(StatKey.joinSkillNames(AppManager.characterClass.proficiencies));
					}
				});
				// A null listener still lets the Done button close the dialog; the set was already
				// changed on each tick.
				builder.setPositiveButton("Done", null);
				AlertDialog dialog = builder.create();
				dialog.show();
				hideKeyboard();
			}
		});

		// Features
		addFeatureSelect = findViewById(R.id.add_feature);
		// Feature rows are backed by featureGroups, and a row's position is used as a list index
		// in the delete and move callbacks, so the two orders must match.
		featureAdapter = new EditableListAdapter(this, new EditableListAdapter.Listener()
		{
			public boolean isDragEnabled() { return true; }
			// Returning true marks the click as handled. The tapped feat goes into AppManager's
			// shared slot for the editor, and the feat slot is cleared once SHOW_FEATURE_REQUEST
			// returns.
			public boolean onItemClick(EditBoxSelect item, Object value)
			{
				if (value instanceof Feat)
				{
					AppManager.setFeat((Feat) value);
					Intent intent = new Intent(EditClassActivity.this, EditFeatActivity.class);
					intent.putExtra("TITLE", "Feature");
					intent.putExtra("SLIDE", true);
					EditClassActivity.this.startActivityForResult(intent, SHOW_FEATURE_REQUEST);
					return true;
				}
				return false;
			}
			public void onItemBound(EditBoxSelect item, Object value)
			{
				if (value instanceof Feat)
					item.setText(((Feat) value).name);
			}
			public void onItemButtonClick(EditBoxSelect item, Object value, int position)
			{
				// Guards against a stale position from the adapter before indexing the list.
				if (position < 0 || position >= AppManager.characterClass.featureGroups.size())
					return;

				final Feat feat = AppManager.characterClass.featureGroups.get(position);
				AlertDialog.Builder sure = new AlertDialog.Builder(EditClassActivity.this);
				// "Keep" is the positive button and "Delete" the negative one, so only the
				// negative button removes anything.
				sure.setMessage("Are you sure you want to delete this feature?")
					.setPositiveButton("Keep", null)
					.setNegativeButton("Delete", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The index is looked up again when Delete is pressed because the list may
						// have been reordered since the dialog opened; the captured feat, not the
						// old position, decides what is removed.
						int index = AppManager.characterClass.featureGroups.indexOf(feat);
						if (index >= 0 && index < AppManager.characterClass.featureGroups.size())
						{
							AppManager.characterClass.featureGroups.remove(feat);
							featureAdapter.notifyItemRemoved(index);
						}
					}
				});
				sure.create().show();
			}
			// Moves one item from fromPos to toPos by swapping neighbours, so every item in
			// between shifts one place. Example: [A,B,C,D] from 1 to 3 swaps (1,2) then (2,3),
			// giving [A,C,D,B].
			public void onItemMoved(int fromPos, int toPos)
			{
				if (fromPos < toPos)
				{
					for (int i = fromPos; i < toPos; i++)
						Collections.swap(AppManager.characterClass.featureGroups, i, i + 1);
				}
				else
				{
					for (int i = fromPos; i > toPos; i--)
						Collections.swap(AppManager.characterClass.featureGroups, i, i - 1);
				}
			}
		});
		RecyclerView featureList = findViewById(R.id.feature_list);
		featureList.setLayoutManager(new LinearLayoutManager(this));
		featureList.setAdapter(featureAdapter);
		featureList.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				super.getItemOffsets(outRect, view, parent, state);
				// Adds the editor gap below each row; the dimension is in pixels as a float and is
				// rounded to whole pixels.
				outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
			}
		});
		// Connects drag gestures on the list to the adapter, which passes them on to onItemMoved
		// above.
		DragSwipeCallback dragSwipeCallback = new DragSwipeCallback(featureAdapter);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragSwipeCallback);
		itemTouchHelper.attachToRecyclerView(featureList);

		// Trackers
		addTrackerSelect = findViewById(R.id.add_tracker);
		// Same wiring as the feature list, but backed by the class's traits list of trackers and
		// by the tracker editor.
		trackerAdapter = new EditableListAdapter(this, new EditableListAdapter.Listener()
		{
			public boolean isDragEnabled() { return true; }
			public boolean onItemClick(EditBoxSelect item, Object value)
			{
				if (value instanceof Tracker)
				{
					AppManager.setTracker((Tracker) value);
					Intent intent = new Intent(EditClassActivity.this, EditTrackerActivity.class);
					intent.putExtra("SLIDE", true);
					EditClassActivity.this.startActivityForResult(intent, SHOW_TRACKER_REQUEST);
					return true;
				}
				return false;
			}
			public void onItemBound(EditBoxSelect item, Object value)
			{
				if (value instanceof Tracker)
					item.setText(((Tracker) value).label);
			}
			public void onItemButtonClick(EditBoxSelect item, Object value, int position)
			{
				// Rejects a position outside the traits list before it is used as an index.
				if (position < 0 || position >= AppManager.characterClass.traits.size())
					return;

				final Tracker tracker = AppManager.characterClass.traits.get(position);
				AlertDialog.Builder sure = new AlertDialog.Builder(EditClassActivity.this);
				sure.setMessage("Are you sure you want to delete this tracker?")
					.setPositiveButton("Keep", null)
					.setNegativeButton("Delete", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Finds the tracker again when Delete is pressed, since its position may
						// have changed while the dialog was open.
						int index = AppManager.characterClass.traits.indexOf(tracker);
						if (index >= 0 && index < AppManager.characterClass.traits.size())
						{
							AppManager.characterClass.traits.remove(tracker);
							trackerAdapter.notifyItemRemoved(index);
						}
					}
				});
				sure.create().show();
			}
			// Same neighbour-swap move as for features. Example: moving from 3 to 1 swaps (3,2)
			// then (2,1), so [A,B,C,D] becomes [A,D,B,C].
			public void onItemMoved(int fromPos, int toPos)
			{
				if (fromPos < toPos)
				{
					for (int i = fromPos; i < toPos; i++)
						Collections.swap(AppManager.characterClass.traits, i, i + 1);
				}
				else
				{
					for (int i = fromPos; i > toPos; i--)
						Collections.swap(AppManager.characterClass.traits, i, i - 1);
				}
			}
		});
		RecyclerView trackerList = findViewById(R.id.tracker_list);
		trackerList.setLayoutManager(new LinearLayoutManager(this));
		trackerList.setAdapter(trackerAdapter);
		trackerList.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				super.getItemOffsets(outRect, view, parent, state);
				outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
			}
		});
		DragSwipeCallback dragSwipeCallback2 = new DragSwipeCallback(trackerAdapter);
		ItemTouchHelper itemTouchHelper2 = new ItemTouchHelper(dragSwipeCallback2);
		itemTouchHelper2.attachToRecyclerView(trackerList);

		// Modifiers
		addModifierSelect = findViewById(R.id.add_modifier);
		// Modifier rows are backed by the class's features list, which holds Modifier objects. The
		// modifier editor takes its object from a static field on EditModifierActivity rather than
		// from AppManager.
		modifierAdapter = new EditableListAdapter(this, new EditableListAdapter.Listener()
		{
			public boolean isDragEnabled() { return true; }
			public boolean onItemClick(EditBoxSelect item, Object value)
			{
				if (value instanceof Modifier)
				{
					EditModifierActivity.modifier = (Modifier) value;
					Intent intent = new Intent(EditClassActivity.this, EditModifierActivity.class);
					intent.putExtra("SLIDE", true);
					EditClassActivity.this.startActivityForResult(intent, SHOW_MODIFIER_REQUEST);
					return true;
				}
				return false;
			}
			public void onItemBound(EditBoxSelect item, Object value)
			{
				if (value instanceof Modifier)
				{
					Modifier modifier = (Modifier) value;
					item.setText(modifier.getDisplayName());
					// The detail line carries the modifier's described effect under its display
					// name.
					item.setDetail(modifier.describeNamed());
				}
			}
			public void onItemButtonClick(EditBoxSelect item, Object value, int position)
			{
				// Rejects a position outside the features list before indexing it.
				if (position < 0 || position >= AppManager.characterClass.features.size())
					return;

				final Modifier modifier = AppManager.characterClass.features.get(position);
				AlertDialog.Builder sure = new AlertDialog.Builder(EditClassActivity.this);
				sure.setMessage("Are you sure you want to delete this modfier?")
					.setPositiveButton("Keep", null)
					.setNegativeButton("Delete", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Unlike the other two lists, this one removes by the index just found
						// rather than by object, which removes exactly the entry that was located.
						int index = AppManager.characterClass.features.indexOf(modifier);
						if (index >= 0 && index < AppManager.characterClass.features.size())
						{
							AppManager.characterClass.features.remove(index);
							modifierAdapter.notifyItemRemoved(index);
						}
					}
				});
				sure.create().show();
			}
			// Same neighbour-swap move, applied to the modifiers in the features list.
			public void onItemMoved(int fromPos, int toPos)
			{
				if (fromPos < toPos)
				{
					for (int i = fromPos; i < toPos; i++)
						Collections.swap(AppManager.characterClass.features, i, i + 1);
				}
				else
				{
					for (int i = fromPos; i > toPos; i--)
						Collections.swap(AppManager.characterClass.features, i, i - 1);
				}
			}
		});
		RecyclerView modifiersList = findViewById(R.id.modifiers_list);
		modifiersList.setLayoutManager(new LinearLayoutManager(this));
		modifiersList.setAdapter(modifierAdapter);
		modifiersList.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				super.getItemOffsets(outRect, view, parent, state);
				outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
			}
		});
		DragSwipeCallback dragSwipeCallback3 = new DragSwipeCallback(modifierAdapter);
		ItemTouchHelper itemTouchHelper3 = new ItemTouchHelper(dragSwipeCallback3);
		itemTouchHelper3.attachToRecyclerView(modifiersList);

		// show/hide sections depending on whether we're in compendium mode
		View charClassSection = findViewById(R.id.section_pc);
		View compendiumClassSection = findViewById(R.id.section_compendium);
		// Compendium mode hides the level spinner and the character section; character mode hides
		// wealth and the compendium copies of the spellcasting spinners.
		if (isCompendium)
		{
			levelSpinner.setVisibility(View.GONE);
			charClassSection.setVisibility(View.GONE);
			compendiumClassSection.setVisibility(View.VISIBLE);
		}
		else
		{
			wealthSelect.setVisibility(View.GONE);
			findViewById(R.id.input_spell_ability_compendium).setVisibility(View.GONE);
			findViewById(R.id.input_spell_reset_compendium).setVisibility(View.GONE);

			charClassSection.setVisibility(View.VISIBLE);
			compendiumClassSection.setVisibility(View.GONE);
		}
	}

	/**
	 * One select per class level, matched by index to levelEntries in updateViews, so MAX_LEVEL
	 * must not exceed these twenty ids.
	 */
	private final int[] levelIds =
	{
		R.id.input_level_1, R.id.input_level_2, R.id.input_level_3, R.id.input_level_4,
		R.id.input_level_5, R.id.input_level_6, R.id.input_level_7, R.id.input_level_8,
		R.id.input_level_9, R.id.input_level_10, R.id.input_level_11, R.id.input_level_12,
		R.id.input_level_13, R.id.input_level_14, R.id.input_level_15, R.id.input_level_16,
		R.id.input_level_17, R.id.input_level_18, R.id.input_level_19, R.id.input_level_20
	};

	@Override
	protected void updateViews()
	{
		// Same guard as in initViews: without a class there is nothing to show.
		if (AppManager.characterClass == null)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// class properties
		nameInput.text.setText(AppManager.characterClass.name);
		armorInput.text.setText(AppManager.characterClass.armor);
		weaponsInput.text.setText(AppManager.characterClass.weapons);
		toolsInput.text.setText(AppManager.characterClass.tools);
		// numSkills and the slot values are boxed Integers, so toString is called on the object.
		numSkillsInput.text.setText(AppManager.characterClass.numSkills.toString());
		for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++)
		{
			// A count of zero is shown as an empty field, and saveData reads an empty field back
			// as 0. Example: slots 4 shows "4", and slots 0 shows "".
			String txt = (AppManager.characterClass.slots[i] > 0 ? AppManager.characterClass.slots[i].toString() : "");
			slotInputs[i].text.setText(txt);
		}

		// Level 0 has no spinner position, so the current selection is left as it is.
		if (AppManager.characterClass.level > 0)
			levelSpinner.spinner.setSelection(AppManager.characterClass.level - 1);
		wealthSelect.setText(DiceExpression.toDisplay(AppManager.characterClass.wealth));
		savesSelect.setText(StatKey.joinAbilityNames(AppManager.characterClass.proficiencies));
		skillsSelect.setText(StatKey.joinSkillNames(AppManager.characterClass.proficiencies));

		// The adapters get the class's own lists; the delete, move and add paths edit those lists
		// directly.
		featureAdapter.setItems(AppManager.characterClass.featureGroups);
		trackerAdapter.setItems(AppManager.characterClass.traits);
		modifierAdapter.setItems(AppManager.characterClass.features);

		// Each add listener removes itself on its first click so a second tap cannot start two
		// editors. It is attached here rather than in initViews so that each call to updateViews
		// turns the button back on.
		addFeatureSelect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				v.setOnClickListener(null);  // disable the double-click
				// A blank feat is put in the shared slot with CREATE set; it only joins
				// featureGroups if the editor returns RESULT_OK, and the slot is cleared either
				// way.
				AppManager.setFeat(new Feat());
				Intent intent = new Intent(EditClassActivity.this, EditFeatActivity.class);
				intent.putExtra("CREATE", true);
				intent.putExtra("TITLE", "Feature");
				EditClassActivity.this.startActivityForResult(intent, FEATURE_REQUEST);
			}
		});
		addTrackerSelect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				v.setOnClickListener(null);  // disable the double-click
				// Same create flow for trackers: a blank tracker is shared, then added to traits
				// only on RESULT_OK.
				AppManager.setTracker(new Tracker());
				Intent intent = new Intent(EditClassActivity.this, EditTrackerActivity.class);
				intent.putExtra("CREATE", true);
				EditClassActivity.this.startActivityForResult(intent, TRACKER_REQUEST);
			}
		});
		addModifierSelect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				v.setOnClickListener(null);  // disable the double-click
				// The blank modifier goes into EditModifierActivity's static field, which
				// onActivityResult reads back when the editor returns.
				EditModifierActivity.modifier = new Modifier();
				Intent intent = new Intent(EditClassActivity.this, EditModifierActivity.class);
				intent.putExtra("CREATE", true);
				EditClassActivity.this.startActivityForResult(intent, MODIFIER_REQUEST);
			}
		});
		
		// Reads levelEntries by index from 0 to MAX_LEVEL - 1, so the class must hold at least
		// MAX_LEVEL entries. Each row shows that level's feature summary.
		for (int i = 0; i < CharacterClass.MAX_LEVEL; i++)
		{
			final ClassLevel classLevel = AppManager.characterClass.levelEntries.get(i);
			final EditBoxSelect select = findViewById(levelIds[i]);
			select.setDetail(classLevel.featureSummary());
			// Like the add buttons, each level row drops its listener on its first click to block
			// a double launch; the shared class level is cleared when SHOW_LEVEL_REQUEST returns.
			select.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					v.setOnClickListener(null);  // disable the double-click
					AppManager.setClassLevel(classLevel);
					Intent intent = new Intent(EditClassActivity.this, EditClassLevelActivity.class);
					intent.putExtra("SLIDE", true);
					startActivityForResult(intent, SHOW_LEVEL_REQUEST);
				}
			});
		}

		// The tip only appears while choosing a class and while the "tip_bonuses" counter still
		// has uses left; one use is consumed before it is shown.
		if (isSelecting && AppManager.hasUsesLeft("tip_bonuses"))
		{
			AppManager.consumeUse("tip_bonuses", true);
			AlertDialog.Builder message = new AlertDialog.Builder(this);
			message.setTitle("Adding Bonuses")
				.setMessage("Some features may require you to add bonuses manually (i.e. Rogue Expertise). To do so, " +
					"select the feature below to edit it, then select Add Modifier. With this you can add bonuses or " +
					"penalties to various stats.")
				.setPositiveButton("Got It", null)
				.create().show();
		}
	}

	@Override
	protected void restoreState(Bundle savedInstanceState)
	{
		// The serialized copy under "OBJECT", written by saveExtraState, is used only when no
		// class is held in memory, so a live object with newer edits is kept.
		if (AppManager.characterClass == null)  // don't overwrite if it already exists
			AppManager.characterClass = (CharacterClass) savedInstanceState.getSerializable("OBJECT");
	}

	@Override
	protected boolean saveData(boolean checkboxes)
	{
		if (AppManager.characterClass != null)
		{
			// Every field is copied into the class before the name is checked, so a failed save
			// still leaves these values in the model.
			AppManager.characterClass.name = nameInput.text.getText().toString();
			// Spinner position p is level p + 1, the reverse of the offset used when the spinner
			// is filled.
			AppManager.characterClass.level = levelSpinner.spinner.getSelectedItemPosition() + 1;
			AppManager.characterClass.hitDie = HitDie.fromIndex(hitDiceSpinner.spinner.getSelectedItemPosition());
			AppManager.characterClass.armor = armorInput.text.getText().toString();
			AppManager.characterClass.weapons = weaponsInput.text.getText().toString();
			AppManager.characterClass.tools = toolsInput.text.getText().toString();
			// Text that is not a number sets the skill count to 2; slot fields below fall back to
			// 0 the same way.
			AppManager.characterClass.numSkills = UiUtils.parseIntOrDefault(numSkillsInput.text.getText().toString(), 2);
			AppManager.characterClass.spellAbility = Ability.fromIndex(spellAbilitySpinner.spinner.getSelectedItemPosition());
			AppManager.characterClass.slotsReset = Tracker.ResetType.fromIndex(spellResetSpinner.spinner.getSelectedItemPosition());
			// Example: lowering the level from 5 to 3 with 5 hit dice left clamps the remaining
			// hit dice to 3.
			if (AppManager.characterClass.currentHitDice > AppManager.characterClass.level)
				AppManager.characterClass.currentHitDice = AppManager.characterClass.level;  // level decreased
			for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++)
				AppManager.characterClass.slots[i] = UiUtils.parseIntOrDefault(slotInputs[i].text.getText().toString(),0);

			if (AppManager.characterClass.name.isEmpty())
			{
				// Returning false with requiredFieldMessage set signals that a required field is
				// missing.
				requiredFieldMessage = "Please fill in the class's name";
				return false;
			}
			else if (checkboxes && isCreating && isSelecting)
			{
				// Only when checkboxes is true and the screen is both creating and selecting is a
				// copy, made with the copy constructor, added to the data manager's class list and
				// saved.
				AppManager.getDataManager().classes.add(new CharacterClass(AppManager.characterClass));
				AppManager.getDataManager().save(true);
			}
		}
		// Also returns true when there is no class to save.
		return true;
	}

	@Override
	protected void saveExtraState(Bundle savedInstanceState)
	{
		// Stores the class under "OBJECT", the key restoreState reads back.
		savedInstanceState.putSerializable("OBJECT", AppManager.characterClass);
		AppManager.setCharacterClass(AppManager.characterClass);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			// Every result except level-up passes true on to commitAndRefresh; level-up passes
			// false.
			boolean checkboxes = true;
			switch (requestCode)
			{
			case LEVEL_UP_REQUEST:
				// update the spell slots from changes in progression
				for (int i = 0; i < CharacterClass.MAX_SLOT_LEVEL; i++)
				{
					String txt = (AppManager.characterClass.slots[i] > 0 ? AppManager.characterClass.slots[i].toString() : "");
					slotInputs[i].text.setText(txt);
				}
				checkboxes = false;
				break;
			case FEATURE_REQUEST:
				if (AppManager.feat != null)
				{
					// The new feat is tied to the current character before it is added; a null
					// feat is skipped.
					AppManager.feat.character = AppManager.character;
					AppManager.characterClass.featureGroups.add(AppManager.feat);
				}
				break;
			case TRACKER_REQUEST:
				if (AppManager.tracker != null)
				{
					// The new tracker is tied to the current character and added to traits; a null
					// tracker is skipped.
					AppManager.tracker.character = AppManager.character;
					AppManager.characterClass.traits.add(AppManager.tracker);
				}
				break;
			case MODIFIER_REQUEST:
				// The new modifier is attached to this class, takes its values from the current
				// character, and is added to the features list.
				EditModifierActivity.modifier.attachment = AppManager.characterClass;
				EditModifierActivity.modifier.valueSource = AppManager.character;
				AppManager.characterClass.features.add(EditModifierActivity.modifier);
				break;
			}
			commitAndRefresh(checkboxes);
		}

		// perform a cleanup without saving
		switch (requestCode)
		{
		case FEATURE_REQUEST:
			AppManager.setFeat(null);
			break;
		case TRACKER_REQUEST:
			AppManager.setTracker(null);
			break;
		case SHOW_LEVEL_REQUEST:
			AppManager.setClassLevel(null);
			break;
		case SHOW_FEATURE_REQUEST:
			AppManager.setFeat(null);
			break;
		case SHOW_TRACKER_REQUEST:
			AppManager.setTracker(null);
			break;
		}
	}
}

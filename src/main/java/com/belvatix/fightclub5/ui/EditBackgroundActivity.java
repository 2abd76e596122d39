/*
 * Edits the shared background held in AppManager.background. initViews looks up the text boxes and
 * wires two multi-choice dialogs that write ability and skill keys into the background's
 * proficiencies set, plus two drag-reorderable lists: feats in featureGroups and modifiers in
 * features. updateViews copies the background into the boxes and re-arms the add buttons, and
 * saveData copies the text back and rejects an empty name. Child editors are handed items through
 * static slots (AppManager.setFeat, EditModifierActivity.modifier). onActivityResult appends new
 * items for request codes 1000 and 1001; codes 2000 and 2001 mark edits of existing items. The
 * background is serialized under "OBJECT" so restoreState can rebuild it.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Collections;

/**
 * updateViews uses every view field assigned in initViews, so it depends on initViews having run
 * first.
 */
public class EditBackgroundActivity extends BaseEditActivity{
	/**
	 * The seven text boxes are filled from matching Background string fields in updateViews and
	 * read back in saveData.
	 */
	private EditBoxText nameInput;
	private EditBoxText alignmentInput;
	private EditBoxText factionInput;

	private EditBoxText personalityInput;
	private EditBoxText idealsInput;
	private EditBoxText bondsInput;
	private EditBoxText flawsInput;

	/**
	 * Both select boxes show names joined from the one proficiencies set, which holds ability keys
	 * and skill keys side by side.
	 */
	private EditBoxSelect savesSelect;
	private EditBoxSelect skillsSelect;

	private EditBoxSelect addFeatureSelect;
	/**
	 * Rows are Feat objects from background.featureGroups.
	 */
	private EditableListAdapter featuresAdapter;

	private EditBoxSelect addModifierSelect;
	/**
	 * Rows are Modifier objects from background.features.
	 */
	private EditableListAdapter modifiersAdapter;


	@Override
	protected int getLayoutResId(){ return R.layout.activity_edit_background; }

	@Override
	protected String getDefaultTitle(){ return "Background"; }

	@Override
	protected void initViews(){
		// Every handler below reads AppManager.background, so without one the screen cancels and
		// returns before any view is looked up.
		if (AppManager.background == null){
			// Non sense
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		View characSection = findViewById(R.id.characteristics_section);

		// Hide the characteristics when editing the compendium
		if (isCompendium){ characSection.setVisibility(View.GONE); }

		nameInput = findViewById(R.id.input_name);
		alignmentInput = findViewById(R.id.input_alignment);
		factionInput = findViewById(R.id.input_faction);
		personalityInput = findViewById(R.id.input_personality);
		idealsInput = findViewById(R.id.input_ideals);
		bondsInput = findViewById(R.id.input_bonds);
		flawsInput = findViewById(R.id.input_flaws);

		savesSelect = findViewById(R.id.input_saves);
		savesSelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The dialog maps a tapped row back through Ability.fromIndex(which), so names[i],
				// enabled[i] and the ability with ordinal i must all be the same ability.
				final String[] names=Stats.Ability.getFullNames();
				final boolean[] enabled=new boolean[Stats.Ability.countNamed()];
				for(Integer key : AppManager.background.proficiencies){
					// Skill keys share the set, so only keys that pass isAbilityKey may set a
					// checkbox here.
					if (Character.StatKey.isAbilityKey(key)){
						enabled[Character.StatKey.toAbility(key).ordinal()]=true;
					}
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(EditBackgroundActivity.this);
				builder.setTitle("Saving Throws");
				// Each toggle writes straight into the shared set, and closing the dialog does not
				// undo it. ArraySet ignores a duplicate add, and removing an absent key changes
				// nothing.
				builder.setMultiChoiceItems(names, enabled, new DialogInterface.OnMultiChoiceClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked){
						Integer key=Character.StatKey.abilityKey(Stats.Ability.fromIndex(which));
						ArraySet<Integer> proficiencies=AppManager.background.proficiencies;
						if (isChecked){
							proficiencies.add(key);
						}else{
							proficiencies.remove(key);
						}
						savesSelect.setText(Character.StatKey.joinAbilityNames(AppManager.background.proficiencies));
					}
				});
				// Done only closes the dialog, because every toggle has already been applied.
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						// Dismiss
					}
				});
				AlertDialog alert=builder.create();
				alert.show();
				hideKeyboard();
			}
		});

		skillsSelect = findViewById(R.id.input_skills);
		skillsSelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// This is the skills version of the saves dialog, with rows indexed by Skill
				// ordinal through Skill.fromIndex.
				final String[] names=Stats.Skill.getDisplayNames();
				final boolean[] enabled=new boolean[Stats.Skill.count()];
				for(Integer key : AppManager.background.proficiencies){
					if (Character.StatKey.isSkillKey(key)){
						enabled[Character.StatKey.toSkill(key).ordinal()]=true;
					}
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(EditBackgroundActivity.this);
				builder.setTitle("Skills");
				builder.setMultiChoiceItems(names, enabled, new DialogInterface.OnMultiChoiceClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked){
						Integer key=Character.StatKey.skillKey(Stats.Skill.fromIndex(which));
						ArraySet<Integer> proficiencies=AppManager.background.proficiencies;
						if (isChecked){
							proficiencies.add(key);
						}else{
							proficiencies.remove(key);
						}
						skillsSelect.setText(Character.StatKey.joinSkillNames(AppManager.background.proficiencies));
					}
				});
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						// Dismiss
					}
				});
				AlertDialog alert=builder.create();
				alert.show();
				hideKeyboard();
			}
		});

		// Add feature button
		addFeatureSelect = findViewById(R.id.add_feature);

		// Enable removal from the list of features
		featuresAdapter=new EditableListAdapter(baseContext, new EditableListAdapter.Listener(){
			@Override
			public boolean isDragEnabled(){ return true; }

			@Override
			public void onItemBound(EditBoxSelect box, Object item){
				if (item instanceof Feat){
					box.setText(((Feat)item).name);
				}
			}

			@Override
			public void onItemButtonClick(EditBoxSelect box, Object item, int position){
				// The adapter's position is checked against the live list before it is used to
				// fetch the feat.
				if (position < 0 || position >= AppManager.background.featureGroups.size()){ return; }
				final Feat feat=AppManager.background.featureGroups.get(position);
				new AlertDialog.Builder(EditBackgroundActivity.this)
								.setTitle("")
								.setMessage("Are you sure you want to delete this feature?")
								.setPositiveButton("Keep", null)
								.setNegativeButton("Delete", new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which){
										// The feat is looked up again when the user confirms,
										// because a drag while the dialog is open could leave the
										// earlier position pointing at another row.
										final int position=AppManager.background.featureGroups.indexOf(feat);
										if (position < 0 || position >= AppManager.background.featureGroups.size()){ return; }
										AppManager.background.featureGroups.remove(position);
										// Only the removed row is reported to the adapter, so the
										// other rows keep their bound views.
										featuresAdapter.notifyItemRemoved(position);
									}
								}).create().show();
			}

			@Override
			public boolean onItemClick(EditBoxSelect box, Object item){
				if (item instanceof Feat){
					// The feat is edited in place through the shared slot. Request 2001 adds
					// nothing in onActivityResult, but it still clears the slot afterwards.
					AppManager.setFeat((Feat)item);
					final Intent edit=new Intent(EditBackgroundActivity.this, EditFeatActivity.class);
					edit.putExtra("TITLE", "Feature");
					edit.putExtra("SLIDE", true);
					startActivityForResult(edit, 2001);
					return true;
				}
				return false;
			}

			@Override
			public void onItemMoved(int dragIndex, int targetIndex){
				// The adjacent swaps act like a remove followed by an insert. Dragging index 1 to
				// 3 in [A,B,C,D] gives swap(1,2) = [A,C,B,D], then swap(2,3) = [A,C,D,B].
				if (dragIndex < targetIndex){
					for (int i=dragIndex; i < targetIndex; ++i){
						Collections.swap(AppManager.background.featureGroups, i, i + 1);
					}
				} else{
					for (int i=dragIndex; i > targetIndex; --i){
						Collections.swap(AppManager.background.featureGroups, i, i - 1);
					}
				}
			}
		});

		// Enable scrolling of the list of features
		final RecyclerView featureList=findViewById(R.id.feature_list);
		featureList.setLayoutManager(new LinearLayoutManager(baseContext));
		featureList.setAdapter(featuresAdapter);
		// Every row gets a bottom gap equal to the editor_vertical_gap dimension, rounded to whole
		// pixels.
		featureList.addItemDecoration(new RecyclerView.ItemDecoration(){
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
				super.getItemOffsets(outRect, view, parent, state);
				outRect.bottom=Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
			}
		});
		// Apply the drag and swipe to the panel
		final DragSwipeCallback featureDrag=new DragSwipeCallback(featuresAdapter);
		// ItemTouchHelper drives drag gestures through DragSwipeCallback, and that is how drags
		// reach onItemMoved on this adapter.
		new ItemTouchHelper(featureDrag).attachToRecyclerView(featureList);

		// Add modifier button
		addModifierSelect = findViewById(R.id.add_modifier);

		// Enable removal from the list of modifiers
		modifiersAdapter=new EditableListAdapter(baseContext, new EditableListAdapter.Listener(){
			@Override
			public boolean isDragEnabled(){ return true; }

			@Override
			public void onItemBound(EditBoxSelect box, Object item){
				if (item instanceof Modifier){
					Modifier modifier=(Modifier)item;
					box.setText(modifier.getDisplayName());
					box.setDetail(modifier.describeNamed());
				}
			}

			@Override
			public void onItemButtonClick(EditBoxSelect box, Object item, int position){
				// This mirrors the feature delete, checking against background.features, the list
				// that holds Modifier objects.
				if (position < 0 || position >= AppManager.background.features.size()){ return; }
				final Modifier modifier=AppManager.background.features.get(position);
				new AlertDialog.Builder(EditBackgroundActivity.this)
								.setTitle("")
								.setMessage("Are you sure you want to delete this modfier?")
								.setPositiveButton("Keep", null)
								.setNegativeButton("Delete", new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which){
										// As with feats, the index is found again at confirm time
										// in case the list was reordered.
										final int position=AppManager.background.features.indexOf(modifier);
										if (position < 0 || position >= AppManager.background.features.size()){ return; }
										AppManager.background.features.remove(position);
										modifiersAdapter.notifyItemRemoved(position);
									}
								}).create().show();
			}

			@Override
			public boolean onItemClick(EditBoxSelect box, Object item){
				if (item instanceof Modifier){
					// The modifier is handed over through a static field. Request 2000 has no case
					// in onActivityResult, so an OK result only triggers commitAndRefresh, and the
					// edit lands in place.
					EditModifierActivity.modifier=(Modifier)item;
					final Intent edit=new Intent(EditBackgroundActivity.this, EditModifierActivity.class);
					edit.putExtra("SLIDE", true);
					startActivityForResult(edit, 2000);
					return true;
				}
				return false;
			}

			@Override
			public void onItemMoved(int dragIndex, int targetIndex){
				// The reordering swaps match the feature list's, applied to background.features.
				if (dragIndex < targetIndex){
					for (int i=dragIndex; i < targetIndex; ++i){
						Collections.swap(AppManager.background.features, i, i + 1);
					}
				} else{
					for (int i=dragIndex; i > targetIndex; --i){
						Collections.swap(AppManager.background.features, i, i - 1);
					}
				}
			}
		});

		// Enable scrolling of the list of modifiers
		final RecyclerView modifierList=findViewById(R.id.modifiers_list);
		modifierList.setLayoutManager(new LinearLayoutManager(baseContext));
		modifierList.setAdapter(modifiersAdapter);
		modifierList.addItemDecoration(new RecyclerView.ItemDecoration(){
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
				super.getItemOffsets(outRect, view, parent, state);
				outRect.bottom=Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
			}
		});
		// Apply the drag and swipe to the panel
		final DragSwipeCallback modifierDrag=new DragSwipeCallback(modifiersAdapter);
		new ItemTouchHelper(modifierDrag).attachToRecyclerView(modifierList);
	}

	@Override
	protected void updateViews(){
		Background background=AppManager.background;
		if (background == null){
			// Non sense
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Set the display values
		nameInput.text.setText(background.name);
		// background and AppManager.background refer to the same object here.
		alignmentInput.text.setText(AppManager.background.alignment);
		factionInput.text.setText(AppManager.background.faction);
		personalityInput.text.setText(AppManager.background.personality);
		idealsInput.text.setText(AppManager.background.ideals);
		bondsInput.text.setText(AppManager.background.bonds);
		flawsInput.text.setText(AppManager.background.flaws);

		// Both boxes read the same set, and each join call picks out its own kind of key.
		savesSelect.setText(Character.StatKey.joinAbilityNames(AppManager.background.proficiencies));
		skillsSelect.setText(Character.StatKey.joinSkillNames(AppManager.background.proficiencies));

		// Add any features we hadn't before
		addFeatureSelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				v.setOnClickListener(null);
				// A fresh Feat goes into the shared slot. The "CREATE" extra and request 1001 lead
				// onActivityResult to append it on an OK result.
				AppManager.setFeat(new Feat());
				final Intent edit=new Intent(EditBackgroundActivity.this, EditFeatActivity.class);
				edit.putExtra("TITLE", "Feature");
				edit.putExtra("CREATE", true);
				startActivityForResult(edit, 1001);
			}
		});

		// Add any modifiers we hadn't before
		addModifierSelect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				v.setOnClickListener(null);
				// A new Modifier goes into the static slot under request 1000, and
				// onActivityResult attaches it and appends it on an OK result.
				EditModifierActivity.modifier=new Modifier();
				final Intent edit=new Intent(EditBackgroundActivity.this, EditModifierActivity.class);
				edit.putExtra("CREATE", true);
				startActivityForResult(edit, 1000);
			}
		});

		// Update the features list
		featuresAdapter.setItems(AppManager.background.featureGroups);
		// Update the modifiers list
		modifiersAdapter.setItems(AppManager.background.features);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState){
		// This runs only when the shared background is null. The current character's background
		// wins if it has a name; otherwise the copy written by saveExtraState is used.
		if (AppManager.background == null){
			AppManager.background=(AppManager.character != null && AppManager.character.background.hasName()
			                       ? AppManager.character.background
			                       : (Background)savedInstanceState.getSerializable("OBJECT"));
		}
	}

	@Override
	protected boolean saveData(boolean closing){
		// With no background there is nothing to save, and the method still reports success.
		if (AppManager.background != null){
			// Get the new data
			AppManager.background.name=nameInput.text.getText().toString();
			AppManager.background.alignment=alignmentInput.text.getText().toString();
			AppManager.background.faction=factionInput.text.getText().toString();
			AppManager.background.personality=personalityInput.text.getText().toString();
			AppManager.background.ideals=idealsInput.text.getText().toString();
			AppManager.background.bonds=bondsInput.text.getText().toString();
			AppManager.background.flaws=flawsInput.text.getText().toString();
			// Check for valid data
			if (AppManager.background.name.isEmpty()){
				// The base class reads requiredFieldMessage when saveData returns false.
				requiredFieldMessage="Please fill in the background's name";
				return false;
			}
			// Only when closing a background that was both being created and being selected is it
			// added to the compendium. A separate Background object is built from it, then the
			// data manager saves.
			if (closing && isCreating && isSelecting){
				// Add this to the compendium
				AppManager.getDataManager().backgrounds.add(new Background(AppManager.background));
				AppManager.getDataManager().save(true);
			}
		}
		// Success (or non sense)
		return true;
	}

	@Override
	protected void saveExtraState(Bundle savedInstanceState){
		// putSerializable requires Background to be Serializable; restoreState reads it back under
		// the same "OBJECT" key.
		savedInstanceState.putSerializable("OBJECT", AppManager.background);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Check if the result was positive
		if (resultCode == RESULT_OK){
			switch (requestCode){
				case 1000: // New modifier
					// The new modifier is linked to this background and takes the current
					// character as its value source before joining features.
					EditModifierActivity.modifier.attachment=AppManager.background;
					EditModifierActivity.modifier.valueSource=AppManager.character;
					AppManager.background.features.add(EditModifierActivity.modifier);
					break;

				case 1001: // New feature
					// The slot is checked for null because the feat editor had the shared slot and
					// may have left it empty.
					if (AppManager.feat != null){
						// feat.character is set to the current character before the new feat joins
						// featureGroups.
						AppManager.feat.character=AppManager.character;
						AppManager.background.featureGroups.add(AppManager.feat);
					}
					break;
			}
			// This runs for every OK result, including the edit codes 2000 and 2001, which have no
			// case in the switch.
			commitAndRefresh(true);
		}
		// The shared feat is cleared for both feat request codes whatever the result, so a
		// cancelled create leaves no stale Feat. The modifier codes leave
		// EditModifierActivity.modifier set.
		if (requestCode == 1001){
			AppManager.setFeat(null); // Clear the shared feat
		} else if (requestCode == 2001){
			AppManager.setFeat(null); // Clear the shared feat
		}
	}
}

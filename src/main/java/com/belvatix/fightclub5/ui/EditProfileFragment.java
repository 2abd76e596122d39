/*
 * Shows and edits the current character's profile: portrait, name, hit points, experience,
 * keywords, six ability scores, race, classes, background, feats and creatures. onCreateView finds
 * the widgets and builds three drag-reorderable lists whose listeners change character.classes,
 * character.feats and character.monsters directly. loadFields must run after onCreateView; it
 * copies AppManager.character into the widgets and attaches fresh click handlers each time.
 * saveFields copies the text fields and spinners back. Pickers and editors are launched with
 * startActivityForResult, and onActivityResult applies the chosen image, race, class or background
 * left in AppManager, then calls loadFields to redraw.
 */
package com.belvatix.fightclub5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.Collections;

/**
 * Edit base information fragment
 */
public class EditProfileFragment extends EditBaseFragment
{
	private EditBoxSelect abilityScoresInput;
	private EditBoxText nameInput;
	private EditBoxText hpInput;
	EditBoxText xpInput;
	private EditBoxText keywordsInput;
	private EditBoxSelect classInput;
	private EditBoxSelect featInput;
	private EditBoxSelect backgroundInput;
	private EditBoxSelect raceInput;
	private EditBoxSelect creatureInput;
	private View portraitContainer;
	private ImageView portrait;
	private View abilityScoresView;
	/**
	 * One spinner per ability, indexed by Stats.Ability ordinal; loadFields and saveFields both
	 * index it by ordinal, so the slot order filled in onCreateView must match the enum order.
	 */
	private EditBoxSpinner[] abilitySpinners = new EditBoxSpinner[Stats.Ability.count()];
	private EditableListAdapter classesAdapter;
	private EditableListAdapter creaturesAdapter;
	private EditableListAdapter featsAdapter;

	/**
	 * Codes that onActivityResult matches to apply a picker's choice. The editor launches (1021,
	 * 1081, 1011) and the ability score picker (102) have no case, so an OK result from them only
	 * refreshes the page through loadFields.
	 */
	private static final int SELECT_CLASS_REQUEST = 1020;
	private static final int SELECT_RACE_REQUEST = 1080;
	private static final int SELECT_BACKGROUND_REQUEST = 1010;

    /**
     * Activity result handling
     * @param requestCode Request code (2=picked image, 3=image from extras, 1010=background, 1020=class, 1080=race)
     * @param resultCode Result code (should be RESULT_OK)
     * @param data Intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    // Cancelled results change nothing and skip the refresh. Any OK result reaches loadFields
	    // below, even when its code has no case.
	    super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (AppManager.character != null) {
				switch(requestCode) {
					// Image chosen from the gallery: the decoded bitmap replaces the portrait,
					// path is cleared and isNew/dirty are set. Decoding errors, including running
					// out of memory on a large picture, are only printed and leave the previous
					// portrait.
					case 2:
						if(data == null) break;
						try {
							Uri uri = data.getData();
							Bitmap b = UiUtils.decodeImage(uri);
							if (b == null) break;
							AppManager.character.resources.bitmap = b;
							AppManager.character.resources.path = null;
							AppManager.character.resources.isNew = true;
							AppManager.character.resources.dirty = true;
							portrait.setImageBitmap(AppManager.character.resources.getBitmap());
							portrait.setVisibility(View.VISIBLE);
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					// Image passed back as a bitmap in the "data" extra. Unlike case 2 this also
					// recomputes the character's theme colours, and it scales the bitmap to the
					// portrait view's current pixel size before showing it.
					case 3:
						if(data == null) break;
						try {
							Bundle extras = data.getExtras();
							if (extras != null) {
								AppManager.character.resources.bitmap = extras.getParcelable("data");
								AppManager.character.resources.isNew = true;
								AppManager.character.resources.dirty = true;
								AppManager.character.updateThemeColors();
								// Apply to image
								Bitmap image = Bitmap.createScaledBitmap(
									AppManager.character.resources.bitmap,
									portrait.getWidth(),
									portrait.getHeight(),
									false);
								portrait.setImageBitmap(image);
								portrait.setVisibility(View.VISIBLE);
							}
						} catch(Exception e) {
							e.printStackTrace();
							Log.e("IMAGE",e.toString());
						}
						break;
					case SELECT_CLASS_REQUEST:
						// Features of the picked class start collapsed. The class is appended, so the
						// first class ever added stays at index 0, which the hit point button
						// uses.
						if(AppManager.characterClass != null) {
							// Links the class back to its owning character before it joins the
							// list.
							AppManager.characterClass.caster = AppManager.character;
							for (Feat feat : AppManager.characterClass.featureGroups) {
								feat.expanded = false;
							}
							AppManager.character.classes.add(AppManager.characterClass);
						}
						break;
					case SELECT_RACE_REQUEST:
						// AppManager.race carries the picked race. The new race replaces any
						// earlier one rather than adding to it.
						if(AppManager.race != null) {
							AppManager.race.caster = AppManager.character;
							for (Feat feat : AppManager.race.traits) {
								feat.expanded = false;
							}
							AppManager.character.race = AppManager.race;
						}
						break;
					case SELECT_BACKGROUND_REQUEST:
						// AppManager.background carries the picked background, which replaces the
						// character's current one.
						if(AppManager.background != null) {
							for (Feat feat : AppManager.background.featureGroups) {
								feat.expanded = false;
							}
							AppManager.character.background = AppManager.background;
						}
						break;
				}
			}
			// Redraws every field so the new choice appears and the click listeners that removed
			// themselves when the picker was launched are attached again.
			loadFields();
		}
    }

    /**
     * Create the UI
     * @param inflater Inflater object
     * @param container Contained views
     * @param savedInstanceState Saved state
     * @return View elements
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_edit_main_profile, container, false);
        Context c = AppManager.getContext();
        // Captured once: the listeners built below keep acting on the character present when the
        // view was created, while loadFields and saveFields read AppManager.character each time.
        final Character character = AppManager.character;

        nameInput = view.findViewById(R.id.input_name);

        hpInput = view.findViewById(R.id.input_hp);
        hpInput.text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke writes hpMax at once; text that does not parse, such as an empty
                // field, stores the fallback 1.
                character.hpMax = UiUtils.parseIntOrDefault(editable.toString(), 1);
            }
        });
        hpInput.iconButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
		        // Only usable for a level 1 character that has a class and its ability scores;
		        // loadFields dims the button in the same cases.
		        if(character.classes.size() <= 0 || character.getLevel() != 1 || character.needsAbilityScores) return;
		        CharacterClass clazz = character.classes.get(0);
		        // Saves the spinners first so the Constitution score the user just picked is
		        // stored before its modifier is read.
		        saveFields(false);
		        // Maximum hit points at first level are the full hit die plus the Constitution
		        // modifier, taken from the class at index 0. For example a d10 class with a +2
		        // modifier gives 12; a d4 with a -4 modifier gives 0, which the next line raises
		        // to 1.
		        character.hpMax = clazz.hitDie.faces() + character.getModifier(Stats.Ability.CONSTITUTION);
		        character.hpMax = Math.max(character.hpMax,1);
		        // Setting the text also fires the watcher above, which writes the same hpMax
		        // again.
		        hpInput.text.setText(
			        character.hpMax > 0 ? Integer.toString(character.hpMax) : ""
		        );
	        }
        });
        xpInput = view.findViewById(R.id.input_xp);

        keywordsInput = view.findViewById(R.id.input_keywords);

        // Slots follow the ordinal order Strength, Dexterity, Constitution, Intelligence, Wisdom,
        // Charisma.
        abilitySpinners[0] = view.findViewById(R.id.input_str);
        abilitySpinners[1] = view.findViewById(R.id.input_dex);
        abilitySpinners[2] = view.findViewById(R.id.input_con);
        abilitySpinners[3] = view.findViewById(R.id.input_int);
        abilitySpinners[4] = view.findViewById(R.id.input_wis);
        abilitySpinners[5] = view.findViewById(R.id.input_cha);

        // The experience button opens a calculator; see ExperienceClickListener.
        xpInput.iconButton.setOnClickListener(new ExperienceClickListener(this,character));
        portraitContainer = view.findViewById(R.id.input_portrait);
        portrait = view.findViewById(R.id.portrait);
        abilityScoresInput = view.findViewById(R.id.add_ability_scores);
        abilityScoresView = view.findViewById(R.id.ability_scores);
        raceInput = view.findViewById(R.id.race);
        classInput = view.findViewById(R.id.add_class);
        classesAdapter = new EditableListAdapter(c, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemBound(EditBoxSelect inflatedView, Object item) {
                if (item instanceof CharacterClass) {
                    final CharacterClass clazz = (CharacterClass) item;
                    // Each row shows the class name followed by its level, for example "Fighter
                    // 3".
                    inflatedView.setText(clazz.name + " " + clazz.level.toString());
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect inflatedView, Object item) {
                if (item instanceof CharacterClass) {
                    // The editor reads the class from AppManager; its result code 1021 only
                    // triggers a refresh in onActivityResult.
                    AppManager.setCharacterClass((CharacterClass) item);
                    Intent intent = new Intent(getActivity(), EditClassActivity.class);
                    intent.putExtra("SLIDE",true);
                    startActivityForResult(intent, 1021);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect inflatedView, Object item, int position) {
                // The position is checked against the live list, since the adapter's row position
                // may no longer be valid.
                if(position < 0 || position >= character.classes.size()) return;
                final CharacterClass clazz = character.classes.get(position);
                AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                        .setMessage("Are you sure you want to delete this class?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Looks the class up again when the user confirms, because the
                                // list may have been reordered while the dialog was open.
                                int index = character.classes.indexOf(clazz);
                                if(index < 0 || index >= character.classes.size()) return;
                                character.classes.remove(index);
                                // Reloads so the class button label and hit point button reflect
                                // the shorter list.
                                loadFields();
                                classesAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create();
                dialog.show();
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Moves the item step by step with adjacent swaps, shifting the others by one. For
                // example dragging index 0 to 2 in [A, B, C] swaps 0/1 to get [B, A, C], then 1/2
                // to get [B, C, A].
                if(fromPosition < toPosition) {
                    for(int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(character.classes, i,i+1);
                    }
                } else {
                    for(int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(character.classes, i,i-1);
                    }
                }
            }
        });
        RecyclerView classesList = view.findViewById(R.id.classes_list);
        classesList.setLayoutManager(new LinearLayoutManager(c));
        classesList.setAdapter(classesAdapter);
        classesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds the editor's vertical gap below every row.
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // The touch helper drives dragging through the adapter, which reports moves to onItemMoved
        // above.
        DragSwipeCallback classListCallback = new DragSwipeCallback(classesAdapter);
        ItemTouchHelper classTouchHelper = new ItemTouchHelper(classListCallback);
        classTouchHelper.attachToRecyclerView(classesList);

        backgroundInput = view.findViewById(R.id.background);

        featInput = view.findViewById(R.id.add_feat);
        featsAdapter = new EditableListAdapter(c, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }
            @Override
            public void onItemBound(EditBoxSelect inflatedView, Object item) {
                if (item instanceof Feat) {
                    final Feat feat = (Feat) item;
                    inflatedView.setText(feat.name);
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect inflatedView, Object item) {
                if(item instanceof Feat) {
                    // Feats are edited by the host activity instead of a separate activity started
                    // for a result.
                    EditMainActivity.getInstance().openFeatEditor((Feat) item);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect inflatedView, Object item, int position) {
                if(position < 0 || position >= character.feats.size()) return;
                final Feat feat = character.feats.get(position);
                AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                        .setMessage("Are you sure you want to delete this feat?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-found at confirm time for the same reason as class deletion;
                                // unlike classes, no loadFields follows.
                                int index = character.feats.indexOf(feat);
                                if(index < 0 || index >= character.feats.size()) return;
                                character.feats.remove(index);
                                featsAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create();
                dialog.show();
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                if(fromPosition < toPosition) {
                    for(int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(character.feats, i,i+1);
                    }
                } else {
                    for(int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(character.feats, i,i-1);
                    }
                }
            }
        });
        RecyclerView featsList = view.findViewById(R.id.feats_list);
        featsList.setLayoutManager(new LinearLayoutManager(c));
        featsList.setAdapter(featsAdapter);
        featsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        DragSwipeCallback featListCallback = new DragSwipeCallback(featsAdapter);
        ItemTouchHelper featTouchHelper = new ItemTouchHelper(featListCallback);
        featTouchHelper.attachToRecyclerView(featsList);

        creatureInput = view.findViewById(R.id.add_creatures);
        creaturesAdapter = new EditableListAdapter(c, new EditableListAdapter.Listener() {
            @Override
            public boolean isDragEnabled() {
                return true;
            }
            @Override
            public void onItemBound(EditBoxSelect inflatedView, Object item) {
                if (item instanceof Monster) {
                    final Monster monster = (Monster) item;
                    // A labelled creature shows its label with the creature name as detail;
                    // otherwise the name alone with an empty detail.
                    if (!monster.label.isEmpty()) {
                        inflatedView.setText(monster.label);
                        inflatedView.setDetail(monster.name);
                    } else {
                        inflatedView.setText(monster.name);
                        inflatedView.setDetail("");
                    }
                }
            }

            @Override
            public boolean onItemClick(EditBoxSelect inflatedView, Object item) {
                if(item instanceof Monster) {
                    EditMainActivity.getInstance().openMonsterEditor((Monster) item);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemButtonClick(EditBoxSelect inflatedView, Object item, int position) {
                // Creatures live in character.monsters. Deletion and reordering both act on that
                // list.
                if(position < 0 || position >= character.monsters.size()) return;
                final Monster monster = character.monsters.get(position);
                AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                        .setMessage("Are you sure you want to delete this creature?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-found at confirm time, as for classes and feats.
                                int index = character.monsters.indexOf(monster);
                                if(index < 0 || index >= character.monsters.size()) return;
                                character.monsters.remove(index);
                                creaturesAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create();
                dialog.show();
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Same stepwise move as the class list, applied to character.monsters.
                if(fromPosition < toPosition) {
                    for(int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(character.monsters, i,i+1);
                    }
                } else {
                    for(int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(character.monsters, i,i-1);
                    }
                }
            }
        });
        RecyclerView creaturesList = view.findViewById(R.id.creatures_list);
        creaturesList.setLayoutManager(new LinearLayoutManager(c));
        creaturesList.setAdapter(creaturesAdapter);
        creaturesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        DragSwipeCallback creaturesListCallback = new DragSwipeCallback(creaturesAdapter);
        ItemTouchHelper creaturesTouchHelper = new ItemTouchHelper(creaturesListCallback);
        creaturesTouchHelper.attachToRecyclerView(creaturesList);

        return view;
    }

	/**
	 * Get the icon resource ID to use for this page
	 * @return R.drawable
	 */
	@Override
	public int getIconResId()
	{
		return R.drawable.ic_profile;
	}

    /**
     * Load fields from character attributes
     */
    @Override
    public void loadFields() {
        // Reads the global character each time; returns without touching any widget when none is
        // loaded.
        Character c = AppManager.character;
	    if(c == null) return;
        getView();

        // Portrait
	    portraitContainer.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    v.setOnClickListener(null);
			    Intent i = new Intent(Intent.ACTION_PICK);
			    // Asks for any image from shared external storage; the result returns with request
			    // code 2.
			    i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			    startActivityForResult(i, 2);
		    }
	    });
	    portraitContainer.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View view) {
		    	// Returning false leaves the long press unconsumed when there is no picture to
		    	// delete.
		    	if(!c.resources.hasImage()) return false;
			    (new AlertDialog.Builder(getActivity()))
					    .setMessage("Are you sure you want to delete this picture?")
					    .setPositiveButton("Keep", null)
					    .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
							    c.resources.clear();
							    // Clears the stored image and resets its id before redrawing,
							    // which hides the portrait.
							    c.resources.id = 0;
							    loadFields();
						    }
					    })
					    .create().show();
			    return true;
		    }
	    });
	    // Show the picture?
	    if(c.resources.hasImage()) {
	    	portrait.setImageBitmap(c.resources.getBitmap());
	    	portrait.setVisibility(View.VISIBLE);
	    } else {
	    	portrait.setVisibility(View.GONE);
	    }
	    // Name
	    nameInput.text.setText(c.name);
	    // Hit Points, experience points
	    hpInput.text.setText(
	    	c.hpMax > 0 ? Integer.toString(c.hpMax) : ""
	    );
	    // Zero experience is shown empty; saveFields reads it back as 0.
	    xpInput.text.setText(
		    c.xp > 0 ? Integer.toString(c.xp) : ""
	    );
	    // Keywords
	    keywordsInput.text.setText(c.keywords);
	    // Ability scores
	    if(c.needsAbilityScores && c.getLevel() <= 1) {
		    abilityScoresView.setVisibility(View.GONE);
		    abilityScoresInput.setVisibility(View.VISIBLE);
		    abilityScoresInput.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    // Prevent 'clicking' a second time
				    v.setOnClickListener(null);
				    // Reset ability scores
				    for(Stats.Ability ability : Stats.Ability.all()) {
					    c.abilityScores[ability.ordinal()] = 10;
				    }
				    Intent i = new Intent(getActivity(), SelectAbilityScoresActivity.class);
				    i.putExtra("SELECT",true);
				    // Result code 102 has no case in onActivityResult; an OK result only reloads
				    // the fields so the new scores appear.
				    startActivityForResult(i,102);
			    }
		    });
	    } else {
		    abilityScoresInput.setVisibility(View.GONE);
		    abilityScoresView.setVisibility(View.VISIBLE);
	    }
	    // Populate
	    for(Stats.Ability ability : Stats.Ability.all()) {
		    int i = ability.ordinal();
		    // Each spinner lists scores 1 to 30 shifted by the ability's bonus, so the labels show
		    // final values while the position stores the base score.
		    int bonus = c.getAbilityScoreBonus(ability);
		    String[] list = new String[30];
		    for(int k = 0; k < 30; k++) {
			    list[k] = Integer.toString(bonus + k + 1);
		    }
		    // Selects index score minus 1; a base score of 10 selects index 9, labelled "12" with
		    // a +2 bonus. saveFields reverses this by adding 1 to the position.
		    UiUtils.setupSpinnerAdapter(getActivity(), abilitySpinners[i].spinner, list, c.abilityScores[i]-1);
	    }
	    // Race
	    if(c.race.hasName()) {
		    raceInput.setText(c.race.name);
		    raceInput.text.setTextColor(Color.BLACK);
		    raceInput.iconButton.setImageResource(R.drawable.ic_remove_circle_white_24dp);
		    raceInput.setIconBackground(getResources().getDrawable(R.drawable.selectable_delete_background));
		    raceInput.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    // Prevent 'clicking' a second time
				    v.setOnClickListener(null);
				    // Launch race editor activity
				    AppManager.race = c.race;
				    Intent i = new Intent(getActivity(), EditRaceActivity.class);
				    i.putExtra("SLIDE", true);
				    startActivityForResult(i,1081);
			    }
		    });
		    raceInput.iconButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
						    .setMessage("Are you sure you want to delete this race?")
						    .setPositiveButton("Keep", null)
						    .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
								    // Replaces the race with an empty one, which loadFields then
								    // shows as the "Choose a Race" prompt.
								    c.race = new Race();
								    loadFields();
							    }
						    })
						    .create();
				    dialog.show();
			    }
		    });
	    } else {
		    raceInput.setText("Choose a Race");
		    raceInput.text.setTextColor(Color.parseColor("#9E9E9E"));
		    raceInput.iconButton.setImageResource(R.drawable.ic_add_circle_white_24dp);
		    raceInput.setIconBackground(getResources().getDrawable(R.drawable.selectable_add_background));
		    raceInput.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    // Prevent 'clicking' a second time
				    v.setOnClickListener(null);
				    // Launch race selector activity
				    Intent i = new Intent(getActivity(), SelectRaceActivity.class);
				    startActivityForResult(i, SELECT_RACE_REQUEST);
			    }
		    });
		    raceInput.iconButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    // Prevent 'clicking' a second time
				    v.setOnClickListener(null);
				    // Launch race selector activity
				    Intent i = new Intent(getActivity(), SelectRaceActivity.class);
				    startActivityForResult(i, SELECT_RACE_REQUEST);
			    }
		    });
	    }
	    // Class(es)
	    classInput.setText(c.classes.size() > 0 ? "Add Class" : "Choose a Class");
	    classInput.text.setTextColor(this.getResources().getColor(R.color.editorAddText));
	    classInput.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Prevent 'clicking' a second time
			    v.setOnClickListener(null);
			    // Launch class selector activity
			    Intent i = new Intent(getActivity(), SelectClassActivity.class);
			    startActivityForResult(i, SELECT_CLASS_REQUEST);
		    }
	    });
	    // The list rows come from character.classes, the list the adapter listeners above change.
	    classesAdapter.setItems(c.classes);
	    // Background
        if(c.background.hasName()) {
	        backgroundInput.setText(c.background.name);
	        backgroundInput.text.setTextColor(Color.BLACK);
	        backgroundInput.iconButton.setImageResource(R.drawable.ic_remove_circle_white_24dp);
	        backgroundInput.setIconBackground(getResources().getDrawable(R.drawable.selectable_delete_background));
	        backgroundInput.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Prevent 'clicking' a second time
	                v.setOnClickListener(null);
	                // Launch background editor activity
	                AppManager.background = c.background;
	                Intent i = new Intent(getActivity(), EditBackgroundActivity.class);
	                i.putExtra("SLIDE", true);
	                startActivityForResult(i,1011);
	            }
	        });
	        backgroundInput.iconButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
					        .setMessage("Are you sure you want to delete this background?")
					        .setPositiveButton("Keep", null)
					        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
							        // An empty Background makes loadFields show the "Choose a
							        // Background" prompt.
							        c.background = new Background();
							        loadFields();
						        }
					        })
					        .create();
			        dialog.show();
		        }
	        });
        } else {
	        backgroundInput.setText("Choose a Background");
	        backgroundInput.text.setTextColor(Color.parseColor("#9E9E9E"));
	        backgroundInput.iconButton.setImageResource(R.drawable.ic_add_circle_white_24dp);
	        backgroundInput.setIconBackground(getResources().getDrawable(R.drawable.selectable_add_background));
	        backgroundInput.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Prevent 'clicking' a second time
	                v.setOnClickListener(null);
	                // Launch background selector activity
	                Intent i = new Intent(getActivity(), SelectBackgroundActivity.class);
	                startActivityForResult(i, SELECT_BACKGROUND_REQUEST);
	            }
	        });
	        backgroundInput.iconButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        // Prevent 'clicking' a second time
			        v.setOnClickListener(null);
			        // Launch background selector activity
			        Intent i = new Intent(getActivity(), SelectBackgroundActivity.class);
			        startActivityForResult(i, SELECT_BACKGROUND_REQUEST);
		        }
	        });
        }
        // Feats
	    featInput.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Prevent 'clicking' a second time
			    v.setOnClickListener(null);
			    // Open the feat editor
			    EditMainActivity.getInstance().openFeatEditor(null);
		    }
	    });
	    featsAdapter.setItems(c.feats);
	    // Creatures
	    creatureInput.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Prevent 'clicking' a second time
			    v.setOnClickListener(null);
			    // Open the creature editor
			    EditMainActivity.getInstance().openMonsterEditor(null);
		    }
	    });
	    creaturesAdapter.setItems(c.monsters);

        // Hit Points button visibility
	    if(c.needsHitPoints && c.getLevel() <= 1) {
		    hpInput.iconButton.setVisibility(View.VISIBLE);
		    if (c.classes.size() <= 0 || c.needsAbilityScores) {
			    hpInput.iconButton.setAlpha(0.25f);
			    hpInput.iconButton.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		    } else {
		    	hpInput.iconButton.setAlpha(1.0f);
		    	hpInput.iconButton.setBackgroundColor(getResources().getColor(R.color.editorAddButton));
		    }
	    } else {
		    hpInput.iconButton.setVisibility(View.GONE);
	    }
    }

    /**
     * Save character attributes from fields
     * @param longRest Take a long rest; otherwise current hit points are capped at the maximum
     */
    @Override
    public void saveFields(boolean longRest) {
        // Does nothing before the view exists or after it is destroyed, so the widget fields are
        // never read unset.
        if(getView() == null) return;
        Character c = AppManager.character;
	    if(c == null) return;
	    // Name
	    c.name = nameInput.text.getText().toString();
	    // Hit Points
        c.hpMax = UiUtils.parseIntOrDefault(hpInput.text.getText().toString(),1);
	    // Experience Points
	    c.xp = UiUtils.parseIntOrDefault(xpInput.text.getText().toString(),0);
	    // Keywords
	    c.keywords = keywordsInput.text.getText().toString();
	    // Ability scores
	    for(Stats.Ability ability : Stats.Ability.all()) {
		    int i = ability.ordinal();
		    // The stored score is position plus 1, the base score without the bonus shown in the
		    // spinner labels.
		    c.abilityScores[i] = abilitySpinners[i].spinner.getSelectedItemPosition()+1;
	    }
	    // A long rest is left to Character.longRest; otherwise current hit points are cut to a
	    // lowered maximum, for example 15 down to 12.
	    if(longRest) c.longRest();
	    else if(c.hpCurrent > c.getHpMax()) {
		    c.hpCurrent = c.getHpMax();
        }
    }
}

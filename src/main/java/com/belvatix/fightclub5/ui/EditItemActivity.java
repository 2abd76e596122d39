/*
 * Edits the item held in the shared static AppManager.item through a form of text boxes, spinners,
 * check boxes, a portrait and two reorderable lists (modifiers and dice-roll formulas). initViews
 * looks up the views and wires listeners once. updateViews copies the item's fields into the views
 * and re-arms the portrait and add-modifier click handlers. saveData copies the views back into
 * the item and rejects an empty name. Photo picks and modifier edits come back through
 * onActivityResult, which changes the item and calls commitAndRefresh. The item survives
 * recreation as the serializable "OBJECT" entry written in saveExtraState and read in
 * restoreState.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.common.EditBoxSelect;
import com.belvatix.fightclub5.common.EditBoxSpinner;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every handler here reads or writes AppManager.item directly instead of a local copy, so that
 * field must stay non-null for as long as this screen is open.
 */
public class EditItemActivity extends BaseEditActivity {

    private EditableListAdapter modifierAdapter;
    private EditBoxSelect addModifierButton;
    private View portraitView;
    private ImageView portraitImage;

    private EditBoxText nameInput;
    private EditBoxText weightInput;
    private EditBoxText valueInput;
    private EditBoxText quantityInput;
    private EditBoxText bodyInput;
    private EditBoxText rangeInput;
    private EditBoxText longRangeInput;
    private EditBoxSelect propertyInput;
    private CheckBox stealthCheckBox;
    private CheckBox magicalCheckBox;
    private EditBoxSpinner categorySpinner;
    private EditBoxSpinner damage1HSpinner;
    private EditBoxSpinner damage2HSpinner;
    private EditBoxSpinner damageTypeSpinner;
    private EditBoxSpinner acSpinner;
    private EditBoxSpinner strengthSpinner;
    private EditableListAdapter rollAdapter;

    /**
     * These hold the selected positions of the AC and strength spinners. updateLayoutVisibility
     * rebuilds those spinners' adapters each time the category changes, and passes these values
     * back in to restore the selection.
     */
    private int acIndex;
    private int strengthIndex;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_item;
    }

    @Override
    protected String getDefaultTitle() {
        return "Item";
    }

    @Override
    protected void initViews() {
        // Without an item there is nothing to edit, so the screen cancels. The return skips every
        // findViewById below; updateViews repeats the same check.
        if (AppManager.item == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput = findViewById(R.id.input_name);
        weightInput = findViewById(R.id.input_weight);
        valueInput = findViewById(R.id.input_value);
        quantityInput = findViewById(R.id.input_quantity);
        bodyInput = findViewById(R.id.input_body);
        rangeInput = findViewById(R.id.input_range);
        longRangeInput = findViewById(R.id.input_longRange);
        stealthCheckBox = findViewById(R.id.input_stealth);
        magicalCheckBox = findViewById(R.id.input_magical);

        // The quantity box is only hidden for compendium entries. saveData still parses it, and an
        // empty box yields 1.
        if (isCompendium) {
            quantityInput.setVisibility(View.GONE);
        }

        portraitView = findViewById(R.id.input_portrait);
        portraitImage = findViewById(R.id.portrait);

        propertyInput = findViewById(R.id.input_property);
        propertyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked flags are placed by ordinal while the rows follow getNames order, and
                // fromIndex maps a clicked row back to a property. The dialog therefore relies on
                // those three orderings agreeing.
                String[] propertyNames = Item.WeaponProperty.getNames();
                final boolean[] checkedItems = new boolean[Item.WeaponProperty.count()];
                for (Item.WeaponProperty property : Item.WeaponProperty.values()) {
                    if (property.hasProperty(AppManager.item.weaponProperties)) {
                        checkedItems[property.ordinal()] = true;
                    }
                }
                new AlertDialog.Builder(EditItemActivity.this)
                        .setTitle("Weapon Properties")
                        .setMultiChoiceItems(propertyNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                Item.WeaponProperty property = Item.WeaponProperty.fromIndex(which);
                                if (isChecked) {
                                    // Each toggle changes the bitmask on the item immediately: OR
                                    // sets the property's bit, and AND with the complement clears
                                    // only that bit. "Done" just closes the dialog, so there is no
                                    // cancel that undoes changes.
                                    AppManager.item.weaponProperties |= property.getBit();
                                } else {
                                    AppManager.item.weaponProperties &= ~property.getBit();
                                }
                                propertyInput.setText(AppManager.item.getPropertyList());
                            }
                        })
                        .setPositiveButton("Done", null)
                        .create().show();
            }
        });

        categorySpinner = findViewById(R.id.input_category);
        // Picking a category rebuilds the AC and strength spinners and shows or hides the weapon
        // and armor sections through updateLayoutVisibility.
        categorySpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateLayoutVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        acSpinner = findViewById(R.id.input_ac);
        acSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recording the position here keeps the user's choice when updateLayoutVisibility
                // later replaces this spinner's adapter.
                acIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        strengthSpinner = findViewById(R.id.input_strength);
        strengthSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                strengthIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        damage1HSpinner = findViewById(R.id.input_damage1H);
        damage2HSpinner = findViewById(R.id.input_damage2H);
        damageTypeSpinner = findViewById(R.id.input_damageType);

        UiUtils.setupSpinnerDefault(this, categorySpinner.spinner, Item.ItemType.getNames());
        // Both damage spinners use diceOptions in list order, so a spinner position equals an
        // index into diceOptions. saveData and updateViews rely on that. The field initializer has
        // already run by the time initViews executes.
        UiUtils.setupSpinnerDefault(this, damage1HSpinner.spinner, diceOptions.toArray(new String[diceOptions.size()]));
        UiUtils.setupSpinnerDefault(this, damage2HSpinner.spinner, diceOptions.toArray(new String[diceOptions.size()]));
        UiUtils.setupSpinnerDefault(this, damageTypeSpinner.spinner, Attack.DamageType.sortedNames());

        // The indexes are seeded from the item before updateLayoutVisibility first builds the AC
        // and strength adapters with them.
        acIndex = AppManager.item.armorClass;
        strengthIndex = AppManager.item.strengthRequirement;

        addModifierButton = findViewById(R.id.add_modifier);

        modifierAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
            @Override
            public void onItemMoved(int i, int j) {
                // Adjacent swaps move the entry at i to j and shift the entries between them by
                // one place. For example, moving 0 to 2 in [A,B,C] gives [B,A,C] and then [B,C,A].
                if (i < j) {
                    for (int k = i; k < j; k++) {Collections.swap(AppManager.item.effects, k, k + 1);}
                } else {
                    for (int k = i; k > j; k--) {Collections.swap(AppManager.item.effects, k, k - 1);}
                }
            }

            @Override
            public void onItemButtonClick(EditBoxSelect item, Object value, int position) {
                // A stale position from the view is ignored rather than used to index the list.
                if (position < 0 || position >= AppManager.item.effects.size()) return;
                final Modifier modifier = AppManager.item.effects.get(position);
                new AlertDialog.Builder(EditItemActivity.this)
                        .setMessage("Are you sure you want to delete this modfier?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The modifier is looked up again when the user confirms, because
                                // the list may have been reordered while the dialog was open. The
                                // captured position could then point at a different entry.
                                int position = AppManager.item.effects.indexOf(modifier);
                                if (position < 0 || position >= AppManager.item.effects.size()) return;
                                AppManager.item.effects.remove(position);
                                modifierAdapter.notifyItemRemoved(position);
                            }
                        })
                        .create().show();
            }

            @Override
            public boolean onItemClick(EditBoxSelect item, Object value) {
                // The same Modifier object stays in effects while EditModifierActivity edits it
                // through that class's static field. That is why request code 2000 needs no list
                // insertion in onActivityResult.
                if (value instanceof Modifier) {
                    EditModifierActivity.modifier = (Modifier) value;
                    Intent intent = new Intent(EditItemActivity.this, EditModifierActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 2000);
                    return true;
                }
                return false;
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemBound(EditBoxSelect item, Object value) {
                if (value instanceof Modifier) {
                    Modifier v = (Modifier) value;
                    item.setText(v.getDisplayName());
                    item.setDetail(v.describeNamed());
                }
            }
        });
        RecyclerView modifierList = findViewById(R.id.modifiers_list);
        modifierList.setLayoutManager(new LinearLayoutManager(baseContext));
        modifierList.setAdapter(modifierAdapter);
        modifierList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // This adds the editor's vertical gap below every row of the modifier list.
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // This attaches touch handling built on the adapter to the list. isDragEnabled returns
        // true in the listener above.
        DragSwipeCallback modifierCb = new DragSwipeCallback(modifierAdapter);
        new ItemTouchHelper(modifierCb).attachToRecyclerView(modifierList);

        EditBoxSelect addRollButton = findViewById(R.id.add_roll);
        addRollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                CalculatorPanel.showWithExpression(v, "", CalculatorPanel.InputMode.INPUT_FORMULA, "", null, new CalculatorPanel.ResultListener() {
                    @Override
                    public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                        // The formula text is stored, not the rolled result. commitAndRefresh then
                        // rebinds the list.
                        AppManager.item.rolls.add(expression.getText());
                        commitAndRefresh(true);
                    }
                });
            }
        });

        rollAdapter = new EditableListAdapter(baseContext, new EditableListAdapter.Listener() {
            @Override
            public void onItemMoved(int i, int j) {
                if (i < j) {
                    for (int k = i; k < j; k++) {Collections.swap(AppManager.item.rolls, k, k + 1);}
                } else {
                    for (int k = i; k > j; k--) {Collections.swap(AppManager.item.rolls, k, k - 1);}
                }
            }

            @Override
            public void onItemButtonClick(EditBoxSelect item, Object value, final int position) {
                // The position captured when the delete button was tapped is used as is when the
                // user confirms. The bounds check only prevents indexing past the end of the list.
                new AlertDialog.Builder(EditItemActivity.this)
                        .setMessage("Are you sure you want to delete this roll?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (position < 0 || position >= AppManager.item.rolls.size()) return;
                                AppManager.item.rolls.remove(position);
                                rollAdapter.notifyItemRemoved(position);
                            }
                        })
                        .create().show();
            }

            @Override
            public boolean onItemClick(EditBoxSelect item, Object value) {
                if (value instanceof String) {
                    String str = (String) value;
                    // The index is found before the calculator opens and is reused when the result
                    // arrives, to replace that entry with the new formula text.
                    final Integer index = AppManager.item.rolls.indexOf(str);
                    hideKeyboard();
                    CalculatorPanel.showWithExpression(item, "",
                            CalculatorPanel.InputMode.INPUT_FORMULA, str, null,
                            new CalculatorPanel.ResultListener() {
                                @Override
                                public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                                    AppManager.item.rolls.set(index, expression.getText());
                                    commitAndRefresh(true);
                                }
                            });
                    return true;
                }
                return false;
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }

            @Override
            public void onItemBound(EditBoxSelect item, Object value) {
                if (value instanceof String) {
                    String str = (String) value;
                    // Rolls are stored as formula text and converted only for display here.
                    item.setText(DiceExpression.toDisplay(str));
                }
            }
        });

        RecyclerView rollList = findViewById(R.id.rolls_list);
        rollList.setLayoutManager(new LinearLayoutManager(baseContext));
        rollList.setAdapter(rollAdapter);
        rollList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        DragSwipeCallback rollCb = new DragSwipeCallback(rollAdapter);
        new ItemTouchHelper(rollCb).attachToRecyclerView(rollList);
    }

    @Override
    protected void updateViews() {
        if (AppManager.item == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Both click handlers here clear their own listener before launching another screen, so a
        // quick second tap cannot start a second picker. The next updateViews call installs the
        // listener again.
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setOnClickListener(null);
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(photoPickerIntent, 2);
            }
        });
        portraitView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // With no image the long press returns false, leaving the event unconsumed.
                if (AppManager.item.identity.hasImage()) {
                    new AlertDialog.Builder(EditItemActivity.this)
                            .setMessage("Are you sure you want to delete this picture?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppManager.item.identity.clear();
                                    // Along with clear(), resetting id to 0 makes hasImage
                                    // false, so the portrait is hidden on refresh.
                                    AppManager.item.identity.id = 0;
                                    commitAndRefresh(true);
                                }
                            })
                            .create().show();
                    return true;
                }
                return false;
            }
        });
        // The portrait view is shown only when the item has an image, so an item without one takes
        // no space.
        if (AppManager.item.identity.hasImage()) {
            portraitImage.setImageBitmap(AppManager.item.identity.getBitmap());
            portraitImage.setVisibility(View.VISIBLE);
        } else {
            portraitImage.setVisibility(View.GONE);
        }

        // The adapters get the item's own lists, so the moves and deletes in the listeners above
        // act on the same lists the adapters display.
        rollAdapter.setItems(AppManager.item.rolls);

        modifierAdapter.setItems(AppManager.item.effects);
        addModifierButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setOnClickListener(null);
                EditModifierActivity.modifier = new Modifier();
                Intent intent = new Intent(EditItemActivity.this, EditModifierActivity.class);
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 1000);
            }
        });

        nameInput.text.setText(AppManager.item.name);
        weightInput.text.setText(AppManager.item.weight.toString());
        valueInput.text.setText(AppManager.item.value.toString());
        quantityInput.text.setText(AppManager.item.quantity.toString());
        bodyInput.text.setText(AppManager.item.text);
        rangeInput.text.setText(AppManager.item.rangeNormal.toString());
        longRangeInput.text.setText(AppManager.item.rangeLong.toString());
        propertyInput.setText(AppManager.item.getPropertyList());
        stealthCheckBox.setChecked(AppManager.item.stealth);
        magicalCheckBox.setChecked(AppManager.item.magic);

        // Categories are selected by ordinal, and saveData reverses this with
        // ItemType.values()[position]. Both assume getNames lists the types in values() order.
        categorySpinner.spinner.setSelection(AppManager.item.type.ordinal());
        // The stored damage strings are turned into spinner positions by their index in
        // diceOptions. For example, "1d8" selects position 7.
        damage1HSpinner.spinner.setSelection(diceOptions.indexOf(AppManager.item.oneHandedDamage));
        damage2HSpinner.spinner.setSelection(diceOptions.indexOf(AppManager.item.twoHandedDamage));
        // sortedIndex here and fromSortedIndex in saveData translate between a damage type and its
        // place in sortedNames.
        damageTypeSpinner.spinner.setSelection(AppManager.item.damageType.sortedIndex());

        updateLayoutVisibility();
    }

    @Override
    protected void restoreState(Bundle state) {
        // The serialized item is used only when AppManager.item is null, so a live item that still
        // exists takes priority over the saved copy.
        if (AppManager.item == null) AppManager.item = (Item) state.getSerializable("OBJECT");
    }

    @Override
    protected boolean saveData(boolean added) {
        if (AppManager.item != null) {
            AppManager.item.name = nameInput.text.getText().toString();
            // Unparsable or empty numbers fall back to defaults: 0 for weight, value and ranges,
            // and 1 for quantity.
            AppManager.item.weight = UiUtils.parseFloatOrDefault(weightInput.text.getText().toString(), 0);
            AppManager.item.value = UiUtils.parseFloatOrDefault(valueInput.text.getText().toString(), 0);
            AppManager.item.quantity = UiUtils.parseIntOrDefault(quantityInput.text.getText().toString(), 1);
            AppManager.item.text = bodyInput.text.getText().toString();
            AppManager.item.type = Item.ItemType.values()[categorySpinner.spinner.getSelectedItemPosition()];
            AppManager.item.magic = magicalCheckBox.isChecked();
            AppManager.item.oneHandedDamage = diceOptions.get(damage1HSpinner.spinner.getSelectedItemPosition());
            AppManager.item.twoHandedDamage = diceOptions.get(damage2HSpinner.spinner.getSelectedItemPosition());
            AppManager.item.damageType = Attack.DamageType.fromSortedIndex(damageTypeSpinner.spinner.getSelectedItemPosition());
            AppManager.item.rangeNormal = UiUtils.parseIntOrZero(rangeInput.text.getText().toString());
            AppManager.item.rangeLong = UiUtils.parseIntOrZero(longRangeInput.text.getText().toString());
            // getSelectedItemPosition returns -1 (AdapterView.INVALID_POSITION) when nothing is
            // selected, for example if the spinner never received an adapter because the item is
            // not armor. In that case the stored armorClass and strengthRequirement are kept.
            if (acSpinner.spinner.getSelectedItemPosition() >= 0) AppManager.item.armorClass = acSpinner.spinner.getSelectedItemPosition();
            if (strengthSpinner.spinner.getSelectedItemPosition() >= 0) AppManager.item.strengthRequirement = strengthSpinner.spinner.getSelectedItemPosition();
            AppManager.item.stealth = stealthCheckBox.isChecked();

            // All fields are written before this check, so a rejected save still leaves the typed
            // values on the item. requiredFieldMessage carries the reason.
            if (AppManager.item.name.isEmpty()) {
                requiredFieldMessage = "Please fill in the item's name";
                return false;
            }

            // Only when all three flags hold is a new Item built from the edited one appended to
            // the data manager's items and the data saved.
            if (added && isCreating && isSelecting) {
                AppManager.getDataManager().items.add(new Item(AppManager.item));
                AppManager.getDataManager().save(true);
            }
        }
        return true;
    }

    private void updateLayoutVisibility() {
        View weaponLayout = findViewById(R.id.layout_weapon);
        View armorLayout = findViewById(R.id.layout_armor);
        View stealthLayout = findViewById(R.id.layout_stealth);
        // The category spinner's position is used as an index into ItemType.values().
        Item.ItemType type = Item.ItemType.values()[categorySpinner.spinner.getSelectedItemPosition()];
        boolean isArmor = type.isArmor() || type.isShield();
        if (isArmor) {
            String suffix = "";
            if (type == Item.ItemType.ARMOR_LIGHT) {
                suffix = " + Dex modifier";
            } else if (type == Item.ItemType.ARMOR_MEDIUM) {
                suffix = " + Dex modifier (max 2)";
            }
            ArrayList<String> acOptions = new ArrayList<>();
            // Positions 0 to 30 give 31 options, and the position equals the AC value. For
            // example, position 14 for medium armor shows "14 + Dex modifier (max 2)" and saves
            // armorClass 14.
            for (int i = 0; i < 31; ++i) acOptions.add(i + suffix);
            ArrayList<String> strOptions = new ArrayList<>();
            strOptions.add("—");
            // Position 0 is the dash, meaning no requirement, and position i reads "Str i". So
            // strengthRequirement 0 shows "—" and 15 shows "Str 15".
            for (int i = 1; i < 31; ++i) strOptions.add("Str " + i);
            // The adapters are rebuilt because the AC label suffix depends on the armor type. The
            // remembered indexes restore the previous selections.
            UiUtils.setupSpinnerAdapter(this, acSpinner.spinner, acOptions.toArray(new String[acOptions.size()]), acIndex);
            UiUtils.setupSpinnerAdapter(this, strengthSpinner.spinner, strOptions.toArray(new String[strOptions.size()]), strengthIndex);
            // Body armor shows the strength and stealth fields, while shields hide both. The AC
            // spinner is visible either way.
            if (type.isArmor()) {
                strengthSpinner.setVisibility(View.VISIBLE);
                stealthLayout.setVisibility(View.VISIBLE);
            } else if (type.isShield()) {
                strengthSpinner.setVisibility(View.GONE);
                stealthLayout.setVisibility(View.GONE);
            }
        }
        // Weapon and armor sections are toggled for every category, including ones where the armor
        // branch above did not run.
        weaponLayout.setVisibility(type.isWeapon() ? View.VISIBLE : View.GONE);
        armorLayout.setVisibility(type.isArmor() || type.isShield() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void saveExtraState(Bundle state) {
        // The current item is written into the bundle so restoreState can bring it back after the
        // activity is recreated.
        state.putSerializable("OBJECT", AppManager.item);
        AppManager.setItem(AppManager.item);
    }

    /**
     * The first entry, an empty string, is the "no damage" choice. The positions of these strings
     * are what the damage spinners display and save.
     */
    private final List<String> diceOptions =
            Arrays.asList("", "1", "1d2", "1d3", "1d4", "1d5", "1d6","1d8", "1d10", "1d12",
                    "2d4","2d6", "2d8", "2d10", "2d12",
                    "3d4","3d6", "3d8", "3d10", "3d12",
                    "4d4","4d6", "4d8", "4d10", "4d12");

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results act. Request 2 is the photo picker and 1000 is a new modifier.
        // Request 2000, an edited modifier, needs nothing beyond the refresh at the end.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                if (data != null) {
                    try {
                        Uri imageUri = data.getData();
                        Bitmap decoded = UiUtils.decodeImage(imageUri);
                        if (decoded != null) {
                            // The decoded bitmap replaces the portrait, the path is cleared, and
                            // the image is flagged as new and dirty, all together. The view is
                            // updated at once without waiting for a refresh.
                            AppManager.item.identity.bitmap = decoded;
                            AppManager.item.identity.path = null;
                            AppManager.item.identity.isNew = true;
                            AppManager.item.identity.dirty = true;
                            portraitImage.setImageBitmap(AppManager.item.identity.getBitmap());
                            portraitImage.setVisibility(View.VISIBLE);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 1000) {
                // A newly created modifier is attached to the item; edited ones (2000) are already in the list
                EditModifierActivity.modifier.attachment = AppManager.item;
                // The new modifier is tied to the current character as its value source and then
                // appended to the end of the item's effects.
                EditModifierActivity.modifier.valueSource = AppManager.character;
                AppManager.item.effects.add(EditModifierActivity.modifier);
            }
            commitAndRefresh(true);
        }
    }
}

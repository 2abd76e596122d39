/*
 * Edits the descriptive details of the character held in AppManager.character: its name, the
 * appearance fields on its race, the personality fields on its background, and a portrait picked
 * from the device gallery. initViews binds the input views, updateViews copies the character's
 * values into them and wires the portrait clicks, and saveData copies the typed text back. When
 * saveData runs with commit true, it also finishes character creation: it sets starting hit
 * points, turns the rolled money into coin items and calls longRest. Each of these steps first
 * checks that a character exists, and otherwise closes the activity with RESULT_CANCELED.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.EditBoxText;
import com.belvatix.fightclub5.dice.UiUtils;


public class CharacterBuilderDetailsActivity extends BaseEditActivity {

    private EditBoxText nameInput, ageInput, heightInput, weightInput, eyesInput, skinInput, hairInput;
    private EditBoxText alignmentInput, factionInput, personalityInput, idealsInput, bondsInput, flawsInput;
    private View portraitInput;
    private ImageView portrait;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_character_builder_details;
    }

    @Override
    protected String getDefaultTitle() {
        return "";
    }

    @Override
    protected void initViews() {
        if (AppManager.character != null) {
            portraitInput = findViewById(R.id.input_portrait);
            portrait = findViewById(R.id.portrait);
            nameInput = findViewById(R.id.input_name);
            ageInput = findViewById(R.id.input_age);
            heightInput = findViewById(R.id.input_height);
            weightInput = findViewById(R.id.input_weight);
            eyesInput = findViewById(R.id.input_eyes);
            skinInput = findViewById(R.id.input_skin);
            hairInput = findViewById(R.id.input_hair);
            alignmentInput = findViewById(R.id.input_alignment);
            factionInput = findViewById(R.id.input_faction);
            personalityInput = findViewById(R.id.input_personality);
            idealsInput = findViewById(R.id.input_ideals);
            bondsInput = findViewById(R.id.input_bonds);
            flawsInput = findViewById(R.id.input_flaws);
        } else {
            // With no character there is nothing to edit, so the activity ends before any view
            // field is assigned. updateViews and saveData make the same check, so they never touch
            // the unassigned fields.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void handleBack() {
        // Pressing back copies the typed text into the character without the commit step, so edits
        // are kept without adding hit points, coins or a rest. The return value is not checked
        // here.
        saveData(false);
        super.handleBack();
    }

    @Override
    protected void updateViews() {
        if (AppManager.character != null) {
            portraitInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener removes itself so repeated taps cannot open several pickers.
                    // updateViews installs it again each time it runs.
                    view.setOnClickListener(null);
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    // Request code 2 is the value onActivityResult checks before it accepts the
                    // chosen image.
                    startActivityForResult(intent, 2);
                }
            });
            portraitInput.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Deletion is offered only when a picture exists. Returning false otherwise
                    // leaves the long press unhandled.
                    if (AppManager.character.resources.hasImage()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CharacterBuilderDetailsActivity.this);
                        builder.setMessage("Are you sure you want to delete this picture?");
                        // Keep has no listener, so it only dismisses the dialog.
                        builder.setPositiveButton("Keep", null);
                        builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                AppManager.character.resources.clear();
                                // The picture is cleared and its id is reset to 0 together.
                                AppManager.character.resources.id = 0;
                                // Passing true commits the change and refreshes the screen, so the
                                // hidden-portrait state is shown.
                                commitAndRefresh(true);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return true;
                    }
                    return false;
                }
            });

            // The portrait view is hidden, not left blank, when the character has no picture.
            if (AppManager.character.resources.hasImage()) {
                portrait.setImageBitmap(AppManager.character.resources.getBitmap());
                portrait.setVisibility(View.VISIBLE);
            } else {
                portrait.setVisibility(View.GONE);
            }

            nameInput.text.setText(AppManager.character.name);
            ageInput.text.setText(AppManager.character.race.age);
            heightInput.text.setText(AppManager.character.race.height);
            weightInput.text.setText(AppManager.character.race.weight);
            eyesInput.text.setText(AppManager.character.race.eyes);
            skinInput.text.setText(AppManager.character.race.skin);
            hairInput.text.setText(AppManager.character.race.hair);
            alignmentInput.text.setText(AppManager.character.background.alignment);
            factionInput.text.setText(AppManager.character.background.faction);
            personalityInput.text.setText(AppManager.character.background.personality);
            idealsInput.text.setText(AppManager.character.background.ideals);
            bondsInput.text.setText(AppManager.character.background.bonds);
            flawsInput.text.setText(AppManager.character.background.flaws);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected boolean saveData(boolean commit) {
        if (AppManager.character != null) {
            AppManager.character.name = nameInput.text.getText().toString();
            AppManager.character.race.age = ageInput.text.getText().toString();
            AppManager.character.race.height = heightInput.text.getText().toString();
            AppManager.character.race.weight = weightInput.text.getText().toString();
            AppManager.character.race.eyes = eyesInput.text.getText().toString();
            AppManager.character.race.skin = skinInput.text.getText().toString();
            AppManager.character.race.hair = hairInput.text.getText().toString();
            AppManager.character.background.alignment = alignmentInput.text.getText().toString();
            AppManager.character.background.faction = factionInput.text.getText().toString();
            AppManager.character.background.personality = personalityInput.text.getText().toString();
            AppManager.character.background.ideals = idealsInput.text.getText().toString();
            AppManager.character.background.bonds = bondsInput.text.getText().toString();
            AppManager.character.background.flaws = flawsInput.text.getText().toString();
            // The name is the only required field. All the other text has already been copied into
            // the character before this check, so a rejected save still keeps it.
            if (AppManager.character.name.isEmpty()) {
                requiredFieldMessage = "Please fill in the character's name";
                return false;
            }
            if (commit) {
                // Starting hit points are the constitution modifier plus the faces of the first
                // class's hit die. For example, a modifier of 2 and a die reporting 10 faces give
                // 12. With no class, only the modifier is used.
                AppManager.character.hpMax = AppManager.character.getModifier(Stats.Ability.CONSTITUTION);
                if (AppManager.character.classes.size() > 0) {
                    AppManager.character.hpMax += AppManager.character.classes.get(0).hitDie.faces();
                }
                AppManager.character.needsHitPoints = false;
                if (AppManager.character.money > 0) {
                    // split the money into gold, silver and copper coins
                    double copper = Math.round(AppManager.character.money * 100);
                    double gp = Math.floor(copper * 0.01);
                    copper -= gp * 100;
                    double sp = Math.floor(copper * 0.1);
                    copper -= sp * 10;
                    // Each coin type becomes its own MONEY item only when its count is positive.
                    // Values are in gold pieces (1, 0.1, 0.01) and each coin weighs 0.02.
                    if (gp > 0) {
                        Item item = new Item();
                        item.name = "Gold (gp)";
                        item.type = Item.ItemType.MONEY;
                        item.quantity = (int)gp;
                        item.value = 1.0f;
                        item.weight = 0.02f;
                        AppManager.character.items.add(item);
                    }
                    if (sp > 0) {
                        Item item = new Item();
                        item.name = "Silver (sp)";
                        item.type = Item.ItemType.MONEY;
                        item.quantity = (int)sp;
                        item.value = 0.1f;
                        item.weight = 0.02f;
                        AppManager.character.items.add(item);
                    }
                    if (copper > 0) {
                        Item item = new Item();
                        item.name = "Copper (cp)";
                        item.type = Item.ItemType.MONEY;
                        item.quantity = (int)copper;
                        item.value = 0.01f;
                        item.weight = 0.02f;
                        AppManager.character.items.add(item);
                    }
                }
                AppManager.character.longRest();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result is handled. commitAndRefresh(true) then runs for any request
        // code, including when no image could be decoded.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2 && data != null) {
                try {
                    Uri originalUri = data.getData();
                    Bitmap bitmap = UiUtils.decodeImage(originalUri);
                    if (bitmap != null) {
                        // The decoded bitmap replaces any stored picture: path is cleared, and
                        // isNew and dirty are both set for the new image.
                        AppManager.character.resources.bitmap = bitmap;
                        AppManager.character.resources.path = null;
                        AppManager.character.resources.isNew = true;
                        AppManager.character.resources.dirty = true;
                        portrait.setImageBitmap(AppManager.character.resources.getBitmap());
                        portrait.setVisibility(View.VISIBLE);
                    }
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            commitAndRefresh(true);
        }
    }

}

/*
 * Drives the starting-equipment step of character building. The player first rolls starting gold
 * from the first class's wealth formula, and only then can open pickers for armor, weapons, gear
 * and packs. goldRolled gates the whole flow: it is true on entry when the character already has
 * money or items, and becomes true once a roll finishes. updateViews recomputes the formula, sets
 * markers and summaries, and registers every section listener again on each call. onActivityResult
 * calls updateViews after any picker returns.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.dice.DiceExpression;

public class CharacterBuilderItemsActivity extends BaseEditActivity {

    private boolean goldRolled = false;
    /**
     * This is used when there is no class or the first class's wealth is empty.
     */
    private String goldFormula = "4d4x10";
    /**
     * Grows by 0.05 with each animated roll, and the animation stops once it reaches 0.3.
     * rerollGold resets it to 0 before each new roll sequence.
     */
    private Float rollAttempts = 0.0f;
    private View moneyMarker, armorMarker, weaponsMarker, gearMarker, packsMarker;
    private TextView moneyDetail, armorDetail, weaponsDetail, gearDetail, packsDetail;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_character_builder_items;
    }

    @Override
    protected String getDefaultTitle() {
        return "";
    }

    @Override
    protected void initViews() {
        if (AppManager.character != null) {
            // Existing money or items mean gold was rolled earlier, so the purchase sections are
            // unlocked straight away.
            goldRolled = AppManager.character.money > 0 || AppManager.character.items.size() > 0;
            moneyMarker = findViewById(R.id.marker_money);
            moneyDetail = findViewById(R.id.money_detail);
            armorMarker = findViewById(R.id.marker_armor);
            armorDetail = findViewById(R.id.armor_detail);
            weaponsMarker = findViewById(R.id.marker_weapons);
            weaponsDetail = findViewById(R.id.weapons_detail);
            gearMarker = findViewById(R.id.marker_gear);
            gearDetail = findViewById(R.id.gear_detail);
            packsMarker = findViewById(R.id.marker_packs);
            packsDetail = findViewById(R.id.packs_detail);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void updateViews() {
        if (AppManager.character != null) {
            // The first class's wealth formula replaces the default on every refresh. An empty
            // formula falls back to 4d4x10 so the money section always has something to roll.
            if (AppManager.character.classes.size() > 0) {
                goldFormula = AppManager.character.classes.get(0).wealth;
            }
            if (goldFormula.isEmpty()) {
                goldFormula = "4d4x10";
            }
            // Before the roll, only the money marker shows. After it, the four purchase markers
            // show instead, pointing the player to the next step.
            moneyMarker.setVisibility(goldRolled ? View.INVISIBLE : View.VISIBLE);
            armorMarker.setVisibility(goldRolled ? View.VISIBLE : View.INVISIBLE);
            weaponsMarker.setVisibility(goldRolled ? View.VISIBLE : View.INVISIBLE);
            gearMarker.setVisibility(goldRolled ? View.VISIBLE : View.INVISIBLE);
            packsMarker.setVisibility(goldRolled ? View.VISIBLE : View.INVISIBLE);
            // Before rolling, the detail shows the formula in display form, for example the
            // default 4d4x10 passed through DiceExpression.toDisplay.
            moneyDetail.setText(goldRolled ? AppManager.character.getMoneyText() : "Roll Starting Gold (" + DiceExpression.toDisplay(goldFormula) + ")");
            armorDetail.setText(AppManager.character.getArmorNames());
            weaponsDetail.setText(AppManager.character.getWeaponNames());
            gearDetail.setText(AppManager.character.getMiscItemNames());
            packsDetail.setText(AppManager.character.getContainerNames());
            findViewById(R.id.section_money).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A confirmation appears only once gold exists, because rerolling wipes items
                    // and item groups. The dialog has no negative button, so dismissing it leaves
                    // everything as it was.
                    if (goldRolled) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CharacterBuilderItemsActivity.this);
                        builder.setMessage("Rerolling starting gold will delete any previously purchased items. Do you want to continue?");
                        builder.setPositiveButton("Reroll", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                rerollGold();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        rerollGold();
                    }
                }
            });
            findViewById(R.id.section_armor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (goldRolled) {
                        // The shared selected item is cleared before the picker opens, so the
                        // picker starts with no item selected.
                        AppManager.setItem(null);
                        Intent intent = new Intent(CharacterBuilderItemsActivity.this, SelectItemActivity.class);
                        intent.putExtra("SELECT", true);
                        intent.putExtra("EDITABLE", false);
                        intent.putExtra("PURCHASE", true);
                        intent.putExtra("CATEGORY", Item.Category.ARMOR);
                        intent.putExtra("SLIDE", true);
                        // Request code 1050 is shared by the armor, weapons and gear pickers.
                        // onActivityResult does nothing specific for it beyond refreshing the
                        // summaries.
                        startActivityForResult(intent, 1050);
                    }
                }
            });
            findViewById(R.id.section_weapons).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (goldRolled) {
                        AppManager.setItem(null);
                        Intent intent = new Intent(CharacterBuilderItemsActivity.this, SelectItemActivity.class);
                        intent.putExtra("SELECT", true);
                        intent.putExtra("EDITABLE", false);
                        intent.putExtra("PURCHASE", true);
                        intent.putExtra("CATEGORY", Item.Category.WEAPONS);
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1050);
                    }
                }
            });
            findViewById(R.id.section_gear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (goldRolled) {
                        AppManager.setItem(null);
                        Intent intent = new Intent(CharacterBuilderItemsActivity.this, SelectItemActivity.class);
                        intent.putExtra("SELECT", true);
                        intent.putExtra("EDITABLE", false);
                        intent.putExtra("PURCHASE", true);
                        intent.putExtra("CATEGORY", Item.Category.GEAR);
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1050);
                    }
                }
            });
            findViewById(R.id.section_packs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (goldRolled) {
                        AppManager.setContainer(null);
                        Intent intent = new Intent(CharacterBuilderItemsActivity.this, SelectContainerActivity.class);
                        intent.putExtra("SELECT", true);
                        intent.putExtra("EDITABLE", false);
                        intent.putExtra("PURCHASE", true);
                        intent.putExtra("SLIDE", true);
                        // Request code 1030 marks a pack purchase. onActivityResult attaches the
                        // returned AppManager.container to the character.
                        startActivityForResult(intent, 1030);
                    }
                }
            });
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected boolean saveData(boolean commit) {
        // Leaving the step is refused until gold has been rolled. The commit flag makes no
        // difference here.
        if (goldRolled) {
            return true;
        } else {
            requiredFieldMessage = "";
            return false;
        }
    }

    private void rollGold() {
        if (AppManager.character != null) {
            DiceExpression.RollResult result = DiceExpression.rollRange(new DiceExpression.ExpressionInput(goldFormula));
            // Zero or negative rolls are raised to 1, so the character always ends with some money
            // and goldRolled stays consistent on the next entry.
            AppManager.character.money = (float)result.rolled;
            if (AppManager.character.money <= 0) {
                AppManager.character.money = 1.0f;
            }
            moneyDetail.setText(AppManager.character.getMoneyText());
            // Formulas with dice are rolled repeatedly, 50 ms apart, with each result shown
            // briefly, and the last roll is the one kept. A formula without dice rolls once.
            if (result.hasDice && rollAttempts < 0.3f) {
                rollAttempts += 0.05f;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rollGold();
                    }
                }, 50);
            } else {
                // Only after the final roll is goldRolled set, and updateViews then unlocks the
                // purchase sections.
                goldRolled = true;
                updateViews();
            }
        }
    }

    private void rerollGold() {
        if (!goldFormula.isEmpty()) {
            rollAttempts = 0.0f;
            if (AppManager.character != null) {
                // Items and item groups are cleared before rolling, as the reroll dialog warns.
                AppManager.character.items.clear();
                AppManager.character.itemGroups.clear();
            }
            // The roll sound plays only when the formula has a variable part.
            if (DiceExpression.hasVariable(goldFormula)) {
                AppManager.playRollSound();
            }
            rollGold();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (AppManager.character != null) {
                if (requestCode == 1030) {
                    if (AppManager.container != null) {
                        // The container's location is set to the character before it joins
                        // itemGroups, linking it to its owner.
                        AppManager.container.location = AppManager.character;
                        AppManager.character.itemGroups.add(AppManager.container);
                    }
                }
            }
        }
        // The views refresh on every result, including cancelled ones, so the purchase summaries
        // reflect whatever the picker changed.
        updateViews();
    }

}

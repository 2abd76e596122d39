/*
 * Shows the current character's combat profile: health and hit dice, conditions with exhaustion
 * and concentration, a stat and tracker grid, equipped and unequipped attacks, ammo, companion
 * creatures and dismissible tips. onCreateView looks up the views once, builds the adapters and
 * wires the handlers, capturing the character it finds in AppManager.character. onStartUi runs
 * from onResume and after several edits, reads AppManager.character again, pushes its state into
 * those views and adapters, and ends with refreshTips. Handlers change the shared character in
 * place, then redraw through onStartUi or MainActivity's refreshView, and most of them save
 * through AppManager.saveCharacterChanges. The view fields are assigned only when onCreateView saw
 * a character, and onStartUi and refreshTips return early on the same null check.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Modifier;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.common.HeaderView;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.common.TipView;
import com.belvatix.fightclub5.dice.DiceExpression;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.TouchActionListener;
import com.belvatix.fightclub5.dice.UiUtils;
import com.belvatix.fightclub5.character.Character;

import java.util.ArrayList;
import java.util.Collections;

public class CharacterProfileFragment extends BaseItemFragment {

    /**
     * Shown only on tablets when the character has a portrait bitmap; otherwise onStartUi sets
     * both this section and the image to GONE.
     */
    private View portraitSection;
    private ImageView portrait;
    /**
     * Its right button opens HealthPopup, and onStartUi makes it visible only while current HP is
     * 0 or below.
     */
    private HeaderView healthHeader;
    /**
     * Holds one of STABILIZED, DECEASED, UNCONSCIOUS or an empty string, chosen in onStartUi.
     */
    private TextView healthStatus;

    private HeaderView statsHeader;
    /**
     * Gets six fixed stat entries followed by the character's counters on every onStartUi.
     */
    private TrackerAdapter statsAdapter;
    private HeaderView attacksHeader;
    /**
     * Equipped weapons, or an unarmed strike when both hands are empty, followed by the
     * character's custom attacks.
     */
    private AttackAdapter attacksAdapter;
    /**
     * Weapons held in character.items that are in neither hand.
     */
    private AttackAdapter unequippedAdapter;
    /**
     * AMMO items, first from the loose items and then from each container.
     */
    private TrackerAdapter ammoAdapter;
    private HeaderView creaturesHeader;
    private MonsterAdapter monsterAdapter;

    /**
     * After onStartUi this adapter holds character.modifiers itself rather than a copy.
     */
    private ConditionAdapter conditionAdapter;
    /**
     * Visible only while exhaustion is above 0.
     */
    private View exhaustionRow;
    private TextView exhaustionLabel;
    private TextView exhaustionDetail;
    /**
     * Visible only while the character has a concentration spell.
     */
    private View concentrationRow;
    private TextView concentrationSpell;

    /**
     * Each tip belongs to a use key ("tip_hd", "tip_roll", "tip_crit") and stays visible while
     * AppManager.hasUsesLeft reports uses for that key.
     */
    private TipView tipHd;
    private TipView tipRoll;
    private TipView tipCrit;


    @Override
    public int getIconResId() {
        return R.drawable.ic_sword_cross_white_24dp;
    }

    /**
     * With no character, the bare layout is returned and no fields are assigned. onStartUi and
     * refreshTips return early on the same null check, so they never touch those unset fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_profile, container, false);
        // Read once here and captured by the handlers below, so they keep editing this object even
        // if AppManager.character is later replaced; onStartUi reads the field again on each call.
        final Character character = AppManager.character;
        if (character == null) {
            return view;
        }

        portraitSection = view.findViewById(R.id.portrait_section);
        portrait = view.findViewById(R.id.portrait);

        healthHeader = view.findViewById(R.id.header_health);

        healthHeader.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new HealthPopup(AppManager.getContext()).showDialog(v);
            }
        });

        healthStatus = view.findViewById(R.id.health_status);

        View hpSection = view.findViewById(R.id.hp_section);
        View hdSection = view.findViewById(R.id.hd_section);

        hpSection.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // The calculator opens in HP input mode with an empty starting expression and the
                // character as its target; the listener below reacts once it reports a result.
                CalculatorPanel.showWithExpression(
                        v, "HIT POINTS", CalculatorPanel.InputMode.INPUT_HP, "", character, new CalculatorPanel.ResultListener() {
                            @Override public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                                // Exhaustion exactly 6 plus HP at 0 or above leads to one
                                // decrementExhaustion call. For example, healing to 3 HP at
                                // exhaustion 6 lowers the level, while healing at exhaustion 5
                                // leaves it alone.
                                if (character.hpCurrent >= 0) {
                                    if (character.exhaustion == 6) {
                                        character.decrementExhaustion();
                                    }
                                }
                                // Redraws before saving, so the HP bar, status text and exhaustion
                                // row show the result.
                                onStartUi();
                                AppManager.saveCharacterChanges();
                            }
                        });
            }
        });

        hdSection.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Tap menu: one "Heal & Spend" option per hit-die type with dice left, and the
                // option id carries the HitDie index. When every entry of getHitDiceTotals is 0,
                // the popup gets an empty list.
                ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                // Entry i counts the dice of the type HitDie.fromIndex(i); for example, 3 at index
                // 2 gives one option with id 2.
                Integer[] hitDice = character.getHitDiceTotals();
                for (int i = 0; i < hitDice.length; i++) {
                    if (hitDice[i] > 0) {
                        CharacterClass.HitDie hitDie = CharacterClass.HitDie.fromIndex(i);
                        options.add(new OptionsPopup.Option("Heal & Spend " + hitDie.dieName(), hitDie.iconResId(), i));
                    }
                }
                new OptionsPopup(MainActivity.getInstance(), options, new OptionsPopup.OptionListener() {
                    @Override
                    public void onOptionSelected(OptionsPopup.Option option) {
                        CharacterClass.HitDie hitDie = CharacterClass.HitDie.fromIndex(option.id);
                        // The index goes back through HitDie.fromIndex, so the dialog gets the
                        // same die type that labelled the option.
                        new HitDiceDialog(MainActivity.getInstance()).show(v, hitDie);
                    }
                }).showAuto(v);
                // Opening the menu uses up the hit-dice tip, and MainActivity is asked to refresh
                // tips so its visibility updates at once.
                AppManager.consumeUse("tip_hd", true);
                MainActivity.getInstance().refreshTips();
            }
        });

        hdSection.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the tap listener on the same section does
            // not fire as well.
            @Override public boolean onLongClick(final View v) {
                ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                // Reset takes id -1, outside the valid HitDie index range, so the handler below
                // can tell it apart from the spend options.
                options.add(new OptionsPopup.Option("Reset", R.drawable.ic_replay_white_24dp, -1));
                Integer[] hitDice = character.getHitDiceTotals();
                for (int i = 0; i < hitDice.length; i++) {
                    if (hitDice[i] > 0) {
                        CharacterClass.HitDie hitDie = CharacterClass.HitDie.fromIndex(i);
                        options.add(new OptionsPopup.Option("Spend " + hitDie.dieName(), hitDie.iconResId(), i));
                    }
                }
                new OptionsPopup(MainActivity.getInstance(), options, new OptionsPopup.OptionListener() {
                    @Override
                    public void onOptionSelected(OptionsPopup.Option option) {
                        // Ids from 0 to count()-1 spend one die; any other id, here -1, resets. A
                        // spend takes from the first class in character.classes with that die type
                        // and dice left, then stops. For example, with two d8 classes holding 0
                        // and 2, the second drops to 1.
                        if (option.id >= 0 && option.id < CharacterClass.HitDie.count()) {
                            CharacterClass.HitDie hitDie = CharacterClass.HitDie.fromIndex(option.id);
                            for (CharacterClass characterClass : character.classes) {
                                if (characterClass.hitDie == hitDie && characterClass.currentHitDice > 0) {
                                    characterClass.currentHitDice = characterClass.currentHitDice - 1;
                                    break;
                                }
                            }
                        } else {
                            // Reset refills every class to one die per class level.
                            for (CharacterClass characterClass : character.classes) {
                                characterClass.currentHitDice = characterClass.level;
                            }
                        }
                        // Redraws the hit-dice text and bar with the new counts.
                        onStartUi();
                    }
                }).showAuto(v);
                AppManager.consumeUse("tip_hd", true);
                MainActivity.getInstance().refreshTips();
                return true;
            }
        });

        HeaderView conditionsHeader = view.findViewById(R.id.header_conditions);

        // The left header button opens the increase or decrease exhaustion menu, and the right one
        // opens HelpPopup.
        conditionsHeader.leftButton.setOnClickListener(new ExhaustionHeaderClickListener(this, character));
        conditionsHeader.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new HelpPopup(getContext()).showPopup(view);
            }
        });
        // Starts with an empty list; onStartUi swaps in character.modifiers before anything is
        // drawn from real data.
        conditionAdapter = new ConditionAdapter(getContext(), new ArrayList<Modifier>());
        RecyclerView conditionsList = view.findViewById(R.id.conditions_list);
        conditionsList.setLayoutManager(new LinearLayoutManager(getContext()));
        conditionsList.setAdapter(conditionAdapter);
        conditionsList.setFocusable(false);
        conditionsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                parent.getChildAdapterPosition(view);
            }
        });

        exhaustionLabel = view.findViewById(R.id.exhaustion_label);
        exhaustionDetail = view.findViewById(R.id.exhaustion_detail);
        exhaustionRow = view.findViewById(R.id.exhaustion);
        // A tap opens the view, increase and decrease menu, and a long press offers to end
        // exhaustion outright.
        exhaustionRow.setOnClickListener(new ExhaustionClickListener(this, character));
        exhaustionRow.setOnLongClickListener(new ExhaustionLongClickListener(this, character));
        concentrationSpell = view.findViewById(R.id.concentration_spell);
        concentrationRow = view.findViewById(R.id.concentration);
        // Reads the concentration spell when tapped, so the menu matches the spell current at that
        // moment.
        concentrationRow.setOnClickListener(new ConcentrationClickListener(this, character));

        statsHeader = view.findViewById(R.id.header_stats);
        statsAdapter = new TrackerAdapter(getContext());
        RecyclerView statsGrid = view.findViewById(R.id.stats_grid);
        // Three columns; the decoration below derives row and column from the same 3, so changing
        // the span count needs both edits.
        statsGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        statsGrid.setAdapter(statsAdapter);
        statsGrid.setFocusable(false);
        statsGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);
                if (pos >= 0) {
                    // Split the horizontal gap between neighbouring cells of the three-column grid
                    int row = pos / 3;
                    int col = pos % 3;
                    // The half gap is rounded first and then divided as an int, so a 16px gap
                    // gives 8px on each inner side, 16px between cells, while 15px gives 7 + 7 =
                    // 14. For example, pos 4 is row 1, col 1: left and right half gaps plus a top
                    // gap.
                    int vgap = Math.round(getResources().getDimension(R.dimen.box_vertical_small_gap));
                    int hgap = Math.round(getResources().getDimension(R.dimen.box_horizontal_gap)) / 2;
                    // Column 0 gets only a right half, column 2 only a left half, and column 1
                    // both, so the outer edges of the grid line up with the header.
                    if (col == 0 || col == 1) {
                        outRect.right = hgap;
                    }
                    if (col == 1 || col == 2) {
                        outRect.left = hgap;
                    }
                    // Only rows after the first get a top gap, so the grid starts flush under its
                    // header.
                    if (row > 0) {
                        outRect.top = vgap;
                    }
                }
            }
        });

        attacksHeader = view.findViewById(R.id.header_attacks);
        attacksAdapter = new AttackAdapter(getContext());
        RecyclerView attacksList = view.findViewById(R.id.attacks_list);
        attacksList.setLayoutManager(new LinearLayoutManager(getContext()));
        attacksList.setAdapter(attacksAdapter);
        attacksList.setFocusable(false);
        attacksList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Every item but the first gets a small top gap, so spacing appears only between
                // cards and never above the first one.
                if (position > 0) {
                    outRect.top = Math.round(getResources().getDimension(R.dimen.box_vertical_small_gap));
                }
            }
        });

        unequippedAdapter = new AttackAdapter(getContext());
        RecyclerView unequippedList = view.findViewById(R.id.unequipped_list);
        unequippedList.setLayoutManager(new LinearLayoutManager(getContext()));
        unequippedList.setAdapter(unequippedAdapter);
        unequippedList.setFocusable(false);
        unequippedList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Same spacing rule as the equipped attacks list.
                if (position > 0) {
                    outRect.top = Math.round(getResources().getDimension(R.dimen.box_vertical_small_gap));
                }
            }
        });

        ammoAdapter = new TrackerAdapter(getContext());
        RecyclerView ammoGrid = view.findViewById(R.id.ammo_grid);
        // Uses the same three-column spacing as the stats grid.
        ammoGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        ammoGrid.setAdapter(ammoAdapter);
        ammoGrid.setFocusable(false);
        ammoGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);
                if (pos >= 0) {
                    int row = pos / 3;
                    int col = pos % 3;
                    int vgap = Math.round(getResources().getDimension(R.dimen.box_vertical_small_gap));
                    int hgap = Math.round(getResources().getDimension(R.dimen.box_horizontal_gap)) / 2;
                    if (col == 0 || col == 1) {
                        outRect.right = hgap;
                    }
                    if (col == 1 || col == 2) {
                        outRect.left = hgap;
                    }
                    if (row > 0) {
                        outRect.top = vgap;
                    }
                }
            }
        });

        creaturesHeader = view.findViewById(R.id.header_creatures);
        monsterAdapter = new MonsterAdapter(getContext(), new ArrayList<Monster>());
        RecyclerView creaturesList = view.findViewById(R.id.creatures_list);
        creaturesList.setLayoutManager(new LinearLayoutManager(getContext()));
        creaturesList.setAdapter(monsterAdapter);
        creaturesList.setFocusable(false);
        creaturesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Same between-items spacing as the attack lists.
                if (position > 0) {
                    outRect.top = Math.round(getResources().getDimension(R.dimen.box_vertical_small_gap));
                }
            }
        });

        // ItemTouchHelper drives drag gestures on the creature list through DragSwipeCallback,
        // which is built around monsterAdapter and its TouchActionListener methods.
        DragSwipeCallback dragSwipeCallback = new DragSwipeCallback(monsterAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(dragSwipeCallback);
        touchHelper.attachToRecyclerView(creaturesList);

        tipHd = view.findViewById(R.id.tip_hd);
        tipRoll = view.findViewById(R.id.tip_roll);
        tipCrit = view.findViewById(R.id.tip_crit);

        // Each tip asks before it goes away: "Keep" has no listener and only closes the dialog,
        // while "Discard" uses up the tip's key and refreshes the tips.
        tipHd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setMessage("Are you sure you want to discard this tip?")
                        .setPositiveButton("Keep", null).setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.consumeUse("tip_hd", true);
                        MainActivity.getInstance().refreshTips();
                    }
                }).create().show();
            }
        });
        // Same confirm-then-discard flow as the hit-dice tip, for the roll tip.
        tipRoll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setMessage("Are you sure you want to discard this tip?")
                        .setPositiveButton("Keep", null).setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.consumeUse("tip_roll", true);
                        MainActivity.getInstance().refreshTips();
                    }
                }).create().show();
            }
        });
        // Same confirm-then-discard flow, for the critical tip.
        tipCrit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setMessage("Are you sure you want to discard this tip?")
                        .setPositiveButton("Keep", null).setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.consumeUse("tip_crit", true);
                        MainActivity.getInstance().refreshTips();
                    }
                }).create().show();
            }
        });

        return view;
    }

    /**
     * Can run any number of times: it replaces every adapter's contents and reassigns the header
     * button listeners on each call.
     */
    @Override
    public void onStartUi() {
        // Root view of the fragment; several child views are looked up again on every call, and
        // the HP and HD views are null-checked before use.
        View view = getView();
        final Character character = AppManager.character;
        if (character == null) { return; }

        Bitmap portraitBmp = character.getPortrait();
        if (portraitBmp != null && AppManager.isTablet()) {
            portraitSection.setVisibility(View.VISIBLE);
            portrait.setVisibility(View.VISIBLE);
            portrait.setImageBitmap(portraitBmp);
        } else {
            portraitSection.setVisibility(View.GONE);
            portrait.setVisibility(View.GONE);
        }

        // Dead means HP at 0 or below with three failed death saves, or HP at or below minus half
        // the maximum, using int division. For example, a maximum of 25 gives 25/2 = 12, so HP -12
        // or lower counts as dead.
        boolean isDead = (character.hpCurrent <= 0 && character.deathFailures >= 3) || character.hpCurrent <= -character.getHpMax()/2;
        boolean isUnconscious = character.hpCurrent <= 0;
        boolean isStabilized = character.deathSuccesses >= 3;
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
        // as HP crosses 0.
        healthHeader.rightButton.setVisibility(isUnconscious ? View.VISIBLE : View.INVISIBLE);
        // Stabilized is checked first, then deceased, then unconscious. With HP -3, three
        // successes and three failures, the text is STABILIZED; isStabilized does not look at HP,
        // so three successes also show it above 0 HP.
        String healthStatusMessage = isStabilized ? "STABILIZED" : isDead ? "DECEASED" : isUnconscious ? "UNCONSCIOUS" : "";
        healthStatus.setText(healthStatusMessage);

        TextView currentHP = view.findViewById(R.id.currentHP);
        TextView currentHD = view.findViewById(R.id.currentHD);
        View currentHP_bar = view.findViewById(R.id.currentHP_bar);
        View currentHD_bar = view.findViewById(R.id.currentHD_bar);
        if (currentHP != null && currentHP_bar != null) {
            currentHP.setText(character.describeHp());
            // Fraction of current over maximum HP, clamped to [0, 1]; a maximum of 0 or less shows
            // a full bar. For example, 18 of 24 scales the bar to 0.75, and negative HP gives 0.
            float barWidth = character.getHpMax() > 0 ? Math.max(character.getHpCurrent() / (float)character.getHpMax(), 0f) : 1.0f;
            barWidth = Math.min(barWidth, 1.0f);
            currentHP_bar.setScaleX(barWidth);
            // Pivot at the left edge, so the scaled bar shrinks toward the left instead of toward
            // its centre.
            currentHP_bar.setPivotX(0);
        }
        if (currentHD != null && currentHD_bar != null) {
            Integer[] currentTotal = character.getHitDiceTotals();
            Integer[] classLevels = character.getHitDiceByType();
            StringBuilder text = new StringBuilder();
            Integer totalCurrentHD = 0;
            Integer totalMaxHD = 0;
            // Goes from the highest HitDie index down and skips types no class uses. The text
            // joins each type's remaining count and die name with " + ". The bar weights each die
            // by its faces: if faces() gives 10 and 6, with 3 of 5 and 2 of 2 left, the bar is (30
            // + 12) / (50 + 12) ≈ 0.68.
            for (int i = CharacterClass.HitDie.count() - 1; i >= 0; i--) {
                if (classLevels[i] <= 0) {
                    continue;
                }
                CharacterClass.HitDie hitDie = CharacterClass.HitDie.fromIndex(i);
                totalCurrentHD += currentTotal[i] * hitDie.faces();
                totalMaxHD += classLevels[i] * hitDie.faces();
                if (text.length() > 0) {
                    text.append(" + ");
                }
                text.append(currentTotal[i].toString() + hitDie.dieName());
            }
            currentHD.setText(" " + text.toString());
            float barWidth = totalMaxHD > 0 ? Math.max(totalCurrentHD / (float)totalMaxHD, 0f) : 1.0f;
            barWidth = Math.min(barWidth, 1.0f);
            currentHD_bar.setScaleX(barWidth);
            currentHD_bar.setPivotX(0);
        }

        Spell spell = character.getConcentrationSpell();

        View conditionsLabel = view.findViewById(R.id.conditions_label);
        if (conditionsLabel != null) {
            // The heading appears when there is at least one modifier or a concentration spell,
            // because both kinds of row sit under it.
            conditionsLabel.setVisibility(character.modifiers.size() > 0 || spell != null ? View.VISIBLE : View.GONE);
        }

        // Passes the character's own list, so drag reordering in the adapter changes
        // character.modifiers directly.
        conditionAdapter.setConditions(character.modifiers);

        // exhaustion is an Integer; it is unboxed for the comparison and turned into text with
        // toString.
        if (character.exhaustion > 0) {
            exhaustionLabel.setText("Exhaustion Level " + character.exhaustion.toString());
            exhaustionDetail.setText(character.getExhaustionText());
            exhaustionRow.setVisibility(View.VISIBLE);
        } else {
            exhaustionRow.setVisibility(View.GONE);
        }

        if (spell != null) {
            concentrationSpell.setText(spell.name);
            concentrationRow.setVisibility(View.VISIBLE);
        } else {
            concentrationRow.setVisibility(View.GONE);
        }

        // The handler clears itself before calling MainActivity, so repeated taps do nothing until
        // the next onStartUi sets it again.
        statsHeader.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.setOnClickListener(null);
                MainActivity.getInstance().onAddTrackerPressed(v);
            }
        });
        // The six fixed stats come first and every counter from getAllCounters follows, filling
        // the three-column grid row by row.
        if (statsAdapter != null) {
            ArrayList<TrackerAdapter.Entry> stats = new ArrayList<>();
            stats.add(new TrackerAdapter.Entry(TrackerAdapter.EntryType.AC));
            stats.add(new TrackerAdapter.Entry(TrackerAdapter.EntryType.INITIATIVE));
            stats.add(new TrackerAdapter.Entry(TrackerAdapter.EntryType.SPEED));
            stats.add(new TrackerAdapter.Entry(TrackerAdapter.EntryType.PASSIVE));
            stats.add(new TrackerAdapter.Entry(TrackerAdapter.EntryType.PROFICIENCY));
            stats.add(new TrackerAdapter.Entry(TrackerAdapter.EntryType.INSPIRATION));
            for (Tracker counter : character.getAllCounters()) {
                stats.add(new TrackerAdapter.Entry(counter));
            }
            statsAdapter.setItems(stats);
        }

        attacksHeader.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.setOnClickListener(null);
                MainActivity.getInstance().onAddAttackPressed(v);
            }
        });
        if (attacksAdapter != null) {
            ArrayList<Attack> attacks = new ArrayList<>();
            ArrayList<Attack> unequipped = new ArrayList<>();

            Item primaryWeapon = character.getMainHandWeapon();
            Item secondaryWeapon = character.getOffHandWeapon();
            Attack attack;
            // The main hand comes before the off hand. isMeleeWeapon is checked before
            // isRangedWeapon, ranged weapons use the two-argument Attack, and an item that is
            // neither adds no attack. Unarmed Strike is added only when both hands return null.
            if (primaryWeapon != null || secondaryWeapon != null) {
                if (primaryWeapon != null) {
                    if (primaryWeapon.isMeleeWeapon()) {
                        attacks.add(attack = new Attack(primaryWeapon));
                    } else if (primaryWeapon.isRangedWeapon()) {
                        attacks.add(attack = new Attack(primaryWeapon, true));
                    }
                }
                if (secondaryWeapon != null) {
                    if (secondaryWeapon.isMeleeWeapon()) {
                        attacks.add(attack = new Attack(secondaryWeapon));
                    } else if (secondaryWeapon.isRangedWeapon()) {
                        attacks.add(attack = new Attack(secondaryWeapon, true));
                    }
                }
            } else {
                int modifier = character.getModifier(character.meleeAbility);
                attack = new Attack();
                attack.name = "Unarmed Strike";
                // The attack bonus is the melee ability's modifier plus the proficiency bonus,
                // formatted by UiUtils.signedString; for example, 3 + 2 gives the value 5. Damage
                // comes from resolving the character's unarmed expression against the character.
                attack.attackBonus = UiUtils.signedString(modifier + character.getProficiencyBonus());
                attack.damage = DiceExpression.resolve(new DiceExpression.ExpressionInput(character.unarmed, character));
                attack.damageType = Attack.DamageType.BLUDGEONING;
                attacks.add(attack);
            }
            for (Item item : character.items) {
                // Compares by identity, so only the exact objects held in either hand are left
                // out. Container contents are not searched here.
                if (item.type.isWeapon() && item != primaryWeapon && item != secondaryWeapon) {
                    if (item.isMeleeWeapon()) {
                        unequipped.add(new Attack(item));
                    } else if (item.isRangedWeapon()) {
                        unequipped.add(new Attack(item, true));
                    }
                }
            }
            // Custom attacks always come after the weapon and unarmed entries.
            attacks.addAll(character.attacks);
            attacksAdapter.setAttacks(attacks);
            unequippedAdapter.setAttacks(unequipped);
            // The unequipped section is hidden when no other weapons exist.
            view.findViewById(R.id.section_unequipped).setVisibility(unequipped.size() > 0 ? View.VISIBLE : View.GONE);
        }

        // Loose items come first, then each container's items in container order; the ammo section
        // is hidden when both are empty.
        ArrayList<TrackerAdapter.Entry> ammoList = new ArrayList<>();
        for (Item item : character.items) {
            if (item.type == Item.ItemType.AMMO) {
                ammoList.add(new TrackerAdapter.Entry(item));
            }
        }
        for (Container group : character.itemGroups) {
            for (Item item : group.items) {
                if (item.type == Item.ItemType.AMMO) {
                    ammoList.add(new TrackerAdapter.Entry(item));
                }
            }
        }
        ammoAdapter.setItems(ammoList);
        view.findViewById(R.id.section_ammo).setVisibility(ammoList.size() > 0 ? View.VISIBLE : View.GONE);

        // Same self-clearing listener as the stats and attacks headers.
        creaturesHeader.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.setOnClickListener(null);
                MainActivity.getInstance().onAddMonsterPressed(v);
            }
        });
        if (monsterAdapter != null) {
            // The adapter keeps character.monsters itself, so drag reordering edits that list.
            monsterAdapter.setMonsters(character.monsters);
        }

        refreshTips();
    }

    @Override
    public void refreshTips() {
        // The tip views are assigned only in onCreateView with a character, so the same null check
        // guards them here.
        if (AppManager.character == null) { return; }

        tipHd.setVisibility(AppManager.hasUsesLeft("tip_hd") ? View.VISIBLE : View.GONE);
        tipRoll.setVisibility(AppManager.hasUsesLeft("tip_roll") ? View.VISIBLE : View.GONE);
        // The same rule as the two lines above, written with the condition negated.
        tipCrit.setVisibility(!AppManager.hasUsesLeft("tip_crit") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, so changes made on other screens appear when the user returns.
        onStartUi();
    }

    /**
     * Reuses the item_spell layout for each modifier: the detail view is hidden and the prepared
     * button works as an on/off toggle for the modifier's activated flag.
     */
    public class ConditionAdapter extends RecyclerView.Adapter<ConditionAdapter.ConditionViewHolder> implements TouchActionListener {

        private LayoutInflater inflater;
        private ArrayList<Modifier> conditions;
        private Context context;

        ConditionAdapter(Context context, ArrayList<Modifier> conditions) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.conditions = conditions;
        }

        @Override
        public ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_spell, parent, false);
            return new ConditionViewHolder(view);
        }

        /**
         * Keeps the given list itself instead of copying it, then rebinds every row.
         */
        public void setConditions(ArrayList<Modifier> conditions) {
            this.conditions = conditions;
            notifyDataSetChanged();
        }

        /**
         * Moves one element by adjacent swaps, so the items in between shift by one. For example,
         * [A,B,C,D] from 0 to 2 becomes [B,A,C,D] and then [B,C,A,D]. Always returns false.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(conditions, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(conditions, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override public void onItemSwiped(int position) { }

        @Override public boolean isSwipeEnabled() {
            return false;
        }

        @Override
        public int getItemCount() {
            return conditions.size();
        }

        @Override
        public void onBindViewHolder(final ConditionViewHolder holder, int position) {
            final Modifier modifier = conditions.get(position);
            // The listener captures the modifier bound at this position. "End Condition" (id 0)
            // removes it from AppManager.character.modifiers through ArrayList.remove(Object),
            // then redraws and saves.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                    options.add(new OptionsPopup.Option("End Condition", R.drawable.ic_remove_circle_outline_white_24dp, 0));
                    new OptionsPopup(context, options, new OptionsPopup.OptionListener() {
                        @Override
                        public void onOptionSelected(OptionsPopup.Option option) {
                            if (option.id == 0) {
                                AppManager.character.modifiers.remove(modifier);
                                MainActivity.getInstance().refreshView();
                                AppManager.saveCharacterChanges();
                            }
                        }
                    }).showAuto(v);
                }
            });
            holder.nameView.setText(modifier.getDisplayName());
            holder.detailView.setVisibility(View.GONE);
            // The radio icon mirrors activated; a tap flips the flag, and refreshView rebinds the
            // row with the new icon before the change is saved.
            holder.preparedButton.setImageResource(modifier.activated
                    ? R.drawable.ic_radio_button_checked_white_24dp : R.drawable.ic_radio_button_unchecked_white_24dp);
            holder.preparedButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    modifier.activated = !modifier.activated;
                    MainActivity.getInstance().refreshView();
                    AppManager.saveCharacterChanges();
                }
            });
        }

        public class ConditionViewHolder extends RecyclerView.ViewHolder {

            public View rootView;
            public TextView nameView;
            public TextView detailView;
            public ImageButton preparedButton;

            ConditionViewHolder(View view) {
                super(view);
                rootView = view.findViewById(R.id.layout);
                nameView = view.findViewById(R.id.name);
                detailView = view.findViewById(R.id.detail);
                preparedButton = view.findViewById(R.id.prepared);
            }
        }
    }

    /**
     * Lists character.monsters with portrait, name, HP, AC and an HP bar. Tapping the HP row
     * edits HP, tapping the row opens the creature popup, and long-press drag reorders the list.
     */
    public class MonsterAdapter extends RecyclerView.Adapter<MonsterAdapter.MonsterViewHolder> implements TouchActionListener {

        private LayoutInflater inflater;
        /**
         * The empty initial list is replaced at once by the constructor argument and later by
         * setMonsters.
         */
        private ArrayList<Monster> monsters = new ArrayList<>();

        MonsterAdapter(Context context, ArrayList<Monster> monsters) {
            this.inflater = LayoutInflater.from(context);
            this.monsters = monsters;
        }

        @Override
        public MonsterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_monster, parent, false);
            return new MonsterViewHolder(view);
        }

        public void setMonsters(ArrayList<Monster> monsters) {
            this.monsters = monsters;
            notifyDataSetChanged();
        }

        /**
         * After setMonsters this list is character.monsters, so the adjacent swaps reorder the
         * character's own creatures.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(monsters, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(monsters, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override public void onItemSwiped(int position) { }

        @Override public boolean isSwipeEnabled() {
            return false;
        }

        @Override
        public int getItemCount() {
            return monsters.size();
        }

        @Override
        public void onBindViewHolder(final MonsterViewHolder holder, int position) {
            final Monster monster = monsters.get(position);

            // monster.resources must not be null, and only its bitmap may be. Without a bitmap the
            // whole frame is hidden.
            if (monster.resources.getBitmap() != null) {
                holder.portraitFrame.setVisibility(View.VISIBLE);
                holder.portraitView.setImageBitmap(monster.resources.getBitmap());
            } else {
                holder.portraitFrame.setVisibility(View.GONE);
            }

            // Prefers the label when it is non-empty and falls back to the name; label must not be
            // null, since isEmpty is called on it.
            holder.nameView.setText(!monster.label.isEmpty() ? monster.label : monster.name);
            holder.hpText.setText("HP " + monster.getHitPointsSummary());
            holder.acText.setText("AC " + monster.armorClass.toString());
            // Same clamped fraction as the character HP bar: a maximum of 0 or less gives a full
            // bar, and negative HP gives an empty one.
            float barWidth = monster.getHpMax() > 0 ? Math.max(monster.getHpCurrent() / (float)monster.getHpMax(), 0f) : 1.0f;
            barWidth = Math.min(barWidth, 1.0f);
            holder.hpBar.setScaleX(barWidth);
            holder.hpBar.setPivotX(0);
            holder.hpRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    // Opens the HP calculator with this monster as its target; after a result,
                    // every row is rebound and the character is saved.
                    CalculatorPanel.showWithExpression(
                            v, "HIT POINTS", CalculatorPanel.InputMode.INPUT_HP, "", monster, new CalculatorPanel.ResultListener() {
                                @Override public void onResult(DiceExpression.RollResult result, DiceExpression expression) {
                                    notifyDataSetChanged();
                                    AppManager.saveCharacterChanges();
                                }
                            });
                }
            });
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getInstance().showPopup(view, monster);
                }
            });
        }

        public class MonsterViewHolder extends RecyclerView.ViewHolder {

            public View rootView;
            public View portraitFrame;
            public ImageView portraitView;
            public TextView nameView;
            public TextView hpText;
            public TextView acText;
            public View hpBar;
            public View hpRow;

            MonsterViewHolder(View view) {
                super(view);
                // The root is the inflated item view itself, so a tap anywhere on the card outside
                // hpRow opens the creature popup.
                rootView = view;
                portraitFrame = view.findViewById(R.id.portrait_frame);
                portraitView = view.findViewById(R.id.portrait);
                nameView = view.findViewById(R.id.name);
                hpText = view.findViewById(R.id.select_hp);
                acText = view.findViewById(R.id.ac);
                hpBar = view.findViewById(R.id.currentHP_bar);
                hpRow = view.findViewById(R.id.hp_section);
            }
        }
    }
}

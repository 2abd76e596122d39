/*
 * Displays the detail panel for whichever compendium object sits in the static selected field: an
 * item, monster, spell, class, background or race. onCreateView inflates one layout and reveals
 * the sub-panel that matches the selection's type. It also fixes the dialog width from a dp target
 * and the screen width, and shows the options button only for monsters. onResume then calls
 * showEntity, which fills that panel's fields through the show-or-hide text helpers, binds the
 * roll and action lists, and wires the options, edit and roll buttons. The selection must be set
 * before the view is created, because the panel is chosen only at that point. Item slot and
 * quantity edits and monster hit points go through a popup or the calculator, change the shared
 * objects, then refresh the main activity and save the character.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.common.OptionsPopup;
import com.belvatix.fightclub5.dice.UiUtils;

import java.util.ArrayList;

/**
 * Every instance of this fragment reads the same static selection.
 */
public class CompendiumDetailFragment extends androidx.fragment.app.Fragment {
    /**
     * The code picks the panel by this field's runtime type, and a type outside the six handled
     * ones leaves contentView null. The delete and edit handlers read it again when tapped, so
     * they act on whatever is selected at that moment.
     */
    public static Object selected;
    /**
     * Taken from getContext in onCreateView and used later by popups, adapters, dialogs and item
     * decorations, so showEntity depends on onCreateView having run first.
     */
    Context context;

    private View rootView;
    /**
     * The one sub-panel made visible in onCreateView. It stays null when the selection matches
     * none of the six types, and showEntity then skips all binding and button wiring.
     */
    private View contentView = null;
    /**
     * The three header buttons are looked up once in onCreateView, while showEntity assigns their
     * listeners each time it runs.
     */
    private ImageButton optionsButton;
    private ImageButton editButton;
    private ImageButton rollButton;

    /**
     * Shows the bitmap, or hides the image view entirely when there is none so it takes no space.
     * A layout without that id is left as it is.
     */
    private void setImageOrHide(View parent, int id, Bitmap bitmap) {
        ImageView view = parent.findViewById(id);
        if (view != null) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                view.setVisibility(View.VISIBLE);
            } else
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one ability as its score followed by the signed modifier in parentheses and makes it
     * rollable. A tap shows a check with the modifier, and a long press goes to
     * AdvantageLongClickListener with the same label and modifier. A null root or monster does
     * nothing.
     */
    private void bindAbilityScore(View root, int id, Monster monster, Stats.Ability kind) {
        if (root == null || monster == null)
            return;

        View view = root.findViewById(id);
        // Built once and captured by both listeners, so the tap and the long press report under
        // the same name.
        final String label = kind.getNameOrNone() + " Modifier";
        Integer score = monster.getScore(kind);
        Integer modifier = monster.getModifier(kind);
        // getScore must not return null here, since toString is called on its result.
        setTextField(root, id, score.toString() + " (" + UiUtils.signedString(modifier) + ")");

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiceRoll.showCheck(v, label, modifier);
            }
        });
        // The setters replace any listeners from an earlier showEntity run, so binding again
        // doesn't stack handlers.
        view.setOnLongClickListener(new AdvantageLongClickListener(this, view, label, modifier));
    }

    /**
     * Package-private because HitPointsInputListener calls it to rewrite the hit-point line. An
     * empty value hides the view instead of showing a bare label, and value must not be null. The
     * label and value are joined by UiUtils.formatSpaceLabel, while the colon variant below uses
     * formatColonLabel.
     */
    final void setLabeledText(View root, int id, String label, String value) {
        TextView view = root.findViewById(id);
        if (view != null) {
            if (!value.isEmpty()) {
                view.setVisibility(View.VISIBLE);
                view.setText(UiUtils.formatSpaceLabel(label, value));
            } else
                view.setVisibility(View.GONE);
        }
    }

    /**
     * The plain-text form of the same rule: empty text hides the view, so a later run can clear a
     * field that an earlier run filled.
     */
    private void setTextField(View parent, int id, String value) {
        TextView view = parent.findViewById(id);
        if (view != null) {
            if (!value.isEmpty()) {
                view.setVisibility(View.VISIBLE);
                view.setText(value);
            } else
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Same show-or-hide rule as setLabeledText, with label and value joined by formatColonLabel.
     */
    private void setFormattedLabeledText(View parent, int id, String label, String value) {
        TextView view = parent.findViewById(id);
        if (view != null) {
            if (!value.isEmpty()) {
                view.setVisibility(View.VISIBLE);
                view.setText(UiUtils.formatColonLabel(label, value));
            } else
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners are attached even when an empty value has hidden the view. A null listener clears
     * one left from an earlier run.
     */
    private void setFormattedLabeledTextWithListeners(View parent, int id, String label,
                                                      String value, View.OnClickListener clickListener,
                                                      View.OnLongClickListener longClickListener) {
        setFormattedLabeledText(parent, id, label, value);
        View view = parent.findViewById(id);
        if (view != null) {
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to its
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_book, container, false);
        context = getContext();

        // Target width in dp: 360 for the class, background and race panels, raised to 480 for
        // items, monsters and spells.
        int dialogWidthDp = 360;
        boolean showOptions = false;
        if (selected instanceof Item) {
            contentView = rootView.findViewById(R.id.content_item);
            contentView.setVisibility(View.VISIBLE);
            dialogWidthDp = 480;
        } else if (selected instanceof Monster) {
            contentView = rootView.findViewById(R.id.content_monster);
            contentView.setVisibility(View.VISIBLE);
            showOptions = true;
            dialogWidthDp = 480;
        } else if (selected instanceof Spell) {
            contentView = rootView.findViewById(R.id.content_spell);
            contentView.setVisibility(View.VISIBLE);
            dialogWidthDp = 480;
        } else if (selected instanceof CharacterClass) {
            contentView = rootView.findViewById(R.id.content_proficiency);
            contentView.setVisibility(View.VISIBLE);
        } else if (selected instanceof Background) {
            contentView = rootView.findViewById(R.id.content_personality);
            contentView.setVisibility(View.VISIBLE);
        } else if (selected instanceof Race) {
            contentView = rootView.findViewById(R.id.content_appearance);
            contentView.setVisibility(View.VISIBLE);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts dp to pixels and fixes the root at that width only when the screen is wider.
        // For example, 480dp at density 2.0 is 960px, which is used as is on a 1080px screen; on a
        // 720px screen the root falls back to wrap content.
        int dialogWidthPx = (int) (dialogWidthDp * metrics.density);
        if (metrics.widthPixels > dialogWidthPx)
            rootView.getLayoutParams().width = dialogWidthPx;
        else
            rootView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Each sub-panel's book_layout gets 16dp of padding on all sides, for example 48px at
        // density 3.0. This step is skipped when no panel matched.
        if (contentView != null) {
            LinearLayout layout = contentView.findViewById(R.id.book_layout);
            int padding = (int) (metrics.density * 16.0F);
            layout.setPadding(padding, padding, padding, padding);
        }

        optionsButton = rootView.findViewById(R.id.button_options);
        // Only the monster panel shows the options button, which matches the delete handler: it
        // removes only monsters.
        optionsButton.setVisibility(showOptions ? View.VISIBLE : View.GONE);
        editButton = rootView.findViewById(R.id.button_edit);
        // The edit and roll buttons keep the visibility set in the layout for every type.
        rollButton = rootView.findViewById(R.id.button_roll);
        return rootView;
    }

    /**
     * Fills the visible panel from the current selection and rewires the buttons. It runs on every
     * onResume call, so each step must tolerate running again on the same views.
     */
    public void showEntity() {
        // Without a matched panel, nothing is bound and none of the buttons gets a listener.
        if (contentView != null) {
            if (selected instanceof Item) {
                // Read once per run. The slot popup and the quantity listener keep this reference,
                // so they act on the character that was current when the panel was bound.
                Character character = AppManager.character;
                final Item item = (Item) selected;
                setImageOrHide(contentView, R.id.image, item.identity.getBitmap());
                setTextField(contentView, R.id.name, item.name);
                setTextField(contentView, R.id.detail, item.getTypeName());
                // Builds the equip choices at tap time from the item's current slot, so the menu
                // follows slot changes made since binding. Option ids: 0 unequip, 1 equip, 2 off
                // hand, 3 one hand, 4 two hands.
                View.OnClickListener changeSlot = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        ArrayList<OptionsPopup.Option> options = new ArrayList<>();
                        OptionsPopup.Option currentOption;
                        // An item in any slot other than UNEQUIPPED is offered only Unequip.
                        // Armor, shields and other non-weapons that are unequipped get Equip with
                        // id 1, which the handler then sorts by item type.
                        if (item.slot == Item.Slot.UNEQUIPPED) {
                            // Propose ways to equip this item
                            if (item.type.isWeapon()) {
                                // A two-handed weapon gets a single Equip entry, but with id 4, so
                                // it goes to TWO_HAND rather than down the generic equip path.
                                if (item.isTwoHanded())
                                    currentOption = new OptionsPopup.Option("Equip", 0, 4);
                                else {
                                    options.add(new OptionsPopup.Option("Equip in two hands", 0, 4));
                                    options.add(new OptionsPopup.Option("Equip in one hand", 0, 3));
                                    // Other weapons get three choices. The off-hand one is added
                                    // last through currentOption, so the order is two hands, one
                                    // hand, off hand.
                                    currentOption = new OptionsPopup.Option("Equip in off hand", 0, 2);
                                }
                            } else
                                currentOption = new OptionsPopup.Option("Equip", 0, 1);
                        } else {
                            // Only choice is to unequip
                            currentOption = new OptionsPopup.Option("Unequip", 0, 0);
                        }

                        // The current choice always goes last, after any weapon alternatives.
                        options.add(currentOption);
                        OptionsPopup optionsPopup = new OptionsPopup(context, options,
                                new OptionsPopup.OptionListener() {
                                    @Override
                                    public void onOptionSelected(OptionsPopup.Option option) {
                                        // Unequip any other items that currently have this slot
                                        Item mainHand = character.getMainHandWeapon();
                                        // Both hand holders are looked up when an option is
                                        // picked, before this item's slot changes, so they reflect
                                        // the character's equipment at that moment. Either may be
                                        // null.
                                        Item offHand = character.getOffHandItem();
                                        // Each case first frees the slots that would clash with
                                        // the new one, then sets this item's slot. For example,
                                        // picking off hand while a two-handed weapon is held
                                        // unequips that weapon and any current off-hand item.
                                        switch (option.id) {
                                            case 0:  // Unequip
                                                item.slot = Item.Slot.UNEQUIPPED;
                                                break;
                                            case 1:  // Equip
                                                // Armor takes ARMOR without touching other items. A
                                                // shield clears the off hand and any two-handed
                                                // weapon, the same as case 2. Anything else becomes
                                                // EQUIPPED.
                                                if (item.type.isArmor())
                                                    item.slot = Item.Slot.ARMOR;
                                                else if (item.type.isShield()) {
                                                    // A shield takes the off hand
                                                    if (offHand != null)
                                                        offHand.slot = Item.Slot.UNEQUIPPED;
                                                    if (mainHand != null && mainHand.slot == Item.Slot.TWO_HAND)
                                                        mainHand.slot = Item.Slot.UNEQUIPPED;
                                                    item.slot = Item.Slot.OFF_HAND;
                                                } else
                                                    item.slot = Item.Slot.EQUIPPED;
                                                break;
                                            case 2:  // Off-hand
                                                if (offHand != null)
                                                    offHand.slot = Item.Slot.UNEQUIPPED;
                                                if (mainHand != null && mainHand.slot == Item.Slot.TWO_HAND)
                                                    mainHand.slot = Item.Slot.UNEQUIPPED;
                                                item.slot = Item.Slot.OFF_HAND;
                                                break;
                                            case 3:  // One hand
                                                // The main-hand item is left alone when it is the
                                                // same object as the off-hand item; otherwise it is
                                                // unequipped to make room.
                                                if (mainHand != null && mainHand != offHand)
                                                    mainHand.slot = Item.Slot.UNEQUIPPED;
                                                item.slot = Item.Slot.ONE_HAND;
                                                break;
                                            // Two hands frees both the main hand and the off hand
                                            // before taking both.
                                            case 4:  // Two hands
                                                if (mainHand != null)
                                                    mainHand.slot = Item.Slot.UNEQUIPPED;
                                                if (offHand != null)
                                                    offHand.slot = Item.Slot.UNEQUIPPED;
                                                item.slot = Item.Slot.TWO_HAND;
                                                break;
                                        }
                                        // Every choice, including an id not matched above,
                                        // refreshes the main view and then saves the character.
                                        MainActivity.getInstance().refreshView();
                                        AppManager.saveCharacterChanges();
                                    }
                                });

                        optionsPopup.showAuto(view);
                    }
                };
                // Tapping the Slot line opens the equip popup anchored to it, and the null
                // argument clears any long-press handler.
                setFormattedLabeledTextWithListeners(contentView, R.id.slot, "Slot", item.slot.getName(), changeSlot, null);
                // The damage, armor-class, strength and stealth lines are set only for their own
                // item type, so an item of another type leaves those views untouched.
                if (item.type.isWeapon()) {
                    setFormattedLabeledText(contentView, R.id.damage, "Damage", item.getDamageDescription());
                    setFormattedLabeledText(contentView, R.id.weapon_property, "Property", UiUtils.capitalizeFirst(item.describePropertiesShort()));
                } else if (item.type.isArmor()) {
                    setFormattedLabeledText(contentView, R.id.ac, "Armor Class", item.getArmorClassText());
                    // The strength line is only shown when there is a positive requirement.
                    // Otherwise the view is hidden, clearing any state from an earlier run.
                    setFormattedLabeledText(contentView, R.id.strength, "Strength",
                            item.strengthRequirement > 0 ? item.strengthRequirement.toString() : "");
                    // The stealth line appears only for armor whose stealth flag is set; otherwise
                    // the empty value hides it.
                    setFormattedLabeledText(contentView, R.id.stealth, "Stealth", item.stealth ? "Disadvantage" : "");
                } else if (item.type.isShield()) {
                    setFormattedLabeledText(contentView, R.id.ac, "Armor Class", item.getArmorClassText());
                }
                setFormattedLabeledText(contentView, R.id.weight, "Weight", item.getWeightText());
                // Tapping Quantity opens the calculator, and QuantityInputListener writes the new
                // value.
                setFormattedLabeledTextWithListeners(contentView, R.id.quantity, "Quantity", item.quantity.toString(),
                        new QuantityClickListener(this, item, character), null);
                setTextField(contentView, R.id.text, item.text);
                // The attacks header shows only for weapons, and the rolls header only when the
                // item carries roll entries.
                contentView.findViewById(R.id.attacks).setVisibility(item.type.isWeapon() ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.rolls).setVisibility(item.rolls.size() > 0 ? View.VISIBLE : View.GONE);
                if (item.type.isWeapon()) {
                    // A melee weapon yields a Melee attack, plus Thrown when it can be thrown; a
                    // ranged weapon yields Ranged. The thrown and ranged entries use the
                    // two-argument Attack constructor with true. A weapon that is neither melee
                    // nor ranged leaves the list empty.
                    ArrayList<Object> attackObjects = new ArrayList<>();
                    if (item.isMeleeWeapon()) {
                        Attack attack = new Attack(item);
                        attack.name = "Melee";
                        attackObjects.add(attack);

                        if (item.isThrown()) {
                            attack = new Attack(item, true);
                            attack.name = "Thrown";
                            attackObjects.add(attack);
                        }
                    } else if (item.isRangedWeapon()) {
                        Attack attack = new Attack(item, true);
                        attack.name = "Ranged";
                        attackObjects.add(attack);
                    }

                    RecyclerView recyclerView = contentView.findViewById(R.id.attacks_list);
                    // A new layout manager and adapter replace the previous ones on every run, so
                    // the list always matches the current item.
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.setAdapter(new CompendiumRollAdapter(context, attackObjects));
                    // showEntity runs on every onResume call. This check keeps one gap decoration
                    // instead of stacking a new one, with a growing gap, on each run.
                    if (recyclerView.getItemDecorationCount() == 0) {
                        // Added only on the first run, so this decoration keeps the list it
                        // captured on that run.
                        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                            @Override
                            public void getItemOffsets(Rect outRect, View view,
                                                       RecyclerView parent, RecyclerView.State state) {
                                super.getItemOffsets(outRect, view, parent, state);

                                int position = parent.getChildAdapterPosition(view);
                                // Adds a gap under every row but the last. With two attacks,
                                // position 0 gets the compendium_roll_gap dimension and position 1
                                // gets none.
                                if (position < attackObjects.size() - 1)
                                    outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.compendium_roll_gap));
                            }
                        });
                    }
                }

                RecyclerView recyclerView = contentView.findViewById(R.id.rolls_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // The rolls are copied into a new list for the adapter, while the decoration below
                // reads the size of item.rolls directly.
                recyclerView.setAdapter(new CompendiumRollAdapter(context, new ArrayList<>(item.rolls)));
                // Same one-decoration guard as the attack list, so repeated runs don't widen the
                // gaps.
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view,
                                                   RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);

                            int position = parent.getChildAdapterPosition(view);
                            if (position < item.rolls.size() - 1)
                                outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.compendium_roll_gap));
                        }
                    });
                }
            } else if (selected instanceof Monster) {
                Monster monster = (Monster) selected;
                // The image hides when the monster has no bitmap.
                setImageOrHide(contentView, R.id.image, monster.resources.getBitmap());
                setTextField(contentView, R.id.name, monster.name);

                setTextField(contentView, R.id.detail, monster.getSizeTypeAlignment());
                setLabeledText(contentView, R.id.ac, "Armor Class", monster.getArmorClassText());
                setLabeledText(contentView, R.id.hp, "Hit Points", monster.getHitPointsSummary());
                setLabeledText(contentView, R.id.speed, "Speed", monster.speed);
                // Tapping Hit Points opens the calculator for this monster, and
                // HitPointsInputListener later rewrites this same line. No long-press handler is
                // set.
                View hpView = contentView.findViewById(R.id.hp);
                if (hpView != null)
                    hpView.setOnClickListener(new HitPointsClickListener(this, monster));

                // Each of the six abilities gets its own tap and long-press rolls from the
                // monster's score and modifier.
                bindAbilityScore(contentView, R.id.ability_str, monster, Stats.Ability.STRENGTH);
                bindAbilityScore(contentView, R.id.ability_dex, monster, Stats.Ability.DEXTERITY);
                bindAbilityScore(contentView, R.id.ability_con, monster, Stats.Ability.CONSTITUTION);
                bindAbilityScore(contentView, R.id.ability_int, monster, Stats.Ability.INTELLIGENCE);
                bindAbilityScore(contentView, R.id.ability_wis, monster, Stats.Ability.WISDOM);
                bindAbilityScore(contentView, R.id.ability_cha, monster, Stats.Ability.CHARISMA);

                setLabeledText(contentView, R.id.vulnerable, "Damage Vulnerabilities", monster.vulnerabilities);
                setLabeledText(contentView, R.id.resist, "Damage Resistances", monster.resistances);
                setLabeledText(contentView, R.id.immune, "Damage Immunities", monster.immunities);
                setLabeledText(contentView, R.id.conditionImmune, "Condition Immunities", monster.conditionImmunities);
                setLabeledText(contentView, R.id.senses, "Senses", monster.getSensesText());
                setLabeledText(contentView, R.id.languages, "Languages", monster.languages);
                setLabeledText(contentView, R.id.cr, "Challenge", Monster.formatChallengeRating(monster.challengeRating));

                // Each section header hides when its list is empty, and the lists below still get
                // adapters either way. The description section also hides when the text is empty.
                contentView.findViewById(R.id.saves).setVisibility(monster.savingThrows.size() > 0 ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.skills).setVisibility(monster.skills.size() > 0 ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.traits).setVisibility(monster.traits.size() > 0 ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.actions).setVisibility(monster.actions.size() > 0 ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.reactions).setVisibility(monster.reactions.size() > 0 ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.legendary).setVisibility(monster.legendaryActions.size() > 0 ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.description).setVisibility(!monster.description.isEmpty() ? View.VISIBLE : View.GONE);

                RecyclerView recyclerView = contentView.findViewById(R.id.saves_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // Saving throws and skills use the roll adapter over copied lists, with the same
                // first-run gap decoration as the item rolls.
                recyclerView.setAdapter(new CompendiumRollAdapter(context, new ArrayList<>(monster.savingThrows)));
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view,
                                                   RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);

                            int position = parent.getChildAdapterPosition(view);
                            if (position < monster.savingThrows.size() - 1)
                                outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.compendium_roll_gap));
                        }
                    });
                }

                recyclerView = contentView.findViewById(R.id.skills_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumRollAdapter(context, new ArrayList<>(monster.skills)));
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view,
                                                   RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);

                            int position = parent.getChildAdapterPosition(view);
                            if (position < monster.skills.size() - 1)
                                outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.compendium_roll_gap));
                        }
                    });
                }

                // Traits, actions, reactions and legendary actions use the action adapter, with
                // the monster's lists passed as they are and false as the flag. These lists get no
                // gap decoration.
                recyclerView = contentView.findViewById(R.id.traits_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumActionAdapter(context, monster.traits, false));
                recyclerView = contentView.findViewById(R.id.actions_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumActionAdapter(context, monster.actions, false));
                recyclerView = contentView.findViewById(R.id.reactions_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumActionAdapter(context, monster.reactions, false));
                recyclerView = contentView.findViewById(R.id.legendary_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumActionAdapter(context, monster.legendaryActions, false));
                setTextField(contentView, R.id.text, monster.description);
            } else if (selected instanceof Spell) {
                // Spell panel: an empty casting time, range, components or duration hides its
                // line.
                final Spell spell = (Spell) selected;
                setTextField(contentView, R.id.name, spell.name);
                setTextField(contentView, R.id.detail, spell.getLevelSchool());
                setFormattedLabeledText(contentView, R.id.time, "Casting Time", spell.castingTime);
                setFormattedLabeledText(contentView, R.id.range, "Range", spell.range);
                setFormattedLabeledText(contentView, R.id.components, "Components", spell.getComponentsWithMaterial());
                setFormattedLabeledText(contentView, R.id.duration, "Duration", spell.duration);
                setTextField(contentView, R.id.text, spell.text);
                // The rolls header hides when the spell has none. The list below follows the same
                // copy-and-decorate steps as the item rolls.
                contentView.findViewById(R.id.rolls).setVisibility(spell.rolls.size() > 0 ? View.VISIBLE : View.GONE);

                RecyclerView recyclerView = contentView.findViewById(R.id.rolls_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new CompendiumRollAdapter(context, new ArrayList<>(spell.rolls)));
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view,
                                                   RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);

                            int position = parent.getChildAdapterPosition(view);
                            if (position < spell.rolls.size() - 1)
                                outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.compendium_roll_gap));
                        }
                    });
                }
            } else if (selected instanceof Background) {
                Background background = (Background) selected;
                // The prompt shows only while the background has no details; once details exist,
                // the empty string hides it.
                setTextField(contentView, R.id.message,
                        background.hasDetails() ? "" : "Press the edit button below to set characteristics");
                setFormattedLabeledText(contentView, R.id.alignment, "Alignment",
                        background.alignment);
                setFormattedLabeledText(contentView, R.id.factions, "Faction", background.faction);
                setFormattedLabeledText(contentView, R.id.personality, "Personality Traits",
                        background.personality);
                setFormattedLabeledText(contentView, R.id.ideals, "Ideals", background.ideals);
                setFormattedLabeledText(contentView, R.id.bonds, "Bonds", background.bonds);
                setFormattedLabeledText(contentView, R.id.flaws, "Flaws", background.flaws);
            } else if (selected instanceof CharacterClass) {
                CharacterClass characterClass = (CharacterClass) selected;
                // Same prompt rule, keyed on hasEquipment, for the class's proficiency lines.
                setTextField(contentView, R.id.message,
                        characterClass.hasEquipment() ? "" : "Press the edit button below to set proficiencies");
                setFormattedLabeledText(contentView, R.id.armor, "Armor", characterClass.armor);
                setFormattedLabeledText(contentView, R.id.weapons, "Weapons", characterClass.weapons);
                setFormattedLabeledText(contentView, R.id.tools, "Tools", characterClass.tools);
            } else if (selected instanceof Race) {
                Race race = (Race) selected;
                // Same prompt rule, keyed on hasAppearance, for the race's appearance lines.
                setTextField(contentView, R.id.message,
                        race.hasAppearance() ? "" : "Press the edit button below to set appearance");
                setFormattedLabeledText(contentView, R.id.age, "Age", race.age);
                setFormattedLabeledText(contentView, R.id.height, "Height", race.height);
                setFormattedLabeledText(contentView, R.id.weight, "Weight", race.weight);
                setFormattedLabeledText(contentView, R.id.eyes, "Eyes", race.eyes);
                setFormattedLabeledText(contentView, R.id.skin, "Skin", race.skin);
                setFormattedLabeledText(contentView, R.id.hair, "Hair", race.hair);
            }

            // Wired for every type, even though the button is visible only for monsters.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ArrayList<OptionsPopup.Option> options  = new ArrayList<>();
                    // The single menu entry is Delete with id 2. Ids 0 and 1 are matched below but
                    // do nothing.
                    OptionsPopup.Option currentOption =
                            new OptionsPopup.Option("Delete",
                                    R.drawable.ic_delete_forever_white_24dp, 2);
                    options.add(currentOption);

                    OptionsPopup optionsPopup = new OptionsPopup(context, options,
                            new OptionsPopup.OptionListener() {
                                @Override
                                public void onOptionSelected(OptionsPopup.Option option) {
                                    switch (option.id) {
                                        case 0:
                                            break;
                                        case 1:
                                            break;
                                        case 2: {  // Delete
                                            // The noun for the confirmation message comes from the
                                            // selection's type at tap time.
                                            String entityName = "";
                                            if (selected instanceof Item)
                                                entityName = "item";
                                            else if (selected instanceof Monster)
                                                entityName = "creature";
                                            else if (selected instanceof Spell)
                                                entityName = "spell";
                                            // Keep has no listener, so it only closes the dialog;
                                            // the negative Delete button does the removal.
                                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                                    .setMessage("Are you sure you want to delete this " + entityName + "?")
                                                    .setPositiveButton("Keep", null)
                                                    .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The character and the selection are read when
                                                            // Delete is confirmed, not when the panel was bound.
                                                            Character character = AppManager.character;
                                                            if (selected instanceof Monster) {
                                                                int index = character.monsters.indexOf(selected);
                                                                // Only a monster found in the character's list is
                                                                // removed, after which the view refreshes and the
                                                                // popup closes. Other types, or a monster not in the
                                                                // list, leave everything as it was.
                                                                if (index >= 0 && index < character.monsters.size()) {
                                                                    character.monsters.remove(selected);
                                                                    MainActivity.getInstance().refreshView();
                                                                    MainActivity.getInstance().closePopup();
                                                                }
                                                            }
                                                        }
                                                    }).create();
                                            alertDialog.show();
                                            break;
                                        }
                                    }
                                }
                            });

                    optionsPopup.showAuto(view);
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the listener makes further taps do nothing until the next
                    // showEntity run, for example on resume after the editor closes. A quick
                    // double tap therefore opens only one editor.
                    view.setOnClickListener(null);
                    // Opens the editor that matches the selection's type; the spell editor gets
                    // null as its second argument.
                    if (selected instanceof Background)
                        MainActivity.getInstance().openBackgroundEditor((Background) selected);
                    if (selected instanceof CharacterClass)
                        MainActivity.getInstance().openClassEditor((CharacterClass) selected);
                    else if (selected instanceof Item)
                        MainActivity.getInstance().openItemEditor((Item) selected);
                    else if (selected instanceof Monster)
                        MainActivity.getInstance().openMonsterEditor((Monster) selected);
                    else if (selected instanceof Race)
                        MainActivity.getInstance().openRaceEditor((Race) selected);
                    else if (selected instanceof Spell)
                        MainActivity.getInstance().openSpellEditor((Spell) selected, null);
                }
            });

            rollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the calculator in ROLL_PC mode for the current character, whatever the
                    // selection is.
                    CalculatorPanel.show(view, "CALCULATOR", CalculatorPanel.InputMode.ROLL_PC, AppManager.character);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Binding here, after super, shows the panel on first display and redraws it each time the
        // fragment resumes, such as after an editor closes, so edits appear.
        super.onResume();

        // Update the dynamic content.
        showEntity();
    }
}

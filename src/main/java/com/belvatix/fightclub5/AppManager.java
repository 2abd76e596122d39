/*
 * Holds the process-wide state of the app as its Application subclass. init, run from onCreate,
 * stores the instance, loads save data through SaveManager and restores the last selected
 * character and compendium entries from shared preferences. Static setters persist each selection
 * as an id (hash code, uid, level or list index) so that loadState can find the same objects after
 * a restart. Premium is kept as a key derived from the device's ANDROID_ID: setPremium writes it
 * and isKeyValid checks it. Purchases run through the Amazon IAP callbacks on Amazon installs and
 * through Play Billing otherwise, and both paths need currentActivity set, as showPremiumDialog
 * does; queued notices are shown one after another by showNextUpdate.
 */
package com.belvatix.fightclub5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.MobileAds;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.character.Attack;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.ClassLevel;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Note;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.character.Spellcasting;
import com.belvatix.fightclub5.character.Tracker;
import com.belvatix.fightclub5.ui.MenuActivity;
import com.belvatix.fightclub5.ui.WebActivity;
import com.belvatix.fightclub5.dice.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class AppManager extends Application implements BillingClientStateListener, PurchasingListener, PurchasesUpdatedListener, SkuDetailsResponseListener {

    /**
     * Kinds of notice queued by queueUpdate and shown in order by showNextUpdate. Only
     * COMPENDIUM_FIXES and COMPENDIUM_BESTIARY_UPDATE run an action on confirm and offer a Skip
     * button; the rest are informational.
     */
    public enum NoticeType {
        TRANSFER,
        V1_43,
        V1_41,
        V1_40,
        COMPENDIUM_FIXES,
        COMPENDIUM_BESTIARY_UPDATE,
        DARK_MODE,
    }


    /**
     * Set in init, which onCreate runs. Every static helper reads through it, so none of them may
     * be called before the Application is created.
     */
    private static AppManager instance;
    /**
     * Optional override returned by getContext, where null means the application context is used
     * instead. getPreferences ignores it.
     */
    private Context appContext = null;
    private SaveManager dataManager = null;

    /**
     * Rebuilt on each Play Billing attempt in startPurchase. The callbacks that follow use it to
     * query the SKU, launch the flow and acknowledge the purchase.
     */
    private BillingClient billingClient = null;
    /**
     * Host activity for purchase dialogs and the billing flow. showPremiumDialog sets it and its
     * Cancel button clears it, and startPurchase does nothing while it is null.
     */
    private Activity currentActivity = null;
    /**
     * Set by init when the package it checks for is found on a device without a valid key.
     */
    public boolean transferFound = false;
    /**
     * Amazon product for the premium SKU. onProductDataResponse fills it and restorePurchases
     * clears it, and startPurchase needs it on Amazon installs.
     */
    private Product premiumProduct = null;


    /**
     * First-in first-out queue; showNextUpdate removes the head each time it shows a notice.
     */
    public Queue<AppManager.NoticeType> pendingUpdates = new LinkedList<>();

    /**
     * freeFeatures makes hasUsesLeft always true, premiumOverride makes isKeyValid always true,
     * and resetPremium makes init clear the stored key.
     */
    public static boolean freeFeatures = false;
    public static boolean lockOverride = false;
    public static boolean premiumOverride = false;
    public static boolean resetPremium = false;

    /**
     * Current selections shared between screens. Each one with a setter is persisted by that
     * setter and rebuilt by loadState. background and race have no setter here and are taken from
     * the character in loadState.
     */
    public static Character character = null;
    public static boolean inCompendium = false;

    public static Monster.Action action = null;
    public static Attack attack = null;
    public static Background background = null;
    public static CharacterClass characterClass = null;
    public static ClassLevel classLevel = null;
    public static Container container = null;
    public static Feat feat = null;
    public static Item item = null;
    public static Monster monster = null;
    public static Note note = null;
    public static Race race = null;
    public static Spell spell = null;
    public static Spellcasting spellSource = null;
    public static Tracker tracker = null;

    /**
     * Passing null resets the override to the application context, so getContext then returns
     * that.
     */
    public static void setContext(Context context) {
        instance.appContext = (context == null ? instance.getApplicationContext() : context);
    }

    /**
     * Stores the device key under KEY to mark premium, or 0 to clear it. computeKey never returns
     * less than 1, so a stored 0 never matches in isKeyValid.
     */
    public static void setPremium(boolean isPremium) {
        getPreferences().edit().putInt("KEY", (isPremium ? getDeviceKey() : 0)).apply();
    }

    /**
     * Persisted because loadState uses it to choose between resolving ids in the compendium or
     * within the current character.
     */
    public static void setInCompendium(boolean flag) {
        inCompendium = flag;
        getPreferences().edit().putBoolean("IN_COMPENDIUM", inCompendium).apply();
    }

    /**
     * Recomputed on every call from ANDROID_ID, so a key stored under KEY matches only while
     * ANDROID_ID yields the same digits.
     */
    public static Integer getDeviceKey() {
        return computeKey(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }


    // Returns the first six digits (keyParam 1) or the last six digits of the input, or 0 if it has six digits or fewer.
    public static Integer parseDigits(String input, Integer keyParam) {
        // Worked example: input "12ab345678" strips to "12345678" (8 digits). keyParam 0 starts at
        // index 2 and gives 345678; keyParam 1 starts at index 0, and the second substring cuts
        // the kept string to 123456.
        String str="";
        input = input.replaceAll("[^0-9]","");
        if (input.length() > 6) {
            int index = input.length() - 6;
            if (keyParam == 1) {
                index = 0;
            }
            str = input.substring(index);
            return Integer.parseInt(str.substring(0, 6));
        }
        return 0;
    }

    // Derives the premium key from the digits of the device id.
    public static Integer computeKey(String inputKey) {
        // Worked example with digits "12345678": key0 = 345678 and key1 = 123456, so 2 * 345678 +
        // 3 * 123456 = 1061724. The largest possible sum is 4999995, well inside int range. Inputs
        // with fewer than seven digits make both parts 0, and the key becomes 1.
        Integer key0 = parseDigits(inputKey,0);
        Integer key1 = parseDigits(inputKey,1);
        return Integer.max((2 * key0) + (3 * key1), 1);
    }

    /**
     * Help dialog with three actions: plain e-mail, e-mail with save files attached through
     * sendEmail, and the FAQ page in WebActivity.
     */
    public static void showHelpDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Help")
                .setMessage("E-mail any questions or feedback to Oakridge Apps. Before doing so, please check the FAQ for answers. If you have a data related issues, please attach your save data to the e-mail.")
                .setPositiveButton("E-mail", (dialog1, which) -> AppManager.getInstance().sendEmail(context, false))
                .setNegativeButton("E-mail Save Data", (dialog12, which) -> AppManager.getInstance().sendEmail(context, true))
                .setNeutralButton("View FAQ", (dialog13, which) -> {
                    // The intent is built from getContext but started from the caller's context,
                    // which the dialog belongs to.
                    Intent intent = new Intent(AppManager.getContext(), WebActivity.class);
                    intent.putExtra("PAGE", "FAQ");
                    context.startActivity(intent);
                }).create().show();
    }

    /**
     * Plays one of four roll sounds, but only while sound effects are on; the SFX preference
     * defaults to on.
     */
    public static void playRollSound() {
        if (isSfxEnabled()) {
            // Values 1, 2 and 3 choose roll_2, roll_3 and roll_4. Any other value, including 0,
            // falls to roll_1.
            int i = UiUtils.randomInRange(0, 3);
            int soundId = 0;
            switch (i) {
                case 1:
                    soundId = R.raw.roll_2;
                    break;
                case 2:
                    soundId = R.raw.roll_3;
                    break;
                case 3:
                    soundId = R.raw.roll_4;
                    break;
                default:
                    soundId = R.raw.roll_1;
            }
            // Each call creates its own player from the application context, and the completion
            // listener releases it once playback ends.
            MediaPlayer mp = MediaPlayer.create(instance.getApplicationContext(), soundId);
            mp.start();
            mp.setOnCompletionListener(mp1 -> mp1.release());
        }
    }

    /**
     * Stored by hash code, with 0 for none. loadState matches the id against the abilities of the
     * restored monster, so the monster must be restored as well.
     */
    public static void setAction(Monster.Action value) {
        action = value;
        getPreferences().edit().putInt("ACTION_ID", (action != null ? action.hashCode() : 0)).apply();
    }

    /**
     * Stored as the position in the current character's attacks. It is -1 when there is no attack
     * or no character, or when the attack is not in the list. loadState restores it only outside
     * the compendium and only while the index is still in range.
     */
    public static void setAttack(Attack value) {
        attack = value;
        getPreferences().edit().putInt("ATTACK_ID", (attack != null && character != null ? character.attacks.indexOf(attack) : -1)).apply();
    }

    public static void setSfxEnabled(boolean value) {
        getPreferences().edit().putBoolean("SFX", value).apply();
    }

    /**
     * Switching to a different character first clears the used flags on the old one; setting the
     * same character again keeps them.
     */
    public static void setCharacter(Character value) {
        if (character != null && character != value) character.clearUsedFlags();
        if (value != null) {
            // A uid of 0 means unassigned. A fresh id from SaveManager gives the persisted
            // CHARACTER_ID, where 0 means none, something to find on the next load.
            if (value.uid == 0) {
                value.uid = SaveManager.nextId();
            }
        }
        character = value;

        getPreferences().edit().putInt("CHARACTER_ID", (character != null ? character.uid : 0)).apply();
    }

    /**
     * Stored by hash code. loadState looks it up in the compendium or among the character's
     * classes, depending on inCompendium.
     */
    public static void setCharacterClass(CharacterClass value) {
        characterClass = value;
        getPreferences().edit().putInt("CLASS_ID", (characterClass != null ? characterClass.hashCode() : 0)).apply();
    }

    /**
     * Stores the level number, not a hash. loadState subtracts 1 and uses the result as an index,
     * so level 3 restores levelEntries.get(2) of the restored class.
     */
    public static void setClassLevel(ClassLevel value) {
        classLevel = value;
        getPreferences().edit().putInt("CLASS_LVL_ID", (classLevel != null ? classLevel.level : 0)).apply();
    }

    /**
     * Containers are restored only outside the compendium, through the character's
     * findContainerByHash.
     */
    public static void setContainer(Container value) {
        container = value;
        getPreferences().edit().putInt("CONTAINER_ID", (container != null ? container.hashCode() : 0)).apply();
    }

    public static void setDarkMode(boolean value) {
        getPreferences().edit().putBoolean("DARK", value).apply();
    }

    /**
     * Outside the compendium the hash is matched by findFeatureByHash on the character; inside it,
     * by findFeat on the SaveManager.
     */
    public static void setFeat(Feat value) {
        feat = value;
        getPreferences().edit().putInt("FEAT_ID", (feat != null ? feat.hashCode() : 0)).apply();
    }

    public static void setItem(Item value) {
        item = value;
        getPreferences().edit().putInt("ITEM_ID", (item != null ? item.hashCode() : 0)).apply();
    }

    /**
     * Restored in either mode. It must be restored before a stored action can be matched.
     */
    public static void setMonster(Monster value) {
        monster = value;
        getPreferences().edit().putInt("MONSTER_ID", (monster != null ? monster.hashCode() : 0)).apply();
    }

    /**
     * Notes exist only on characters, so loadState restores them only outside the compendium.
     */
    public static void setNote(Note value) {
        note = value;
        getPreferences().edit().putInt("NOTE_ID", (note != null ? note.hashCode() : 0)).apply();
    }

    /**
     * Also clears spellSource, and leaves the selected class untouched.
     */
    public static void setSpell(Spell value) {
        setSpellWithSource(value, null);
    }

    /**
     * A class source also becomes the selected class, and any other non-null source clears the
     * class. A null source leaves the class as it is.
     */
    public static void setSpellWithSource(Spell value, Spellcasting source) {
        spell = value;
        spellSource = source;
        if (source != null) {
            if (source instanceof CharacterClass) {
                setCharacterClass((CharacterClass) source);
            }
            else {
                setCharacterClass(null);
            }
        }
        // Outside the compendium, loadState looks this hash up among the character's known spells.
        // It rebuilds spellSource as the selected class, or as the race when no class is selected.
        getPreferences().edit().putInt("SPELL_ID", (spell != null ? spell.hashCode() : 0)).apply();
    }

    /**
     * Per-id use counter in preferences, which reads as 2 when never written. fullRest writes 0;
     * otherwise the count drops by one. From fresh, two calls go 2 to 1 to 0, after which
     * hasUsesLeft is false unless freeFeatures is set.
     */
    public static void consumeUse(String id, boolean fullRest) {
        SharedPreferences sp = getPreferences();
        int uses = sp.getInt(id, 2);
        int newValue = fullRest ? 0 : uses - 1;
        sp.edit().putInt(id, newValue).apply();
    }

    /**
     * Reads the platform status_bar_height dimension and applies it as the view's top margin.
     * Returns that height in pixels, or 0 for null arguments or when the resource is not found.
     */
    public static int applyStatusBarPadding(Context context, View view) {
        int result = 0;
        if (context == null || view == null)
            return 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Only these four parent params types get the margin. With any other type the view is
            // left unchanged, but the height is still returned.
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) view.getLayoutParams();
                flp.topMargin = result;
                view.setLayoutParams(flp);
            }
            else if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) view.getLayoutParams();
                flp.topMargin = result;
                view.setLayoutParams(flp);
            }
            else if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams flp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                flp.topMargin = result;
                view.setLayoutParams(flp);
            }
            else if (params instanceof  ConstraintLayout.LayoutParams) { // Parent layout is constraint layout.
                ConstraintLayout.LayoutParams flp = (ConstraintLayout.LayoutParams)view.getLayoutParams();
                flp.topMargin = result;
                view.setLayoutParams(flp);
            }
        }
        return result;
    }

    /**
     * Like setAttack, stores a position in the character's trackers, with -1 for none or not
     * found.
     */
    public static void setTracker(Tracker value) {
        tracker = value;
        getPreferences().edit().putInt("TRACKER_ID", (tracker != null && character != null ? character.trackers.indexOf(tracker) : -1)).apply();
    }

    /**
     * Clears the compendium flag and every selection except the character, attack, background and
     * race. The setSpell(null) call also clears spellSource.
     */
    public static void resetAll() {
        setInCompendium(false);
        setAction(null);
        setCharacterClass(null);
        setClassLevel(null);
        setContainer(null);
        setFeat(null);
        setItem(null);
        setMonster(null);
        setNote(null);
        setSpell(null);
        setTracker(null);
    }

    /**
     * Marks the character as recalculated before the SaveManager writes the data with save(false).
     */
    public static void saveCharacterChanges() {
        if (character != null) {
            character.recalculated = true;
        }
        getDataManager().save(false);
    }

    /**
     * Prefers the override from setContext and otherwise uses the application context.
     */
    public static Context getContext() {
        Context result = null;
        if (instance.appContext != null) {
            result = instance.appContext;
        }
        else {
            result = instance.getApplicationContext();
        }
        return result;
    }

    public static SaveManager getDataManager() {
        return instance.dataManager;
    }

    public static AppManager getInstance() {
        return instance;
    }


    /**
     * Always opens the file named by preference_file_key through the application context,
     * independent of the setContext override.
     */
    public static SharedPreferences getPreferences() {
        Context ctx = instance.getApplicationContext();
        return ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the static selections from the ids written by the setters. Every selection is
     * nulled first, so an id that no longer resolves leaves null rather than an object from
     * earlier. dataManager must already hold loaded data, which init ensures.
     */
    private void loadState() {
        SharedPreferences sp = getPreferences();
        inCompendium = sp.getBoolean("IN_COMPENDIUM", false);
        character = null;
        action = null;
        attack = null;
        background = null;
        characterClass = null;
        classLevel = null;
        container = null;
        feat = null;
        item = null;
        monster = null;
        note = null;
        race = null;
        spell = null;
        spellSource = null;
        tracker = null;

        // The defaults mean none: 0 for uid and hash ids, and -1 for list positions. A missing
        // level reads as 0, becomes index -1 and fails the range check below.
        int characterId = sp.getInt("CHARACTER_ID", 0);
        int actionId = sp.getInt("ACTION_ID", 0);
        int attackId = sp.getInt("ATTACK_ID", -1);
        int classId = sp.getInt("CLASS_ID", 0);
        int classLvlId = sp.getInt("CLASS_LVL_ID", 0) - 1;
        int containerId = sp.getInt("CONTAINER_ID", 0);
        int featId = sp.getInt("FEAT_ID", 0);
        int itemId = sp.getInt("ITEM_ID", 0);
        int monsterId = sp.getInt("MONSTER_ID", 0);
        int noteId = sp.getInt("NOTE_ID", 0);
        int spellId = sp.getInt("SPELL_ID", 0);
        int trackerId = sp.getInt("TRACKER_ID", -1);

        // The character is resolved first because the branch outside the compendium reads
        // everything else from it.
        if (characterId > 0) {
            character = dataManager.findCharacter(characterId);
        }
        // In the compendium, ids are looked up globally in the SaveManager. Notes, containers,
        // attacks and trackers exist only on characters and are skipped here.
        if (inCompendium) {
            if (classId != 0) {
                characterClass = dataManager.findClass(classId);
            }
            if (itemId != 0) {
                item = dataManager.findItem(itemId);
            }
            if (featId != 0) {
                feat = dataManager.findFeat(featId);
            }
            if (monsterId != 0) {
                monster = dataManager.findMonster(monsterId);
            }
            if (spellId != 0) {
                spell = dataManager.findSpell(spellId);
            }
        }
        else if (character != null) {
            // Outside the compendium, each id is searched only within the current character;
            // without a character all of these stay null.
            background = character.background;
            race = character.race;
            if (classId != 0) {
                characterClass = character.findClassByHash(classId);
            }
            if (containerId != 0) {
                container = character.findContainerByHash(containerId);
            }
            if (featId != 0) {
                feat = character.findFeatureByHash(featId);
            }
            if (itemId != 0) {
                item = character.findItemByHash(itemId);
            }
            if (monsterId != 0) {
                monster = character.findMonsterByHash(monsterId);
            }
            if (noteId != 0) {
                note = character.findNoteByHash(noteId);
            }
            if (spellId != 0) {
                spell = character.findKnownSpellByHash(spellId);
            }
            // The indices are range-checked because the lists may have changed since the positions
            // were stored.
            if (attackId >= 0 && attackId < character.attacks.size()) {
                attack = character.attacks.get(attackId);
            }
            if (trackerId >= 0 && trackerId < character.trackers.size()) {
                tracker = character.trackers.get(trackerId);
            }
            // A spell's source is not stored, so it is inferred as the selected class, or as the
            // race when no class is set.
            spellSource = (characterClass == null ? race : characterClass);
        }

        // Runs after both branches because either one can supply the monster. Action ids only
        // match abilities returned by getAllAbilities.
        if (actionId != 0 && monster != null) {
            for (Monster.Action a : monster.getAllAbilities()) {
                if (a.hashCode() == actionId) {
                    action = a;
                    break;
                }
            }
        }
        // Must follow the class lookup; the stored level is 1-based.
        if (characterClass != null && classLvlId >= 0 && classLvlId < characterClass.levelEntries.size()) {
            classLevel = characterClass.levelEntries.get(classLvlId);
        }
    }

    /**
     * Sound effects default to on, and dark mode below defaults to off.
     */
    public static Boolean isSfxEnabled() {
        return getPreferences().getBoolean("SFX",true);
    }

    public static Boolean isDarkMode() {
        return getPreferences().getBoolean("DARK",false);
    }

    public static boolean isLandscape() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Premium holds when KEY equals the key computed for this device, or when premiumOverride is
     * set. A missing KEY reads as 0, which is never a valid key.
     */
    public static Boolean isKeyValid() {
        return (getPreferences().getInt("KEY", 0) == getDeviceKey()) || premiumOverride;
    }

    /**
     * Tablet means a smallest screen width of at least 600 dp, whatever the orientation.
     */
    public static boolean isTablet() {
        return getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static Boolean hasUsesLeft(String id) {
        return (getPreferences().getInt(id, 2) > 0) || freeFeatures;
    }

    /**
     * On Amazon installs, purchases go straight to PurchasingService with the cached product. The
     * Play path is asynchronous: startConnection leads to onBillingSetupFinished, which queries
     * the SKU; onSkuDetailsResponse then launches the flow, and onPurchasesUpdated handles the
     * result.
     */
    public void startPurchase() {
        if (currentActivity != null) {
            if (isAmazonStore(currentActivity)) {

                if (premiumProduct != null) {
                    PurchasingService.purchase(premiumProduct.getSku());
                }
                else {
                    new AlertDialog.Builder(currentActivity)
                            .setTitle("Error")
                            .setMessage("Unable to complete purchase. Please try again.")
                            .setPositiveButton("OK", null)
                            .create().show();
                    // Asks for product data again after the error so that premiumProduct may be
                    // filled for the next attempt. This also requests purchase updates, which can
                    // unlock an earlier purchase.
                    restorePurchases(currentActivity);
                }
            }
            else {
                // Builds a new client each time with pending purchases enabled. This object
                // receives both the purchase updates and the connection state.
                BillingClient.Builder builder = BillingClient.newBuilder(currentActivity);
                builder.enablePendingPurchases();
                builder.setListener(this);
                this.billingClient = builder.build();
                this.billingClient.startConnection(this);
            }
        }
    }

    /**
     * Stores parent as currentActivity before any purchase step runs, because every later callback
     * shows its dialogs on it.
     */
    public void showPremiumDialog(Activity parent) {
        currentActivity = parent;
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle("Premium Version");
        builder.setMessage("Thank you for downloading Fight Club 5th Edition! To create multiple characters and remove advertisements please upgrade to the premium version.\n\nIf you have previously purchased the upgrade, select UPGRADE to attempt to restore that purchase.");
        builder.setPositiveButton("Upgrade", (dialog, which) -> startPurchase());
        builder.setNegativeButton("Cancel", (dialog, which) -> currentActivity = null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Without attachments, this is a plain mailto SENDTO intent. Either way it is shown through a
     * chooser.
     */
    public void sendEmail(Context context, boolean includeAttachments) {
        Intent sendIntent = (includeAttachments ? new Intent(Intent.ACTION_SEND_MULTIPLE) : new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        // Lets the receiving app read the FileProvider URIs attached below.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{"feedback@oakridge.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Fight Club 5E Feedback v1.62");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
        if (includeAttachments) {
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            // Only files in the app's files directory whose names contain saveData, saveCompendium
            // or saveCharacter are attached. Each is shared through the FileProvider authority
            // named by the file_provider string.
            for (File file : context.getFilesDir().listFiles()) {
                String fname = file.getName();
                if (fname.contains("saveData") || fname.contains("saveCompendium") || fname.contains("saveCharacter")) {
                    Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getResources().getString(R.string.file_provider), file);
                    if (uri != null) {
                        attachments.add(uri);
                    }
                }
            }
            sendIntent.putExtra(Intent.EXTRA_STREAM, attachments);
            // ACTION_SEND_MULTIPLE keeps the attachment list, while the mailto selector limits the
            // choice to e-mail apps.
            sendIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }
        context.startActivity(Intent.createChooser(sendIntent, "Send email..."));
    }

    // Billing response codes: -1 service disconnected, 0 OK, 2 service unavailable,
    // 5 developer error, 6 error, 7 item already owned.
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Code 0 unlocks premium for each purchased item carrying fc5_premium. Code 7 unlocks
        // without needing a purchase list. Codes -1, 2, 5 and 6 show an error dialog, and any
        // other code shows nothing.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            if (purchases != null) {
                for (Purchase p : purchases) {
                    // Purchase state 1 is "purchased".
                    if (p.getPurchaseState() == 1) {
                        for (String sku : p.getSkus()) {
                            if (sku.equals("fc5_premium")) {
                                AppManager.setPremium(true);
                                new AlertDialog.Builder(currentActivity)
                                        .setTitle("Upgrade Complete")
                                        .setMessage("The premium version is unlocked. Thank you!")
                                        .setPositiveButton("OK", null)
                                        .create().show();
                                MenuActivity.getInstance().updateAddButton();
                                // Acknowledging tells Play Billing the purchase was granted.
                                // Purchases already acknowledged, as on a restore, are skipped,
                                // and the acknowledgement result is not inspected.
                                if (!p.isAcknowledged()) {
                                    AcknowledgePurchaseParams.Builder builder1 = AcknowledgePurchaseParams.newBuilder();
                                    builder1.setPurchaseToken(p.getPurchaseToken());
                                    AcknowledgePurchaseParams ackPurchase = builder1.build();
                                    this.billingClient.acknowledgePurchase(ackPurchase, new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult1) {

                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
            else {
                String errorMessage = "Service Unavailable";
                switch (responseCode) {
                    case 2:
                        errorMessage = "Service Unavailable";
                        break;
                    case -1:
                        errorMessage = "Service Disconnected";
                        break;
                    default:
                        errorMessage = "Error code " + Integer.toString(responseCode);
                }
                new AlertDialog.Builder(currentActivity)
                        .setTitle("Error")
                        .setMessage("Unable to complete purchase (" + errorMessage + "). Please try again.")
                        .setPositiveButton("OK", null)
                        .create().show();
            }
        }
        else if (responseCode == 7) {
            AppManager.setPremium(true);
            new AlertDialog.Builder(currentActivity)
                    .setTitle("Upgrade Complete")
                    .setMessage("The upgrade has previously been purchased. The premium version has been unlocked. Thank you!")
                    .setPositiveButton("OK", null)
                    .create().show();
            MenuActivity.getInstance().updateAddButton();
        }
        else if (responseCode == -1 ||
                responseCode == 2 ||
                responseCode == 6 ||
                responseCode == 5) {
            // Code -1 keeps the default text and 2 becomes Service Unavailable; 5 and 6 show their
            // numeric code.
            String errorMessage = "Service Disconnected";
            switch (responseCode) {
                case 2:
                    errorMessage = "Service Unavailable";
                    break;
                case 6:
                case 5:
                    errorMessage = "Error code " + Integer.toString(responseCode);
            }
            new AlertDialog.Builder(currentActivity)
                    .setTitle("Error")
                    .setMessage("Unable to complete purchase (" + errorMessage + "). Please try again. If the issue persist, please contact feedback@oakridge.example with details.")
                    .setPositiveButton("OK", null)
                    .create().show();
        }
    }

    /**
     * Runs after startConnection. Only on success does it query details for the single in-app SKU;
     * a failed setup shows no dialog.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            List<String> skuList = new ArrayList<>();
            skuList.add("fc5_premium");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            params.setType("inapp");
            this.billingClient.querySkuDetailsAsync(params.build(), this);
        }
    }

    /**
     * Launches the purchase sheet for the premium SKU on currentActivity. Any exception there is
     * printed, and the purchase simply does not start.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            for (SkuDetails item : skuDetailsList) {
                if (item.getSku().equals("fc5_premium")) {
                    try {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(item);
                        BillingFlowParams params = builder.build();
                        this.billingClient.launchBillingFlow(currentActivity, params);
                    }
                    catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Nothing reconnects here; the next startPurchase builds and connects a new client.
     */
    @Override
    public void onBillingServiceDisconnected() {}

    /**
     * Queueing alone displays nothing; notices appear only when showNextUpdate is called.
     */
    public void queueUpdate(AppManager.NoticeType newType) {
        pendingUpdates.add(newType);
    }

    /**
     * Shows the notice at the head of the queue and returns true, or returns false when the queue
     * is empty. Each button calls this method again, so one call walks the whole queue one dialog
     * at a time.
     */
    public boolean showNextUpdate(Context context) {
        if (pendingUpdates.size() > 0) {
            String updateConfirm = "";
            String updateCancel = "";
            String updateTitle = "";
            AppManager.NoticeType noticeType = pendingUpdates.remove();
            String updateMessage = "";
            switch (noticeType) {
                case COMPENDIUM_FIXES:
                    updateTitle = "Compendium Update";
                    updateMessage = "The Compendium has been updated to fix various issues. To apply this update, press the button below. Warning, doing so will undo any changes you have made to the default content.";
                    updateConfirm = "Update";
                    updateCancel = "Skip";
                    break;
                case COMPENDIUM_BESTIARY_UPDATE:
                    updateTitle = "Compendium Bestiary Update";
                    updateMessage = "The Compendium Bestiary has been updated to match content from Game Master 5th Edition. To apply this update, press the button below. Warning, doing so will undo any changes you have made to the default content.";
                    updateConfirm = "Update";
                    updateCancel = "Skip";
                    break;
                case DARK_MODE:
                    updateMessage = "A dark mode option is now available in the settings.";
                    updateConfirm = "Got It";
                    break;
                case V1_40:
                    updateTitle = "Version 1.40 Features";
                    updateMessage = "• Exhaustion. Tap the new icon in the Conditions section to set your exhaustion level. Effects, such as disadvantage on rolls and speed reductions, are automatically handled.\n" +
                            "• New Damage Types. Weapons and attacks can be assigned more damage types, such as acid, cold, fire, etc...\n";
                    updateConfirm = "Got It";
                    break;
                case V1_41:
                    updateTitle = "Version 1.41 Features";
                    updateMessage = "• Spell Slots Changes. Multiclassed characters now have one set of spell slots, rather than a one for each class. When leveling up, slots are set using the Multiclass Spellcaster Table in the Player's Handbook.\n";
                    updateConfirm = "Got It";
                    break;
                case V1_43:
                    updateTitle = "New Features";
                    updateMessage = "• Spell Slots Changes. Multiclassed characters now have one set of spell slots, rather than a one for each class. When leveling up, slots are set using the Multiclass Spellcaster Table in the Player's Handbook.\n" +
                            "• Spell Slots Reset. A new option has been added to class details to allow spell slots to be reset on short rest rather than long. Classes set to reset on Short Rest will have separate spell slots and when multiclassing, will not count as a spell class. Use this for Warlock Pact Magic.\n" +
                            "• Class Trackers. Classes include a list of Trackers. These can be added to the classes in your Compendium to include counters for Rage, Ki Points, etc...\n\n";
                    updateConfirm = "Got It";
                    break;
                case TRANSFER:
                    updateTitle = "Transfer Data";
                    updateMessage = "The previous version of Fight Club 5th Edition has been found on this device. To transfer your characters and premium version purchase, save a Backup of your data on the old version, then load it into this app.\n\n";
                    updateConfirm = "Got It";
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(updateTitle)
                    .setMessage(updateMessage);
            // The dialog is not cancelable, so the queue only advances through its buttons.
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(updateTitle)
                    .setMessage(updateMessage)
                    .setPositiveButton(updateConfirm, (dialog1, which) -> {
                        // Confirming either compendium notice applies it through the SaveManager
                        // before moving on; other notice types only move on.
                        switch (noticeType) {
                            case COMPENDIUM_FIXES:
                                AppManager.getDataManager().mergeDefaults();
                                break;
                            case COMPENDIUM_BESTIARY_UPDATE:
                                AppManager.getDataManager().importBestiary();
                                break;
                        }
                        if (pendingUpdates.size() > 0) {
                            showNextUpdate(context);
                        }
                    }).create();
            // Only notices with a cancel label get a Skip button, which advances without applying
            // the update.
            if (!updateCancel.isEmpty()) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, updateCancel, (dialog1, which) -> {
                    if (pendingUpdates.size() > 0) {
                        showNextUpdate(context);
                    }
                });
            }
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All setup happens in init, which must run before any static helper is used.
        Log.i("AppManager", "onCreate");
        init();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("AppManager", "onLowMemory");
        // On low memory, only the SaveManager's new flags are cleared.
        dataManager.clearNewFlags();
    }

    /**
     * Caches the premium Product for startPurchase. Failed or unsupported requests leave it null,
     * as restorePurchases set it.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final Map<String, Product> products = response.getProductData();
                for (String key : products.keySet()) {
                    final Product product = products.get(key);
                    if (product.getSku().equals("fc5_premium")) {
                        premiumProduct = products.get(key);
                    }
                }
                break;
            case FAILED:
                break;
            case NOT_SUPPORTED:
                break;
        }
    }

    /**
     * Both successful and already-purchased receipts for the premium SKU are reported as fulfilled
     * before the key is stored; receipts for other SKUs are ignored. FAILED, INVALID_SKU and
     * NOT_SUPPORTED show the status name in an error dialog.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Receipt receipt = response.getReceipt();
        switch (status) {
            case SUCCESSFUL:
                if (receipt.getSku().equals("fc5_premium")) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    AppManager.setPremium(true);
                    new AlertDialog.Builder(currentActivity)
                            .setTitle("Upgrade Complete")
                            .setMessage("The premium version is unlocked. Thank you!")
                            .setPositiveButton("OK", null)
                            .create().show();
                    MenuActivity.getInstance().updateAddButton();
                }
                break;
            case FAILED:
                new AlertDialog.Builder(currentActivity)
                        .setTitle("Error")
                        .setMessage("Unable to complete purchase (" + response.getRequestStatus().toString() + "). Please try again.")
                        .setPositiveButton("OK", null)
                        .create().show();
                break;
            case ALREADY_PURCHASED:
                if (receipt.getSku().equals("fc5_premium")) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    AppManager.setPremium(true);
                    new AlertDialog.Builder(currentActivity)
                            .setTitle("Upgrade Complete")
                            .setMessage("The upgrade has previously been purchased. The premium version has been unlocked. Thank you!")
                            .setPositiveButton("OK", null)
                            .create().show();
                    MenuActivity.getInstance().updateAddButton();
                }
                break;
            case INVALID_SKU:
            case NOT_SUPPORTED:
                new AlertDialog.Builder(currentActivity)
                        .setTitle("Error")
                        .setMessage("Unable to complete purchase (" + response.getRequestStatus().toString() + "). Please try again.")
                        .setPositiveButton("OK", null)
                        .create().show();
                break;
        }
    }

    /**
     * Restores premium silently from past receipts, without showing a dialog.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // Process receipts
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                for (final Receipt receipt : response.getReceipts()) {
                    final String sku = receipt.getSku();
                    if (sku.equals("fc5_premium")) {
                        AppManager.setPremium(true);
                        MenuActivity.getInstance().updateAddButton();
                    }
                }
                if (response.hasMore()) {
                    // Each further page of receipts arrives as a new call to this method.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
                break;
            case NOT_SUPPORTED:
                break;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i("AppManager", "onTerminate");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("AppManager", "onTrimMemory(" + Integer.toString(level) + ")");
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        final String currentUserId;
        final String currentMarketplace;

        switch (status) {
            case FAILED:
                break;
            case SUCCESSFUL:
                currentUserId = response.getUserData().getUserId();
                currentMarketplace = response.getUserData().getMarketplace();
                break;
            case NOT_SUPPORTED:
                break;

        }
    }

    /**
     * Order matters. The instance is set first because the static helpers read it, and save data
     * is loaded and upgraded before loadState resolves ids in it.
     */
    public void init() {
        Log.i("AppManager","init");
        instance = this;
        dataManager = new SaveManager();
        dataManager.loadSaveData();
        dataManager.upgradeDataVersion();
        loadState();

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        // An unidentified obfuscated SDK start call (b.b.c.h.d.b(Context)) stood here and was removed.
        if (AppManager.resetPremium) {
            // Clears the stored key before the checks below, which may set it again.
            AppManager.setPremium(false);
        }
        SharedPreferences sp = getPreferences();

        // A pending "SPFX" token of 1037 unlocks premium once.
        int spToken = sp.getInt("SPFX", 0);
        if (spToken == 1037) {
            AppManager.setPremium(true);
            sp.edit().putInt("SPFX", 0).apply();
        }
        else if (!AppManager.isKeyValid()) {
            // With no valid key, the presence of the package com.belvatix.fightclub5 queues the
            // TRANSFER notice. NameNotFoundException means that package is absent, and nothing is
            // queued.
            try {
                Context packageContext = instance.getApplicationContext().createPackageContext("com.belvatix.fightclub5", Context.CONTEXT_IGNORE_SECURITY);
                if (packageContext != null) {
                    this.queueUpdate(AppManager.NoticeType.TRANSFER);
                    transferFound = true;
                }
            }
            catch (PackageManager.NameNotFoundException e) {}
        }

    }

    /**
     * On Amazon installs only, registers this object for the IAP callbacks, and logs when the SDK
     * runs in sandbox mode.
     */
    public void registerPurchaseListener(Context context) {
        if (isAmazonStore(context)) {
            if(context != null) {
                PurchasingService.registerListener(context, this);
                if (AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode())) {
                    Log.d("AMZ", "IS_SANDBOX_MODE:");
                }
            }
        }
    }

    /**
     * Clears the cached product, then asks Amazon IAP for user data, purchase updates and product
     * data for the premium SKU. The results arrive in the on...Response methods; nothing happens
     * outside Amazon installs.
     */
    public void restorePurchases(Context context) {
        premiumProduct = null;
        if (isAmazonStore(context)) {
            if (context != null) {
                final Set<String> skus = new HashSet<String>();
                skus.add("fc5_premium");
                PurchasingService.registerListener(context, this);
                PurchasingService.getUserData();
                PurchasingService.getPurchaseUpdates(false);
                PurchasingService.getProductData(skus);
            }
        }
    }

    /**
     * True only on devices made by Amazon where the installer of com.belvatix.fc5 is null or
     * contains "amazon"; any other manufacturer gives false. A null context leaves the installer
     * null, so an Amazon device then counts as an Amazon install.
     */
    public boolean isAmazonStore(Context context) {
        if (Build.MANUFACTURER.equals("Amazon")) {
            String installingPackageName = null;
            if (context != null) {
                PackageManager manager = context.getPackageManager();
                installingPackageName = manager.getInstallerPackageName("com.belvatix.fc5");
            }

            if (installingPackageName == null || installingPackageName.contains("amazon")) {
                return true;
            }
        }
        return false;
    }
}

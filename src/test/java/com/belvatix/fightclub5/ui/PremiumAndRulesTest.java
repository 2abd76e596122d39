/*
 * Robolectric tests that drive the app from its menu activity through overflow menu clicks, dialog
 * buttons and activity results, then check the premium gate in AppManager.isKeyValid, the rate
 * prompt, rules import and restore, help mail, the about popup and the settings. The helpers at
 * the top idle the main looper before they read or press anything, so posted dialogs and click
 * handlers have already run. Store answers are fed straight into AppManager's billing listeners,
 * so no store is contacted. The AppManager singleton and ShadowDialog's latest dialog are shared
 * state, so tests reset ShadowDialog before they assert that no new dialog appeared.
 */
package com.belvatix.fightclub5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.LauncherTest;
import com.belvatix.fightclub5.common.RatePrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/** Premium purchase and its callbacks, the rate prompt, rules, help, about and settings. */
@RunWith(RobolectricTestRunner.class)
public class PremiumAndRulesTest {

    /**
     * Idles first because a dialog shown from a posted runnable is not yet recorded by
     * ShadowDialog until the looper runs it.
     */
    static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The app may build either an androidx or a framework AlertDialog, so the cast is chosen at
     * run time. Any other dialog type throws ClassCastException. The looper is idled afterwards so
     * that work posted by the button's handler is done before the caller asserts.
     */
    static void click(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the standard message TextView, so it only works for dialogs that set a plain message
     * rather than a custom view.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** What the store hands back for a completed purchase of the premium item: played here, in the tests only. */
    static void storeAnswers(int responseCode, String sku) throws Exception {
        // purchaseState 0 and acknowledged true describe a finished purchase. Only the productId
        // changes between calls.
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        // Calls the billing listener directly with the given response code; 0 is
        // BillingResponseCode.OK in Play Billing.
        AppManager.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(responseCode).build(),
                new ArrayList<>(Collections.singletonList(purchase)));
    }

    /**
     * Returns the activity so a call can be chained, as in clickMenu(LauncherTest.startApp(), id).
     */
    static Activity clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void purchaseFromTheMenuStaysUnpaidUntilTheStoreAnswers() throws Exception {
        Activity menu = LauncherTest.startApp();
        clickMenu(menu, R.id.action_purchase);
        Dialog premium = latestDialog();
        assertTrue(message(premium).contains("premium version"));
        click(premium, AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the purchase button alone must not unlock anything; only the store's answer
        // may.
        assertFalse(AppManager.isKeyValid());

        storeAnswers(0, "fc5_premium");
        assertTrue(AppManager.isKeyValid());
        assertEquals("The premium version is unlocked. Thank you!", message(latestDialog()));
    }

    @Test
    public void storeAnswersOtherThanAPremiumPurchaseKeepTheGate() throws Exception {
        // The premium dialog is opened on the menu before each answer so the answers arrive while
        // a purchase flow is showing.
        LauncherTest.startApp();
        AppManager.getInstance().showPremiumDialog(MenuActivity.getInstance());
        // An OK answer for a different sku leaves the gate closed, and so does code 6 (ERROR),
        // which also shows a dialog naming the code.
        storeAnswers(0, "another_item");
        assertFalse(AppManager.isKeyValid());
        storeAnswers(6, "fc5_premium");
        assertFalse(AppManager.isKeyValid());
        assertTrue(message(latestDialog()).startsWith("Unable to complete purchase (Error code 6)"));
        // 7: the item is already owned, so the purchase is restored.
        storeAnswers(7, "fc5_premium");
        assertTrue(AppManager.isKeyValid());
    }

    @Test
    public void amazonDeviceCannotBuyWithoutProductDataAndRestoresOwnedPurchaseAtResume() throws Exception {
        // MANUFACTURER is set by reflection before the app starts, so the app takes its Amazon
        // store path from the beginning.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        Activity menu = LauncherTest.startApp();
        AppManager.getInstance().showPremiumDialog(menu);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // No product data answer has been delivered, so the purchase cannot start and only the
        // retry message is shown.
        assertEquals("Unable to complete purchase. Please try again.", message(latestDialog()));
        assertFalse(AppManager.isKeyValid());

        // The store's answer to the purchase-updates query that each resume sends.
        Receipt receipt = new ReceiptBuilder().setReceiptId("r1").setSku("fc5_premium").setProductType(ProductType.ENTITLED)
                .setPurchaseDate(new Date()).build();
        // A SUCCESSFUL updates answer with one ENTITLED receipt for fc5_premium and hasMore false
        // is enough to unlock.
        AppManager.getInstance().onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("u").setMarketplace("US").build())
                .setReceipts(Collections.singletonList(receipt)).setHasMore(false).build());
        assertTrue(AppManager.isKeyValid());
    }

    @Test
    public void oldAppFoundShowsTheTransferNoticeAndABackupLoadUnlocks() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.belvatix.fightclub5";
        // Installing a package under the old name and rerunning init before startApp lets the menu
        // find it at launch; calling init after startApp would be too late for the notice.
        shadowOf(AppManager.getInstance().getPackageManager()).installPackage(old);
        AppManager.getInstance().init();
        MenuActivity menu = (MenuActivity) LauncherTest.startApp();
        Dialog notice = latestDialog();
        assertTrue(message(notice).startsWith("The previous version of Fight Club 5th Edition has been found"));

        File backup = new File(menu.getCacheDir(), "old.backup");
        // The smallest backup the loader accepts in this test: the current SaveManager.dataVersion
        // and a uid.
        Files.write(backup.toPath(), ("<?xml version=\"1.0\"?><data><version>" + com.belvatix.fightclub5.character.SaveManager.dataVersion
                + "</version><uid>1</uid></data>").getBytes(StandardCharsets.UTF_8));
        // The picked file comes back as the result of request 1000, with the file Uri as the data.
        menu.onActivityResult(1000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, and stops as soon as the key
        // is valid.
        for (int i = 0; i < 100 && !AppManager.isKeyValid(); i++) {
            Thread.sleep(50);   // the backup loads on an AsyncTask, then reports on the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppManager.isKeyValid());
    }

    @Test
    public void ratePromptAfterASheetOnlyForPremiumHolders() throws Exception {
        MenuActivity menu = (MenuActivity) LauncherTest.startApp();
        // Raises the usage counters the prompt reads: rate_rolls ten times, and rate_hp and
        // rate_roll_advantage twice each.
        for (int i = 0; i < 10; i++) RatePrompt.incrementCounter("rate_rolls");
        for (int i = 0; i < 2; i++) { RatePrompt.incrementCounter("rate_hp"); RatePrompt.incrementCounter("rate_roll_advantage"); }
        // The reset makes the null check below mean that no dialog appeared for this result, not
        // that none was ever shown.
        ShadowDialog.reset();
        menu.onActivityResult(2002, Activity.RESULT_OK, null);
        assertEquals(null, ShadowDialog.getLatestDialog());

        AppManager.getInstance().showPremiumDialog(menu);
        // Code 7 unlocks premium, so the same result code now brings up the prompt.
        storeAnswers(7, "fc5_premium");
        ShadowDialog.reset();
        menu.onActivityResult(2002, Activity.RESULT_OK, null);
        Dialog rate = latestDialog();
        assertTrue(message(rate).contains("leave a review"));
        click(rate, AlertDialog.BUTTON_POSITIVE);
        // Rate opens the store page for the app's package through a market URI.
        assertEquals("market://details?id=com.belvatix.fc5", shadowOf(menu).getNextStartedActivity().getDataString());
        ShadowDialog.reset();
        // After Rate has been pressed, the same result shows no prompt again.
        menu.onActivityResult(2002, Activity.RESULT_OK, null);
        assertEquals(null, ShadowDialog.getLatestDialog());

        // On a device with no store app, Rate closes the prompt all the same.
        menu.getSharedPreferences(menu.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putBoolean("rate_complete", false).apply();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves, which stands for a device without a store app.
        shadowOf(menu.getApplication()).checkActivities(true);
        menu.onActivityResult(2002, Activity.RESULT_OK, null);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowDialog.reset();
        menu.onActivityResult(2002, Activity.RESULT_OK, null);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rulesShowTheDefaultThenAnImportedSheetThenRestore() throws Exception {
        Activity menu = clickMenu(LauncherTest.startApp(), R.id.action_rules);
        Intent open = shadowOf(menu).getNextStartedActivity();
        // RulesActivity is built from the intent the menu started, so any extras it depends on are
        // kept.
        ActivityController<RulesActivity> controller = Robolectric.buildActivity(RulesActivity.class, open).setup();
        RulesActivity rules = controller.get();
        WebView web = rules.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("rules_default.html"));

        clickMenu(rules, R.id.action_import);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button in the import dialog starts a file picker for result. The shadow
        // content resolver then serves the chosen Uri's bytes.
        Intent pick = shadowOf(rules).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://files/my_rules.html");
        shadowOf(rules.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream("<html><body>House rules</body></html>".getBytes(StandardCharsets.UTF_8)));
        shadowOf(rules).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        File imported = new File(rules.getFilesDir(), "rules.html");
        assertEquals("<html><body>House rules</body></html>", new String(Files.readAllBytes(imported.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(rules.getFilesDir(), "default.css").exists());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("files/rules.html"));

        clickMenu(rules, R.id.action_restore);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Restore deletes the imported copy and loads the bundled default page again.
        assertFalse(imported.exists());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("rules_default.html"));

        // Coming back reloads the page at the top; once it has loaded it goes to where the reader left.
        web.scrollTo(0, 500);
        // A full stop and restart cycle reloads the page. The scroll to 0 stands in for that
        // reload resetting the view.
        controller.pause().stop().restart().start().resume();
        web.scrollTo(0, 0);
        // Reaching progress 100 is the signal that the page has loaded, and only then is the saved
        // position of 500 applied again.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(500, web.getScrollY());
    }

    @Test
    public void rulesImportDialogSharesTheSampleAndOpensTheTutorial() throws Exception {
        // The cached FileProvider is cleared so the sample file's content Uri is built fresh for
        // this activity.
        LauncherTest.clearFileProviderCache();
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
        clickMenu(rules, R.id.action_import);
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The share goes through a chooser, so the real ACTION_SEND intent is read from
        // EXTRA_INTENT.
        Intent share = shadowOf(rules).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        clickMenu(rules, R.id.action_import);
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent tutorial = shadowOf(rules).getNextStartedActivity();
        // The tutorial intent is handed to a WebActivity to check which page it loads.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, tutorial).setup().get();
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("rules_tutorial.html"));
    }

    @Test
    public void helpSendsMailWithTheSaveFilesAndOpensTheFaq() throws Exception {
        Activity menu = LauncherTest.startApp();
        // Saving first writes the save files, so the help mail has saveData attachments to send.
        AppManager.getDataManager().save(true);
        clickMenu(menu, R.id.action_help);
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The files are attached as a list of Uris in EXTRA_STREAM, so the action is
        // ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.toString().contains("saveData"));

        clickMenu(menu, R.id.action_help);
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        // The FAQ option opens a page chosen by the PAGE string extra.
        assertEquals("FAQ", shadowOf(menu).getNextStartedActivity().getStringExtra("PAGE"));
    }

    @Test
    public void aboutLinksToTheStore() throws Exception {
        Activity menu = clickMenu(LauncherTest.startApp(), R.id.action_about);
        // About is shown as a PopupWindow, not a dialog, so it is found through the application
        // shadow.
        android.widget.PopupWindow popup = shadowOf(menu.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        popup.getContentView().findViewById(R.id.app_gm5).performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }

    @Test
    public void darkSettingChangesTheThemeOfScreensOpenedAfterIt() throws Exception {
        Activity menu = clickMenu(LauncherTest.startApp(), R.id.action_settings);
        // The settings screen is started from the menu's captured intent. It uses the framework
        // fragment manager and android.preference classes.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.SwitchPreference dark = (android.preference.SwitchPreference) fragment.findPreference("settings_dark");
        // setChecked does not fire the click listener, so each test calls the listener after it to
        // apply the change.
        dark.setChecked(true);
        dark.getOnPreferenceClickListener().onPreferenceClick(dark);
        android.preference.SwitchPreference sfx = (android.preference.SwitchPreference) fragment.findPreference("settings_sfx");
        sfx.setChecked(false);
        sfx.getOnPreferenceClickListener().onPreferenceClick(sfx);
        assertFalse(AppManager.isSfxEnabled());

        // A RulesActivity created after the change resolves calcDice to the dark color, which
        // shows the theme is read when each screen starts.
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
        TypedValue value = new TypedValue();
        rules.getTheme().resolveAttribute(R.attr.calcDice, value, true);
        assertEquals(rules.getResources().getColor(R.color.calcDiceDark), value.data);
    }
}

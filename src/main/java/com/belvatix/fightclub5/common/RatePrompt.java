package com.belvatix.fightclub5.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;

/**
 * Decides whether to ask the user to rate the app, using usage counters and a completion flag
 * stored in the app's private shared preferences file. Other code bumps counters through
 * incrementCounter. showRatePrompt shows a three-button dialog only when the flag is unset,
 * AppManager.isKeyValid() holds and every counter has reached its threshold. Rate and No, Thanks
 * set the flag for good, while Later sets the counters back to zero so the thresholds must be
 * reached again.
 */
public class RatePrompt {


    /**
     * Package-private entry to setting the completion flag.
     */
    static void suppressRatePrompt() {
        markRateComplete();
    }

    /**
     * All three thresholds must be met, e.g. counts of 3 hp, 9 rolls and 5 advantage rolls return
     * false because rolls is below 10.
     */
    private static boolean shouldShowRatePrompt() {
        if (!RatePrompt.isRateComplete()) {
            Context c = AppManager.getInstance().getApplicationContext();
            SharedPreferences sharedPref = c.getSharedPreferences(
                    c.getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE);
            int hpCount = sharedPref.getInt("rate_hp",0);
            int rollCount = sharedPref.getInt("rate_rolls",0);
            int advCount = sharedPref.getInt("rate_roll_advantage",0);
            return (AppManager.isKeyValid() &&
                    hpCount >= 2 && rollCount >= 10 && advCount >= 2);
        } else
            return false;
    }

    /**
     * A missing key reads as 0, so the first call stores 1; apply writes in the background.
     */
    public static void incrementCounter(String key) {
        Context c = AppManager.getInstance().getApplicationContext();
        SharedPreferences sharedPref = c.getSharedPreferences(
                c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        int count = sharedPref.getInt(key,0);
        editor.putInt(key,count+1).apply();
    }

    /**
     * Reads false until markRateComplete has run.
     */
    private static boolean isRateComplete() {
        Context c = AppManager.getInstance().getApplicationContext();
        SharedPreferences sharedPref = c.getSharedPreferences(
                c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getBoolean("rate_complete",false);
    }

    /**
     * Does nothing when the conditions fail; the given context both hosts the dialog and starts
     * the store activity.
     */
    public static void showRatePrompt(final Context context) {
        if ( shouldShowRatePrompt() ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Rate Fight Club 5th Edition");
            builder.setMessage("Great app, or greatest app? If you've enjoyed using Fight Club please help spread the word and leave a review. Thanks for your support!");
            builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The market scheme opens the store app's page for this package.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvatix.fc5"));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app can open the store link; carry on and still mark complete.
                    }
                    // The flag is set after trying to open the store, so the prompt does not
                    // return on the next check.
                    suppressRatePrompt();
                }
            });
            builder.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog_2, int id) {
                    RatePrompt.suppressRatePrompt();
                }
            });
            builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog_2, int id) {
                    // Reset the usage counters so the prompt comes back later
                    Context c = context;
                    SharedPreferences sharedPref = c.getSharedPreferences(
                            c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    sharedPref.edit().putInt("rate_hp",0).apply();
                    sharedPref.edit().putInt("rate_rolls",0).apply();
                    sharedPref.edit().putInt("rate_roll_advantage",0).apply();
                    sharedPref.edit().putInt("rate_attacked",0).apply();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Nothing in this class clears the flag again, so once set, shouldShowRatePrompt always
     * returns false.
     */
    private static void markRateComplete() {
        Context c = AppManager.getInstance().getApplicationContext();
        SharedPreferences sharedPref = c.getSharedPreferences(
                c.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("rate_complete",true).apply();
    }
}

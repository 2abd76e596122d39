/*
 * Hosts a preference fragment with two switches, dark mode and sound effects, whose states are
 * read from and written to AppManager. The activity sets an action-bar theme before creation, puts
 * the fragment into the content view and always returns RESULT_OK.
 */
package com.belvatix.fightclub5.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;

public class SettingsActivity extends AppCompatActivity
{
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Kept on the fragment instance, so the dark-mode notice appears at most once until the
         * fragment is created again.
         */
        private Boolean showWarning = true;
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // Setup UI from persisted settings
            SwitchPreference darkMode = (SwitchPreference) findPreference("settings_dark");
            // Each switch's shown state comes from AppManager when the screen opens, and each
            // click writes the switch's state back through AppManager.
            darkMode.setChecked(AppManager.isDarkMode());
            darkMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SwitchPreference darkMode = (SwitchPreference)preference;
                    AppManager.setDarkMode(darkMode.isChecked());

                    // Warn the user to return to the main menu to have the change take effect
                    if(showWarning) {
                        showWarning = false;
                        // The dialog is built on AppManager.getContext(), which onResume sets to
                        // this activity.
                        AlertDialog.Builder alert = new AlertDialog.Builder(AppManager.getContext());
                        alert.setMessage("To have this change take effect you must return to the main menu");
                        alert.setPositiveButton("Got It", null);
                        alert.show();
                    }

                    return true;
                }
            });

            SwitchPreference sfxEnabled = (SwitchPreference) findPreference("settings_sfx");
            sfxEnabled.setChecked(AppManager.isSfxEnabled());
            sfxEnabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SwitchPreference sfxEnabled = (SwitchPreference)preference;
                    AppManager.setSfxEnabled(sfxEnabled.isChecked());
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back reports RESULT_OK in every case, since each change is stored when its switch is
        // clicked.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The app theme has no action bar, and this screen uses the window's one
        setTheme(R.style.MainTheme_ActionBar);
        super.onCreate(savedInstanceState);
        // The fragment replaces whatever is in android.R.id.content; the title and up arrow then
        // go on the window's action bar.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        getSupportActionBar().setTitle(R.string.action_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppManager.setContext(this);
    }
}

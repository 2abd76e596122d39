/*
 * Provides a base screen for editing one item. Subclasses supply the layout, view setup, refresh
 * logic and a saveData hook, and this class calls them from the activity lifecycle. onCreate reads
 * mode flags and a title from the launching Intent, sets up the toolbar, restores any saved state,
 * then calls initViews and updateViews in that order. Leaving the screen goes through handleBack,
 * or through saveAndFinish when the toolbar save action is used. saveAndFinish persists through
 * AppManager's data manager only when saveData(true) succeeds, and reports RESULT_OK or
 * RESULT_CANCELED to the caller.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;

public abstract class BaseEditActivity extends AppCompatActivity {

    /**
     * Assigned from getBaseContext in onCreate and null before then.
     */
    protected Context baseContext = null;
    /**
     * Mode flags come from the Intent extras "CREATE", "SELECT", "COMPENDIUM", "SLIDE_IN" and
     * "SLIDE_OUT". The "SLIDE" extra sets both slide flags.
     */
    protected boolean isCreating = false;
    protected boolean isSelecting = false;
    protected boolean isCompendium = false;
    protected boolean isSlideIn = false;
    protected boolean isSlideOut = false;
    /**
     * Taken from the "TITLE" extra, or from getDefaultTitle when that extra is absent; shown in
     * the toolbar and in dialog text.
     */
    protected String title = "";
    /**
     * Shown when saveData(true) fails. If this is empty, a failed save cancels and closes the
     * screen instead of prompting.
     */
    protected String requiredFieldMessage = "Please fill in the required content";

    protected abstract int getLayoutResId();
    protected abstract void initViews();
    protected abstract void updateViews();
    /**
     * true marks the final save from saveAndFinish, and returning false there keeps the screen
     * open. false marks an interim write from commitAndRefresh or onSaveInstanceState.
     */
    protected abstract boolean saveData(boolean save);
    protected abstract String getDefaultTitle();

    /**
     * Called only when there is saved state, and always before initViews.
     */
    protected void restoreState(Bundle savedState) {}
    protected void saveExtraState(Bundle outState) {}

    protected void commitAndRefresh(boolean save) {
        if (save) {
            saveData(false);
        }
        updateViews();
    }

    /**
     * Clears focus and hides the soft keyboard; does nothing when no view has focus.
     */
    public void hideKeyboard() {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            focusView.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    protected void handleBack() {
        // Selection mode leaves with RESULT_CANCELED and plays the slide-out animation when
        // isSlideOut is set.
        if (isSelecting) {
            // Selection mode: leave without saving
            setResult(RESULT_CANCELED);
            finish();
            if (isSlideOut) {
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }
        else if (isCreating) {
            String message = "Are you sure you want to discard " + (isCreating ? "this " +
                    title.toLowerCase() : "your changes") + "?";
            // Creation mode asks before discarding. "Keep Editing" has no listener, so it only
            // closes the dialog.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("Keep Editing", null)
                    .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .create();
            dialog.show();
        }
        else {
            // Editing an existing item saves on back rather than discarding, and the slide-out
            // animation is allowed.
            saveAndFinish(true);
        }
    }

    /**
     * slideOut is false from the toolbar save, so that path never slides out even when isSlideOut
     * is set.
     */
    protected void saveAndFinish(boolean slideOut) {
        boolean success = saveData(true);
        if (success) {
            AppManager.getDataManager().save(true);
            setResult(RESULT_OK);
            finish();
            if (slideOut && isSlideOut) {
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }
        else if (!requiredFieldMessage.isEmpty()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Invalid " + title)
                    .setMessage(requiredFieldMessage)
                    .setPositiveButton("Keep Editing", null)
                    .create();
            dialog.show();
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("EditActivity", "onCreate: " + toString());
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        Intent intent = getIntent();
        isCreating = intent.getBooleanExtra("CREATE", false);
        isSelecting = intent.getBooleanExtra("SELECT", false);
        isCompendium = intent.getBooleanExtra("COMPENDIUM", false);
        isSlideIn = intent.getBooleanExtra("SLIDE_IN", false);
        isSlideOut = intent.getBooleanExtra("SLIDE_OUT", false);
        title = intent.hasExtra("TITLE") ? intent.getStringExtra("TITLE") : getDefaultTitle();
        baseContext = getBaseContext();
        // "SLIDE" switches on both directions regardless of the separate extras.
        if (intent.getBooleanExtra("SLIDE", false)) {
            isSlideIn = true;
            isSlideOut = true;
        }
        if (isSlideIn) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A new item gets a close icon instead of the Up arrow.
        if (isCreating && !isSelecting) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
        // Restoring before initViews lets the views be built from the restored fields.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        initViews();
        updateViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save action appears only when creating or selecting; in plain editing, back performs
        // the save.
        if (isCreating || isSelecting) {
            getMenuInflater().inflate(R.menu.menu_edit_add, menu);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EditActivity", "onDestroy: " + toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            saveAndFinish(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("EditActivity", "onResume: " + toString());
        // Every resume re-registers this activity with AppManager and refreshes the views, for
        // example after returning from a child screen.
        AppManager.setContext(this);
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Edits are written into the model and persisted, together with the active character.
        // Exceptions from saveExtraState are printed and do not abort the state save.
        saveData(false);
        AppManager.getDataManager().save(true);
        AppManager.getDataManager().saveActiveCharacter();
        if (outState != null) {
            try {
                saveExtraState(outState);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Hides the keyboard before any child screen is launched from here.
        hideKeyboard();
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up button behaves exactly like back.
        handleBack();
        return true;
    }
}

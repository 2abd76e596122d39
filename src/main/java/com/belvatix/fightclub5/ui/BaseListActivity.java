package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;

import java.util.ArrayList;

/**
 * Base activity to select or manage attributes.
 * Displays a list of items which can be selected or edited.
 * Consists of a standard form layout.
 */
public abstract class BaseListActivity extends AppCompatActivity {
    /**
     * The current context for this activity.
     */
    protected Context baseContext = null;

    /**
     * Original title to display in the activity
     */
    protected String title = "";

    /**
     * True to display 'select' form. False to display 'edit' form.
     */
    protected boolean selectMode = false;

    /**
     * True to allow selection of multiple element. Only valid if 'selectMode' is enabled.
     */
    protected boolean multipleSelect = false;

    /**
     * True to enable editing element types. Settable by caller.
     */
    protected boolean editable = true;

    /**
     * True to enable builder mode. Settable by caller.
     */
    protected boolean builderMode = false;

    /**
     * To use the slide animation when this activity starts. Settable by caller.
     */
    protected boolean slideIn = false;

    /**
     * To use the slide animation upon exit of this activity. Settable by caller.
     */
    protected boolean slideOut = false;

    /**
     * Add button on the lower right side of the activity.
     */
    protected FloatingActionButton addButton;

    /**
     * Menu item containing the 'search' button
     */
    protected MenuItem searchMenuItem;

    /**
     * Menu item containing the 'select' button
     */
    protected MenuItem selectMenuItem;

    /**
     * Adapter for the list of items
     */
    protected ChoiceAdapter adapter;

    /**
     * Gets the title used when the caller passes none
     * @return The default title to use for the activity
     */
    protected abstract String getDefaultTitle();

    /**
     * Saves the state of the activity
     * @param outState State to save
     */
    protected void saveState(Bundle outState) { }

    /**
     * Restores the state of a previously saved activity
     * @param savedInstanceState State to restore
     */
    protected void restoreState(Bundle savedInstanceState) { }

    /**
     * Gets the list of items to be displayed by the activity
     * @return List of items to be displayed
     */
    protected abstract ArrayList<?> getItems();

    /**
     * Builds the summary for the activity
     * @return Summary to display, if any
     */
    protected abstract SpannableStringBuilder buildSummary();

    /**
     * Called when a started activity returns. Closes this activity when the result is OK.
     * @param requestCode The request code of the started activity
     * @param resultsCode The result to pass back to parent
     * @param data        Data returned by the started activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultsCode, Intent data) {
        // A child screen that finished with RESULT_OK also closes this screen with the same
        // result. A chain of list screens therefore collapses back to the first caller in one
        // step.
        super.onActivityResult(requestCode, resultsCode, data);
        if (resultsCode == RESULT_OK) {
            setResult(resultsCode);
            finish();
        }
    }

    /**
     * Called when the add button is clicked
     * @param view The view that was clicked
     */
    protected abstract void onAddClicked(View view);

    /**
     * Loads the items when the activity is created
     */
    protected abstract void loadItems();

    /**
     * Loads the menu after inflated
     */
    protected void onMenuReady() { }

    /**
     * Search is enabled. Is overrideable only in rare cases
     */
    protected boolean isSearchEnabled() { return true; }

    /**
     * Multiple select is enabled. Is overrideable only in rare cases
     */
    protected boolean isMultipleSelectAllowed() { return multipleSelect; }

    /**
     * Search query changed.
     *
     * @param query Query text from search box
     */
    protected abstract void onQueryChanged(String query);

    /**
     * Called when an item is bound to its holder
     *
     * @param holder Holder containing the item
     * @param item   The item bound
     * @return Result of the handling (not used by the caller)
     */
    protected abstract boolean onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item);

    /**
     * Called when an item is clicked
     *
     * @param holder Holder containing the item clicked
     * @param item   The item clicked
     * @return True to stop accepting further clicks on the item
     */
    protected abstract boolean onItemClicked(ChoiceAdapter.ChoiceHolder holder,
                                                 Object item);

    /**
     * Called when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        // The search box takes the first back press when search is enabled and its state check
        // passes. The box is iconified and the activity stays open. searchMenuItem is only
        // assigned in onCreateOptionsMenu, so this relies on the menu having been created.
        if (isSearchEnabled()) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            if ((searchView != null) && !searchView.isIconified()) {
                searchView.setQuery("", true);
                searchView.setIconified(true);
                return;
            }
        }
        // A plain back press always reports RESULT_CANCELED, so the caller's onActivityResult
        // never treats it as a completed choice.
        setResult(RESULT_CANCELED);
        finish();
        // The exit transition is overridden after finish(), the point at which the platform
        // applies it. The slide direction is the reverse of the entry slide in onCreate.
        if (slideOut)
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Called for activity to load when done
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent extras are read first because the toolbar title, add button and close icon all
        // depend on them. Items load before restoreState so that restored state is applied over
        // them. The adapter starts empty and gets its items and summary in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        // Initialize from intent
        Intent intent = getIntent();
        // Without a TITLE extra, the subclass default title is used.
        title = intent.hasExtra("TITLE") ?
                intent.getStringExtra("TITLE") :
                getDefaultTitle();
        selectMode = intent.getBooleanExtra("SELECT", false);
        multipleSelect = intent.getBooleanExtra("MULTIPLE", false);
        // Editing defaults to allowed and every other flag defaults to off when the caller passes
        // nothing.
        editable = intent.getBooleanExtra("EDITABLE", true);
        builderMode = intent.getBooleanExtra("BUILDER", false);
        slideIn = intent.getBooleanExtra("SLIDE_IN", false);
        slideOut = intent.getBooleanExtra("SLIDE_OUT", false);
        baseContext = getBaseContext();

        // Check for generic slide
        if (intent.getBooleanExtra("SLIDE", false)) {
            // SLIDE turns on both the entry and the exit slide, whatever SLIDE_IN and SLIDE_OUT
            // said.
            slideIn = true;
            slideOut = true;
        }

        // If started by another intent, slide in
        if (slideIn)
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        // Use the application defined toolbar and name
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);

        // Enable the menu
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hide the add button when editing is not allowed
        addButton = findViewById(R.id.button_add);
        if (!editable)
            addButton.hide();

        // Create a list view to show the elements
        adapter = new ChoiceAdapter(this, new ChoiceAdapter.ChoiceListener() {
            // This runs on every bind, including when a recycled row is rebound, so onItemBound
            // can be called many times for the same item.
            @Override
            public void onItemBound(ChoiceAdapter.ChoiceHolder holder,
                                    Object item) {
                // Callback so the item can set bits after the item is associated with the holder
                BaseListActivity.this.onItemBound(holder, item);
            }

            // ChoiceHolder.onClick routes a plain tap on a row here. A true result removes the
            // row's click listener until the row is bound again.
            @Override
            public void onItemClick(ChoiceAdapter.ChoiceHolder holder,
                                        Object item) {
                // Handle clicked items
                if (BaseListActivity.this.onItemClicked(holder, item))
                    holder.rootView.setOnClickListener(null);
            }
        });

        // Associate layout manager and adapter
        RecyclerView recycleView = findViewById(R.id.list);
        recycleView.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recycleView.setLayoutManager(manager);

        // Eliminate focus from first view
        recycleView.setFocusable(false);

        // Add dividers between elements
        recycleView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));

        // Show a close icon when not selecting
        if (!selectMode)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // Load up all items
        loadItems();

        // Restore previous state, if any
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
    }

    /**
     * Creates the menu understood by this activity
     * @param menu Menu to populate
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu layout if available
        if (isSearchEnabled()) {
            getMenuInflater().inflate(R.menu.menu_search, menu);

            // Initialize for search handling
            searchMenuItem = menu.findItem(R.id.action_search);
            // The search and select items exist only when search is enabled. Otherwise
            // searchMenuItem and selectMenuItem stay null and onMenuReady is never called.
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Of the two query callbacks, only this one reaches onQueryChanged and reports
                    // the event as handled. The other returns false.
                    BaseListActivity.this.onQueryChanged(query); return true;
                }
                @Override
                public boolean onQueryTextSubmit(String newText) { return false; }
            });

            // Show the select item only when multiple select is allowed
            selectMenuItem = menu.findItem(R.id.action_select);
            // By default this follows the MULTIPLE extra from the intent.
            selectMenuItem.setVisible(isMultipleSelectAllowed());
            onMenuReady();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the menu is selected
     * @param item Item selected in the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // The search item is consumed here so that it never reaches the superclass
                // handler.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when resume is selected
     */
    @Override
    public void onResume() {
        super.onResume();
        // The context is registered again on every resume, so AppManager holds whichever list
        // screen is in front.
        AppManager.setContext(this);

        // Hook up the add button to open the new item
        addButton.setOnClickListener(new View.OnClickListener() {
            // The listener is reattached on every resume because a click removes it to block
            // double taps. Coming back from the screen that the add button opened makes it active
            // again.
            @Override
            public void onClick(View view) {
                // Prevent further clicks
                view.setOnClickListener(null);

                // Let the subclass handle the add
                BaseListActivity.this.onAddClicked(view);
            }
        });

        // Refresh the items and the summary
        adapter.setItemsWithSummary(getItems(), buildSummary());
    }

    /**
     * Called for activity to save when done
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null)
            try {
                // Subclass save failures are printed and swallowed, so state saving never crashes
                // the activity. The saved state may then be incomplete.
                saveState(outState);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * This closes the screen the same way as back, but it never collapses an open search first. It
     * returns false after finishing.
     */
    @Override
    public boolean onSupportNavigateUp() {
        setResult(RESULT_CANCELED);
        finish();
        if (slideOut)
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        return false;
    }
}

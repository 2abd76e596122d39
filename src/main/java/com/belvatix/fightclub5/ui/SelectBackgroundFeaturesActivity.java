/*
 * Lets the user choose which features of the background in AppManager.background to keep. onCreate
 * looks up the stored background of the same name in the data manager and lists its feature
 * groups, with one checkbox per Feat. Saving builds a copy of the edited background that holds
 * copies of only the checked feats and puts it back into AppManager.background. It then either
 * opens EditBackgroundActivity or returns RESULT_OK, depending on the "EDITABLE" extra. A
 * RESULT_OK from the edit screen is passed straight on to this activity's caller, while back and
 * up navigation return RESULT_CANCELED.
 */
package com.belvatix.fightclub5.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Note;

public class SelectBackgroundFeaturesActivity extends AppCompatActivity {

    /**
     * Background taken from AppManager.background in onCreate; its fields are what the saved copy
     * starts from before its feature list is rebuilt.
     */
    private Background character;
    /**
     * Background whose feature list fills the checkboxes: the data manager's entry with the same
     * name, or the edited background itself when no entry has that name.
     */
    private Background storedCharacter;
    private ChoiceAdapter featureAdapter = null;
    /**
     * Read from the "EDITABLE" extra (default true); decides whether saving goes through
     * EditBackgroundActivity or finishes at once.
     */
    private boolean editable = true;
    private boolean slideIn = false;
    private boolean slideOut = false;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass a confirmed result from the edit screen back to the caller
        if (resultCode == Activity.RESULT_OK) {
            // Any other result code leaves this screen open, so the user can change the selection
            // and save again.
            setResult(resultCode);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
        // The exit animation is set after finish() so that it applies to this closing transition,
        // and only when slide-out was requested.
        if (slideOut)
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_background_features);

        Intent intent = getIntent();
        editable = intent.getBooleanExtra("EDITABLE", true);
        slideIn = intent.getBooleanExtra("SLIDE_IN", false);
        slideOut = intent.getBooleanExtra("SLIDE_OUT", false);
        // The single "SLIDE" extra turns on both directions, whatever the separate SLIDE_IN and
        // SLIDE_OUT extras said.
        if (intent.getBooleanExtra("SLIDE", false))
        {
            slideIn = true;
            slideOut = true;
        }
        if (slideIn)
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        // Load the background being edited
        character = AppManager.background;
        if(character != null) {
            // First set the toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Select Features");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Matched by name, so the list offers the stored background's full feature set even
            // when the edited copy was trimmed by an earlier selection.
            storedCharacter = AppManager.getDataManager().findBackground(character.name);
            if (storedCharacter == null)
                storedCharacter = character;

            featureAdapter = new ChoiceAdapter(this, storedCharacter.featureGroups, new ChoiceAdapter.ChoiceListener() {
                @Override
                public void onItemClick(ChoiceAdapter.ChoiceHolder holder, Object item) {
                    // Only Feat rows toggle; taps on any other kind of item in featureGroups are
                    // ignored.
                    if (item instanceof Feat)
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }

                @Override
                public void onItemBound(ChoiceAdapter.ChoiceHolder holder, Object item) {
                    if (item instanceof Feat) {
                        Feat feat = (Feat)item;
                        holder.checkBox.setVisibility(View.VISIBLE);
                        // Initial state comes from optional: mandatory feats start checked and
                        // optional ones start unchecked. After that the choice lives only in the
                        // holder's checkbox.
                        holder.checkBox.setChecked(!feat.optional);
                        holder.titleText.setText(feat.name);
                        holder.detailText.setText(feat.text);
                    }
                }
            });

            RecyclerView list = findViewById(R.id.list);
            list.setAdapter(featureAdapter);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setFocusable(false);
            list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            findViewById(R.id.section_features).setVisibility(View.VISIBLE);
        }
        else {
            // Without a background there is nothing to select, so the activity closes immediately
            // as cancelled.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_accept, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save)
        {
            // Store a copy of the background holding only the checked features
            if (character != null && storedCharacter != null)
            {
                // Copy the edited background and empty its features, so the result holds exactly
                // the checked rows in adapter order.
                Background background = new Background(character);
                background.featureGroups.clear();
                if (featureAdapter != null)
                {
                    for (int i = 0; i < featureAdapter.getItemCount(); i++)
                    {
                        // The selection is read from the row holders' checkboxes, because the Feat
                        // objects themselves are never changed by ticking.
                        if (featureAdapter.getHolder(i).checkBox.isChecked()) {
                            Object selected = featureAdapter.getItem(i);
                            if (selected instanceof Feat) {
                                Feat feat = new Feat((Feat) selected);
                                // The copy is collapsed so that it does not inherit the expanded
                                // state of the stored feat.
                                feat.expanded = false;
                                background.featureGroups.add(feat);
                            }
                        }
                    }
                }

                AppManager.background = background;
            }

            if (editable) {
                // Open the edit pane activity
                Intent intent = new Intent(getBaseContext(), EditBackgroundActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("SLIDE", true);
                // Request code 100; the RESULT_OK coming back is forwarded to the caller by
                // onActivityResult.
                startActivityForResult(intent, 100);
            }
            else {
                setResult(Activity.RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like back: the activity finishes as cancelled, with the
        // slide-out animation when set.
        onBackPressed();
        return false;
    }
}

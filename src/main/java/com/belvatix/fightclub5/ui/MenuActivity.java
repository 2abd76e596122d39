/*
 * Main menu screen listing the saved characters in a RecyclerView, with search, drag reordering,
 * creation, copying and backup export and import. The list comes from the data manager's
 * characters: refreshList hands CharacterAdapter either that list itself or, while a search query
 * is set, a filtered copy. Opening a character, the builder or the editor goes through
 * startActivityForResult, and onActivityResult uses the request code to finish the flow: keep or
 * drop a new character, save changes, then open the main screen. Backups are written and read by
 * AsyncTask workers that block touches and show a centred spinner until they finish.
 */
package com.belvatix.fightclub5.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;
import com.belvatix.fightclub5.character.Background;
import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Container;
import com.belvatix.fightclub5.character.Feat;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Monster;
import com.belvatix.fightclub5.character.Picture;
import com.belvatix.fightclub5.character.Race;
import com.belvatix.fightclub5.character.SaveManager;
import com.belvatix.fightclub5.character.Spell;
import com.belvatix.fightclub5.common.RatePrompt;
import com.belvatix.fightclub5.dice.DragSwipeCallback;
import com.belvatix.fightclub5.dice.TouchActionListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

public class MenuActivity extends AppCompatActivity {
    /**
     * Shared with DeleteClickListener, which swaps this button's icon and description after a
     * delete.
     */
    FloatingActionButton addButton;

    /**
     * Set in onCreate to the latest created activity; MenuItemSelectListener uses it as the
     * context for the premium dialog.
     */
    private static MenuActivity instance = null;

    /**
     * Built in onCreate; refreshList and updateAddButton dereference it, so neither may run before
     * onCreate.
     */
    private CharacterAdapter adapter;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    // Last query in the search view (restored from the saved instance state)
    private String searchQuery = "";
    /**
     * Writes every data list as one XML file in the cache directory on a worker thread, then
     * offers that file through a share chooser. Touches stay blocked from onPreExecute until
     * onPostExecute.
     */
    private class ExportBackupTask extends AsyncTask<Void, Void, File> {
        private Context context = null;
        private ProgressBar progressBar = null;
        // Set on the worker thread, shown by onPostExecute on the UI thread
        private String errorMessage = "Unable to create backup file";
        ExportBackupTask(Context c) {
            context = c;
        }
        @Override
        protected void onPreExecute() {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.CENTER;
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            progressBar.setLayoutParams(p);
            progressBar.setIndeterminate(true);
            // Keeps the screen awake while the spinner is attached, so a long write is not cut
            // short by the display sleeping.
            progressBar.setKeepScreenOn(true);
            ContentFrameLayout content = findViewById(android.R.id.content);
            content.addView(progressBar);
            // Blocks all touches to the window while the task runs, so the data can't be changed
            // mid-write; onPostExecute clears the flag whatever the outcome.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        @Override
        protected File doInBackground(Void... unused) {
            File file = null;
            FileWriter fileWriter = null;
            try {
                // The file is placed under cacheDir/xml and replaces any earlier backup of the
                // same name; getUriForFile in onPostExecute needs this directory to be one the
                // provider shares.
                File path = new File(getCacheDir(), "xml");
                if(!path.exists())
                    path.mkdirs();
                file = new File(path, "FightClub5.backup");
                fileWriter = new FileWriter(file.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fileWriter);
                SaveManager dataManager = AppManager.getDataManager();
                // Element order: version and next id, then characters, backgrounds, classes,
                // containers, feats, items, monsters, races, spells (in their full form) and
                // picture owners, all inside one data root.
                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
                bw.write("<version>" + SaveManager.dataVersion + "</version>");
                bw.write("<uid>" + SaveManager.nextId + "</uid>");
                for(Character c : dataManager.characters) {
                    bw.write(c.toXml());
                }
                for(Background b : dataManager.backgrounds) {
                    bw.write(b.toXml());
                }
                for(CharacterClass cc : dataManager.classes) {
                    bw.write(cc.toXml());
                }
                for(Container c : dataManager.containers) {
                    bw.write(c.toXml());
                }
                for(Feat f : dataManager.feats) {
                    bw.write(f.toXml());
                }
                for(Item i : dataManager.items) {
                    bw.write(i.toXml());
                }
                for(Monster m : dataManager.monsters) {
                    bw.write(m.toXml());
                }
                for(Race r : dataManager.races) {
                    bw.write(r.toXml());
                }
                for(Spell s : dataManager.spells) {
                    bw.write(s.toFullXml());
                }
                for(Picture p : dataManager.getImageOwners()) {
                    bw.write(p.toXml(true));
                }
                bw.write("</data>");
                // Closing the buffered writer flushes it and closes the FileWriter beneath it; the
                // second close in finally covers paths where an exception came before this line.
                bw.close();
                return file;
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
                errorMessage = "Out of memory. Please try again.";
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getLocalizedMessage();
            } finally {
                if(fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(File file) {
            try {
                // A non-null file means the write finished.
                if (file != null) {
                    // File was saved - make it available for export
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                            getResources().getString(R.string.file_provider), file);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The read grant lets the receiving app open the content URI.
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.setDataAndType(uri, "text/html");
                    startActivity(Intent.createChooser(sendIntent, "Select location to store backup..."));
                    // deleteOnExit removes the file only when the VM ends, so the chosen target
                    // can still read it now.
                    file.deleteOnExit();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // This cleanup runs after the try/catch, so the spinner and touch block are removed
            // even if the share or the dialog throws.
            if(progressBar != null) {
                ContentFrameLayout content = findViewById(android.R.id.content);
                content.removeView(progressBar);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
    /**
     * Reads a chosen backup URI through the data manager on a worker thread. On success it
     * upgrades and saves the loaded data and refreshes the add button; on failure it shows an
     * error dialog.
     */
    private class ImportBackupTask extends AsyncTask<Uri, Void, Boolean> {
        private Context context = null;
        private ProgressBar progressBar = null;
        ImportBackupTask(Context c) {
            context = c;
        }
        @Override
        protected void onPreExecute() {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.CENTER;
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            progressBar.setLayoutParams(p);
            progressBar.setIndeterminate(true);
            progressBar.setKeepScreenOn(true);
            ContentFrameLayout content = findViewById(android.R.id.content);
            content.addView(progressBar);
            // As in the export task, touches stay blocked until onPostExecute clears the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        @Override
        protected Boolean doInBackground(Uri... uris) {
            // An empty argument list yields false, which is handled the same way as a failed load.
            return uris.length > 0 && AppManager.getDataManager().loadFromUri(uris[0]);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setTitle("Load Complete");
                builder.setPositiveButton("OK", null);
                builder.create().show();
                // upgradeDataVersion is called before save(true), so the upgraded data is what
                // gets saved.
                AppManager.getDataManager().upgradeDataVersion();
                AppManager.getDataManager().save(true);
                // Apply a purchase transferred with the loaded data
                if(AppManager.getInstance().transferFound && !AppManager.isKeyValid()) {
                    // The flag is cleared before premium is enabled, so one found transfer is
                    // applied once.
                    AppManager.getInstance().transferFound = false;
                    AppManager.setPremium(true);
                }
                // updateAddButton also refreshes the list, so the loaded characters appear.
                updateAddButton();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setTitle("Load Failed");
                builder.setMessage("Please check that the file you are attempting to load is valid");
                builder.setPositiveButton("OK", null);
                builder.create().show();
            }
            if(progressBar != null) {
                ContentFrameLayout content = findViewById(android.R.id.content);
                content.removeView(progressBar);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
    // Change the search query
    private void setSearchQuery(String query) {
        // The query is lowercased once here, and refreshList lowercases each character's text
        // before calling contains, so matching ignores case. For example, typing "Elf" stores
        // "elf", which matches a race named "High Elf".
        searchQuery = query.toLowerCase();
        refreshList();
    }
    /**
     * Returns the most recently created activity, or null before the first onCreate.
     */
    public static MenuActivity getInstance() {
        return instance;
    }

    /**
     * The copy is made current and added to the saved list before the editor opens with CREATE.
     * onActivityResult for code 2001 keeps it on OK and removes it again on cancel.
     */
    public void addCharacterCopy(Character copy) {
        final Character character = new Character(copy);
        character.relinkOwners();
        AppManager.setCharacter(character);
        AppManager.setInCompendium(false);
        AppManager.getDataManager().characters.add(character);
        Intent intent = new Intent(this, EditMainActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 2001);
    }
    /**
     * Refreshes the list, then sets the add button for the current state. With a valid key, or
     * with no characters saved, a click creates a character; otherwise it opens the premium
     * dialog. For example, no key and one saved character gives the cart icon.
     */
    public void updateAddButton() {
        refreshList();
        boolean hasKey = AppManager.isKeyValid() || AppManager.getDataManager().characters.size() == 0;
        addButton.setImageResource(hasKey ? R.drawable.ic_account_plus_white_24dp : R.drawable.ic_shopping_cart_white_24dp);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The condition is checked again at click time rather than captured, because
                // characters can be added or deleted after the listener is set.
                if(AppManager.isKeyValid() || AppManager.getDataManager().characters.size() == 0) {
                    // Clearing the listener stops a second tap from starting a second creation;
                    // onResume calls updateAddButton again, which sets a new listener.
                    v.setOnClickListener(null);
                    createCharacter(v);
                }
                else AppManager.getInstance().showPremiumDialog(MenuActivity.this);
            }
        });
        // The options menu, whose purchase item depends on the key, is rebuilt only when no search
        // query is set.
        if(searchQuery.isEmpty())
            invalidateOptionsMenu();
    }
    /**
     * With no query the adapter holds the data manager's own list, so drag moves change the saved
     * order directly. With a query it gets a new list of matches, and isLongPressDragEnabled then
     * usually turns dragging off.
     */
    public void refreshList() {
        if(searchQuery.isEmpty())
            adapter.setCharacters(AppManager.getDataManager().characters);
        else {
            ArrayList<Character> characters = new ArrayList<>();
            String query;
            for(Character c : AppManager.getDataManager().characters) {
                // Each character's searchable text is its name, its race name if it has one, each
                // class name and its keywords, joined by spaces. A match anywhere in that string
                // counts, even one that spans two words such as "dwarf fi".
                query = c.name + " ";
                if(c.race != null)
                    query += c.race.name + " ";
                for(CharacterClass cc : c.classes)
                    query += cc.name + " ";
                query += c.keywords;
                if(query.toLowerCase().contains(searchQuery))
                    characters.add(c);
            }
            adapter.setCharacters(characters);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts a new character that needs ability scores and hit points and adds it to the saved
     * list at once. It then opens the builder with code 2000; onActivityResult removes the
     * character again if the builder is cancelled.
     */
    public void createCharacter(View view) {
        Character character = new Character();
        character.needsAbilityScores = character.needsHitPoints = Boolean.TRUE;
        AppManager.setCharacter(character);
        AppManager.setInCompendium(false);
        AppManager.getDataManager().characters.add(character);
        Intent intent = new Intent(this, CharacterBuilderActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 2000);
    }

    /**
     * Binds characters to item_character rows. As the drag callback's TouchActionListener, it also
     * reorders the list it holds.
     */
    public class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.CharacterViewHolder> implements TouchActionListener {
        public class CharacterViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView nameText;
            public TextView detailText;
            public ImageButton menuButton;

            CharacterViewHolder(View v) {
                super(v);
                imageView = v.findViewById(R.id.image);
                nameText = v.findViewById(R.id.text);
                detailText = v.findViewById(R.id.detail);
                menuButton = v.findViewById(R.id.button);
            }
        }

        Context context;
        /**
         * This is the list set by refreshList, either the saved list itself or a filtered copy;
         * getItemCount reads it directly, so it must be set before the first layout.
         */
        ArrayList<Character> characters;
        /**
         * Lets the listeners in this package reach the activity through the adapter.
         */
        final MenuActivity activity = MenuActivity.this;

        private LayoutInflater inflater;

        CharacterAdapter(Context context, RecyclerView rv) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public CharacterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_character, parent, false);
            return new CharacterViewHolder(view);
        }
        @Override
        public void onBindViewHolder(final CharacterViewHolder holder, int position) {
            final Character character = characters.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the row's listener keeps repeated taps from opening two screens;
                    // the row gets a new listener the next time it is bound.
                    v.setOnClickListener(null);
                    AppManager.setCharacter(character);
                    AppManager.setInCompendium(false);
                    Intent intent;
                    // Characters that canSave open in the main screen with code 2002. Others go
                    // back to the builder with CREATE and code 2001, whose result handling keeps
                    // them on OK and removes them on cancel.
                    if (character.canSave()) {
                        intent = new Intent(MenuActivity.this, MainActivity.class);
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 2002);
                    } else {
                        intent = new Intent(MenuActivity.this, CharacterBuilderActivity.class);
                        intent.putExtra("CREATE", true);
                        startActivityForResult(intent, 2001);
                    }
                }
            });
            if(position < characters.size()) {
                Bitmap bmp = character.getPortrait();
                if (bmp != null) {
                    holder.imageView.setImageBitmap(bmp);
                    holder.imageView.setVisibility(View.VISIBLE);
                    // Set the initial scale of the image
                    // Do nothing if set explicitly in the XML
                    if (holder.imageView.getScaleType() == ImageView.ScaleType.MATRIX && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // Only image views with a MATRIX scale type, and only in portrait, get a
                        // computed scale; any other scale type is left as the layout sets it.
                        Matrix m = holder.imageView.getImageMatrix();
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        float width = holder.imageView.getDrawable().getIntrinsicWidth();
                        // The scale maps the image's intrinsic width to half the screen width on
                        // tablets, or to the screen width less 16dp otherwise. For example, a 1080
                        // px screen at density 3 with a 540 px image gives (1080 - 48) / 540 ≈
                        // 1.91.
                        float scale = (AppManager.isTablet() ? dm.widthPixels / 2.0f : dm.widthPixels - 16 * dm.density) / width;
                        m.setScale(scale, scale);
                        holder.imageView.setImageMatrix(m);
                    }
                } else holder.imageView.setVisibility(View.GONE);
                holder.nameText.setText(character.name);
                holder.detailText.setText(character.getFullName());
                // A new menu listener on each bind ties the popup to the character now shown in
                // this row.
                holder.menuButton.setOnClickListener(new CharacterMenuClickListener(this, character));
            }
        }
        public void setCharacters(ArrayList<Character> characters) {
            this.characters = characters;
        }
        @Override
        public int getItemCount() {
            return characters.size();
        }
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Moves the item one step at a time with adjacent swaps, so every item between the two
            // positions shifts by one. For example, moving 0 to 2 in [A,B,C] gives [B,A,C] and
            // then [B,C,A].
            if(fromPosition < toPosition)
                for(int i = fromPosition; i < toPosition; i++)
                    Collections.swap(characters, i, i + 1);
            else
                for(int i = fromPosition; i > toPosition; i--)
                    Collections.swap(characters, i, i - 1);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemSwiped(int position) {
        }

        /**
         * Dragging is allowed only when the shown list is as long as the saved list, which is the
         * case when no search query is set.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return characters.size() == AppManager.getDataManager().characters.size();
        }

        /**
         * Rows report swiping as disabled to the drag callback.
         */
        @Override
        public boolean isSwipeEnabled() {
            return false;
        }
    }

    /**
     * Request codes: 2000 is a new character from the builder, 2001 a copy or an unfinished
     * character, 2002 the main or edit screen, and 1000 the backup file chooser. Any other code,
     * such as 101 from the compendium, only calls resetAll.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        if(requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                AppManager.character.relinkOwners();
                // The new character needs recalculated
                AppManager.character.recalculated = true;
                // Make sure the character is listed
                refreshList();
                // Reset temp data, set the current character, and open the main window
                AppManager.saveCharacterChanges();
                // The character is set again after resetAll so that it is current when
                // MainActivity opens.
                AppManager.resetAll();
                AppManager.setCharacter(AppManager.character);
                intent = new Intent(MenuActivity.this, MainActivity.class);
                startActivityForResult(intent, 2002);
            } else if(resultCode == RESULT_CANCELED) {
                // Drop the incomplete character
                AppManager.getDataManager().characters.remove(AppManager.character);
                AppManager.resetAll();
            }
        } else if(requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                AppManager.character.relinkOwners();
                // The new character needs recalculated
                AppManager.character.recalculated = true;
                // Make sure the character is listed
                refreshList();
                // Reset temp data, set the current character, and open the main window
                AppManager.saveCharacterChanges();
                AppManager.resetAll();
                AppManager.setCharacter(AppManager.character);
                intent = new Intent(MenuActivity.this, MainActivity.class);
                startActivityForResult(intent, 2002);
            } else if(resultCode == RESULT_CANCELED) {

                // As for 2000, the character added before the screen opened is taken out of the
                // saved list.
                AppManager.getDataManager().characters.remove(AppManager.character);
                AppManager.resetAll();
            }
        } else {
            // resetAll runs first for every request code handled in this branch.
            AppManager.resetAll();
            if(requestCode == 2002) {
                // Returning from the main or edit screen saves the current character, may show the
                // rating prompt, and redraws the list to show any changes.
                AppManager.saveCharacterChanges();
                RatePrompt.showRatePrompt(this);
                refreshList();
            }else if(requestCode == 1000 && resultCode == RESULT_OK) {
                // A backup file was selected
                new ImportBackupTask(MenuActivity.this).execute(data.getData());
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MenuActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The static instance is set on every creation, so after a recreate it points at the new
        // activity.
        instance = this;
        if(AppManager.getInstance() != null)
            AppManager.getInstance().registerPurchaseListener(getApplicationContext());
        addButton = findViewById(R.id.button_add);
        // Tablets get a two-column grid. Phones get a single line that runs horizontally in
        // landscape and vertically in portrait.
        boolean tablet = AppManager.isTablet(), landscape = AppManager.isLandscape();
        LinearLayoutManager layoutManager = tablet
                ? new GridLayoutManager(this, 2)
                : new LinearLayoutManager(this, landscape ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
        final RecyclerView rv = findViewById(R.id.characters_grid);
        rv.setLayoutManager(layoutManager);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the first row gets extra space, or the first two on a tablet grid. Tablets
                // always get a top gap, even in landscape; a phone in landscape gets a left gap,
                // because its list scrolls sideways; a phone in portrait gets a top gap. Every
                // later position returns early with no offset.
                int pos = parent.getChildAdapterPosition(view);
                if(tablet) {
                    if (pos != 0 && pos != 1)
                        return;
                }
                else if (pos != 0)
                    return;
                else if(landscape) {
                    outRect.left = Math.round(getResources().getDimension(R.dimen.box_vertical_gap));
                    return;
                }
                outRect.top = Math.round(getResources().getDimension(R.dimen.box_vertical_gap));
            }
        });
        // In landscape, menu_padding goes on both sides on tablets and on the right only on
        // phones. In portrait it goes at the bottom, with 8dp sides on tablets.
        int margin = Math.round(getResources().getDimension(R.dimen.menu_padding));
        if(landscape) {
            if(tablet)
                rv.setPadding(margin, 0, margin, 0);
            else
                rv.setPadding(0, 0, margin, 0);
        } else {
            int xMargin = (int)(getResources().getDisplayMetrics().density * 8);
            if(tablet)
                rv.setPadding(xMargin, 0, xMargin,  margin);
            else
                rv.setPadding(0, 0, 0,  margin);
        }
        adapter = new CharacterAdapter(this, rv);
        rv.setAdapter(adapter);
        // The touch helper drives drag reordering through the adapter's TouchActionListener
        // methods.
        DragSwipeCallback callback = new DragSwipeCallback(adapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(rv);

        // The query is restored here, so onCreateOptionsMenu puts it back into the search view and
        // the refresh in onResume filters by it.
        if(savedInstanceState != null)
            searchQuery = savedInstanceState.getString("SEARCH", "");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_menu, menu);
        // The purchase item is hidden once a valid key exists.
        boolean hasKey = AppManager.isKeyValid();
        menu.findItem(R.id.action_purchase).setVisible(!hasKey);
        // Set up the search view
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // The query is put back before the text listener is attached, so restoring it does not
        // call setSearchQuery.
        searchView.setQuery(searchQuery, false);
        searchView.setQueryHint("Search Characters...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                setSearchQuery(s);
                return true;
            }
        });
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("MenuActivity", "onDestroy");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The compendium opens on its main page with no selected entry; its result code 101 only
        // leads to resetAll in onActivityResult.
        if (id == R.id.action_compendium) {
            CompendiumActivity.selectedEntry = null;
            AppManager.setInCompendium(true);
            Intent intent = new Intent(this, CompendiumActivity.class);
            intent.putExtra("PAGE", CompendiumActivity.PageType.MAIN);
            startActivityForResult(intent, 101);
            return true;
        } else if (id == R.id.action_rules) {
            startActivity(new Intent(this, RulesActivity.class));
            return true;
        } else if (id == R.id.action_data) {
            // Create runs the export task. Load picks a file whose result arrives as request 1000.
            // Recover opens SelectFileActivity. This branch has no return true, so it goes on to
            // the superclass call.
            AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);

            builder.setTitle("Backup Data")
                    .setMessage("LOAD or CREATE a backup file with your characters and compendium content.\n\nRECOVER allows you to attempt the recovery of any deleted characters that had been saved on this device.")
                    .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ExportBackupTask(MenuActivity.this).execute();
                        }
                    })
                    .setNegativeButton("Load", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                            // Any file type is accepted; CATEGORY_OPENABLE asks for items that can
                            // be opened as a stream.
                            intent.setType("*/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);

                            try {
                                startActivityForResult(
                                        Intent.createChooser(intent, "Select a file to load"),
                                        1000);
                            } catch (android.content.ActivityNotFoundException ex) {
                                // If no app can pick a file, the error is only logged.
                                ex.printStackTrace();
                                Log.e("BACKUP", ex.toString());
                            }
                        }
                    })
                    .setNeutralButton("Recover", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MenuActivity.this, SelectFileActivity.class);
                            startActivity(intent);
                        }
                    })
                    .create().show();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_purchase) {
            AppManager.getInstance().showPremiumDialog(this);
            return true;
        } else if (id == R.id.action_help) {
            AppManager.showHelpDialog(this);
            return true;
        } else if (id == R.id.action_about) {
            // Like the data branch, this one continues to the superclass call.
            new AboutPopup(this).showPopup(addButton);
        }


        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i("MenuActivity", "onResume");
        AppManager.setContext(this);
        // Purchases are restored on each resume, and updateAddButton then redraws the list and the
        // add button for the current key and character count.
        AppManager.getInstance().restorePurchases(getApplicationContext());
        updateAddButton();
        // The tip popup appears when showNextUpdate returns false, the tip has uses left and at
        // least one character exists. Posting it to the button runs it later on the UI thread, and
        // consumeUse then marks it as shown.
        if(!AppManager.getInstance().showNextUpdate(this) && AppManager.hasUsesLeft("tip_gm5_release")) {
            if (AppManager.getDataManager().characters.size() > 0) {
                addButton.post(new Runnable() {
                    @Override
                    public void run() {
                        new AboutPopup(MenuActivity.this).showPopup(addButton);
                        AppManager.consumeUse("tip_gm5_release", true);
                    }
                });
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("MenuActivity", "onSaveInstanceState");
        // Saving the query lets onCreate restore the filter after the activity is recreated, for
        // example on rotation.
        outState.putString("SEARCH", searchQuery);
    }
}

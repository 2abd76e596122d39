/*
 * Shows a rules reference page in a WebView: an imported rules.html in the app's files directory
 * when one exists, otherwise the bundled default asset. The options menu opens the dice
 * calculator, an import dialog, or a restore dialog. The import dialog can pick an HTML file,
 * share an editable sample copy, or open a tutorial. A picked file comes back through
 * onActivityResult under request code 2000, is copied over rules.html (with default.css copied
 * from assets the first time), and the page reloads. onResume reloads on every return, and onStop
 * saves the scroll offset in a static field that the chrome client reapplies after each load. Back
 * and Up both finish with RESULT_CANCELED.
 */
package com.belvatix.fightclub5.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RulesActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and used by loadRulesHtml, the key handler and onStop, so it must be
     * set before onResume's first load.
     */
    WebView webView;
    Toolbar toolbar;
    /**
     * Static, so the offset is shared by every instance of this activity for the life of the
     * process and survives the activity being recreated. It starts at 0, so the first page shown
     * opens at the top.
     */
    private static int savedScrollY = 0;

    /**
     * Shared by the back key and the Up button, so leaving this screen never reports success to
     * the caller.
     */
    private void finishCancelled(){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Prefers the imported copy over the asset, so deleting rules.html (the restore action) is
     * enough to fall back to the default. This is called on every resume, after an import, and
     * after a restore.
     */
    private void loadRulesHtml(){
        File file = new File(getFilesDir(),"rules.html");
        if(file.exists()) {
            webView.loadUrl("file:///" + file.getPath());
        }else {
            webView.loadUrl("file:///android_asset/rules_default.html");
        }
    }

    //User selected a file to import into app
    @Override
    protected void onActivityResult(int request, int result, Intent data){
        // A cancelled picker returns before touching anything, and its data Intent may be null.
        // This leaves any earlier import in place.
        if(result != RESULT_OK)
            return;

        // Only 2000, the code used by the import chooser below, is handled. Any other request code
        // is ignored.
        switch(request){
            case 2000:
                //make a local copy of the rules file
                Uri uri = data.getData();
                // MODE_PRIVATE replaces an existing rules.html, so a new import overwrites the
                // previous one rather than appending. A failure is only logged, and the CSS step
                // and reload below still run.
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    FileOutputStream out = AppManager.getContext().openFileOutput("rules.html", Context.MODE_PRIVATE);
                    byte[] bufr = new byte[1024];
                    int size = 0;
                    // read returns -1 at end of stream, so the > 0 test ends the loop. Each pass
                    // writes only the bytes actually read, at most 1024.
                    while ((size = in.read(bufr)) > 0) {
                        out.write(bufr, 0, size);
                    }
                    out.close();
                }catch (Exception ex){
                    ex.printStackTrace();
                    Log.e("SAVE RULE", ex.getMessage());
                }
                // The stylesheet is copied beside rules.html only when missing, so it stays in
                // place across later imports. Restore deletes it, which makes the next import copy
                // the asset again.
                File fileCSS = new File(getFilesDir(),"default.css");
                if(!fileCSS.exists()){
                    try{
                        InputStream in = AppManager.getContext().getAssets().open("default.css");
                        FileOutputStream out = AppManager.getContext().openFileOutput("default.css", Context.MODE_PRIVATE);
                        byte[] bufr = new byte[1024];
                        int size = 0;
                        while ((size = in.read(bufr)) > 0) {
                            out.write(bufr, 0, size);
                        }
                        out.close();
                    }catch(Exception ex){
                        ex.printStackTrace();
                        Log.e("SAVE CSS", ex.getMessage());
                    }
                }
                // onResume runs right after this result and loads the page again, so the new file
                // is shown either way.
                loadRulesHtml();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishCancelled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the layout
        // inflates with the dark or light styles.
        int theme = AppManager.isDarkMode() ? R.style.MainTheme_Dark : R.style.MainTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.action_rules);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppManager.applyStatusBarPadding(this,toolbar);

        // getIdentifier returns 0 when the platform has no status_bar_height dimension, which
        // skips the margin. The margin is only applied when the toolbar sits in an AppBarLayout,
        // because only those layout params are cast.
        int statusBarResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarResId>0) {
            int statusBarHeight = getResources().getDimensionPixelSize(statusBarResId);
            if(toolbar!=null) {
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                if(params instanceof AppBarLayout.LayoutParams) {
                    AppBarLayout.LayoutParams layout = (AppBarLayout.LayoutParams) params;
                    layout.topMargin = statusBarHeight;
                    toolbar.setLayoutParams(layout);
                }
            }
        }

        webView = findViewById(R.id.webview);
        // An imported rules.html is a file in the app's files directory; file access is off by default from API 30
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Applies the offset saved by onStop once the page has loaded (a scroll before
                // that is lost), so reopening or importing keeps the reader near the same place.
                if (progress == 100)
                    view.scrollTo(0, savedScrollY);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rules, menu);
        // Returning true makes the inflated rules menu visible.
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean flag = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                flag = true;
                webView.scrollTo(0,0);
                break;
        }if(flag)
            return true;
        else
            return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id==R.id.action_roll) {
            CalculatorPanel.show(toolbar, "CALCULATOR", CalculatorPanel.InputMode.ROLL_PC, null);
        }else if(id==R.id.action_import) {
            // The dialog has three buttons: Import starts the picker, Edit Sample shares a copy of
            // the sample page, and View Tutorial opens the tutorial page.
            AlertDialog.Builder adb = new AlertDialog.Builder(this)
                    .setTitle("Import")
                    .setMessage("You can import a custom rules reference sheet in the form of an html file. View the tutorial for information on how to create a file yourself.")
                    .setPositiveButton("Import", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // CATEGORY_OPENABLE asks only for URIs that can be opened as a stream,
                            // which is what openInputStream in onActivityResult needs. The request
                            // code 2000 must match the case there.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("text/html");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            try {
                                startActivityForResult(
                                        Intent.createChooser(intent, "Select a File to Import"),
                                        2000);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                                Log.e("IMPORT", ex.toString());
                            }
                        }
                    })
                    .setNegativeButton("Edit Sample", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The sample is written to a cache subfolder so it can be handed
                                // out through the FileProvider named by R.string.file_provider.
                                // getUriForFile throws if that provider does not cover this
                                // folder, and the catch below logs it.
                                File cacheDir = new File(getCacheDir(), "xml");
                                if (!cacheDir.exists())
                                    cacheDir.mkdirs();

                                File file = new File(cacheDir, "rules_sample.html");

                                //Copy the sample rules file from assets to the cache directory
                                InputStream in = AppManager.getContext().getAssets().open("rules_sample.html");
                                // FileOutputStream truncates, so each Edit Sample tap rewrites a
                                // fresh copy of the asset.
                                FileOutputStream out = new FileOutputStream(file);
                                byte[] bufr = new byte[1024];
                                int size = 0;
                                while ((size = in.read(bufr)) > 0) {
                                    out.write(bufr, 0, size);
                                }
                                out.close();

                                Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.file_provider), file);
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                // The receiving app needs this read grant to open the content URI
                                // passed in EXTRA_STREAM and the data field.
                                sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Fight Club 5E Rules Reference Sample");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, "View the tutorial on how to edit the sample file with your own content.");
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                sharingIntent.setDataAndType(fileUri, "text/html");

                                startActivity(Intent.createChooser(sharingIntent, "Send rules reference sample to..."));
                                file.deleteOnExit();
                            }catch(Exception ex){
                                ex.printStackTrace();
                                Log.e("SAVE EXCEPTION", ex.getMessage());
                            }
                        }
                    })
                    .setNeutralButton("View Tutorial", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RulesActivity.this,WebActivity.class);
                            // "PAGE" selects which page WebActivity shows; here it is the rules
                            // tutorial.
                            intent.putExtra("PAGE","rules_tutorial");
                            startActivity(intent);
                        }
                    });
            adb.create().show();
        }else if(id==R.id.action_restore) {
            // Does nothing when no import exists. Otherwise it deletes rules.html and default.css,
            // then reloads so the asset default appears at once.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File file = new File(getFilesDir(),"rules.html");
                            if(file.exists()){
                                file.delete();
                                    File fileCss = new File(getFilesDir(),"default.css");
                                    if(fileCss.exists())
                                        fileCss.delete();
                                loadRulesHtml();
                            }
                        }
                    };
            AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setTitle("Restore Default")
                .setMessage("Restoring will unload any custom rules reference sheet that you have imported. Are you sure you wish to continue?")
                .setPositiveButton("Restore",listener)
                    .setNegativeButton("Cancel",null)
                ;
            adb.create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult opens its output files through AppManager.getContext(), which is set
        // here on every resume.
        AppManager.setContext(this);
        loadRulesHtml();
    }

    @Override
    protected void onStop() {
        // Saved before super.onStop while the WebView still holds its offset; the chrome client in
        // onCreate reads it back after the next full load.
        savedScrollY = webView.getScrollY();
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishCancelled();
        // finishCancelled has already ended the activity; false tells the caller that no further
        // Up handling happened here.
        return false;
    }
}

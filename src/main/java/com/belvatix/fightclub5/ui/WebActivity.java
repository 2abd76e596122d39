/*
 * Shows either a bundled HTML asset or a given URI in a WebView, titled from the TITLE extra and
 * themed by AppManager's dark-mode setting. Back and up both close it as cancelled.
 */
package com.belvatix.fightclub5.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvatix.fc5.R;
import com.belvatix.fightclub5.AppManager;

/*
 * Provides an html view with content loaded from an asset page or a URI
 *
 */

public class WebActivity extends AppCompatActivity
{
    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen before super.onCreate so it applies to the views created next.
        int theme = (AppManager.isDarkMode() ? R.style.MainTheme_Dark : R.style.MainTheme);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Get the properties
        Intent intent = getIntent();
        // Missing extras become an empty title, an empty page and a null URI.
        String title = (intent.hasExtra("TITLE") ? intent.getStringExtra("TITLE") : "");
        String page = (intent.hasExtra("PAGE") ? intent.getStringExtra("PAGE") : "");
        Uri uri = (intent.hasExtra("URI") ? Uri.parse(intent.getStringExtra("URI")) : null);

        // Setup the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize the page
        AppManager.applyStatusBarPadding(this, toolbar);
        WebView webview = findViewById(R.id.webview);
        String uriToLoad = "";
        if(!page.isEmpty()) {
            uriToLoad = "file:///android_asset/" + page + ".html";
        } else if(uri != null) {
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setDisplayZoomControls(false);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setAllowContentAccess(true);
            webview.getSettings().setAllowFileAccess(true);
            uriToLoad = uri.toString();
        } else
            return;

        webview.loadUrl(uriToLoad);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishWithCancel();
        return false;
    }
}

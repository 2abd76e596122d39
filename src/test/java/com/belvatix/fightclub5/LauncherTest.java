/*
 * Starts the app from the manifest's launcher intent and checks its first screen. startApp clears
 * FileProvider's cached roots, resolves the MAIN/LAUNCHER intent, and builds and sets up that
 * activity with the same intent. It then prints the visible texts gathered by collectTexts, so
 * other tests can reuse it as an entry point. The one test expects MenuActivity running under
 * AppManager, with an empty character grid and a visible add button.
 */
package com.belvatix.fightclub5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;


import com.belvatix.fc5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as a user does: the launcher intent from the manifest, through AppManager. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Opens the launcher screen and returns it; prints what it shows. */
    public static Activity startApp() throws Exception {
        clearFileProviderCache();
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity; the next line turns that
        // into a readable failure.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views exist when texts
        // are collected.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        for (String t : texts) System.out.println("  " + t);
        return activity;
    }

    /** FileProvider keeps its roots in a static map, which would keep an earlier test's data folder. */
    public static void clearFileProviderCache() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE hides its whole subtree, and a
     * TextView with text adds that text. Any other leaf, or an empty TextView, adds its content
     * description in brackets. A ViewGroup's own description is never added, but its children are
     * always visited.
     */
    public static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        else if (v.getContentDescription() != null && !(v instanceof ViewGroup)) out.add("[" + v.getContentDescription() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void launcherShowsEmptyCharacterListAndAddButton() throws Exception {
        Activity activity = startApp();
        assertTrue(activity.getApplication() instanceof AppManager);
        assertEquals("com.belvatix.fightclub5.ui.MenuActivity", activity.getClass().getName());
        RecyclerView list = activity.findViewById(R.id.characters_grid);
        // A first start must list no characters.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_add).getVisibility());
    }
}

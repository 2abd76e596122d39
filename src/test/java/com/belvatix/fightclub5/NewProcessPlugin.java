package com.belvatix.fightclub5;

import com.belvatix.fightclub5.character.SaveManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps the app's classes, and so their static fields, from one test to the next.
 * Each test starts the app as a new process would: SaveManager's data counters start over, so the
 * first start loads the bundled compendium. Registered in META-INF/services.
 */
public class NewProcessPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        SaveManager.dataVersion = 0;
        SaveManager.nextId = 1000;
    }
}

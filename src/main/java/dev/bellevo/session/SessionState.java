package dev.bellevo.session;

import dev.bellevo.config.ConfigStore;
import dev.bellevo.loader.fabric.MenuViews;
import dev.bellevo.module.Category;

/** Remembers the active menu category and saves the menu and config state. */
public final class SessionState {

    /** The active menu category; defaults to Render. */
    public static Category lastCategory = Category.RENDER;

    private static boolean saving;

    private SessionState() {}

    /** Flushes the menu views, then saves the config. Re-entrancy-guarded: a call
     *  made while a save is running returns immediately. */
    public static void save() {
        if (saving) return;
        saving = true;
        try {
            MenuViews.flush();
            ConfigStore.liveSaved();
        } finally {
            saving = false;
        }
    }
}

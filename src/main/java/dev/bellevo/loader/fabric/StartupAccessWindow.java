/*
 * A small notice shown while the secure restart prepares the client. flowGuard stays 0: the
 * restart code reads it as a guard on its own branches.
 */
package dev.bellevo.loader.fabric;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

final class StartupAccessWindow {
    static int flowGuard;

    void show(String title, String message, boolean error) {
        TinyFileDialogs.tinyfd_notifyPopup(title, message, error ? "error" : "info");
    }
}

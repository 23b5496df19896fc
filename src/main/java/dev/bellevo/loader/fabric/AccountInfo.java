/*
 * Exposes account state from MenuState, with fallbacks for when no account exists or its calls
 * throw a RuntimeException. The fallbacks are a fixed local origin, an empty token, and a machine
 * object marked offline that carries the OS name and architecture.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;

public final class AccountInfo {
    private static final URI OFFLINE_ORIGIN = URI.create("https://127.0.0.1:1");

    private AccountInfo() {}

    public static boolean authorized() { return MenuState.authorized && MenuState.menuAllowed(); }
    /** Linked once the account's licence session was granted; never in the offline build, which has no account. */
    public static boolean linked() { return MenuState.account != null && authorized(); }
    /** The code of the link waiting for confirmation on the website, or null. */
    public static String linkCode() { return MenuState.code; }
    public static void link() { MenuState.link(); }
    /** Stops polling the pending link code. */
    public static void cancelLink() { MenuState.code = null; }
    public static boolean ready() { return authorized() && UiSoundPolicy.active() && ModuleHost.moduleActive("interface") && ModuleHost.moduleActive("profile"); }
    public static URI origin() { return MenuState.account != null ? MenuState.account.origin : OFFLINE_ORIGIN; }
    public static String token() throws IOException { if (MenuState.account != null) try { return MenuState.account.token(); } catch (RuntimeException ignored) {} return ""; }
    public static JsonObject machine() {
        if (MenuState.account != null) try { return MenuState.account.machine(); } catch (RuntimeException ignored) {}
        JsonObject object = new JsonObject();
        object.addProperty("hwid", "offline");
        object.addProperty("name", "Offline");
        // The second arguments are defaults, used only when the system property is unset.
        object.addProperty("os", System.getProperty("os.name", "Windows"));
        object.addProperty("arch", System.getProperty("os.arch", "amd64"));
        object.addProperty("offline", true);
        return object;
    }
}

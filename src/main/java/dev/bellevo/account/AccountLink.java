/*
 * The account link as the profile and friends screens see it: whether this install is linked to a
 * Bellevo account, the code of a link in progress, and the flag that the profile page is shown on
 * the website. Linking itself is the menu's flow (MenuState through AccountInfo): startLink asks
 * the server for a code and opens the site, the menu tick polls it until it is confirmed or
 * cancelled. The shown flag survives restarts in config/bellevo/account.json, so a page left on the
 * website is still withdrawn after sync was switched off.
 */
package dev.bellevo.account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.fabric.AccountInfo;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;

import org.jspecify.annotations.Nullable;

/** The link between this install and a Bellevo account. */
public final class AccountLink {
    /** A link waiting to be confirmed on the website. */
    public record Link(String code) {}

    /** Read from the file on first use. */
    private static @Nullable Boolean shown;

    private AccountLink() {}

    /** Linked once the account's licence session was granted, which needs a linked account. */
    public static boolean linked() {
        return AccountInfo.linked();
    }

    public static @Nullable Link link() {
        String code = AccountInfo.linkCode();
        return code == null ? null : new Link(code);
    }

    public static void startLink() {
        AccountInfo.link();
    }

    /** Opens the confirmation page of the pending code again. */
    public static void reopenLink() {
        Link pending = link();
        if (pending != null) openSite("/link/?code=" + pending.code());
    }

    public static void cancelLink() {
        AccountInfo.cancelLink();
    }

    /** Opens a page of the account's website in the browser. */
    public static void openSite(String path) {
        class_156.method_668().method_670(AccountInfo.origin().resolve(path).toString());
    }

    /** This machine's details, the body that requests about it are built on. */
    public static JsonObject machine() {
        return AccountInfo.machine();
    }

    public static boolean profileShown() {
        if (shown == null) {
            try {
                shown = Files.isRegularFile(file())
                        && JsonParser.parseString(Files.readString(file())).getAsJsonObject().get("profileShown").getAsBoolean();
            } catch (IOException | RuntimeException e) {
                shown = false;
            }
        }
        return shown;
    }

    public static void profileShown(boolean on) {
        if (profileShown() == on) return;
        shown = on;
        JsonObject json = new JsonObject();
        json.addProperty("profileShown", on);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), json.toString());
        } catch (IOException e) {
            VisualManager.LOGGER.warn("Could not save {}", file(), e);
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bellevo").resolve("account.json");
    }
}

/*
 * Drives the Configs page end to end on a started game client. Each test sets up modules, then
 * works the page through its named dev actions, typed keys and file drops. Between steps it ticks
 * the client and draws one frame. It then checks ConfigStore's library, the library.json on disk
 * and the live module state. All tests share one temp game folder, one client and one page, all
 * made once in start. emptyLibrary runs before every test, so each test begins with no open
 * dialog, no search filter and an empty library.
 */
package dev.bellevo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.module.setting.ModeSetting;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The Configs page: the mod started as the game starts it, the page driven through its own
 * actions (ConfigsScreen.dev, keys, drops) and drawn each frame as the menu draws it.
 */
class ConfigsPageTest {
    /**
     * Static, so every test writes into the same folder; library.json, the configs folder and the
     * photos persist from one test to the next.
     */
    @TempDir static Path game;
    static class_310 client;
    static ConfigsScreen page;

    @BeforeAll
    static void start() throws Exception {
        // The client is built on the temp folder before the mod starts. The page is then shown and
        // given ten frames to settle before the first test.
        client = TestGame.client(game);
        TestGame.startMod();
        VisualManager.acquire("test");
        page = new ConfigsScreen();
        page.show(0, 0, 0);
        frames(10);
    }

    @BeforeEach
    void emptyLibrary() {
        // The order matters: first close any dialog left by the previous test, then clear the
        // search so the grid lists every card, then empty the library.
        page.dev("close", "");
        page.dev("search", "");
        page.dev("empty", "");
        frames(30); // closing dialogs finish
    }

    /** Client ticks, each with a frame of the page. */
    static void frames(int n) {
        // Each pass ticks the client once, draws the page and its overlay inside one frame, then
        // sleeps 10 ms so the page's time-based logic advances; thirty frames therefore take at
        // least 300 ms.
        for (int i = 0; i < n; i++) {
            TestGame.tick(client);
            TestGame.frame(ui -> {
                page.render(ui, 1, 1, false);
                page.renderOverlay(ui, 1, false);
            });
            // An interrupt is turned into an AssertionError so the test fails instead of carrying
            // on with fewer frames.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void until(BooleanSupplier done) {
        // The condition is checked before each frame, so one that already holds costs no frames.
        // Otherwise it polls for up to 500 single frames, at least about five seconds of sleeping,
        // before the final assert fails with "not in time".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) frames(1);
        assertTrue(done.getAsBoolean(), "not in time");
    }

    static Module bokeh() { return Modules.byId("bokeh"); }

    static ModeSetting focus() { return (ModeSetting) bokeh().setting("focus"); }

    /** "Save as config" from the current setup, as the page's Make action does. */
    static Config make(String name) {
        // The "current;" prefix picks the current setup as the source. One frame lets the page
        // act, and the config that ConfigStore marks active afterwards is taken as the new one.
        page.dev("make", "current;" + name);
        frames(1);
        return ConfigStore.active();
    }

    /** The card index of a config, as the library grid shows it. */
    static String card(Config entry) { return String.valueOf(ConfigStore.mine().indexOf(entry)); }

    /** The name on the i-th card the grid shows, read by copying its code; null without one. */
    static String shown(int i) {
        // The clipboard is reset first so a code left by an earlier copy cannot be read back as
        // this card's name.
        ConfigStore.dryClipboard("");
        page.dev("copy", String.valueOf(i));
        // read yields null for text it cannot parse, and that gives null here, as when no card
        // sits at index i.
        Config copied = ConfigStore.read(ConfigStore.clipboard());
        return copied == null ? null : copied.name;
    }

    static String library() throws Exception {
        return Files.readString(game.resolve("config/bellevo/library/library.json"));
    }

    @Test
    void liveSetupSavedAsNewConfigThenChangesSavedAndUndone() throws Exception {
        bokeh().setEnabled(false);
        focus().set("Auto");
        page.dev("new", "current;Crisp PvP"); // the New config dialog, "Current setup" picked
        page.dev("create", "");
        // The new config lands at the front of mine() and is written to library.json at once, with
        // no frames in between.
        Config entry = ConfigStore.active();
        assertSame(entry, ConfigStore.mine().getFirst());
        assertEquals("Crisp PvP", entry.name);
        assertFalse(entry.modules.contains("bokeh"));
        assertTrue(library().contains("Crisp PvP"));

        bokeh().setEnabled(true);
        focus().set("Distance");
        Thread.sleep(450); // the page counts unsaved changes at most every 400 ms
        // Save writes the live state into the same entry object; no new config is created.
        page.dev("save", "");
        assertTrue(entry.modules.contains("bokeh"));
        assertEquals("Distance", entry.settings.getAsJsonObject("bokeh").get("focus").getAsString());
        assertTrue(library().contains("Distance"));

        bokeh().setEnabled(false);
        focus().set("Tilt");
        // Two changes count here: the enabled flag and the focus mode, one each.
        assertEquals(2, ConfigStore.unsavedChanges());
        page.dev("revert", "");
        assertTrue(bokeh().switchedOn());
        assertEquals("Distance", focus().get());
        assertEquals(0, ConfigStore.unsavedChanges());
    }

    @Test
    void loadedConfigSwitchesModulesAndLoadsItsSettings() {
        bokeh().setEnabled(true);
        focus().set("Distance");
        Config far = make("Far focus");
        bokeh().setEnabled(false);
        focus().set("Auto");
        make("Plain");
        frames(5);
        assertFalse(ModuleHost.moduleActive("bokeh"));

        // The settings are applied at once, as the assertions right after the load show. The
        // module's activation in ModuleHost needs frames, hence the until.
        page.dev("load", card(far));
        assertSame(far, ConfigStore.active());
        assertEquals("Distance", focus().get());
        assertEquals("Distance", ModulePages.readSettings("bokeh").get("focus"));
        until(() -> ModuleHost.moduleActive("bokeh"));
    }

    @Test
    void configLoadedFromItsToastCanBeUndoneFromTheNextToast() {
        Config plain = make("Plain");
        page.dev("copy", card(plain));
        page.dev("paste", ConfigStore.clipboard()); // added, with a toast that offers Load
        // Paste puts the new config at index 0, so getFirst is the pasted one.
        Config pasted = ConfigStore.mine().getFirst();
        page.dev("undo", ""); // the toast's action: Load
        assertSame(pasted, ConfigStore.active());
        page.dev("undo", ""); // the next toast's action: Undo
        assertSame(plain, ConfigStore.active());
    }

    @Test
    void renamedDuplicatedDeletedRestoredAndFound() {
        Config raid = make("Raid");
        page.dev("rename", card(raid));
        "Raid night".codePoints().forEach(c -> page.charTyped(c, 0));
        // rename opens editing on that card; the name is typed one code point at a time and Enter
        // commits it.
        page.keyPressed(GLFW.GLFW_KEY_ENTER, false, false, 0);
        assertEquals("Raid night", raid.name);

        // Each duplicate goes right after the original. The first makes "Raid night copy" at index
        // 1; the second, named "copy 2", takes index 1 and pushes "copy" to index 2.
        page.dev("duplicate", card(raid));
        page.dev("duplicate", card(raid));
        assertEquals(List.of("Raid night", "Raid night copy 2", "Raid night copy"),
                ConfigStore.mine().stream().map(e -> e.name).toList());

        frames(1);
        Config copy = ConfigStore.mine().get(1);
        // Card 1 is "Raid night copy 2"; undo puts the same object back at the same index.
        page.dev("delete", "1");
        assertFalse(ConfigStore.mine().contains(copy));
        page.dev("undo", "");
        assertSame(copy, ConfigStore.mine().get(1));

        Config bridge = make("Bridge");
        bridge.tags = new String[] {"PvP"}; // as a config got from Discover carries them
        // The search ignores case and matches tags as well as names: "Bridge" is found by its
        // "PvP" tag alone, and it is the only card shown.
        page.dev("search", "pvp");
        frames(1);
        assertEquals("Bridge", shown(0));
        assertNull(shown(1));
        page.dev("search", "COPY");
        frames(1);
        assertEquals("Raid night copy 2", shown(0));
        assertEquals("Raid night copy", shown(1));
    }

    @Test
    void shareStringCopiedAndImportedBackByPasteFileAndDrop() throws Exception {
        bokeh().setEnabled(true);
        focus().set("Tilt");
        Config glow = make("Glow");
        page.dev("copy", card(glow));
        String code = ConfigStore.clipboard();
        assertTrue(code.startsWith("bellevo-config:"));

        // Three imports follow: a pasted code, a file loaded into the import dialog and committed
        // by importadd, and the same file dropped on the page.
        page.dev("paste", code);
        Path file = Files.writeString(game.resolve("glow.json"), ConfigStore.body(glow).toString());
        page.dev("importfile", file.toString());
        page.dev("importadd", "");
        page.drop(List.of(file), 400, 300, 0);
        List<Config> added = ConfigStore.mine().subList(0, 3);
        // The copies are numbered "Glow 2" to "Glow 4", newest first, and the original Glow falls
        // to index 3. The dropped and file imports are marked FILE, the paste PASTED.
        assertEquals(List.of("Glow 4", "Glow 3", "Glow 2"), added.stream().map(e -> e.name).toList());
        assertEquals(List.of(Config.ConfigSource.FILE, Config.ConfigSource.FILE, Config.ConfigSource.PASTED),
                added.stream().map(e -> e.source).toList());
        for (Config entry : added) {
            assertEquals(glow.modules, entry.modules);
            assertEquals("Tilt", entry.settings.getAsJsonObject("bokeh").get("focus").getAsString());
        }

        // Text that is neither a code nor JSON is refused, and Add then adds nothing.
        page.dev("importtext", "my favourite settings");
        page.dev("importadd", "");
        // Four entries: Glow and its three imports. The refused text added none.
        assertEquals(4, ConfigStore.mine().size());
    }

    @Test
    void exportWritesTheConfigAsANamedJsonFile() throws Exception {
        Config entry = make("PvP: Main/1");
        // The file name drops the ':' and '/' of the name, giving "PvP Main1.json", while the JSON
        // keeps the full name, a version of 2 and the share code.
        page.dev("file", card(entry));

        JsonObject json = JsonParser.parseString(Files.readString(
                game.resolve("config/bellevo/configs/PvP Main1.json"))).getAsJsonObject();
        assertEquals(2, json.get("v").getAsInt());
        assertEquals("PvP: Main/1", json.get("name").getAsString());
        assertEquals(ConfigStore.encode(entry), json.get("code").getAsString());
    }

    @Test
    void pictureFileBecomesTheConfigPhotoAsJpeg() throws Exception {
        Config entry = make("Snap");
        Path picture = game.resolve("snap.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", picture.toFile());

        page.dev("photo", card(entry) + ";" + picture);
        // The photo is stored in the background, so the test polls. The stored name is the first
        // eight characters of the id, a dash, twelve hex digits and ".jpg".
        until(() -> entry.photo != null);
        assertTrue(entry.photo.matches(entry.id.substring(0, 8) + "-[0-9a-f]{12}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(game.resolve("config/bellevo/library/photos").resolve(entry.photo));
        // The first two bytes are read low byte first: 0xFF then 0xD8 give 0xD8FF, the JPEG
        // start-of-image marker. The width of 40 shows the picture was not resized.
        assertEquals(0xD8FF, (jpeg[0] & 0xFF) | (jpeg[1] & 0xFF) << 8);
        assertEquals(40, ImageIO.read(new java.io.ByteArrayInputStream(jpeg)).getWidth());
        assertTrue(library().contains(entry.photo));
    }
}

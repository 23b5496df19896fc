package dev.bellevo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.TestGame;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.ModeSetting;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the Configs page: codes, names, undo, the library file, photos, keys. */
class ConfigRulesTest {
    @TempDir static Path game;
    static class_310 client;

    @BeforeAll
    static void start() {
        client = TestGame.client(game);
        TestGame.startMod();
    }

    @BeforeEach
    void emptyLibrary() {
        ConfigStore.clear();
    }

    static Module bokeh() { return Modules.byId("bokeh"); }

    static ModeSetting focus() { return (ModeSetting) bokeh().setting("focus"); }

    static Config config(String name) {
        return Config.create(name, "me", "", List.of(), Config.ConfigSource.PASTED);
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            client.runTasks();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean(), "not in time");
    }

    @Test
    void textThatIsNoConfigIsRefusedAndAnOversizedCodeToo() throws Exception {
        String code = ConfigStore.encode(config("Fine"));
        var packed = new ByteArrayOutputStream();
        try (var out = new DeflaterOutputStream(packed)) {
            out.write(("{\"name\":\"Bomb\",\"modules\":[],\"pad\":\"" + "a".repeat(5 << 20) + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        String bomb = ConfigStore.CODE + Base64.getUrlEncoder().withoutPadding().encodeToString(packed.toByteArray());
        for (String text : List.of(ConfigStore.CODE + "%%%", code.substring(0, code.length() / 2),
                "{\"name\":\"No modules\"}", "[\"bokeh\"]", bomb)) {
            assertNull(ConfigStore.read(text), text);
        }
        assertEquals("Fine", ConfigStore.read("  " + code + "\n").name);
    }

    @Test
    void sharedConfigsCarryNoPersonalValuesKeysOrProfile() {
        Config old = ConfigStore.read("""
                {"name": "Old", "modules": {
                  "bokeh": {"enabled": true, "settings": {"focus": "Tilt"}},
                  "glass": {"enabled": false, "settings": {"frost": 0.2}},
                  "nick_hider": {"enabled": true, "settings": {"hide_self": false, "self_name": "Secret", "@key": 66}},
                  "profile": {"enabled": true, "settings": {"name": "Me"}}}}""");
        assertEquals(List.of("bokeh", "nick_hider"), List.copyOf(old.modules));
        assertEquals(JsonParser.parseString("{\"bokeh\":{\"focus\":\"Tilt\"},\"glass\":{\"frost\":0.2},\"nick_hider\":{\"hide_self\":false}}"),
                old.settings);

        ((KeybindSetting) Modules.byId("mounts").setting("board_key")).set(71);
        Config live = ConfigStore.create("Live", false).entry();
        JsonObject own = live.settings, shared = ConfigStore.read(ConfigStore.encode(live)).settings;
        assertEquals(71, own.getAsJsonObject("mounts").get("board_key").getAsInt());
        assertTrue(own.getAsJsonObject("bokeh").has("@key"));
        assertFalse(shared.getAsJsonObject("mounts").has("board_key"));
        assertFalse(shared.getAsJsonObject("bokeh").has("@key"));
        assertFalse(shared.getAsJsonObject("nick_hider").has("self_name"));
        assertEquals(own.getAsJsonObject("bokeh").get("focus"), shared.getAsJsonObject("bokeh").get("focus"));
        assertFalse(shared.has("profile"));
    }

    @Test
    void moduleKeysComeBackWithTheirConfigButNeverThroughACode() {
        bokeh().setKey(66);
        Config keyed = ConfigStore.create("Keyed", false).entry();
        bokeh().setKey(67);
        ConfigStore.apply(ConfigStore.read(ConfigStore.encode(keyed)));
        assertEquals(67, bokeh().key());
        ConfigStore.apply(keyed);
        assertEquals(66, bokeh().key());
    }

    @Test
    void namesStayDistinctShortAndPrintable() {
        List<String> names = new ArrayList<>();
        for (String name : List.of("Preset 3", "preset 3", "Preset", "PRESET", "\u0007Bell\tname ", "x".repeat(40)))
            names.add(ConfigStore.add(config(name)).name);
        assertEquals(List.of("Preset 3", "preset 4", "Preset", "PRESET 2", "Bellname", "x".repeat(32)), names);

        Config preset = ConfigStore.mine().getLast();
        ConfigStore.rename(preset, "\t ");
        assertEquals("Preset 3", preset.name);
    }

    @Test
    void undoAndRestoreNeverReviveWhatWasDeleted() {
        focus().set("Tilt");
        Config tilt = ConfigStore.create("Tilt", false).entry();
        focus().set("Distance");
        Config distance = ConfigStore.create("Distance", false).entry();

        ConfigStore.Undo back = ConfigStore.apply(tilt);
        assertEquals("Tilt", focus().get());
        ConfigStore.Removed removed = ConfigStore.delete(distance);
        ConfigStore.undo(back);
        assertEquals("Distance", focus().get());
        assertNull(ConfigStore.active());

        ConfigStore.restore(removed);
        ConfigStore.restore(removed);
        assertEquals(List.of(distance, tilt), ConfigStore.mine());
        assertNull(ConfigStore.active());
    }

    @Test
    void blankConfigResetsWhatConfigsShareAndItsUndoReturnsTheSetup() {
        KeybindSetting boardKey = (KeybindSetting) Modules.byId("mounts").setting("board_key");
        focus().set("Tilt");
        bokeh().setEnabled(true);
        boardKey.set(72);
        ConfigStore.Created blank = ConfigStore.create("Fresh", true);
        assertEquals("Auto", focus().get());
        assertFalse(bokeh().switchedOn());
        assertEquals(72, boardKey.key());

        ConfigStore.uncreate(blank);
        assertEquals("Tilt", focus().get());
        assertTrue(bokeh().switchedOn());
        assertFalse(ConfigStore.mine().contains(blank.entry()));
    }

    @Test
    void libraryFileComesBackAfterARestartAndABrokenOneIsKeptAside() throws Exception {
        Config saved = config("Saved");
        saved.settings = JsonParser.parseString("{\"bokeh\":{\"focus\":\"Tilt\"}}").getAsJsonObject();
        saved.photo = "abc.jpg";
        Config community = new Config("c1", "Got", "them", "", List.of("bokeh"), new String[0],
                Config.ConfigSource.COMMUNITY, 5, 0.25f);
        ConfigLibrary.save(List.of(saved, community), List.of(), saved, List.of("PRX-AAAA-BBBB"));

        ConfigLibrary.LibrarySnapshot read = ConfigLibrary.load();
        Config back = read.configs().getFirst(), got = read.configs().get(1);
        assertEquals(List.of(saved.id, "Saved", Config.ConfigSource.PASTED, saved.settings, "abc.jpg", saved.edited),
                List.of(back.id, back.name, back.source, back.settings, back.photo, back.edited));
        assertEquals(Config.ConfigSource.ADDED, got.source);
        assertEquals(List.of("bokeh"), List.copyOf(got.modules));
        assertEquals(saved.id, read.active());
        assertEquals(List.of("PRX-AAAA-BBBB"), read.unpublish());

        Path file = ConfigLibrary.folder().resolve("library.json");
        Files.writeString(file, "{\"configs\": [");
        assertTrue(ConfigLibrary.load().configs().isEmpty());
        assertEquals("{\"configs\": [", Files.readString(file.resolveSibling("library.unreadable.json")));
    }

    @Test
    void photoTravelsInAnExportedFileAndUnusablePicturesAreRefused() throws Exception {
        Path png = game.resolve("wide.png"), tiny = game.resolve("tiny.png");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        ImageIO.write(new BufferedImage(64, 12, BufferedImage.TYPE_INT_RGB), "png", tiny.toFile());
        Config snap = ConfigStore.add(config("Snap"));
        Photo.importPicture(snap, png, (file, problem) -> snap.photo = file);
        until(() -> snap.photo != null);

        Config copy = ConfigStore.importFiles(List.of(ConfigStore.export(snap))).getFirst();
        until(() -> copy.photo != null);
        assertEquals("Snap 2", copy.name);
        assertNotEquals(snap.photo, copy.photo);
        assertEquals(64, ImageIO.read(ConfigLibrary.photos().resolve(copy.photo).toFile()).getWidth());

        AtomicReference<String> refused = new AtomicReference<>();
        Photo.importPicture(copy, game.resolve("photo.webp"), (file, problem) -> refused.set(problem));
        assertEquals("This kind of picture is not supported. Use a PNG or a JPG.", refused.get());
        refused.set(null);
        Photo.importPicture(copy, tiny, (file, problem) -> refused.set(problem));
        until(() -> refused.get() != null);
        assertEquals("That picture is too small for a photo.", refused.get());

        copy.photo = "../library.json"; // a hand-edited library may name any file
        assertNull(Photo.read(copy));
    }
}

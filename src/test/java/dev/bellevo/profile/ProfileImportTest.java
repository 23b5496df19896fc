/*
 * Writes one world's vanilla statistics under saves/, starts the mod and waits for the profile
 * module. It then reads the imported baseline from the live snapshot and checks that profile.json
 * marks the import as done.
 */
package dev.bellevo.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.LocalProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Profile: the profile module's first start takes the world saves' vanilla statistics as the baseline. */
class ProfileImportTest {
    @Test
    void theFirstStartImportsYourStatisticsFromEveryWorldOnce(@TempDir Path game) throws Exception {
        class_310 client = TestGame.client(game);
        // The file is named after what client.method_1548().method_44717() returns. The Creative
        // world gets a stats folder without such a file, so it doesn't count as imported.
        Path stats = game.resolve("saves/World/stats/" + client.method_1548().method_44717() + ".json");
        Files.createDirectories(stats.getParent());
        Files.writeString(stats, """
                {"stats":{"minecraft:custom":{"minecraft:play_time":72000,"minecraft:walk_one_cm":150000,"minecraft:deaths":2},
                "minecraft:mined":{"minecraft:stone":40,"minecraft:dirt":2}},"DataVersion":4440}""");
        Files.createDirectories(game.resolve("saves/Creative/stats")); // played by someone else
        TestGame.startMod();
        assertTrue(TestGame.tickUntil(client, () -> ModuleHost.moduleActive("profile")));

        Profile profile = Profile.load(JsonParser.parseString(LocalProfile.snapshot()).getAsJsonObject());
        // Traced: play_time 72000 / 20 = 3600 s, walk_one_cm 150000 / 100 = 1500 blocks, stone 40
        // + dirt 2 = 42 broken, 2 deaths, and one imported world.
        assertEquals(List.of(3600.0, 1500.0, 42, 2, 1),
                List.of(profile.baseline.play, profile.baseline.foot, profile.baseline.broken, profile.baseline.deaths, profile.importedWorlds));
        JsonObject saved = JsonParser.parseString(Files.readString(game.resolve("config/bellevo/profile.json"))).getAsJsonObject();
        assertTrue(saved.getAsJsonObject("baseline").get("done").getAsBoolean(), "not imported again at the next start");
    }
}

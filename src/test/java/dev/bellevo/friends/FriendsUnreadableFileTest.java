/*
 * Writes a truncated friends.json, starts the mod against that directory and waits for the profile
 * module. The list then starts empty, and the unreadable text is kept beside the original as
 * friends.unreadable.json, unchanged.
 */
package dev.bellevo.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.ModuleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Friends: a list that can't be read is kept aside, and the game starts with an empty one. */
class FriendsUnreadableFileTest {
    @Test
    void anUnreadableListIsKeptAsideAtTheStart(@TempDir Path game) throws Exception {
        Path file = game.resolve("config/bellevo/friends/friends.json");
        Files.createDirectories(file.getParent());
        // The JSON stops in the middle of an object, so it cannot be parsed.
        Files.writeString(file, "{\"friends\":[{\"name\":\"Alex\"");
        class_310 client = TestGame.client(game);
        TestGame.startMod();
        assertTrue(TestGame.tickUntil(client, () -> ModuleHost.moduleActive("profile")));

        assertEquals(0, Friends.count());
        // The copy holds exactly the text that was written.
        assertEquals("{\"friends\":[{\"name\":\"Alex\"", Files.readString(file.resolveSibling("friends.unreadable.json")));
    }
}

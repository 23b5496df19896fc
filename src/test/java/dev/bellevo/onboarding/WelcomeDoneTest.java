/*
 * Writes identity.json with the welcome done flag before the mod starts, opens the title screen,
 * waits for AccountInfo to report ready, ticks once more, and expects the title screen to still be
 * the current screen.
 */
package dev.bellevo.onboarding;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.AccountInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A finished welcome (the done flag in identity.json) does not open again on the next start. */
class WelcomeDoneTest {
    @Test
    void doneFlagKeepsTheWelcomeClosed(@TempDir Path game) throws Exception {
        class_310 client = TestGame.client(game);
        // Written before startMod, so the flag exists from the mod's first start.
        Files.writeString(Files.createDirectories(game.resolve("config/bellevo")).resolve("identity.json"), "{\"welcome\": 1}");
        TestGame.startMod();
        client.method_1507(new class_442());
        assertTrue(TestGame.tickUntil(client, AccountInfo::ready));
        // The extra tick after ready gives the welcome a chance to replace the title screen, which
        // is what the assertion rules out.
        TestGame.tick(client);
        assertInstanceOf(class_442.class, client.field_1755);
    }
}

package dev.bellevo.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UI sounds: through the sound module's policy to the game's sound manager, a sound's interval kept, silent when off. */
class SoundTest {
    @Test
    void uiSoundPlaysKeepsItsIntervalAndIsSilentWhenSwitchedOff(@TempDir Path game) throws Exception {
        class_310 client = TestGame.client(game);
        TestGame.startMod();
        assertTrue(TestGame.tickUntil(client, () -> ModuleHost.moduleActive("sound")));

        SoundPlayer.play(UiSound.CLICK); // lastPlayed is written only when the sound goes to the sound manager
        long played = UiSound.CLICK.lastPlayed;
        assertNotEquals(0, played);
        SoundPlayer.play(UiSound.CLICK, 1.1f); // within its 50 ms
        assertEquals(played, UiSound.CLICK.lastPlayed);
        Thread.sleep(60);
        SoundPlayer.play(UiSound.CLICK, 1.1f, 0.5f);
        assertNotEquals(played, UiSound.CLICK.lastPlayed);

        // Switched off, the running module is restarted with the stored setting: the old policy gives way.
        assertNull(Features.start("sound", Map.of("enabled", "false")));
        SoundPlayer.play(UiSound.TAB);
        assertEquals(0, UiSound.TAB.lastPlayed);
    }
}

/*
 * Drives EntityTrail's statistics by hand: 30 ticks of movement give the speeds, 13 fixed-length
 * frames give fps and frame time, and clicks counted per button give cps. A final tick with no
 * world resets the session timer and both speeds.
 */
package dev.bellevo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestWorld;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class HudStatsTest {
    @Test
    void fpsCpsSpeedAndSessionTimeFromTicksFramesAndClicks() {
        class_310 client = new class_310(new class_1041(0L, 854, 480));
        TestWorld.Player player = new TestWorld.Player("Steve");
        client.field_1724 = player;
        client.field_1687 = new TestWorld();
        // Each tick moves sqrt(0.3² + 0.4²) = 0.5 horizontally and 0.1 down; at 20 ticks a second
        // that makes 10 and -2 a second.
        for (int tick = 0; tick < 30; tick++) {
            EntityTrail.tick(client);
            player.x += 0.3;
            player.z += 0.4;
            player.y -= 0.1;
        }
        assertEquals(10f, EntityTrail.speed(), 1e-3);
        assertEquals(-2f, EntityTrail.verticalSpeed(), 1e-3);
        assertTrue(EntityTrail.sessionMillis() >= 0 && EntityTrail.sessionMillis() < 5_000);

        // Frames of 0.02 s each come to 50 frames per second.
        for (int frame = 0; frame < 13; frame++) EntityTrail.frame(0.02f);
        assertEquals(50, EntityTrail.fps());
        assertEquals(0.02f, EntityTrail.frameTime(0));

        for (int click = 0; click < 3; click++) EntityTrail.onClick(0);
        EntityTrail.onClick(1);
        // Clicks are counted separately for each button index.
        assertEquals(3, EntityTrail.cps(0));
        assertEquals(1, EntityTrail.cps(1));

        // Leaving the world ends the session and its speeds.
        client.field_1687 = null;
        // With no world, one tick ends the session.
        EntityTrail.tick(client);
        assertEquals(0, EntityTrail.sessionMillis());
        assertEquals(0f, EntityTrail.speed());
        assertEquals(0f, EntityTrail.verticalSpeed());
    }
}

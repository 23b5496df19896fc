package dev.bellevo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class HudStatsTest {
    @Test
    void fpsCpsSpeedAndSessionTimeFromTicksFramesAndClicks() {
        class_310 client = new class_310(new class_1041(0L, 854, 480));
        double[] at = {0, 64, 0};
        client.field_1724 = new class_746() {
            @Override public double method_23317() { return at[0]; }
            @Override public double method_23318() { return at[1]; }
            @Override public double method_23321() { return at[2]; }
        };
        client.field_1687 = new class_638();
        for (int tick = 0; tick < 30; tick++) {
            EntityTrail.tick(client);
            at[0] += 0.3;
            at[2] += 0.4;
            at[1] -= 0.1;
        }
        assertEquals(10f, EntityTrail.speed(), 1e-3);
        assertEquals(-2f, EntityTrail.verticalSpeed(), 1e-3);
        assertTrue(EntityTrail.sessionMillis() >= 0 && EntityTrail.sessionMillis() < 5_000);

        for (int frame = 0; frame < 13; frame++) EntityTrail.frame(0.02f);
        assertEquals(50, EntityTrail.fps());
        assertEquals(0.02f, EntityTrail.frameTime(0));

        for (int click = 0; click < 3; click++) EntityTrail.onClick(0);
        EntityTrail.onClick(1);
        assertEquals(3, EntityTrail.cps(0));
        assertEquals(1, EntityTrail.cps(1));

        client.field_1687 = null;
        EntityTrail.tick(client);
        assertEquals(0, EntityTrail.sessionMillis());
        assertEquals(0f, EntityTrail.speed());
    }
}

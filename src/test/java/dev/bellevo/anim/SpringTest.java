/*
 * Checks that a snappy spring, stepped with 1/60 s frames through the MENU preset, comes to rest
 * exactly on its target. It also checks that leasing reduced motion from VisualManager makes the
 * spring settle in fewer frames and turns a stagger delay into zero. A client is built before
 * either frame count is taken.
 */
package dev.bellevo.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class SpringTest {
    /** Frames of 1/60 s a snappy MENU spring takes from 0 to rest on 1. */
    static int framesToSettle() {
        Spring spring = Spring.snappy(0).target(1);
        int frames = 0;
        while (!spring.settled()) {
            spring.update(MotionPreset.MENU.dt(1 / 60f));
            frames++;
        }
        // The value must equal the target exactly once settled, not merely come near it.
        assertEquals(1f, spring.value());
        return frames;
    }

    @Test
    void springSettlesOnItsTargetAndReducedMotionShortensIt() throws Exception {
        new class_310(new class_1041(0L, 854, 480));
        int normal = framesToSettle();
        // Try-with-resources closes the lease, so the reduced motion holds only inside this block.
        try (AutoCloseable ignored = VisualManager.leaseMotion(1, true, 1, 1, 1, 1, 1, 1)) {
            assertTrue(framesToSettle() < normal);
            assertEquals(0f, MotionPreset.stagger(0.05f));
        }
    }
}

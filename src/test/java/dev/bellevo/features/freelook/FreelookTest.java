package dev.bellevo.features.freelook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CameraHooks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_243;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PLAN job "freelook": the module started from its catalog entry, driven through the hooks its mixins call. */
class FreelookTest {
    @TempDir static Path game;

    @Test
    void holdingTheKeyTurnsTheCameraAroundThePlayer() throws Exception {
        Features.startMod(game);
        assertNull(Features.start("freelook", Map.of("mode", "Hold")));
        class_243 eyes = new class_243(0, 64, 0);
        // Third person at yaw 0 (facing +z): vanilla puts the camera 4 blocks behind the eyes.
        class_243 behind = new class_243(0, 64, -4);
        Vector3f forwards = new Vector3f(0, 0, 1);
        // Key up: turns are the player's and the camera keeps vanilla's pose.
        assertFalse(CameraHooks.turn(100, 0));
        assertNull(CameraHooks.position(null, null, eyes, behind, 0, 0, forwards));

        // Left Alt, the catalog's key, pressed as GameplayKeyboardMixin reports it.
        GameHooks.key(342, 0, 1);
        assertTrue(CameraHooks.active());
        // 100 units are 15 degrees, as vanilla turns the player, kept though they come in the key press's frame;
        // the hands sink a quarter of the way.
        assertTrue(CameraHooks.turn(100, 0));
        assertEquals(15, CameraHooks.position(null, null, eyes, behind, 0, 0, forwards).yaw(), 1e-4);
        assertEquals(0.25F, CameraHooks.handsDown(), 1e-5);
        // On to 90 degrees right and 30 down: the camera orbits to your east side, above, at the same distance.
        assertTrue(CameraHooks.turn(500, 200));
        CameraHooks.CameraPose pose = CameraHooks.position(null, null, eyes, behind, 0, 0, forwards);
        assertEquals(90, pose.yaw(), 1e-4);
        assertEquals(30, pose.pitch(), 1e-4);
        assertEquals(3.464, pose.position().field_1352, 1e-3);
        assertEquals(66, pose.position().field_1351, 1e-3);
        assertEquals(0, pose.position().field_1350, 1e-3);
        assertEquals(1, CameraHooks.handsDown());

        // Let go: the view is the player's again.
        GameHooks.key(342, 0, 0);
        assertFalse(CameraHooks.active() || CameraHooks.turn(100, 0));
        assertNull(CameraHooks.position(null, null, eyes, behind, 0, 0, forwards));
    }
}

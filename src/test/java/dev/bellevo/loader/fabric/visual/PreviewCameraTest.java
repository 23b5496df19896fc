package dev.bellevo.loader.fabric.visual;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.ModulePages;

import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings-preview camera, asked as the Preview* mixins ask CameraContract. */
class PreviewCameraTest {
    @Test
    void openSettingsScreenPlacesTheCameraOnTheAvatar(@TempDir Path game) throws Exception {
        class_310 client = TestGame.client(game);
        client.field_1724 = new class_746() {
            @Override public float method_17682() { return 1.8F; } // a player's height; the stand-in's is 0
        };
        client.field_1687 = new class_638();
        TestGame.startMod();
        ModulePages.open("glass"); // starts the module, then opens its settings screen
        assertTrue(TestGame.tickUntil(client, () -> client.field_1755 != null));

        class_4184 camera = client.field_1773.method_19418();
        double[] position = new double[3];
        float[] rotation = new float[2];
        for (int frame = 0; frame < 20; frame++, Thread.sleep(20)) // PreviewCameraMixin, each frame
            assertTrue(CameraContract.place(camera, client.field_1687, client.field_1724, 0f, position, rotation));
        assertTrue(Float.isFinite(rotation[0] + rotation[1]));
        assertTrue(Math.hypot(position[0], position[2]) > 1, "camera away from the player at the origin");
        assertTrue(CameraContract.active()); // PreviewGuiMixin hides the HUD
        assertNotEquals(70f, CameraContract.fov(70f)); // PreviewRendererMixin

        client.method_1507(null); // the settings screen closes: the camera flies back and lets go
        for (int i = 0; i < 100 && CameraContract.place(camera, client.field_1687, client.field_1724, 0f, position, rotation); i++) Thread.sleep(20);
        assertFalse(CameraContract.active());
    }
}

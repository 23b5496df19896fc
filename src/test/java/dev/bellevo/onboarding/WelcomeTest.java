/*
 * Walks the first-run welcome on the test client through key presses and dev clicks. Each frame
 * ticks the game and draws the current screen between VisualManager's begin and end calls, so
 * layout and animation move on as they would in play. The steps run in order: greeting, language,
 * name, photo, comfort rows, essentials and done. After the title screen returns, the test reads
 * the stored module settings and the done flag in identity.json.
 */
package dev.bellevo.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The first-run welcome opens on the title screen; its steps set what they offer and the done flag
 * (the language chosen shows at once). */
class WelcomeTest {
    /**
     * Static so the helper methods can reach it; assigned at the start of the test.
     */
    static class_310 client;

    /**
     * Each frame ticks the client, draws any open screen onto a new class_332 with zero arguments,
     * flushes the HUD, ends the frame and sleeps 10 ms.
     */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            TestGame.tick(client);
            VisualManager.beginFrame();
            if (client.field_1755 != null) client.field_1755.method_25394(new class_332(), 0, 0, 0);
            VisualManager.flushHud();
            VisualManager.endFrame();
            Thread.sleep(10);
        }
    }

    /** Whether the translator turns to (or stays) Russian or English within 50 frames. */
    static boolean shows(boolean russian) throws InterruptedException {
        // Polled frame by frame, because the language switch only takes effect after frames are
        // drawn.
        for (int i = 0; i < 50 && Translator.russian() != russian; i++) frames(1);
        return Translator.russian() == russian;
    }

    /**
     * Sends the key to whichever screen is current at the time of the call.
     */
    static void press(int key) {
        client.field_1755.method_25404(new class_11908(key, 0, 0));
    }

    @Test
    void stepsSetLanguageNameComfortAndTheDoneFlag(@TempDir Path game) throws Exception {
        client = TestGame.client(game);
        TestGame.startMod();
        client.method_1507(new class_442());
        // Gives the welcome up to 500 frames to take over from the title screen.
        for (int i = 0; i < 500 && !(client.field_1755 instanceof WelcomeScreen); i++) frames(1);
        WelcomeScreen screen = assertInstanceOf(WelcomeScreen.class, client.field_1755);
        frames(5);

        press(GLFW.GLFW_KEY_ENTER); // the greeting
        press(GLFW.GLFW_KEY_RIGHT); // Русский, shown while the welcome is open; English again when chosen back
        assertTrue(shows(true));
        press(GLFW.GLFW_KEY_LEFT);
        assertTrue(shows(false));
        press(GLFW.GLFW_KEY_RIGHT);
        assertTrue(shows(true));
        // Switching language leaves the same screen instance open.
        assertSame(screen, client.field_1755);
        press(GLFW.GLFW_KEY_ENTER);
        "Mira".codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
        // Each character of the name arrives as a character event before this Enter submits it.
        press(GLFW.GLFW_KEY_ENTER); // the name field submits
        press(GLFW.GLFW_KEY_ENTER); // no photo for now
        frames(100); // the comfort rows are laid out and in place
        // The steps list is private, so reflection reads it; index 4 is the comfort panel after
        // greeting, language, name and photo.
        Field steps = WelcomeScreen.class.getDeclaredField("steps");
        steps.setAccessible(true);
        List<RowPanel.Row> rows = ((RowPanel) ((List<?>) steps.get(screen)).get(4)).rows;
        RowPanel.Row size = rows.getFirst();
        // Row coordinates are read after the 100 frames, once they have settled; the click lands
        // 25 left of the row's right edge and 31 below its top.
        screen.devAction("click", (size.x + size.w - 25) + ";" + (size.y + 31)); // Large
        // The next three rows are each clicked once at their centre; the assertions below expect
        // sound off, reduced motion on and blur off.
        for (RowPanel.Row row : rows.subList(1, 4)) screen.devAction("click", (row.x + row.w / 2) + ";" + (row.y + 31));
        frames(1);
        press(GLFW.GLFW_KEY_ENTER); // comfort
        press(GLFW.GLFW_KEY_ENTER); // the essentials
        press(GLFW.GLFW_KEY_ENTER); // done
        // Up to 200 frames for the welcome to close back to the title screen.
        for (int i = 0; i < 200 && !(client.field_1755 instanceof class_442); i++) frames(1);
        assertInstanceOf(class_442.class, client.field_1755);

        // The language is stored by its display name.
        assertEquals("Русский", ModulePages.readSettings("interface").get("language"));
        assertEquals("Mira", ModulePages.readSettings("profile").get("name"));
        // The Large choice is stored as the scale 1.15.
        assertEquals("1.15", ModulePages.readSettings("interface").get("scale"));
        assertEquals("false", ModulePages.readSettings("sound").get("enabled"));
        assertEquals("true", ModulePages.readSettings("motion").get("reduce"));
        assertEquals("false", ModulePages.readSettings("interface").get("blur"));
        // The match includes the space after the colon, so it depends on how identity.json is
        // written.
        assertTrue(Files.readString(game.resolve("config/bellevo/identity.json")).contains("\"welcome\": 1"));
    }
}

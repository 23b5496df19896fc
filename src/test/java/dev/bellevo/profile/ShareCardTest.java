/*
 * Opens the profile page in a started game, clicks its save button, polls the screenshots folder
 * for the card PNG and checks the card's pixel size against the page layout. frame() pairs one
 * game tick with one render. The card comes from the frame drawn after the click.
 */
package dev.bellevo.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Profile: "Save card" on the Profile page writes the hero card's region of the next frame as a PNG. */
class ShareCardTest {
    static void frame(class_310 client, ProfilePage page) {
        TestGame.tick(client);
        TestGame.frame(ui -> page.render(ui, 1, 1, false));
    }

    @Test
    void saveCardWritesTheCardOfTheNextFrameUnderScreenshots(@TempDir Path game) throws Exception {
        class_310 client = TestGame.client(game);
        TestGame.startMod();
        assertTrue(TestGame.tickUntil(client, () -> ModuleHost.moduleActive("profile")));
        VisualManager.acquire("test");
        ProfilePage page = new ProfilePage();
        page.show(-10, 0, 0); // entered long ago: the card is at rest
        frame(client, page);

        // The button sits 10 px left of the 30 px gear at the right margin, on the header row.
        GuiPainter g = GuiRenderer.get().canvas();
        // The gear's side is 4.5% of the canvas width, held between 32 and 72. An 854-wide canvas
        // gives 38.43, so the click lands at x = 854 - 38.43 - 44 ≈ 771.6.
        float side = Math.max(32f, Math.min(72f, g.width() * 0.045f));
        assertEquals(ProfilePage.ClickResult.CONSUMED, page.mouseDown(g.width() - side - 44, 104, 0, 0));
        // This is the frame the card is taken from.
        frame(client, page);

        Path dir = client.field_1697.toPath().resolve("screenshots");
        Path card = null;
        // Polls up to 100 times, 20 ms apart. Files.list reports a screenshots folder that isn't
        // there yet as NoSuchFileException, which the loop treats as not yet made.
        for (int i = 0; i < 100 && card == null; i++, Thread.sleep(20)) {
            try (Stream<Path> files = Files.list(dir)) {
                card = files.filter(f -> f.getFileName().toString().matches("bellevo-card_[\\d-]+_[\\d.]+\\.png")).findFirst().orElse(null);
            } catch (java.nio.file.NoSuchFileException e) {
                // not yet made
            }
        }
        try (InputStream in = Files.newInputStream(card); class_1011 image = class_1011.method_4309(in)) {
            float[] hero = page.settingsOrigin();
            // The expected width is hero[2] and the expected height is the canvas height less 150
            // and 46, each scaled by pixelScale and rounded.
            assertEquals(List.of(Math.round(hero[2] * g.pixelScale()), Math.round((g.height() - 150 - 46) * g.pixelScale())),
                    List.of(image.method_4307(), image.method_4323()));
        } finally {
            // The card is deleted even when an assertion above fails.
            Files.delete(card);
        }
    }
}

/*
 * Starts the haze module in a fresh game folder and checks that it starts, reports its preview
 * height and draws that preview without error.
 */
package dev.bellevo.features.haze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.PreviewHost;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Haze: nothing draws haze in the game; the module offers its preview. */
class HazeTest {
    @Test
    void startsAndDrawsItsPreview(@TempDir Path game) throws Exception {
        Features.startMod(game);
        // Start answers null when the module starts; the height is read before the preview is
        // drawn.
        assertNull(Features.start("haze", Map.of()));
        assertEquals(258, PreviewHost.height("haze"));
        Features.preview("haze");
    }
}

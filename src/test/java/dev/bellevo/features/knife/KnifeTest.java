package dev.bellevo.features.knife;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Knives: the module starts; its preview's knife stops at KnifeModelFactory's hidden constants, its finish row still picks. */
class KnifeTest {
    @Test
    void previewStopsAtKnifeModelFactoryAndItsFinishRowPicks(@TempDir Path game) throws Exception {
        Features.startMod(game);
        assertNull(Features.start("knives", Map.of()));
        Throwable preview = assertThrows(ExceptionInInitializerError.class, () -> Features.preview("knives"));
        String trace = Features.trace(preview);
        assertTrue(trace.contains("dev.bellevo.features.knife.KnifeModelFactory.<clinit>"), trace);
        // The third of the four finish dots, centred under the 320-wide card, 14 above its foot.
        assertTrue(PreviewHost.mouseDown("knives", 160 + 8, 236 - 14, 0));
        assertEquals("2", ModulePages.readSettings("knives").get("finish"));
    }
}

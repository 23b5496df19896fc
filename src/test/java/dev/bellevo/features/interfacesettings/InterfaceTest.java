/*
 * Starts the interface module with every setting given as text and checks the look the menu reads:
 * the accent hex as an ARGB int, the logo name "Classic" as AccentTheme.DESIGN, the numbers as
 * floats and the flags as booleans.
 */
package dev.bellevo.features.interfacesettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.theme.AccentTheme;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Interface: the stored settings become the look the menu reads. */
class InterfaceTest {
    @Test
    void storedSettingsBecomeTheMenusLook(@TempDir Path game) throws Exception {
        Features.startMod(game);
        assertNull(Features.start("interface", Map.of("accent", "#FF40C0A0", "logo", "Classic", "language", "English",
                "scale", "1.1", "blur", "false", "background_opacity", "0.6", "particles", "false", "pause", "true")));
        // The look is compared as a whole, so any one setting parsed wrongly or out of order fails
        // here.
        assertEquals(new VisualManager.InterfaceLook(0xFF40C0A0, AccentTheme.DESIGN, "English", 1.1F, false, 0.6F, false, true),
                VisualManager.interfaceLook());
    }
}

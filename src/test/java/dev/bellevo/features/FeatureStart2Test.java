package dev.bellevo.features;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Issue 9: these feature modules touch a class with hidden constants while starting from the catalog; the start stops there. */
class FeatureStart2Test {
    @TempDir static Path game;

    @BeforeAll
    static void start() throws Exception {
        Features.startMod(game);
    }

    @ParameterizedTest
    @CsvSource({"main_menu, home.HomeScene", "jump_circles, jumpcircles.JumpCircles2", "mist, mist.MistCellCache",
            "mounts, mount.MountPanel", "nick_hider, nick.NickHiderState"})
    void startStopsWhereTheHiddenConstantsLoad(String id, String stopsAt) throws Exception {
        String failure = Features.start(id, Map.of());
        assertTrue(failure.contains("dev.bellevo.features." + stopsAt + ".<clinit>"), failure);
        assertFalse(ModuleHost.moduleActive(id));
    }
}

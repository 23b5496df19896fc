package dev.bellevo.loader.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start from fabric.mod.json, as the host example runs it. */
class StartTest {
    @Test
    void hostExampleRunsTheBootstrapWhichReadsTheCatalog(@TempDir Path game) throws Exception {
        System.setProperty("bellevo.gameDir", game.toString());
        int bundled = TestGame.catalog().size();

        host.HostExample.main(new String[] {"0"}); // no tick, so no module has overwritten the status

        assertEquals("Offline build: all " + bundled + " modules are bundled locally.", MenuState.status);
        assertEquals(bundled, MenuState.catalog.size());
        assertTrue(MenuState.authorized);
    }
}

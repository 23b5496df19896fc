/*
 * Checks OfflineModuleSource against every catalog entry. Each fetch gives a module authorized
 * until Instant.MAX whose file lookup finds its entrypoint class. An id that is not bundled throws
 * IllegalArgumentException, and a ModuleRuntime refuses activation from an envelope with
 * UnsupportedOperationException, starting nothing.
 */
package dev.bellevo.offline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonElement;

import dev.bellevo.TestGame;
import dev.bellevo.loader.runtime.FrameRouter;
import dev.bellevo.loader.runtime.ModuleRuntime;
import dev.bellevo.loader.security.ModuleEnvelope;
import dev.bellevo.loader.security.ModuleVerifier;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The offline build serves the bundled modules, never ending their authorization, and no envelope. */
class OfflineModuleSourceTest {
    @Test
    void bundledModulesComeFromTheCatalogAndEnvelopesAreRefused() throws Exception {
        var source = new OfflineModuleSource();
        for (JsonElement value : TestGame.catalog()) {
            String id = value.getAsJsonObject().get("id").getAsString();
            // The fetched module is AutoCloseable, so try-with-resources closes each one before
            // the next fetch.
            try (var module = source.fetch(id, "{}")) {
                assertEquals(Instant.MAX, module.authorizedUntil());
                String entrypoint = module.module().spec().entrypoint();
                // The entrypoint's binary name maps to its class file path, e.g. a.b.C becomes
                // a/b/C.class; on failure the message names the id and the entrypoint.
                assertNotNull(module.module().files().apply(entrypoint.replace('.', '/') + ".class"), id + ": " + entrypoint);
            }
        }
        // An unknown id is an ordinary failure, never a denial.
        assertThrows(IllegalArgumentException.class, () -> source.fetch("not_bundled", "{}"));

        var runtime = new ModuleRuntime(new ModuleVerifier(null, Clock.systemUTC()), new FrameRouter(), (name, metric) -> {});
        // An envelope whose parts are all null is enough to hit the refusal.
        assertThrows(UnsupportedOperationException.class,
                () -> runtime.activate("sound", "sha", new ModuleEnvelope(null, null, null), null, Map.of()));
        // The refused activation leaves no module running.
        assertEquals(0, runtime.activeCount());
    }
}

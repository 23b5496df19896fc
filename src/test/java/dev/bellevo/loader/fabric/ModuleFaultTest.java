/*
 * Runs a module whose frame callback or cleanup throws on demand and checks that the module host
 * then stops itself. Before each test a new ModuleHost is installed; its source always serves
 * Faulty under the requested id. The module is switched on through the menu's path and ticked
 * until it runs. The static flags let each test turn on a failure after the start has succeeded. A
 * throw from either place must leave ModuleHost.active null, run the cleanup once and set
 * MenuState.status to STOPPED.
 */
package dev.bellevo.loader.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.bellevo.TestGame;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.api.ModuleEntrypoint;
import dev.bellevo.loader.runtime.ModuleSource;
import dev.bellevo.loader.security.ModuleSpec;
import dev.bellevo.loader.security.ModuleVerifier;
import dev.bellevo.loader.security.VerifiedModule;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A module that throws stops the module host, which says so in the menu's status line. */
class ModuleFaultTest {
    /**
     * The exact status text the menu shows after the stop.
     */
    static final String STOPPED = "Modules gestopt vanwege een fout. Herstart de client.";
    @TempDir static Path game;
    static class_310 client;
    /**
     * Faulty reads these flags on every call, so a test can set one after the start has succeeded.
     */
    static boolean failInFrame, failInCleanup;
    /**
     * Counts cleanup runs, including a run that then throws.
     */
    static int stopped;

    /** A module whose frame callback or cleanup throws on demand. */
    public static final class Faulty implements ModuleEntrypoint {
        /**
         * The host calls the returned AutoCloseable when it stops the module; the count is raised
         * before the throw, so a failing cleanup is still counted.
         */
        @Override public AutoCloseable start(ModuleContext context) {
            context.onFrame(delta -> { if (failInFrame) throw new IllegalStateException("frame"); });
            return () -> { stopped++; if (failInCleanup) throw new IllegalStateException("cleanup"); };
        }
    }

    @BeforeAll
    static void client() {
        client = TestGame.client(game);
    }

    /** A host whose source serves Faulty as "faulty", switched on from the menu's path. */
    @BeforeEach
    void faultyRunning() throws Exception {
        // A catalog with a single entry, marked as authorized, so that the menu's path allows
        // enabling it.
        MenuState.catalog = JsonParser.parseString("[{\"id\":\"faulty\",\"build\":\"1\"}]").getAsJsonArray();
        MenuState.authorized = true;
        // The source ignores the settings and builds a spec for the requested id at build "1",
        // with Faulty as its entry class, no entries in its list and Instant.MAX for its time; its
        // resource lookup returns null for every path.
        ModuleHost.active = new ModuleHost(new ModuleVerifier(null, Clock.systemUTC()), (id, settings) -> new ModuleSource.Prepared(
                new VerifiedModule(new ModuleSpec(id, "1", Faulty.class.getName(), List.of(), Instant.MAX), path -> null), Instant.MAX));
        ModulePages.requestEnabled("faulty", true);
        // Each round applies pending switch changes and runs one host frame, which lets the start
        // finish; 200 rounds of 5 ms bound the wait.
        for (int tick = 0; tick < 200 && !ModuleHost.active.runtime.isActive("faulty"); tick++) {
            ModulePages.tickChanges();
            ModuleHost.frame();
            Thread.sleep(5);
        }
        assertTrue(ModuleHost.active.runtime.isActive("faulty"));
        // The count is reset after the start, so each test counts only the stop it causes.
        stopped = 0;
    }

    @Test
    void throwingFrameCallbackStopsTheHost() {
        failInFrame = true;
        // One frame runs the callback, which throws, and the host stops itself.
        ModuleHost.frame();
        // The flag is reset before the assertions so that a failed assertion cannot leave it on
        // for the next test.
        failInFrame = false;
        assertNull(ModuleHost.active);
        assertEquals(1, stopped);
        assertEquals(STOPPED, MenuState.status);
    }

    @Test
    void throwingCleanupWhenSwitchedOffStopsTheHost() {
        failInCleanup = true;
        // Switching the module off and applying the change runs its cleanup, which throws.
        ModulePages.requestEnabled("faulty", false);
        ModulePages.tickChanges();
        failInCleanup = false;
        assertNull(ModuleHost.active);
        assertEquals(1, stopped);
        assertEquals(STOPPED, MenuState.status);
    }
}

/*
 * Drives LazyModules against a real ModuleRuntime under a hand-stepped clock. An enable returns a
 * future that only moves forward when pump is called, so each test pumps until it is done. The
 * Probe entrypoint writes start and stop lines carrying its "v" setting into a shared log, and the
 * order of those lines shows when one running copy gives way to the next. Sources are lambdas, or
 * a Renewable, that return Prepared modules with chosen authorization end times.
 */
package dev.bellevo.loader.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.api.ModuleEntrypoint;
import dev.bellevo.loader.auth.AccessDeniedException;
import dev.bellevo.loader.security.ModuleSpec;
import dev.bellevo.loader.security.ModuleVerifier;
import dev.bellevo.loader.security.VerifiedModule;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules LazyModules keeps for requested modules: reload, disable, authorization expiry, refusals. */
class LazyModulesTest {
    /**
     * Static because Probe is started from its class name and has no way to reach a test instance;
     * cleared before each test.
     */
    static final List<String> log = new ArrayList<>();
    /**
     * Only ever moved forward relative to its current value, so each test works from wherever the
     * previous one left it.
     */
    static Instant now = Instant.EPOCH;
    /**
     * Every instant comes from now, so advancing now is the only way time passes for the verifier
     * and LazyModules.
     */
    static final Clock clock = new Clock() {
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    };
    final List<AccessDeniedException> denied = new ArrayList<>();
    /**
     * The third argument is a callback that does nothing in these tests.
     */
    final ModuleRuntime runtime = new ModuleRuntime(new ModuleVerifier(null, clock), new FrameRouter(), (name, value) -> {});

    /** Logs its start and stop with its setting "v". */
    public static final class Probe implements ModuleEntrypoint {
        @Override public AutoCloseable start(ModuleContext context) {
            String v = context.settings().get("v");
            log.add("start " + v);
            return () -> log.add("stop " + v);
        }
    }

    /**
     * Builds a module with the given id and build, Probe as entrypoint, an empty list, spec
     * validity Instant.MAX and a file lookup that returns null for every path; its authorization
     * ends at until.
     */
    static ModuleSource.Prepared probe(String id, String build, Instant until) {
        return new ModuleSource.Prepared(new VerifiedModule(
                new ModuleSpec(id, build, Probe.class.getName(), List.of(), Instant.MAX), path -> null), until);
    }

    @BeforeEach
    void clearLog() {
        log.clear();
    }

    /**
     * Each call makes a new LazyModules over the same runtime, so runtime.isActive checks modules
     * from any of them.
     */
    LazyModules modules(ModuleSource source) {
        return new LazyModules(runtime, source, clock, denied::add);
    }

    /**
     * The cap is 1000 rounds of a 2 ms sleep plus one pump; it returns even if the request never
     * finishes, so callers still check the outcome.
     */
    static void pumpUntilDone(LazyModules modules, CompletableFuture<Void> request) throws InterruptedException {
        for (int i = 0; i < 1000 && !request.isDone(); i++) {
            Thread.sleep(2);
            modules.pump();
        }
    }

    @Test
    void reloadSwapsTheRunningCopyOnlyOnceTheNewOneStartsAndDisableStopsIt() throws Exception {
        var modules = modules((id, json) -> probe(id, "1", Instant.MAX));
        pumpUntilDone(modules, modules.enable("m", "1", Map.of("v", "1")));
        // A second enable for the same id cancels the request it replaces before that request
        // starts anything.
        var replaced = modules.enable("m", "1", Map.of("v", "2"));
        var latest = modules.enable("m", "1", Map.of("v", "3"));
        assertThrows(CancellationException.class, replaced::join);
        // The v=2 request never starts, and the v=1 copy stays up while v=3 is still pending.
        assertEquals(List.of("start 1"), log); // the old copy runs on meanwhile

        pumpUntilDone(modules, latest);
        // The old copy is stopped only once the latest request is pumped to completion.
        assertEquals(List.of("start 1", "stop 1", "start 3"), log);

        modules.disable("m");
        // Disabling an id that was never enabled does nothing and throws nothing.
        modules.disable("unknown");
        assertEquals("stop 3", log.getLast());
        assertFalse(modules.isRequested("m"));
        assertFalse(runtime.isActive("m"));
    }

    @Test
    void endedAuthorizationStopsTheModuleUnlessTheSourceRenewsIt() throws Exception {
        var plain = modules((id, json) -> probe(id, "1", now.plusSeconds(10)));
        pumpUntilDone(plain, plain.enable("plain", "1", Map.of("v", "p")));
        // Moving exactly to the end time counts as ended: at now == until, one pump stops the
        // module and drops the request.
        now = now.plusSeconds(10);
        plain.pump();
        assertFalse(runtime.isActive("plain"));
        assertFalse(plain.isRequested("plain"));

        // One renewal is available, 30 seconds after the current time T; a second renew finds the
        // list empty and throws.
        var renewals = new ArrayList<Instant>(List.of(now.plusSeconds(30)));
        var renewing = modules(new ModuleSource.Renewable() {
            @Override public ModuleSource.Prepared fetch(String id, String json) { return probe(id, "1", now.plusSeconds(10)); }
            @Override public Instant renew(String id, String json) throws AccessDeniedException {
                if (renewals.isEmpty()) throw new AccessDeniedException(AccessDeniedException.Reason.LICENCE_REQUIRED);
                return renewals.removeFirst();
            }
        });
        pumpUntilDone(renewing, renewing.enable("renewed", "1", Map.of("v", "r")));
        now = now.plusSeconds(10);
        // The fetch authorized the module until T+10; at T+10 the pump renews it to T+30, so it
        // keeps running.
        renewing.pump();
        assertTrue(runtime.isActive("renewed"));
        now = now.plusSeconds(30);
        // At T+40 the T+30 end has passed, renew throws, the module stops and the denial reaches
        // the denied list.
        renewing.pump();
        assertFalse(runtime.isActive("renewed"));
        assertEquals(AccessDeniedException.Reason.LICENCE_REQUIRED, denied.getFirst().reason());
    }

    @Test
    void deniedOrMismatchedFetchStartsNothing() throws Exception {
        // Denies "denied" and answers every other id with build "other-build", which never matches
        // the requested build "1".
        var modules = modules((id, json) -> {
            if (id.equals("denied")) throw new AccessDeniedException(AccessDeniedException.Reason.RELEASE_REJECTED);
            return probe(id, "other-build", Instant.MAX);
        });
        var denial = modules.enable("denied", "1", Map.of());
        var mismatch = modules.enable("swapped", "1", Map.of());
        pumpUntilDone(modules, denial);
        pumpUntilDone(modules, mismatch);

        // The denial itself reaches MenuState (which tells a denial from a failure), unwrapped.
        assertInstanceOf(AccessDeniedException.class, assertThrows(ExecutionException.class, denial::get).getCause());
        // A build mismatch surfaces as IllegalStateException, and neither failed request leaves
        // the module requested or running.
        assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, mismatch::get).getCause());
        assertFalse(modules.isRequested("denied") || modules.isRequested("swapped"));
        assertEquals(0, runtime.activeCount());

        // A reload whose fetch does not match stops the copy that ran on meanwhile.
        pumpUntilDone(modules, modules.enable("swapped", "other-build", Map.of("v", "old")));
        var reload = modules.enable("swapped", "1", Map.of("v", "new"));
        pumpUntilDone(modules, reload);
        // The reload's fetch returns "other-build" while "1" was asked for, so the reload fails
        // and the old copy is stopped rather than left running.
        assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, reload::get).getCause());
        assertEquals("stop old", log.getLast());
        assertFalse(runtime.isActive("swapped"));
    }
}

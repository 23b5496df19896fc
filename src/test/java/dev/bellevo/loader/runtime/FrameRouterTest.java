/*
 * Exercises FrameRouter on a fresh router in each test. The first test checks dispatch order for
 * HUD, world and time subscribers, and that requireIdle throws while a frame dispatch is running.
 * The second checks that a HUD layer stays hidden while any suppression handle for it is open.
 */
package dev.bellevo.loader.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.api.HudLayer;
import dev.bellevo.loader.api.WorldView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** How FrameRouter orders what modules subscribed, and which HUD layers they hide. */
class FrameRouterTest {
    /**
     * JUnit builds a new test instance for each test method, so router and calls start empty in
     * both tests.
     */
    final FrameRouter router = new FrameRouter();
    final List<String> calls = new ArrayList<>();

    @Test
    void dispatchRunsInItsOrderAndRefusesLifecycleCallsMeanwhile() {
        router.subscribeHud(canvas -> calls.add("draw"));
        // Layout runs before draw even though draw subscribed first.
        router.subscribeHudLayout(canvas -> calls.add("layout"));
        router.hud(null);
        // A refresh requested inside the world listener reaches the view's refreshLighting after
        // the listener returns, so "refresh" follows "world".
        router.subscribeWorld(view -> { calls.add("world"); router.requestWorldRefresh(); });
        WorldView view = new WorldView() {
            @Override public boolean present() { return true; }
            @Override public long identity() { return 1; }
            @Override public boolean hasSkyLight() { return true; }
            @Override public boolean hasFixedTime() { return false; }
            @Override public void refreshLighting() { calls.add("refresh"); }
        };
        router.world(view);
        assertEquals(List.of("layout", "draw", "world", "refresh"), calls);

        router.subscribeTime((time, sky, fixed) -> time + 1000);
        router.subscribeTime((time, sky, fixed) -> fixed ? time : time * 2);
        // Time subscribers chain in subscription order: 0 + 1000 = 1000, then 1000 * 2 = 2000
        // because fixed is false; the reverse order would give 0 * 2 + 1000 = 1000.
        assertEquals(2000, router.worldTime(0, true, false));

        router.subscribe(delta -> router.requireIdle()); // a module starting or stopping one from its frame
        assertThrows(IllegalStateException.class, () -> router.frame(0.016));
        // Passing here shows the busy state was cleared even though the frame threw.
        router.requireIdle();
    }

    @Test
    void hudLayerStaysHiddenWhileAnyModuleHidesIt() throws Exception {
        AutoCloseable first = router.suppressHud(Set.of(HudLayer.CHAT));
        AutoCloseable second = router.suppressHud(Set.of(HudLayer.CHAT));
        // Suppression is per layer: hiding CHAT leaves HOTBAR shown.
        assertFalse(router.hidesHud(HudLayer.HOTBAR));

        first.close();
        // Each handle releases only its own registration, so a repeated close changes nothing.
        first.close(); // a second close must not take the other module's equal registration
        assertTrue(router.hidesHud(HudLayer.CHAT));
        second.close();
        assertFalse(router.hidesHud(HudLayer.CHAT));
    }
}

package dev.bellevo.features.spotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.PreviewHost;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Spotify: no player connection is in the tree, so the test reports a track to the running module as one would; the
 * panel's bar seeks it, and its lyrics lookup stops at LyricsFetcher's hidden constants. Then PlaybackClock's smoothing.
 */
class SpotifyTest {
    static final long SECOND = 1_000_000_000L;

    /** A package-private member of the running module's copy of a class. */
    static Object call(Object owner, String name, Class<?>[] types, Object... arguments) throws ReflectiveOperationException {
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, arguments);
    }

    @Test
    void reportedTrackPlaysOnAndTheBarSeeksItWhileItsLyricsLookupStopsAtLyricsFetcher(@TempDir Path game) throws Exception {
        Features.startMod(game);
        assertNull(Features.start("spotify_player", Map.of()));
        Field owned = PreviewHost.class.getDeclaredField("owned");
        owned.setAccessible(true);
        Object module = call(((Map<?, ?>) owned.get(null)).get("spotify_player"), "module", new Class<?>[0]);
        Class<?> query = module.getClass().getClassLoader().loadClass(LyricsFetcher.TrackQuery.class.getName());
        Object track = query.getConstructors()[0].newInstance("Song", "Artist", "Album", 200_000L);
        Class<?>[] report = {query, String.class, byte[].class, long.class, boolean.class};
        InvocationTargetException lookup = assertThrows(InvocationTargetException.class, () -> call(module, "report", report, track, "", null, 60_000L, true));
        String trace = Features.trace(lookup.getCause());
        assertTrue(trace.contains("dev.bellevo.features.spotify.LyricsFetcher.<clinit>"), trace);

        Field field = module.getClass().getDeclaredField("player");
        field.setAccessible(true);
        Object player = field.get(module);
        Class<?>[] at = {long.class};
        double reported = (double) call(player, "position", at, System.nanoTime());
        Thread.sleep(50);
        assertTrue((double) call(player, "position", at, System.nanoTime()) >= reported + 50);
        // The bar runs from 148 to 302 at y 100 in a 320-wide panel: its middle is 1:40 of 3:20.
        Features.preview("spotify_player");
        assertTrue(PreviewHost.mouseDown("spotify_player", 225, 100, 0));
        PreviewHost.mouseUp("spotify_player");
        assertEquals(100_000, (double) call(player, "position", at, System.nanoTime()), 100);
        // A report sent before the seek arrived is not taken.
        call(module, "report", report, track, "", null, 61_000L, true);
        assertEquals(100_000, (double) call(player, "position", at, System.nanoTime()), 100);
    }

    @Test
    void clockSmoothsSmallDriftForwardJumpsLargeOnesAndHoldsWhilePaused() {
        PlaybackClock clock = new PlaybackClock();
        clock.report(10_000, true, 0);
        assertEquals(10_000, clock.update(0));
        assertEquals(10_500, clock.update(SECOND / 2));
        // A report 200 ms behind the running clock is eased toward, never stepping back.
        clock.report(10_300, true, SECOND / 2);
        double eased = clock.update(SECOND / 2 + SECOND / 10);
        assertTrue(eased > 10_400 && eased < 10_600, "eased " + eased);
        // More than 400 ms off, it jumps.
        clock.report(30_000, true, SECOND);
        assertEquals(30_000, clock.update(SECOND));
        clock.report(31_000, false, 2 * SECOND);
        assertEquals(31_000, clock.update(5 * SECOND));
        assertFalse(clock.playing());
        // Past a seek's 2.5 s guard, a far report is taken again.
        clock.seek(90_000, 6 * SECOND);
        clock.report(31_000, false, 9 * SECOND);
        assertEquals(31_000, clock.update(9 * SECOND));
    }
}

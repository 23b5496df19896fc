package dev.bellevo.features.spotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.features.spotify.SpotifyState.Line;
import dev.bellevo.features.spotify.SpotifyState.Word;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 10, lyrics: reading LRC lyrics and sweeping a sung line (both behind LyricsFetcher's and LyricRenderer's hidden constants). */
class LyricsTest {
    @Test
    void lrcReadsRepeatedStampsWordTimesAndLineEndsAndSkipsTagsAndUnstampedText() {
        SpotifyState lyrics = LrcParser.parse("[ar:Someone]\n[00:05.2][00:01.00]Hi<00:02.500>\r\n"
                + "[00:03.00]<00:03.00>Hello <00:03.50>world<00:04.00>\n[00:04.50]\nno stamp");
        assertEquals(SpotifyState.StateKind.SYNCED, lyrics.kind());
        assertEquals(List.of(new Line(1000, "Hi", List.of(), 2500),
                new Line(3000, "Hello world", List.of(new Word(3000, "Hello ", -1), new Word(3500, "world", 4000)), 4000),
                new Line(4500, "", List.of(), -1),
                new Line(5200, "Hi", List.of(), 2500)), lyrics.lines());
        assertTrue(lyrics.lines().get(2).isBreak());
        // A word ended before the next starts keeps its own end.
        assertEquals(List.of(new Word(1000, "a", 1200), new Word(1500, "b", -1)), LrcParser.parse("[00:01.00]<00:01.00>a<00:01.20><00:01.50>b").lines().getFirst().words());
        assertSame(SpotifyState.EMPTY, LrcParser.parse("[ti:Song]\nplain words"));
    }

    @Test
    void sweepFollowsEachWordsTimesOrSpreadsEvenlyOverAnUntimedLineOrATimeline() {
        Line words = new Line(3000, "Hello world", List.of(new Word(3000, "Hello ", -1), new Word(3500, "world", 4000)), 4000);
        assertEquals(0, TimeResolver.position(words, 5000, 2000));
        assertEquals(3, TimeResolver.position(words, 5000, 3250), 1e-4);
        assertEquals(8.5F, TimeResolver.position(words, 5000, 3750), 1e-4);
        assertEquals(11, TimeResolver.position(words, 5000, 4200));
        Line plain = new Line(1000, "abcd", List.of(), -1);
        assertEquals(2, TimeResolver.position(plain, 3000, 2000), 1e-4);
        assertEquals(4, TimeResolver.position(plain, 3000, 9000));
        // Character i is reached at timeline[i] + offset.
        long[] timeline = {100, 200, 200, 400};
        assertEquals(0, TimeResolver.position(timeline, 50, 100));
        assertEquals(0.5F, TimeResolver.position(timeline, 50, 200), 1e-4);
        assertEquals(2.5F, TimeResolver.position(timeline, 50, 350), 1e-4);
        assertEquals(3, TimeResolver.position(timeline, 50, 1000));
    }
}

/*
 * A track's lyrics as the lyric sources, the disk cache and the lyric views read them: their kind,
 * their timed lines (synced lyrics only; a line may carry timed words) and the plain text
 * (unsynced lyrics). A start or end of -1 means the time is not known.
 */
package dev.bellevo.features.spotify;

import java.util.List;

public record SpotifyState(StateKind kind, List<Line> lines, String plain) {
    static final SpotifyState EMPTY = new SpotifyState(StateKind.NONE, List.of(), "");
    static final SpotifyState INSTRUMENTAL = new SpotifyState(StateKind.INSTRUMENTAL, List.of(), "");

    static SpotifyState unsynced(String plain) {
        return new SpotifyState(StateKind.PLAIN, List.of(), plain);
    }

    boolean synced() {
        return kind == StateKind.SYNCED;
    }

    /** Whether any line carries word timing. */
    boolean wordTimed() {
        return lines.stream().anyMatch(Line::wordTimed);
    }

    /** Where the line after the given one starts, or fallback after the last line. */
    long nextStart(int line, long fallback) {
        return line + 1 < lines.size() ? lines.get(line + 1).startMs() : fallback;
    }

    public enum StateKind {
        NONE,
        PLAIN,
        SYNCED,
        INSTRUMENTAL
    }

    public record Line(long startMs, String text, List<Word> words, long endMs) {
        boolean hasEnd() {
            return endMs >= 0;
        }

        /** An empty line marks a pause in the singing. */
        boolean isBreak() {
            return text.isBlank();
        }

        boolean wordTimed() {
            return !words.isEmpty();
        }
    }

    public record Word(long startMs, String text, long endMs) {
        boolean hasEnd() {
            return endMs >= 0;
        }
    }
}

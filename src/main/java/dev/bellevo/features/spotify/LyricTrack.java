/*
 * The lyrics on screen for the playing track, as LyricLayout and LyricRenderer draw them: one slot
 * per lyric shown, with its lines laid out in rows, its timing and its fade state, the animation
 * clock in seconds, and the font lyrics are set in. SpotifyModule lays the line being sung out
 * into a slot of timed words for the floating words.
 */
package dev.bellevo.features.spotify;

import dev.bellevo.font.Font;
import dev.bellevo.font.FontWeight;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

final class LyricTrack<S> {
    static final Font FONT = FontWeight.SEMIBOLD;
    final List<LyricSlot<S>> slots = new ArrayList<>();
    float clock;

    float clock() {
        return clock;
    }

    /** The newest slot still active and not leaving. */
    @Nullable LyricSlot<S> front() {
        for (int i = slots.size() - 1; i >= 0; i--) {
            if (slots.get(i).active && !slots.get(i).leaving()) return slots.get(i);
        }
        return null;
    }

    enum LyricMode {
        UNSYNCED,
        BY_LINE,
        BY_WORD
    }

    /** A sung line's words: their texts, their widths at size 64 and their start times; lead shows each that much early. */
    static final class LyricLine {
        LyricMode mode;
        String[] texts;
        float[] widths;
        long[] times;
        long lead;
    }

    /**
     * A lyric laid out for drawing: its lines, the row each sits in and where in it, the row widths,
     * each line's time (from baseTime) and first character in the timeline, the whole height in
     * rows, an optional title under it, and the character timeline with its offset.
     */
    static final class LyricData {
        LyricMode mode;
        String[] lines;
        String[] rows;
        int[] lineRows;
        float[] lineX;
        float[] lineWidths;
        float[] rowHeights;
        long[] lineTimes;
        long baseTime;
        float[] lineStarts;
        float height;
        @Nullable String title;
        long @Nullable [] timeline;
        long timeOffset;
    }

    /** One shown lyric: state 0 while it is the one being sung; brief ones leave quicker. */
    static final class LyricSlot<S> {
        LyricLine line;
        LyricData data;
        boolean active;
        boolean busy;
        boolean brief;
        int state;
        float strength = 1;
        float appearTime = Float.NaN;
        float fallbackTime;
        float leaveStart = Float.NaN;

        boolean leaving() {
            return !Float.isNaN(leaveStart);
        }
    }
}

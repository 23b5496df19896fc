/*
 * Turns playback time into how far a lyric has been sung, in characters: through a slot's
 * timeline, or along one line from its start (or its words' times) to the time its sweep ends.
 */
package dev.bellevo.features.spotify;

import java.util.Arrays;
import java.util.List;

final class TimeResolver {
    private TimeResolver() {
    }

    /**
     * timeline[i] is when the sweep reaches character i, offset ms after playback time; between
     * two entries the position moves evenly.
     */
    static float position(long[] timeline, long offset, long ms) {
        long time = ms - offset;
        int last = timeline.length - 1;
        if (last < 0 || time <= timeline[0]) return 0;
        if (time >= timeline[last]) return last;
        int found = Arrays.binarySearch(timeline, time);
        int at = found >= 0 ? found : -found - 2;
        return at + (time - timeline[at]) / (float) Math.max(1, timeline[at + 1] - timeline[at]);
    }

    /**
     * The column of line's text reached at time t, when the sweep over it ends at sweep: through
     * each timed word in turn, or evenly over the whole line when it has no word timing.
     */
    static float position(SpotifyState.Line line, long sweep, long t) {
        int length = line.text().length();
        if (!line.wordTimed()) {
            return length * Math.clamp((t - line.startMs()) / (float) Math.max(1, sweep - line.startMs()), 0F, 1F);
        }
        List<SpotifyState.Word> words = line.words();
        int column = 0;
        for (int i = 0; i < words.size() && t >= words.get(i).startMs(); i++) {
            SpotifyState.Word word = words.get(i);
            long end = word.hasEnd() ? word.endMs() : i + 1 < words.size() ? words.get(i + 1).startMs() : sweep;
            if (t < end) return Math.min(length, column + word.text().length() * (t - word.startMs()) / (float) Math.max(1, end - word.startMs()));
            column += word.text().length();
        }
        return Math.min(length, column);
    }
}

package dev.bellevo.features.spotify;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared word grid for line renderers: whitespace-delimited word spans over source columns and
 * position-derived monotonic appear times.
 */
final class WordSpans {
    private WordSpans() {}

    /**
     * Word spans over source columns: the start and end column of each whitespace-delimited word,
     * as consecutive pairs in ascending order. Whitespace-only lines yield no spans.
     */
    static int[] spans(String text) {
        List<Integer> bounds = new ArrayList<>();
        int len = text.length();
        int i = 0;
        while (i < len) {
            while (i < len && Character.isWhitespace(text.charAt(i))) i++;
            if (i >= len) break;
            int start = i;
            while (i < len && !Character.isWhitespace(text.charAt(i))) i++;
            bounds.add(start);
            bounds.add(i);
        }
        int[] out = new int[bounds.size()];
        for (int k = 0; k < out.length; k++) out[k] = bounds.get(k);
        return out;
    }

    /**
     * Per-column appear times as monotonic inversions of the sweep position: the earliest time,
     * to within 4 ms, at which the sweep reaches each column.
     */
    static long[] appearAt(SpotifyState.Line line, long sweep, int[] spans) {
        long[] times = new long[spans.length];
        long t0 = line.startMs();
        long t1 = Math.max(t0 + 1, sweep);
        for (int i = 0; i < spans.length; i++) {
            int a = spans[i];
            if (a <= 0) {
                times[i] = line.startMs();
                continue;
            }
            long lo = t0, hi = t1;
            while (hi - lo > 4) {
                long mid = (lo + hi) >>> 1;
                if (TimeResolver.position(line, t1, mid) >= a) hi = mid;
                else lo = mid;
            }
            times[i] = hi;
            t0 = hi;
        }
        return times;
    }
}

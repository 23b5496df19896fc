package dev.bellevo.features.spotify;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import dev.bellevo.features.spotify.SpotifyState.Line;
import dev.bellevo.features.spotify.SpotifyState.Word;
import org.jspecify.annotations.Nullable;

/**
 * Retimes the lines of one lyrics state using the per-word onsets of a second, word-timed state.
 *
 * <p>The clock offset between the two is the median start difference of lines whose normalized
 * text occurs exactly once in each state; at least three such lines are required. Every copied
 * word is shifted by its own line's start difference and clamped to the local line window.
 */
final class LyricsWordSync {
    @SuppressWarnings("unused")
    private static final long seed;

    private static final int mask;
    private static final String wordSeparator;
    private static final long[] keyTable;
    private static final Long[] cache;

    private LyricsWordSync() {}
    static {
        long key = 36997570956194L;
        // The split pattern is stored with a per-column XOR.
        char[] separator = "".toCharArray();
        for (int i = 0; i < separator.length; i++) {
            int shift;
            switch (i % 7) {
                case 0:
                case 1:
                    shift = 107;
                    break;
                case 2:
                    shift = 120;
                    break;
                case 3:
                    shift = 66;
                    break;
                case 5:
                    shift = 89;
                    break;
                default:
                    shift = 109;
                    break;
            }
            separator[i] = (char) (separator[i] ^ shift);
        }
        wordSeparator = new String(separator).intern();
        mask = (int) (0xfe7e19e12b130ba1L ^ key);
        // Key table: eight big-endian bytes per entry, each XORed with the class key.
        keyTable = new long[6];
        int ci = 0;
        try {
            for (String scrambled : new String[] {"", ""}) {
                int splitLen = scrambled.length();
                for (int i = 0; i < splitLen; i += 8) {
                    byte[] b = scrambled.substring(i, i + 8).getBytes("");
                    keyTable[ci++] = (((b[0]&0xFFL)<<56) | ((b[1]&0xFFL)<<48) | ((b[2]&0xFFL)<<40) | ((b[3]&0xFFL)<<32) | ((b[4]&0xFFL)<<24) | ((b[5]&0xFFL)<<16) | ((b[6]&0xFFL)<<8) | (b[7]&0xFFL)) ^ key;
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new ExceptionInInitializerError(e);
        }
        cache = new Long[6];
        seed = lookupKey(7607, key ^ 0x709e265987886ab7L);
    }

    /**
     * Copies word timing from the matching word-timed lines onto the base lines; returns null when
     * the timed state has no word-timed lines or fewer than three lines can be matched uniquely.
     */
    static @Nullable SpotifyState wordsOnto(SpotifyState base, SpotifyState timed) {
        List<Line> lines = base.lines();
        List<Line> timedLines = new ArrayList<>();
        for (Line line : timed.lines()) if (line.wordTimed()) timedLines.add(line);
        if (timedLines.isEmpty()) return null;
        List<Long> offsets = new ArrayList<>();
        for (Line l : lines) {
            if (l.isBreak()) continue;
            String key = LyricsFetcher.normalize(l.text());
            SpotifyState.Line match = null;
            int hits = 0;
            for (SpotifyState.Line t : timedLines) {
                if (LyricsFetcher.normalize(t.text()).equals(key)) {
                    match = t;
                    hits++;
                }
            }
            if (hits == 1 && countTextMatches(lines, key) == 1) {
                offsets.add(l.startMs() - match.startMs());
            }
        }
        if (offsets.size() < 3) return null;
        offsets.sort(null);
        long offset = offsets.get(offsets.size() / 2);
        List<Line> config = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            Line match = null;
            if (!line.isBreak() && !line.wordTimed()) {
                match = findNearestWord(timedLines, line, offset);
            }
            long lineEnd = base.nextStart(i, Long.MAX_VALUE);
            Line adjusted = match == null ? null : retimeLine(line, match, lineEnd);
            config.add(adjusted != null ? adjusted : line);
        }
        return new SpotifyState(SpotifyState.StateKind.SYNCED, config, base.plain());
    }

    /**
     * Number of non-break lines whose normalized text equals the key.
     */
    private static int countTextMatches(List<Line> lines, String key) {
        int hits = 0;
        for (Line line : lines) if (!line.isBreak() && LyricsFetcher.normalize(line.text()).equals(key)) hits++;
        return hits;
    }

    /**
     * Nearest-onset twin on the mapped clock whose text matches; null when none does.
     */
    private static SpotifyState.@Nullable Line findNearestWord(List<SpotifyState.Line> timed, Line line, long offset) {
        String key = LyricsFetcher.normalize(line.text());
        SpotifyState.Line best = null;
        long bestDelta = lookupKey(11259, 0x0DDB399678845758L);
        for (SpotifyState.Line t : timed) {
            long delta = Math.abs(t.startMs() + offset - line.startMs());
            if (delta > bestDelta) {
                continue;
            }
            if (LyricsFetcher.normalize(t.text()).equals(key)) {
                best = t;
                bestDelta = delta;
            }
        }
        return best;
    }

    /**
     * The target line's own text carrying the twin's word onsets, distributed onto its words;
     * null when the line has no words, the word counts differ or the twin's words can't be placed.
     */
    private static SpotifyState.@Nullable Line retimeLine(Line target, Line match, long lineEnd) {
        String[] tokens = splitWords(target.text());
        long[][] bounds = wordBounds(match);
        if (bounds == null || bounds.length != tokens.length || tokens.length == 0) return null;
        long delta = target.startMs() - match.startMs();
        long floor = lineEnd != lookupKey(5879, 0x46F917AA086FEA56L) ? lineEnd - 1 : lookupKey(8372, 0x62FFB4D4B9055C14L);
        long defaultEnd = lookupKey(11121, 0x461AA7E10B8557D5L);
        List<Word> config = new ArrayList<>(tokens.length);
        long prev = target.startMs();
        for (int i = 0; i < tokens.length; i++) {
            long s = Math.max(prev, Math.min(floor, bounds[i][0] + delta));
            long rawEnd = bounds[i][1];
            long e = rawEnd > 0L ? Math.min(floor, bounds[i][1] + delta) : lookupKey(5187, 0x38A939E0E36868E6L);
            config.add(new Word(s, i + 1 < tokens.length ? tokens[i] + ' ' : tokens[i], e > s ? e : defaultEnd));
            prev = s;
        }
        long cleanEnd = match.hasEnd() ? Math.min(floor, match.endMs() + delta) : defaultEnd;
        return new Line(target.startMs(), target.text(), List.copyOf(config), cleanEnd > target.startMs() ? cleanEnd : defaultEnd);
    }

    private static String[] splitWords(String line) {
        String text = line.strip();
        if (text.isEmpty()) {
            return new String[0];
        }
        return text.split(wordSeparator);
    }

    /**
     * Per word of the line's own text, the onset of the last timed word starting at or before it
     * and the end of the last timed word starting before the word ends; null on any inconsistency.
     */
    private static long @Nullable [][] wordBounds(Line match) {
        String line = match.text();
        String[] tokens = splitWords(line);
        long[][] bounds = new long[tokens.length][2];
        List<Word> tw = match.words();

        int cursor = 0;
        int[] starts = new int[tw.size()];
        for (int i = 0; i < tw.size(); i++) {
            String twin = tw.get(i).text().strip();
            int at = line.indexOf(twin, cursor);
            if (twin.isEmpty()) return null;
            if (at < 0) return null;
            starts[i] = at;
            cursor = at + twin.length();
        }
        cursor = 0;
        for (int i = 0; i < tokens.length; i++) {
            int at = line.indexOf(tokens[i], cursor);
            if (at < 0) return null;
            cursor = at + tokens[i].length();
            int first = -1, last = -1;
            for (int j = 0; j < starts.length; j++) {
                if (starts[j] <= at) first = j;
                if (starts[j] < cursor) last = j;
            }
            if (first < 0) return null;
            bounds[i][0] = tw.get(first).startMs();
            if (!(last < 0)) {
                bounds[i][1] = !tw.get(last).hasEnd() ? lookupKey(11121, 0x461AA7E10B8557D5L) : tw.get(last).endMs();
            } else {
                bounds[i][1] = lookupKey(11121, 0x461AA7E10B8557D5L);
            }
        }
        return bounds;
    }

    /**
     * Dynamic key with cached lazy resolution.
     */
    private static long lookupKey(int key, long mask) {
        int idx = (key ^ (int) mask ^ 0x7CA0) & 0x7FFF;
        if (cache[idx] == null) cache[idx] = keyTable[idx] ^ mask;
        return cache[idx];
    }
}

/*
 * Reads LRC lyrics as LyricsFetcher.toLrc writes them. A line starts with one or more [mm:ss.xx]
 * stamps (the same text sung at each time). In its text a <mm:ss.xx> stamp followed by text starts
 * a timed word; one followed directly by another stamp or the line's end ends the word before it,
 * or the line when it has no words. Tag lines such as [ar:...] and lines without a stamp are
 * skipped, and text without a single timed line reads as EMPTY.
 */
package dev.bellevo.features.spotify;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LrcParser {
    private static final Pattern LINE = Pattern.compile("((?:\\[\\d+:\\d+(?:\\.\\d+)?])+)(.*)");
    private static final Pattern STAMP = Pattern.compile("[\\[<](\\d+):(\\d+)(?:\\.(\\d+))?[]>]");

    private LrcParser() {
    }

    static SpotifyState parse(String text) {
        List<SpotifyState.Line> lines = new ArrayList<>();
        for (String raw : text.split("\r?\n")) {
            Matcher line = LINE.matcher(raw.strip());
            if (!line.matches()) continue;
            String body = line.group(2);
            List<SpotifyState.Word> words = new ArrayList<>();
            StringBuilder plain = new StringBuilder();
            long end = -1;
            Matcher stamp = STAMP.matcher(body);
            int at = 0;
            long start = -1;
            boolean more;
            do {
                more = stamp.find();
                String piece = body.substring(at, more ? stamp.start() : body.length());
                plain.append(piece);
                if (!piece.isEmpty() && start >= 0) {
                    words.add(new SpotifyState.Word(start, piece, -1));
                } else if (start >= 0 && !words.isEmpty() && !words.getLast().hasEnd()) {
                    SpotifyState.Word last = words.removeLast();
                    words.add(new SpotifyState.Word(last.startMs(), last.text(), start));
                    if (!more) end = start;
                } else if (start >= 0) {
                    end = start;
                }
                if (more) {
                    start = millis(stamp);
                    at = stamp.end();
                }
            } while (more);
            Matcher starts = STAMP.matcher(line.group(1));
            while (starts.find()) lines.add(new SpotifyState.Line(millis(starts), plain.toString(), List.copyOf(words), end));
        }
        if (lines.isEmpty()) return SpotifyState.EMPTY;
        lines.sort(Comparator.comparingLong(SpotifyState.Line::startMs));
        return new SpotifyState(SpotifyState.StateKind.SYNCED, List.copyOf(lines), "");
    }

    private static long millis(Matcher stamp) {
        String fraction = stamp.group(3) == null ? "" : stamp.group(3);
        return Long.parseLong(stamp.group(1)) * 60_000 + Long.parseLong(stamp.group(2)) * 1000
                + Long.parseLong((fraction + "000").substring(0, 3));
    }
}

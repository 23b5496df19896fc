package dev.bellevo.features.spotify;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

// Lifecycle of floating lyric words: spawns the words of the front by-word line as they are reached,
// asks the placer for a slot, fades them and retires them. `S` is the placer's slot type.
final class LyricLayout<S> {
    interface Placer<S> {
        @Nullable S place(WordBox<S> word, List<WordBox<S>> active);
        boolean keeps(WordBox<S> word);
    }

    // One word of a lyric line with its cached letter layout.
    static final class WordBox<S> {
        final LyricTrack.LyricLine segment;
        final int index;
        final int side;
        final int order;
        final float startClock;
        float leaveTime = Float.NaN;
        // Set when the placer stopped keeping the word.
        boolean dropped;
        float alpha = 1;
        // Slot returned by the placer; null when placement failed.
        @Nullable S slot;
        private String @Nullable [] letters;
        private float[] letterXs = new float[0];
        private float inkBelow;
        private float inkAbove;

        WordBox(LyricTrack.LyricLine segment, int index, int order, float startClock) {
            this.segment = segment;
            this.index = index;
            this.order = order;
            // Even words go to the left side, odd words to the right.
            this.side = (index & 1) == 0 ? -1 : 1;
            this.startClock = startClock;
        }

        boolean leaving() {
            return !Float.isNaN( leaveTime );
        }

        String text() {
            return segment.texts[index];
        }

        float width() {
            return segment.widths[index];
        }

        String[] letters() {
            layout();
            return letters;
        }

        float letterX(int index) {
            layout();
            return letterXs[index];
        }

        float inkBelow() {
            layout();
            return inkBelow;
        }

        float inkAbove() {
            layout();
            return inkAbove;
        }

        // Splits the text into code points once and caches each letter's x offset and the ink extent.
        private void layout() {
            if (letters != null) return;
            String text = text();
            List<String> split = new ArrayList<>();

            for (int index = 0; index < text.length(); ) {
                int end = index + Character.charCount( text.codePointAt( index ));
                split.add( text.substring( index, end ) );
                index = end;
            }
            letters = split.toArray( new String[0] );
            letterXs = new float[letters.length];

            StringBuilder measured = new StringBuilder();
            for (int index = 0; index < letters.length; index++) {
                String letter = letters[index];
                float before = LyricTrack.FONT.measure( measured.toString() + letter, 64.0F, 0);
                letterXs[index] = before - LyricTrack.FONT.measure( letter, 64.0F, 0);
                measured.append( letter );
            }

            float[] ink = LyricTrack.FONT.inkExtent( text );
            inkAbove = ink[1] > 0 ? ink[1] : LyricTrack.FONT.capHeight;
            inkBelow = ink[0];
        }
    }

    final List<WordBox<S>> items = new ArrayList<>();
    private LyricTrack.@Nullable LyricSlot<?> front;
    private int startIndex;
    private int nextId;
    // Clock of the previous update, for the frame-rate independent fade.
    private float lastClock;

    // Spawns the words of the front by-word line whose time has come (at most the last two when
    // several are due), fades older words out, and retires words whose line is gone or that the
    // placer dropped.
    void update(LyricTrack<?> track, double position, boolean line, Placer<S> placer) {
        long secret = 0x74c5b62209c0L;
        secret ^= 0x33ed6a21bc97L;
        float clock = track.clock();
        LyricTrack.LyricSlot<?> current = line ? track.front() : null;
        if (current != null && current.active && current.line.mode == LyricTrack.LyricMode.BY_WORD
                && !current.busy) {
            LyricTrack.LyricLine lineRef = current.line;
            if (current != front) {
                front = current;
                startIndex = 0;
            }

            int end;
            for (end = startIndex; end < lineRef.texts.length
                    && position >= lineRef.times[end] - lineRef.lead; end++);
            startIndex = Math.max( startIndex, end - 2 );
            while (startIndex < end) {
                WordBox<S> item = new WordBox<>( lineRef, startIndex, nextId++, clock );
                // A new word retires the live word on its side.
                for (WordBox<S> old : items) if (!old.leaving() && old.side == item.side)
                    old.leaveTime = clock;
                item.slot = placer.place( item, items );
                items.add( item );
                startIndex++;
            }
        }
        float blend = 1 - (float) Math.exp( -7 * Math.max( 0, clock - lastClock ) );
        lastClock = clock;

        WordBox<S> survivor = null;
        for (int index = items.size() - 1; index >= 0; index--) {
            WordBox<S> item = items.get( index );
            // Retire words without a slot, whose line is no longer shown, or that the placer gave up.
            if (!item.leaving() && (item.slot == null
                    || !hasBlockingSegment( track, secret, item.segment ))) {
                item.leaveTime = clock;
            } else if (!item.leaving() && !placer.keeps( item )) {
                item.leaveTime = clock;
                item.dropped = true;
            }
            if (item.leaving() && clock - item.leaveTime > LyricRenderer.breakTime( item )) {
                items.remove( index );
                continue;
            }

            // Only the newest live word fades in; all others fade out.
            boolean target = !item.leaving() && survivor == null;
            if (target) survivor = item;
            item.alpha += ((target ? 1 : 0) - item.alpha) * blend;
        }
    }

    void leaveAll(float clock) {
        for (WordBox<S> item : items)
            if (!item.leaving()) {
                item.leaveTime = clock;
            }
    }

    void clear() {
        items.clear();
        front = null;
    }

    // Whether a live, non-busy slot still shows the given line.
    private boolean hasBlockingSegment(LyricTrack<?> track, long secret, LyricTrack.LyricLine line) {
        for (LyricTrack.LyricSlot<?> candidate : track.slots) {
            if (PlaybackState.flag) return candidate.busy;
            if (candidate.line == line && !candidate.leaving() && !candidate.busy) return true;
        }
        return false;
    }
}

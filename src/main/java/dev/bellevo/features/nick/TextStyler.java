/*
 * Rewrites text on its way to drawing, width measurement and plain-string export by running the
 * NameMatcher from NickHiderState.table() over its code points. Each entry point visits the input
 * into a pooled MatchBuilder through collector and calls run; when run reports a change, output is
 * rebuilt from outCodes, each output code point mapped back to its source entry through
 * outPositions for its style plus the ColorFlags paint, and otherwise the collected or original
 * text is used. Every acquire is paired with release in a finally block. Results are wrapped in
 * Untouched records so feeding them back in does not match them twice.
 */
package dev.bellevo.features.nick;

import dev.bellevo.loader.fabric.visual.NickContract.NickMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2583;
import net.minecraft.class_5223;
import net.minecraft.class_5224;
import net.minecraft.class_5225;
import net.minecraft.class_5251;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.jspecify.annotations.Nullable;

public final class TextStyler {
    public static int activeCount;

    private TextStyler() {
    }

    /**
     * Wrapping is lazy: matching happens on each accept, not here; marked sequences and the
     * class_5481.field_26385 constant pass through unchanged.
     */
    public static class_5481 sequence(class_5481 sequence) {
        return sequence instanceof NickMarker || sequence == class_5481.field_26385 || !NickHiderState.active() ? sequence : new StyledSequence(sequence);
    }

    public static class_5348 text(class_5348 text) {
        if (text instanceof NickMarker) {
            return text;
        }
        NameMatcher matcher = NickHiderState.table();
        if (matcher == null) {
            return text;
        }
        MatchBuilder builder = MatchBuilder.acquire();
        try {
            // Visited with class_2583.field_24360 as the base style; if run finds nothing to
            // change, the original object is returned.
            class_5223.method_27476(text, class_2583.field_24360, TextStyler.collector(builder));
            if (!builder.run(matcher)) {
                return text;
            }
            List<class_5348> parts = new ArrayList<>();
            var buffer = new StringBuilder();
            class_2583 previous = null;
            // Consecutive output code points whose painted styles are equal share one part, so
            // "Ann" in one style followed by "x" in another yields two parts.
            for (var index = 0; index < builder.outSize; ++index) {
                var style = TextStyler.styleAt(builder, index);
                if (previous != null && !style.equals(previous)) {
                    parts.add(class_5348.method_29431(buffer.toString(), previous));
                    buffer.setLength(0);
                }
                previous = style;
                buffer.appendCodePoint(builder.outCodes[index]);
            }
            if (previous != null) {
                parts.add(class_5348.method_29431(buffer.toString(), previous));
            }
            return new StyledText(class_5348.method_29432(parts));
        } finally {
            builder.release();
        }
    }

    /**
     * Unlike iterate, a null matcher still goes through the builder; measure then sums the
     * collected code points as they are.
     */
    public static float width(String text, class_5225.class_5231 widthProvider) {
        NameMatcher matcher = NickHiderState.table();
        MatchBuilder builder = MatchBuilder.acquire();
        try {
            class_5223.method_27479(text, class_2583.field_24360, TextStyler.collector(builder));
            return TextStyler.measure(builder, matcher, widthProvider);
        } finally {
            builder.release();
        }
    }

    public static float width(class_5348 text, class_5225.class_5231 widthProvider) {
        NameMatcher matcher = NickHiderState.table();
        MatchBuilder builder = MatchBuilder.acquire();
        try {
            class_5223.method_27476(text, class_2583.field_24360, TextStyler.collector(builder));
            return TextStyler.measure(builder, matcher, widthProvider);
        } finally {
            builder.release();
        }
    }

    /**
     * Measures what would be drawn: after a change, the output code points with their painted
     * styles; otherwise the collected code points with their own styles.
     */
    private static float measure(MatchBuilder builder, @Nullable NameMatcher matcher, class_5225.class_5231 widthProvider) {
        var width = 0.0f;
        if (matcher != null && builder.run(matcher)) {
            for (var index = 0; index < builder.outSize; ++index) {
                width += widthProvider.getWidth(builder.outCodes[index], TextStyler.styleAt(builder, index));
            }
            return width;
        }
        for (var index = 0; index < builder.size; ++index) {
            width += widthProvider.getWidth(builder.codes[index], (class_2583) builder.values[index]);
        }
        return width;
    }

    public static boolean iterate(String text, class_2583 style, class_5224 acceptor) {
        NameMatcher matcher = NickHiderState.table();
        if (matcher == null) {
            return class_5223.method_27479(text, style, acceptor);
        }
        MatchBuilder builder = MatchBuilder.acquire();
        try {
            class_5223.method_27479(text, style, TextStyler.collector(builder));
            // Returns the acceptor's last answer, so a false from it ends the replay early, as it
            // would end a direct visit.
            return builder.run(matcher) ? TextStyler.acceptMerged(builder, acceptor) : TextStyler.acceptAll(builder, acceptor);
        } finally {
            builder.release();
        }
    }

    public static String plain(String text) {
        NameMatcher matcher = NickHiderState.table();
        if (matcher == null || text.isEmpty()) {
            return text;
        }
        MatchBuilder builder = MatchBuilder.acquire();
        try {
            class_5223.method_27479(text, class_2583.field_24360, TextStyler.collector(builder));
            // Styles play no part here; only the matched code points come back as a string, or the
            // input itself when nothing changed.
            return builder.run(matcher) ? builder.output() : text;
        } finally {
            builder.release();
        }
    }

    static class_5224 collector(MatchBuilder builder) {
        // Always returns true so the whole input is collected before matching starts.
        return (index, style, code) -> {
            builder.add(index, code, style, style.method_10973());
            return true;
        };
    }

    private static class_2583 styleAt(MatchBuilder builder, int source) {
        // Output index to source entry index to that entry's style, with the paint laid over it.
        return TextStyler.paint((class_2583) builder.values[builder.outPositions[source]], builder.outPaints[source]);
    }

    /**
     * A null paint keeps base, and a negative rgb keeps base's color. Each style bit (1, 2, 4, 8,
     * 16, the bits parse gives to l, o, n, m, k) is set only when the paint sets or clears it, so
     * other bits keep whatever base had.
     */
    static class_2583 paint(class_2583 base, @Nullable ColorFlags paint) {
        if (paint == null) {
            return base;
        }
        var style = paint.rgb() >= 0 ? base.method_27703(class_5251.method_27717(paint.rgb())) : base;
        if (paint.has(1) || paint.clears(1)) {
            style = style.method_10982(paint.has(1));
        }
        if (paint.has(2) || paint.clears(2)) {
            style = style.method_10978(paint.has(2));
        }
        if (paint.has(4) || paint.clears(4)) {
            style = style.method_30938(paint.has(4));
        }
        if (paint.has(8) || paint.clears(8)) {
            style = style.method_36140(paint.has(8));
        }
        if (paint.has(16) || paint.clears(16)) {
            style = style.method_36141(paint.has(16));
        }
        return style;
    }

    /**
     * Replays the collected entries unchanged, with their original positions and styles.
     */
    private static boolean acceptAll(MatchBuilder builder, class_5224 acceptor) {
        for (var index = 0; index < builder.size; ++index) {
            if (!acceptor.accept(builder.positions[index], (class_2583) builder.values[index], builder.codes[index])) {
                return false;
            }
        }
        return true;
    }

    private static boolean acceptMerged(MatchBuilder builder, class_5224 acceptor) {
        var offset = 0;
        for (var index = 0; index < builder.outSize; ++index) {
            // Positions come from the source entry, so replacement code points report where their
            // source character sat; e.g. three outputs from source position 5 report 5, 6 and 7.
            var source = builder.outPositions[index];
            // output code points coming from the same source character get increasing positions
            offset = index > 0 && builder.outPositions[index - 1] == source ? offset + 1 : 0;
            if (!acceptor.accept(builder.positions[source] + offset, TextStyler.styleAt(builder, index), builder.outCodes[index])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands back the rewritten text without its StyledText marker, for callers that need the bare
     * class_5348.
     */
    static class_5348 exportText(class_5348 text) {
        var converted = TextStyler.text(text);
        return converted instanceof StyledText styled ? styled.inner() : converted;
    }

    /**
     * Marker shared by both wrappers below; text and sequence return any NickMarker input as is.
     */
    public interface Untouched extends NickMarker {
    }

    private record StyledSequence(class_5481 wrapped) implements class_5481, Untouched {

        @Override
        public boolean accept(class_5224 acceptor) {
            // The matcher is read on each accept, so a table change after wrapping takes effect;
            // with none, the wrapped sequence is visited directly.
            NameMatcher matcher = NickHiderState.table();
            if (matcher == null) {
                return this.wrapped.accept(acceptor);
            }
            MatchBuilder builder = MatchBuilder.acquire();
            try {
                this.wrapped.accept(TextStyler.collector(builder));
                return builder.run(matcher) ? TextStyler.acceptMerged(builder, acceptor) : TextStyler.acceptAll(builder, acceptor);
            } finally {
                builder.release();
            }
        }

        public class_5481 inner() {
            return this.wrapped;
        }
    }

    /**
     * Only adds the Untouched marker: both visit methods delegate straight to content.
     */
    private record StyledText(class_5348 content) implements class_5348, Untouched {

        @Override
        public <T> Optional<T> method_27657(class_5348.class_5245<T> visitor) {
            return this.content.method_27657(visitor);
        }

        @Override
        public <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
            return this.content.method_27658(visitor, style);
        }

        public class_5348 inner() {
            return this.content;
        }
    }
}

/*
 * The nick mask of an edit box: its value and grey suggestion run through the name table as one
 * string, so a name typed partly and suggested partly is still hidden. segment gives the replaced
 * glyphs that stand for a piece of that string, in the styles the box gave the piece.
 */
package dev.bellevo.features.nick;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2583;
import net.minecraft.class_5223;
import net.minecraft.class_5481;

import org.jspecify.annotations.Nullable;

final class SuggestionSegmenter {
    private final int[] codes;
    /** The string index each output code point stands for. */
    private final int[] sources;
    private final @Nullable ColorFlags[] paints;

    private SuggestionSegmenter(int[] codes, int[] sources, @Nullable ColorFlags[] paints) {
        this.codes = codes;
        this.sources = sources;
        this.paints = paints;
    }

    /** Null when nothing in the value and suggestion is replaced. */
    static @Nullable SuggestionSegmenter of(String value, @Nullable String suggestion) {
        NameMatcher matcher = NickHiderState.table();
        if (matcher == null) return null;
        MatchBuilder builder = MatchBuilder.acquire();
        try {
            class_5223.method_27479(suggestion == null ? value : value + suggestion, class_2583.field_24360, TextStyler.collector(builder));
            if (!builder.run(matcher)) return null;
            int[] sources = new int[builder.outSize];
            for (int i = 0; i < sources.length; i++) sources[i] = builder.positions[builder.outPositions[i]];
            return new SuggestionSegmenter(Arrays.copyOf(builder.outCodes, builder.outSize), sources,
                    Arrays.copyOf(builder.outPaints, builder.outSize));
        } finally {
            builder.release();
        }
    }

    /** The replaced glyphs of the piece that starts at offset in the whole string. */
    class_5481 segment(class_5481 piece, int offset) {
        Map<Integer, class_2583> styles = new HashMap<>();
        piece.accept((index, style, code) -> {
            styles.put(offset + index, style);
            return true;
        });
        return sink -> {
            for (int i = 0; i < codes.length; i++) {
                class_2583 style = styles.get(sources[i]);
                if (style != null && !sink.accept(sources[i] - offset, TextStyler.paint(style, paints[i]), codes[i])) return false;
            }
            return true;
        };
    }
}

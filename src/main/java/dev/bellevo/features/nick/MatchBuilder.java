/*
 * Reusable scratch buffer for rewriting a sequence of code points: callers take one with acquire,
 * fill it through add, call run with a NameMatcher, read output when run returned true, and hand
 * it back with release. run passes the codes, their folded forms and optional paints to the
 * matcher. emitMatches then copies the input into the out arrays, replacing each aliased match
 * with alias text restyled to follow the matched source. Input arrays stay parallel over 0..size-1
 * and out arrays over 0..outSize-1, with outPositions recording the source index of each emitted
 * code.
 */
package dev.bellevo.features.nick;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.jspecify.annotations.Nullable;

final class MatchBuilder {

    private static final int VALUE_SECOND;
    private static final int VALUE_THIRD;
    private static final int CASE_KEEP = 0;
    private static final int CASE_UPPER = 1;
    private static final int VALUE_FIRST;

    /**
     * Shared across threads; release pushes a builder only while fewer than eight are pooled.
     */
    private static final ConcurrentLinkedDeque<MatchBuilder> pool;

    /**
     * codes, positions, values, extras and folds are parallel arrays that add grows together.
     */
    int[] codes = new int[64], positions = new int[64];
    Object[] values = new Object[64];
    private Object[] extras = new Object[64];
    private int[] folds = new int[64];
    /**
     * True once any add had a non-null paint; while it is false, run passes null instead of
     * extras.
     */
    private boolean hasExtras;
    int size;
    private final NameMatcher.Matches matches = new NameMatcher.Matches();

    int[] outCodes = new int[64], outPositions = new int[64];
    ColorFlags[] outPaints = new ColorFlags[64];
    int outSize;

    // Values are stored as big-endian 8-byte chunks, xored with a key.
    static {
        try {
            long key = 10577949980598L;
            long[] decoded = new long[3];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            int offset = 0;
            // Decodes one 8-byte chunk per pass until the offset reaches the string length, then
            // the three values are assigned by index.
            while (true) {
                int from = offset;
                offset += 8;
                byte[] bytes = data.substring(from, offset).getBytes("");
                decoded[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (offset >= length) {
                    break;
                }
            }
            VALUE_FIRST = (int) decoded[0];
            VALUE_SECOND = (int) decoded[1];
            VALUE_THIRD = (int) decoded[2];
            pool = new ConcurrentLinkedDeque<>();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static MatchBuilder acquire() {
        var b = pool.poll();
        return b != null ? b : new MatchBuilder();
    }

    /**
     * Nulls only the filled slots so a pooled builder holds no references, then resets the counts;
     * a builder whose arrays grew past 4096 is left out of the pool rather than kept large.
     */
    void release() {
        Arrays.fill(values, 0, size, null);
        Arrays.fill(extras, 0, size, null);
        Arrays.fill(outPaints, 0, outSize, null);
        matches.clear();
        size = 0;
        outSize = 0;
        hasExtras = false;
        if (codes.length > 4096 || outCodes.length > 4096) return;
        if (pool.size() < 8) pool.push(this);
    }

    void add(int pos, int code, @Nullable Object value, @Nullable Object paint) {
        // Doubling from the initial 64 keeps capacity positive; each code's fold is computed here
        // once so matching need not recompute it.
        if (size == codes.length) {
            int cap = size * 2;
            codes = Arrays.copyOf(codes, cap);
            positions = Arrays.copyOf(positions, cap);
            values = Arrays.copyOf(values, cap);
            extras = Arrays.copyOf(extras, cap);
            folds = Arrays.copyOf(folds, cap);
        }
        codes[size] = code;
        positions[size] = pos;
        values[size] = value;
        extras[size] = paint;
        folds[size] = Codepoints.fold(code);
        hasExtras |= paint != null;
        size++;
    }

    boolean run(NameMatcher matcher) {
        // Too short to hold any term, so no match is tried and the out arrays are left as they
        // were.
        if (size < matcher.minLength()) return false;
        matcher.find(codes, folds, hasExtras ? extras : null, size, matches);
        boolean any = false;
        // Only aliased terms change the text; when no match has an alias nothing is emitted, and
        // false tells the caller to keep the input.
        for (int i = 0; i < matches.size; i++) any |= matches.terms[i].alias() != null;
        if (any) emitMatches();
        return any;
    }

    // Copies the input to the output, replacing every aliased match with its alias.
    private void emitMatches() {
        outSize = 0;
        int si = 0;
        int i = 0;
        while (i < size) {
            // Matches are consumed in order and recognized only when a start equals the current
            // index, so starts must ascend and must not fall inside an earlier match.
            if (si < matches.size && matches.starts[si] == i) {
                int e = matches.ends[si];
                NameMatcher.Term t = matches.terms[si++];
                if (t.alias() == null) {
                    // A match without an alias is copied unchanged with its own source positions.
                    for (int k = i; k < e; k++) emit(codes[k], k, null);
                } else {
                    emitAlias(t, t.alias(), i, e);
                }
                i = e;
            } else {
                emit(codes[i], i, null);
                i++;
            }
        }
    }

    private void emitAlias(NameMatcher.Term term, StyledString alias, int start, int end) {
        int aliasMode = detectCaseMode(start, end);
        // When the source is mostly variant 1, the alias letters keep their case and are only
        // restyled.
        int termMode = aliasMode == 1 ? 0 : detectCaseStyle(term, start, end);
        int alphabetical = alias.length();
        int source = end - start;
        // For example, an alias of 3 codes over a 6-code match at 10 maps to positions 10, 12 and
        // 14, while 5 codes over 2 give offsets 0, 0, 0, 1, 1. The long product avoids int
        // overflow, and an empty alias removes the match from the output.
        for (int j = 0; j < alphabetical; j++) {
            int transform = alias.codePoints[j];
            if (termMode == 1) transform = Character.toUpperCase(transform);
            else if (termMode == 2) transform = Character.toLowerCase(transform);
            // Alias characters are spread evenly over the matched source positions.
            emit(Codepoints.restyle(transform, aliasMode), start + (int) ((long) j * source / alphabetical), alias.paint(j));
        }
    }

    // Returns 1 or 2 when more than half of the non-ignorable codes have that variant, else 0.
    private int detectCaseMode(int start, int end) {
        int firstVariant = 0, secondVariant = 0, counted = 0;
        for (int index = start; index < end; index++) {
            int code = codes[index];
            if (Codepoints.ignorable(code)) continue;
            counted++;
            switch (Codepoints.variant(code)) {
                case 1 -> firstVariant++;
                case 2 -> secondVariant++;
                default -> {
                }
            }
        }
        // Strict majority: with 5 counted codes, 3 of variant 1 gives 6 > 5 and returns 1. Variant
        // 1 is tested first, and with nothing counted both tests fail and 0 is returned.
        if (firstVariant * 2 > counted) return 1;
        return secondVariant * 2 > counted ? 2 : 0;
    }

    // Returns 1 to upper-case the alias, 2 to lower-case it, 0 to keep it.
    private int detectCaseStyle(NameMatcher.Term t, int start, int end) {
        boolean sawUpper = false, sawLower = false;
        for (int index = start; index < end; index++) {
            int plain = Codepoints.plain(codes[index]);
            sawUpper |= Character.isUpperCase(plain);
            sawLower |= Character.isLowerCase(plain);
        }
        // Only a source entirely in one case forces the alias into that case, and only when the
        // term itself has letters of the other case; mixed case or no letters keeps the alias as
        // written.
        if (sawUpper && !sawLower && t.hasLower()) return 1;
        if (sawLower && !sawUpper && t.hasUpper()) return 2;
        return 0;
    }

    private void emit(int code, int pos, @Nullable ColorFlags paint) {
        // Grows the three out arrays together by doubling.
        if (outSize == outCodes.length) {
            int cap = outSize * 2;
            outCodes = Arrays.copyOf(outCodes, cap);
            outPositions = Arrays.copyOf(outPositions, cap);
            outPaints = Arrays.copyOf(outPaints, cap);
        }
        outCodes[outSize] = code;
        outPositions[outSize] = pos;
        outPaints[outSize] = paint;
        outSize++;
    }

    String output() {
        // Builds from code points, so only the first outSize entries count and stale entries
        // beyond them are ignored.
        return new String(outCodes, 0, outSize);
    }

    String input() {
        return new String(codes, 0, size);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast rethrows any Throwable without declaring it; the RuntimeException
        // return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}

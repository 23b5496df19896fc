/*
 * Immutable record pairing an RGB colour with two five-bit masks: onMask holds bits that are set,
 * offMask holds bits that are to be cleared. color starts a value with nothing set and all five
 * low bits marked for clearing. Each with call moves the given bits from the clear side to the set
 * side and returns a new record. The five flag constants are filled once in the static
 * initializer.
 */
package dev.bellevo.features.nick;

record ColorFlags(int rgb, int onMask, int offMask) {

    static final int BASE = 1;
    static final int FLAG_FIRST;
    static final int FLAG_SECOND;
    static final int FLAG_THIRD;
    static final int FLAG_FOURTH;
    static final int FLAG_FIFTH;

    // Values are stored as big-endian 8-byte chunks, xored with a key.
    static {
        try {
            long key = 93533007842720L;
            long[] values = new long[5];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            int offset = 0;
            boolean lastPart = false;
            // Reads one 8-byte chunk per pass; when the current string is used up, the loop
            // switches once to a second string, and lastPart makes the second exhaustion end the
            // loop.
            while (true) {
                int from = offset;
                offset += 8;
                byte[] bytes = data.substring(from, offset).getBytes("");
                values[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (offset >= length) {
                    if (lastPart) {
                        break;
                    }
                    data = "";
                    length = "".length();
                    offset = 0;
                    lastPart = true;
                }
            }
            FLAG_FOURTH = (int) values[3];
            FLAG_THIRD = (int) values[2];
            FLAG_FIFTH = (int) values[4];
            FLAG_FIRST = (int) values[0];
            FLAG_SECOND = (int) values[1];
        } catch (Throwable thrown) {
            // sneakyThrow lets the checked exception escape the initializer unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    static ColorFlags color(int rgb) {
        return new ColorFlags(rgb, 0, 0b11111);
    }

    ColorFlags with(int bit) {
        // For example, with(0b00100) on color(x) gives onMask 0b00100 and offMask 0b11011.
        return new ColorFlags(rgb, onMask | bit, offMask & ~bit);
    }

    boolean has(int bit) {
        return (onMask & bit) != 0;
    }

    boolean clears(int bit) {
        return (offMask & bit) != 0;
    }

    public int on() {
        return onMask;
    }

    public int off() {
        return offMask;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

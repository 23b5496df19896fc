package dev.bellevo.features.spotify;

// XOR-encoded constants, decoded once at class load.
final class StringConstants {
    static final SpotifyState STATE;
    static final String PART1;
    static final String PART2;
    static final String PART3;
    static final long KEY;

    static {
        long seed = 114193229487431L;
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char segmentLength = '\u017b';
        int index = -1;
        boolean secondChunk = false;
        // Each chunk holds segments; every segment after the first is preceded by its length.
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 127;
                        break;
                    case 2:
                        mask = 18;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 54;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[count++] = new String(chars).intern();
            index += segmentLength;
            if (index < length) {
                segmentLength = encoded.charAt(index);
                continue;
            }
            if (secondChunk) break;
            secondChunk = true;
            encoded = "";
            length = encoded.length();
            segmentLength = '\u000b';
            index = -1;
        }
        PART2 = decoded[1];
        PART3 = decoded[3];
        PART1 = decoded[2];
        KEY = 0x67dbaee1aef7L ^ seed;
        STATE = LrcParser.parse(decoded[0]);
    }

    private StringConstants() {
    }
}

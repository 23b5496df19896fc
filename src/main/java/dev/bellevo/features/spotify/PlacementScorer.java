package dev.bellevo.features.spotify;

// Scores candidate boxes for lyric placement against the playable area, the central band, reserved
// obstacles, words already written on the current line and the last placed word.
final class PlacementScorer {
    // Playable area in normalized device coordinates
    static final float LEFT = -0.90F;
    static final float RIGHT = 0.90F;
    static final float TOP = -0.94F;
    static final float BOTTOM = 0.82F;

    // Half width of the central band that candidates are penalised for covering.
    static final float SAFE_HALF_WIDTH = 0.72F;
    static final float MIN_CENTER_Y = 0.26F;
    static final float MAX_CENTER_Y = 0.45F;

    // Decoded at class load.
    static final int SIZE_A, SIZE_B;

    // Reserved obstacles, five floats each: the box and its weight.
    private final float[] obstacles = new float[5 * 48];
    private int obstacleSize;

    // Words already written on the current line, five floats each: the box and its weight.
    private final float[] writtenBoxes = new float[ 5 * 8];
    private int writtenSize;

    // Centre of the last placed word; NaN when there is none.
    private float lastXPos = Float.NaN;
    private float lastYPos = Float.NaN;

    static {
        long[] values = new long[2];
        try {
            long key = 38307165106088L;
            int count = 0;
            String encoded = "";
            int length = encoded.length();
            int end = 0;
            // Each value is eight big-endian bytes XORed with the key.
            while (true) {
                int start = end;
                end += 8;
                byte[] bytes = encoded.substring(start, end).getBytes("");
                values[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (end >= length) {
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
        SIZE_B = (int) values[1];
        SIZE_A = (int) values[0];
    }

    void clear() {
        obstacleSize = 0;
        writtenSize = 0;
    }

    // Reserve a weighted box that candidates should avoid; ignored when full or degenerate.
    void obstacle(float x0, float y0, float x1, float y1, float weight) {
        if (obstacleSize >= 48 || x1 <= x0 || y1 <= y0 || weight <= 0) return;
        int write = 5 * obstacleSize++;
        obstacles[write] = x0;
        obstacles[write + 1] = y0;
        obstacles[write + 2] = x1;
        obstacles[write + 3] = y1;
        obstacles[write + 4] = weight;
    }

    // Remember a word written on the current line; at most eight are kept.
    void written(Rect rect, float weight) {
        if (writtenSize == 8 || !rect.valid() || weight <= 0) return;

        int write = 5 * writtenSize++;
        writtenBoxes[write] = rect.minX;
        writtenBoxes[write + 1] = rect.minY;
        writtenBoxes[write + 2] = rect.maxX;
        writtenBoxes[write + 3] = rect.maxY;
        writtenBoxes[write + 4] = weight;
    }

    // Remember the centre of the last placed word.
    void last(float x, float y) {
        lastXPos = x;
        lastYPos = y;
    }

    void forgetLast() {
        lastXPos = Float.NaN;
        lastYPos = Float.NaN;
    }

    boolean hasLast() {
        return !Float.isNaN( lastXPos );
    }

    float lastX() {

        return lastXPos;
    }

    int obstacleCount() {
        return obstacleSize;
    }

    // Score of a candidate box; penalties are subtracted, so higher is better. `bias` is added last.
    float score(Rect rect, float size, float sizeTarget, float recency, float ankerBox, float size_, float bias) {
        long secret = 0x77c7d04d7094L;
        secret ^= 0x3b138a9ab0a5L;
        float area = Math.max(1e-4F, rect.area());
        float cost = 1 - 3 * (1 - inside( rect ))
                - 1.5F * (1 - rect.overlap(-SAFE_HALF_WIDTH, -1 , SAFE_HALF_WIDTH, 1 ) / area);
        cost -= covered(rect);

        // Distance from the last word, with a small extra for crossing the centre.
        if (hasLast()) {
            float centerX = rect.centerX();
            float centerY = rect.centerY();
            cost += 0.5F * Math.min(1, (float) Math.hypot(centerX - lastXPos, (centerY - lastYPos ) * 0.8F) / 0.55F);
            boolean crossesCenter = ( lastXPos < -0.12F && centerX > 0.05F )
                    || ( lastXPos > 0.12F && centerX < -0.05F );
            if (crossesCenter) cost += 0.08F;
        }

        cost = cost - 2.2F * (1 - clamp(ankerBox, secret))
                - 1 * (1 - clamp(size_, secret))
                - (size < sizeTarget ? 0.25F : 0.14F) * Math.abs(size - sizeTarget);
        cost -= 5 * Math.max(0, MIN_CENTER_Y - recency);
        cost -= 0.3F * Math.abs(rect.centerX());

        // Penalise boxes wider than 1.6.
        float span = rect.maxX - rect.minX;
        if (span > 1.6F) cost -= 2 * (span - 1.6F);
        cost += bias;
        return cost;
    }

    // Weighted overlap with obstacles and written words, relative to the box area; written words
    // count four times as much.
    float covered(Rect rect) {
        float area = Math.max(1e-4F, rect.area());
        float bias = 0;
        for (int index = 0; index < obstacleSize; index++) {
            int read = 5 * index;
            bias += obstacles[read + 4] * rect.overlap(obstacles[read]
                    , obstacles[read + 1], obstacles[read  + 2], obstacles[read + 3]) / area;
        }
        for (int index = 0; index < writtenSize; index++) {
            int read = 5 * index;
            bias += 4 * writtenBoxes[read + 4] * rect.overlap(writtenBoxes[read]
                    , writtenBoxes[read + 1], writtenBoxes[read + 2], writtenBoxes[read + 3]) / area;
        }
        return bias;
    }

    // Fraction of the box inside the playable area.
    static float inside(Rect rect) {
        float area = rect.area();
        if (area <= 0) return 0;

        return rect.overlap(LEFT, TOP, RIGHT, BOTTOM) / area;
    }

    // Fraction of the box that is on screen.
    static float shown(Rect rect) {
        float area = rect.area();
        if (area <= 0) return 0;
        return rect.overlap(-1 , -1 , 1 , 1 ) / area;
    }

    // Stable value in [0,1) derived from a seed.
    static float hash(long value) {
        value = value * 0x9E3779B97F4A7C15L;
        value = value + 7146057691288625177L;
        value = (value ^ value >>> 0x1E) * 0xbf58476d1ce4e5c5L;
        value = (value ^ value >>> 0x1B) * -7723592293110705685L;
        value = (value ^ value >>> 0x1F);
        return ( value >>> 40 ) / (float)( 1L << 24 );
    }

    // Clamps to [0,1] unless the flag is set, in which case the value is returned unchanged.
    private static float clamp(float value, long seedValue) {
        if (!PlaybackState.flag) {
            if (value < 0) return 0;
            return Math.min(1, value);
        }
        return value;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Axis-aligned box in normalized device coordinates.
    static final class Rect {
        float minX;
        float minY;
        float maxX;
        float maxY;

        Rect set(float x0, float y0, float x1, float y1) {
            minX = x0;
            minY = y0;
            maxX = x1;
            maxY = y1;
            return this;
        }

        Rect set(Rect other) {
            return set( other.minX, other.minY, other.maxX, other.maxY );
        }

        Rect empty() {
            return set( Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE );
        }

        Rect add(float x, float y) {
            minX = Math.min( minX, x );
            minY = Math.min( minY, y );
            maxX = Math.max( maxX, x );
            maxY = Math.max( maxY, y );
            return this;
        }

        boolean valid() {
            return maxX > minX && maxY > minY;
        }

        float area() {
            return Math.max( 0, maxX - minX ) * Math.max( 0, maxY - minY );
        }

        float centerX() {
            return ( minX + maxX ) / 2;
        }

        float centerY() {
            return ( minY + maxY ) / 2;
        }

        float overlap(float x0, float y0, float x1, float y1) {
            float x = Math.min( maxX, x1 ) - Math.max( minX, x0 );
            float y = Math.min( maxY, y1 ) - Math.max( minY, y0 );
            return x > 0 && y > 0 ? x * y : 0;
        }

        boolean onScreen() {
            return maxX > -1 && minX < 1 && maxY > -1 && minY < 1;
        }
    }
}

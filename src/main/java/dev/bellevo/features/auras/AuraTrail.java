/*
 * Keeps a ring buffer of timestamped positions and returns the point a given lag behind the newest
 * sample, interpolated between the two samples around it and made relative to the origin set by
 * from. follow appends samples, overwriting the newest when samples come too close in time, and
 * empties the trail after a large jump. It also smooths height and width exponentially. come ramps
 * progress up or down, and forget empties the buffer.
 */
package dev.bellevo.features.auras;

final class AuraTrail implements AuraRenderer.AuraTarget {

    private static final int CAPACITY = 512;
    private static final double MIN_SPACING = 0.004;
    private static final double MAX_SPAN_FACTOR = 4.0;

    static final float RISE_RATE = 1.1f;
    static final float FALL_RATE = 0.7f;

    private final double[] times = new double[CAPACITY];
    private final double[] xs = new double[CAPACITY];
    private final double[] ys = new double[CAPACITY];
    private final double[] zs = new double[CAPACITY];
    private int head = -1;
    private int count;

    private double originX;
    private double originY;
    private double originZ;

    private float smoothedHeight = 1.8F;
    private float smoothedWidth = 1.0F;
    private boolean initialized;

    float progress;
    boolean active;

    void follow(double time, double x, double y, double z, float height, float width, float delta) {
        if (count > 0) {
            int newest = head;
            double dist = (x - xs[newest]) * (x - xs[newest])
                          + (y - ys[newest]) * (y - ys[newest])
                          + (z - zs[newest]) * (z - zs[newest]);
            // dist is a squared length, so it is compared with the squared factor: a jump over 4
            // units drops every older sample, and the new position starts a fresh trail.
            if (dist > MAX_SPAN_FACTOR * MAX_SPAN_FACTOR) {
                count = 0;
            }
        }
        // If the newest sample is less than MIN_SPACING after the one before it, the newest slot
        // is overwritten instead of appended.
        if (count >= 2 && time - times[previousIndex(head)] < MIN_SPACING) {
            setSample(head, time, x, y, z);
        } else {
            // head starts at -1, so the first sample lands at index 0. Once the buffer is full,
            // the oldest slot is reused and count stays at CAPACITY.
            head = (head + 1) % CAPACITY;
            if (count < CAPACITY) {
                count++;
            }
            setSample(head, time, x, y, z);
        }

        if (!initialized) {
            initialized = true;
            smoothedHeight = height;
            smoothedWidth = width;
        } else {
            // Frame-rate independent easing: with delta 0.05, alpha is about 0.39, so roughly 39%
            // of the gap is closed.
            float alpha = 1.0f - (float) Math.exp(-10.0f * delta);
            smoothedHeight += (height - smoothedHeight) * alpha;
            smoothedWidth += (width - smoothedWidth) * alpha;
        }
    }

    void come(boolean active, float delta) {
        // Linear ramp clamped to [0, 1]: a full rise needs delta summing to 1.1 and a full fall to
        // 0.7.
        this.progress = active ? Math.min(1.0f, progress + delta / RISE_RATE) : Math.max(0.0f, progress - delta / FALL_RATE);
    }

    void from(double x, double y, double z) {
        originX = x;
        originY = y;
        originZ = z;
    }

    private void setSample(int index, double time, double x, double y, double z) {
        times[index] = time;
        xs[index] = x;
        ys[index] = y;
        zs[index] = z;
    }

    private int previousIndex(int index) {
        return (index - 1 + CAPACITY) % CAPACITY;
    }

    // Position lag seconds behind the newest sample, relative to the origin.
    @Override
    public void feet(float lag, float[] out) {
        if (count == 0) {
            out[2] = 0f;
            out[1] = 0f;
            out[0] = 0f;
            return;
        }
        int newest = head;
        double desired = times[newest] - lag;
        if (lag <= 0f || count == 1 || desired >= times[newest]) {
            interpolate(newest, newest, 0.0, out);
            return;
        }
        // With head 2 and count 5, this gives (2 - 5 + 1 + 512) % 512 = 510.
        int oldest = (head - count + 1 + CAPACITY) % CAPACITY;
        if (desired <= times[oldest]) {
            interpolate(oldest, oldest, 0.0, out);
            return;
        }
        // Searches offsets from oldest, keeping times at lo no later than desired and times at hi
        // later, which holds at the start because desired lies strictly between the oldest and
        // newest times.
        int lo = 0;
        int hi = count - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (times[(oldest + mid) % CAPACITY] <= desired) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        int a = (oldest + lo) % CAPACITY;
        int b = (oldest + hi) % CAPACITY;
        double span = times[b] - times[a];
        // A near-zero span would divide by almost nothing, so t falls back to 1, the later sample.
        double t = span > 1.0e-9 ? (desired - times[a]) / span : 1.0;
        interpolate(a, b, t, out);
    }

    private void interpolate(int a, int b, double t, float[] out) {
        out[0] = (float) (xs[a] + (xs[b] - xs[a]) * t - originX);
        out[1] = (float) (ys[a] + (ys[b] - ys[a]) * t - originY);
        out[2] = (float) (zs[a] + (zs[b] - zs[a]) * t - originZ);
    }

    @Override
    public float height() {
        return smoothedHeight;
    }

    @Override
    public float width() {
        return smoothedWidth;
    }

    void forget() {
        count = 0;
        head = -1;
    }

    double span() {
        if (count < 2) {
            return 0.0;
        }
        return times[head] - times[(head - count + 1 + CAPACITY) % CAPACITY];
    }
}

package dev.bellevo.features.spotify;

// Smoothed playback position built from periodic position reports. Times are in nanoseconds,
// positions in milliseconds.
public final class PlaybackClock {
    // Beyond this difference the smoothed position jumps instead of converging.
    private static final double MAX_DRIFT = 400;
    private static final double DRIFT_RATE = 4;
    private static final long SEED;
    private boolean seeded;
    private double smoothed;
    private long smoothedAt;
    private double reportedPos;
    private long reportedAt;
    private boolean playing;
    private double seekTarget = Double.NaN;
    private long seekUntil;
    // After a seek, reports further than this from the target are ignored until the guard expires.
    private static final double SEEK_TOLERANCE = 1500;

    static {
        SEED = 0x13a5f72808e6L ^ 0x13a5622af1e6L;
    }

    public void report(double position, boolean isPlaying, long now) {
        if (!Double.isNaN(seekTarget)) {
            if (now < seekUntil && Math.abs( position - seekTarget ) > SEEK_TOLERANCE) {
                playing = isPlaying;
                return;
            }
            seekTarget = Double.NaN;
        }
        reportedPos = position;
        reportedAt = now;
        playing = isPlaying;
    }

    // Jump to a seeked position immediately and guard it for 2.5 s against stale reports.
    public void seek(double position, long now) {
        seekTarget = position;
        seekUntil = now + 2_500_000_000L;
        reportedPos = position;
        reportedAt = now;
        smoothed = position;
        smoothedAt = now;
        seeded = true;
    }

    // The next update starts again from the reported position instead of smoothing.
    public void reset() {
        seeded = false;
        seekTarget = Double.NaN;
    }

    public boolean playing() {
        return playing;
    }

    // The reported position extrapolated while playing, then smoothed without moving backwards.
    public double update(long now) {
                double computed = reportedPos
                 + (playing ? Math.max( 0, now - reportedAt ) / 1_000_000.0 : 0);
        if (!seeded || !playing) {
            seeded = true;
            smoothed = computed;
            smoothedAt = now;
            return computed;
        }
        double elapsed = Math.max( 0, now - smoothedAt ) / 1_000_000.0;
        double projection = smoothed + elapsed;
        double drift = computed - projection;
        if (Math.abs( drift ) > MAX_DRIFT) {
            smoothed = computed;
        } else {
            smoothed = Math.max( smoothed, projection + drift * Math.min( 1, DRIFT_RATE * elapsed / 1_000 ) );
        }
        smoothedAt = now;
        return smoothed;
    }
}

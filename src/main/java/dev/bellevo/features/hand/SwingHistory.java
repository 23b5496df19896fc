/*
 * Keeps the four most recent swings, newest at index 0, each with its start time, duration, style
 * and strength. `evaluate` picks the newest swing already started at the given time and writes its
 * pose. If that swing cut short the one before it, the older pose is faded out over a short
 * window, using blendPose as a reused scratch pose.
 */
package dev.bellevo.features.hand;

final class SwingHistory {
    private final double[] starts = new double[4];
    private final float[] durations = new float[4];
    private final SwingStyle[] styles = new SwingStyle[4];
    private final float[] strengths = new float[4];
    private int count;
    private final SwingStyle.Pose blendPose = new SwingStyle.Pose();

    void push(double start, float duration, SwingStyle style, float strength) {
        // Shifting toward the end discards the entry in slot 3.
        for (int i = 3; i > 0; i--) {
            this.starts[i] = this.starts[i - 1];
            this.durations[i] = this.durations[i - 1];
            this.styles[i] = this.styles[i - 1];
            this.strengths[i] = this.strengths[i - 1];
        }

        this.starts[0] = start;
        this.durations[0] = duration;
        this.styles[0] = style;
        this.strengths[0] = strength;
        this.count = Math.min(4, this.count + 1);
    }

    double lastStart() {
        // Negative infinity makes any elapsed time since the last start infinite, so an empty
        // history reads as long ago.
        return this.count == 0 ? Double.NEGATIVE_INFINITY : this.starts[0];
    }

    float lastDuration() {
        return this.count == 0 ? 0.0F : this.durations[0];
    }

    boolean within(double time, float h) {
        // True while the newest swing has not run past its duration plus the margin h.
        return this.count > 0 && time - this.starts[0] < this.durations[0] + h;
    }

    void evaluate(double time, boolean large, SwingStyle.Pose out) {
        int i = 0;

        // Skips swings that start after the given time.
        while (i < this.count && this.starts[i] > time) {
            i++;
        }

        if (i >= this.count) {
            // With no swing started yet, the pose rests at 45.
            out.rest(45.0F);
        } else {
            float p = (float)((time - this.starts[i]) / this.durations[i]);
            if (p >= 1.0F) {
                // A finished swing rests at its own style's base.
                out.rest(this.styles[i].restBase(large));
            } else {
                this.applyPose(i, p, large, out);
                int next = i + 1;
                if (next < this.count) {
                    // Progress the previous swing had reached when the current one started
                    float nextP = (float)((this.starts[i] - this.starts[next]) / this.durations[next]);
                    // Below 1 means the older swing was interrupted before it finished.
                    if (nextP < 1.0F) {
                        // The blend lasts 20% of the current duration but at least 0.02: 0.3 gives
                        // 0.06, and 0.05 gives 0.02.
                        float blendDuration = Math.max(0.02F, this.durations[i] * 0.2F);
                        float blend = (float)((time - this.starts[i]) / blendDuration);
                        if (blend < 1.0F) {
                            // The older swing keeps advancing from where it was cut toward its end
                            // as the blend runs.
                            this.applyPose(next, nextP + (1.0F - nextP) * blend, large, this.blendPose);
                            // Smoothstep easing: blend 0.5 gives t = 0.5, and blend 0.25 gives
                            // about 0.16.
                            float t = blend * blend * (3.0F - 2.0F * blend);
                            out.set(this.blendPose.lerp(out, t));
                        }
                    }
                }
            }
        }
    }

    private void applyPose(int i, float p, boolean large, SwingStyle.Pose out) {
        if (large) {
            this.styles[i].arm(p, this.strengths[i], out);
        } else {
            this.styles[i].item(p, this.strengths[i], out);
        }
    }
}

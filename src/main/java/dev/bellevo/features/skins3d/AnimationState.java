/*
 * Mutable per-body state that the skin motions read each frame: timing (clock, phase, cycle), the
 * stance that picks a habit, and blend weights for stride, sway, crouch and lift.
 */
package dev.bellevo.features.skins3d;

/** Per-body movement clock and pose weights used by concrete skin motions. */
public final class AnimationState {
    public float clock;
    public float phase;
    public float cycle;
    public int stance;
    /**
     * With strideWeight 0.6 and swayWeight 0.5, idle gives 0.4*0.5=0.2 and ground gives
     * 0.6*0.5=0.3.
     */
    public float idle() {
        return (1.0f - strideWeight) * (1.0f - swayWeight);
    }
    public float ground() {
        return strideWeight * (1.0f - swayWeight);
    }
    public float blend;
    public float crouch;
    public float lift;
    public boolean leftEnabled = true;
    public boolean rightEnabled = true;
    public float strideWeight;
    public float reach;
    public float swayWeight;
    public int variant;
    public float turn;
    public SkinMotion animation;
    public float speed = 1.0f;
    public float yaw;
    public float pitch;
    public boolean mirrored;
    public final float[] axis = new float[]{0.0f, 0.5f, -0.87f};
    public float airTime;
}

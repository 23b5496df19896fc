/*
 * Holds one wing's mutable angles, offsets, scales, alpha and glow as public floats; only scale
 * starts at 1, all others at 0.
 */
package dev.bellevo.features.wings;

public final class WingPose {
    public float pitch;
    public float yaw;
    public float roll;
    public float offsetX;
    public float offsetY;
    public float scaleX;
    public float scaleY;
    public float alpha;
    public float glow;
    public float scale = 1F;

    /**
     * Copies all ten fields from pose and returns this, so a copy can be chained with other calls.
     */
    public WingPose set(WingPose pose) {
        pitch = pose.pitch;
        yaw = pose.yaw;
        roll = pose.roll;
        offsetX = pose.offsetX;
        offsetY = pose.offsetY;
        scaleX = pose.scaleX;
        scaleY = pose.scaleY;
        alpha = pose.alpha;
        glow = pose.glow;
        scale = pose.scale;
        return this;
    }
}

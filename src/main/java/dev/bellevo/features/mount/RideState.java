/*
 * Where the vehicle is in its life: hidden, parked or ridden, how far the rider has boarded (0 to 1
 * over the entry path's time; it falls back in 0.35 s after leaving), and the body yaw, speed,
 * steering and running time that the pose reads. Each tick keeps the previous values, so the
 * getters that take a partial tick blend between the last two ticks.
 */
package dev.bellevo.features.mount;

import net.minecraft.class_3532;

final class RideState {
    private boolean visible;
    private boolean riding;
    private float boardRate = 1F;
    private float boarding;
    private float prevBoarding;
    private float yaw;
    private float prevYaw;
    private float time;
    private float prevTime;
    private float speed;
    private float steering;

    boolean visible() { return visible; }

    boolean riding() { return riding; }

    float speed() { return speed; }

    float steering() { return steering; }

    float boarding(float partialTick) { return prevBoarding + (boarding - prevBoarding) * Math.clamp(partialTick, 0F, 1F); }

    float yaw(float partialTick) { return prevYaw + wrap(yaw - prevYaw) * Math.clamp(partialTick, 0F, 1F); }

    float time(float partialTick) { return prevTime + (time - prevTime) * Math.clamp(partialTick, 0F, 1F); }

    /** Shows the parked vehicle with this yaw. */
    void summon(float yaw) {
        clear();
        visible = true;
        this.yaw = prevYaw = yaw;
    }

    /** Starts boarding, which takes the given seconds; false when not allowed or already riding. */
    boolean enter(boolean allowed, float seconds) {
        if (!allowed || !visible || riding) return false;
        riding = true;
        boarding = prevBoarding = 0F;
        boardRate = 1F / Math.max(0.05F, seconds);
        return true;
    }

    void leave() { riding = false; }

    void clear() {
        visible = riding = false;
        boarding = prevBoarding = time = prevTime = speed = steering = 0F;
    }

    /** A parked tick; instant drops the blend from the previous tick. */
    void tick(float dt, float speed, float yaw, boolean instant) {
        tickDriving(dt, speed, yaw, steering, instant);
    }

    void tickDriving(float dt, float speed, float yaw, float steering, boolean instant) {
        prevBoarding = boarding;
        prevYaw = this.yaw;
        prevTime = time;
        boarding = riding ? Math.min(1F, boarding + dt * boardRate) : Math.max(0F, boarding - dt / 0.35F);
        time += dt;
        this.speed = speed;
        this.yaw = yaw;
        this.steering = steering;
        if (instant) {
            prevBoarding = boarding;
            prevYaw = yaw;
            prevTime = time;
        }
    }

    /** The angle in degrees, brought into -180..180. */
    static float wrap(float degrees) {
        return class_3532.method_15393(degrees);
    }
}

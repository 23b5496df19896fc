/*
 * The spider once it leaves the hand: a small body thrown from the hand that falls, slides to a
 * stop and rests, moved a tick at a time through the collision check it is given. It tips with
 * its flight and lies flat once grounded.
 */
package dev.bellevo.features.skins3d;

final class SpiderEntity {
    private static final double GRAVITY = 0.06;
    private static final double AIR_DRAG = 0.98;
    private static final double GROUND_FRICTION = 0.6;

    double posX;
    double posY;
    double posZ;
    double prevX;
    double prevY;
    double prevZ;
    double motionX;
    double motionY;
    double motionZ;
    float yaw;
    float prevYaw;
    float pitch;
    float prevPitch;
    float roll;
    float prevRoll;
    boolean grounded;

    SpiderEntity(double x, double y, double z, double motionX, double motionY, double motionZ, float yaw) {
        this.posX = this.prevX = x;
        this.posY = this.prevY = y;
        this.posZ = this.prevZ = z;
        this.motionX = motionX;
        this.motionY = motionY;
        this.motionZ = motionZ;
        this.yaw = this.prevYaw = yaw;
    }

    /** Where a move may go: the motion, shortened where it would run into blocks. */
    record Position(double x, double y, double z) {
    }

    @FunctionalInterface
    interface Collider {
        Position move(double x, double y, double z, double motionX, double motionY, double motionZ);
    }

    void tick(Collider collider) {
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        prevYaw = yaw;
        prevPitch = pitch;
        prevRoll = roll;
        motionY -= GRAVITY;
        Position moved = collider.move(posX, posY, posZ, motionX, motionY, motionZ);
        posX += moved.x();
        posY += moved.y();
        posZ += moved.z();
        grounded = motionY < 0.0 && moved.y() > motionY;
        if (moved.x() != motionX) motionX = 0.0;
        if (moved.y() != motionY) motionY = 0.0;
        if (moved.z() != motionZ) motionZ = 0.0;
        double drag = grounded ? GROUND_FRICTION : AIR_DRAG;
        motionX *= drag;
        motionY *= AIR_DRAG;
        motionZ *= drag;
        // Nose down as it falls, level again on the ground.
        pitch = grounded ? pitch * 0.5F : (float) Math.atan2(-motionY, Math.hypot(motionX, motionZ)) * 0.5F;
        roll *= 0.5F;
    }
}

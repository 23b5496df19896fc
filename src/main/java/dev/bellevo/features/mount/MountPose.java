/*
 * Builds the render transforms for one vehicle frame from the public pose fields set by the
 * caller. compute starts bodyMatrix from the base matrix with yaw, pitch, roll, lean and fork
 * pitch, then derives pivotMatrix by adding ride height and wheelie and tilt. Every matrix in
 * parts is reset to pivotMatrix before individual parts are overwritten. Bikes hang the front
 * wheel and fork off a steering matrix and the rear wheel off the swingarm. Other vehicles place
 * four wheels off the body, and any crank parts are placed last.
 */
package dev.bellevo.features.mount;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class MountPose {
    public float yaw;
    public float pitch;
    public float roll;
    public float wheelieAngle;
    public float tilt;
    public float bodyHeight;
    public float leanAngle;
    public float forkPitch;
    public float rollRate;
    public float steerAngle;
    public float crankAngle;
    public float pedalOffset;
    public float swingAngle;
    public final float[] wheelSpin = new float[4];
    public final float[] axleOffset = new float[4];
    public float rearSpin;
    public float frontSpin;
    public final Matrix4f[] parts = StyleCatalog.newParts();
    public final Matrix4f bodyMatrix = new Matrix4f();
    public final Matrix4f pivotMatrix = new Matrix4f();
    private final Matrix4f scratchMatrix = new Matrix4f();
    private final Vector3f scratchVector = new Vector3f();

    /**
     * All matrices are rebuilt from base on each call, so results never accumulate across frames.
     * The public fields must be set first.
     */
    public void compute(Matrix4fc base, SpecRegistry.RenderSettings settings) {
        long key = 137160051825009L;
        long bodyKey = key ^ 0x19b0866b3b0cL;
        int keyHigh = (int) (bodyKey >>> 32);
        int keyMid = (int) (bodyKey << 32 >>> 48);
        int keyLow = (int) (bodyKey << 48 >>> 48);
        long crankKey = key ^ 0x7e4cb844cf65L;
        long wheelKey = key ^ 0x7b0fc3f9ee84L;
        // yaw is in degrees and is converted here, while pitch and roll go straight to JOML as
        // radians.
        bodyMatrix.set(base).rotateY((float) Math.toRadians(-yaw));
        bodyMatrix.rotateX(-pitch).rotateZ(roll);
        if (settings.bike() && leanAngle != 0) bodyMatrix.rotateZ(-leanAngle);
        // Fork pitch rotates the body about an x-axis line at height 0 through the z of wheel slot
        // 2's centre, so that slot must exist when forkPitch is nonzero.
        if (forkPitch != 0) {
            float pivot = settings.wheels()[2].center().z;
            float pivotH = 0;
            bodyMatrix.translate(0, pivotH, pivot).rotateX(-forkPitch).translate(0, -pivotH, -pivot);
        }
        // Wheelie and tilt pivot about a point 0.45 above the ride height: translate up, rotate,
        // translate back.
        pivotMatrix.set(bodyMatrix).translate(0, bodyHeight, 0)
                .translate(0, 0.45f, 0).rotateX(wheelieAngle).rotateZ(tilt).translate(0, -0.45f, 0);
        // Any part not overwritten below simply follows the body.
        for (Matrix4f part : parts) part.set(pivotMatrix);

        SpecRegistry.Part steer = settings.steer();
        SpecRegistry.Part fork = settings.fork();
        SpecRegistry.Part swing = settings.swing();
        if (settings.bike()) {
            // A bike needs a fork or a steer part here, because rotateAroundAxis reads its pivot
            // and axis. The fork's ratio scales the angle only when a fork is present.
            Matrix4f steering = rotateAroundAxis(new Matrix4f(pivotMatrix),
                    fork != null ? fork : steer,
                    steerAngle * (fork != null ? fork.ratio() : 1.0f));
            if (fork != null) {
                // The fork slides back along its own axis by the front axle offset, which shows
                // suspension compression.
                parts[10].set(steering).translate(fork.axis().x * -axleOffset[0],
                        fork.axis().y * -axleOffset[0], fork.axis().z * -axleOffset[0]);
            }
            if (steer != null) rotateAroundAxis(parts[9].set(pivotMatrix), steer, steerAngle * steer.ratio());
            // The front wheel hangs off the steering matrix, so it turns with the fork.
            placeWheel(steering, settings, 0, 0, wheelKey, true, fork);
            Matrix4f rear = new Matrix4f(pivotMatrix);
            if (swing != null) {
                // The swingarm rotates by pedalOffset about its pivot, and the rear wheel is then
                // placed off that rotated matrix.
                rotateAroundAxis(rear, swing, pedalOffset);
                parts[11].set(rear);
            }
            placeWheel(rear, settings, 2, 0, wheelKey, false, null);
            // This runs after both wheels are placed, so its write to parts[5] replaces the axle
            // matrix that placeWheel left there for wheel 0.
            setBodyPair(keyHigh, (short) keyMid, steering, rear, (short) keyLow);
        } else {
            // On other vehicles, part 9 turns by rollRate rather than by steerAngle.
            if (steer != null) rotateAroundAxis(parts[9].set(pivotMatrix), steer, rollRate * steer.ratio());
            for (int i = 0; i < 4; i++) {
                // These wheels hang off bodyMatrix rather than pivotMatrix, so they ignore ride
                // height and wheelie. Only slots 0 and 1 take the steer angle.
                placeWheel(bodyMatrix, settings, i,
                        i < 2 ? steerAngle : 0, wheelKey, false, null);
            }
        }

        if (settings.kind() == SpecRegistry.VehicleKind.CAR && settings.swing() != null) {
            // On cars, part 15 turns with wheel 2's spin scaled by the swing part's ratio.
            rotateAroundAxis(parts[15].set(pivotMatrix), settings.swing(),
                    wheelSpin[2] * settings.swing().ratio());
        }

        SpecRegistry.Part crank = settings.crank();
        if (crank != null) {
            // Part 12 turns with the crank, and parts 13 and 14 are then shifted to follow it.
            rotateAroundAxis(parts[12].set(pivotMatrix), crank, crankAngle);
            placeCrankPart(13, crank, settings, 0, crankKey);
            placeCrankPart(14, crank, settings, (float) Math.PI, crankKey);
        }
    }
    private void setBodyPair(int blue, short green, Matrix4f frontBody, Matrix4f rearBody, short alpha) {
        long noise = (long) blue << 32 | (long) green << 48 >>> 32 | (long) alpha << 48 >>> 48;
        parts[5].set(frontBody);
        // The rear body matrix goes to the part index that cachedPart yields.
        parts[cachedPart(23712, 0x4d6c2800b7b62a72L ^ noise)].set(rearBody);
    }

    private void placeCrankPart(int part, SpecRegistry.Part crank, SpecRegistry.RenderSettings settings, float phase, long key) {
        int useCamera = SpecRegistry.RenderSettings.enabled ? 0 : 1;
        // The part keeps the body's orientation and is only translated below.
        Matrix4f transform = parts[part].set(pivotMatrix);
        Vector3f grip;
        if (useCamera == 1) {
            // A missing grip counts as the origin on this path.
            grip = settings.grip() == null ? new Vector3f(0, 0, 0) : settings.grip();
        } else {
            grip = settings.grip();
        }
        float angle = crankAngle;
        // y and z each take the grip value or its negation, depending on whether part matches the
        // index cachedPart yields.
        float y = part == cachedPart(8382, 0x19173edb6dbd2206L ^ key) ? grip.y : -grip.y;
        float z = part == cachedPart(17210, 0x719090534791c183L ^ key) ? grip.z : -grip.z;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // The shift is how far the point (y, z) moves when rotated by crankAngle, so the part
        // circles with the crank arm without turning. For example, grip (0, 0.2) at π/2 moves by
        // (-0.2, -0.2), ending at (-0.2, 0).
        transform.translate(0, y * cos - z * sin - y, y * sin + z * cos - z);
    }

    private void placeWheel(Matrix4f root, SpecRegistry.RenderSettings settings, int index, float angle, long seed, boolean shiftForward, SpecRegistry.Part forkPart) {
        boolean playerOnly = SpecRegistry.RenderSettings.enabled;
        SpecRegistry.Wheel wheel = settings.wheels()[index];
        if (!playerOnly && wheel == null) return;
        Vector3f center = wheel.center();
        int turnSign = playerOnly ? 1 : 0;
        // Wheel slot i uses part 1+i for the spinning rim and part 5+i for the non-spinning axle.
        Matrix4f rim = parts[1 + index];
        Matrix4f axle = parts[5 + index];
        if (seed > 0) {
            if (turnSign == 0) {
                if (forkPart != null) {
                    // With a fork, the rim slides back along the fork axis by the axle offset and
                    // then spins about the wheel centre, while the axle gets only the slide.
                    rim.set(root).translate(forkPart.axis().x * -axleOffset[index], forkPart.axis().y * -axleOffset[index],
                                    forkPart.axis().z * -axleOffset[index])
                            .translate(center.x, center.y, center.z)
                            .rotate(wheelSpin[index], wheel.axle().x, wheel.axle().y, wheel.axle().z)
                            .translate(-center.x, -center.y, -center.z);
                    axle.set(root).translate(forkPart.axis().x * -axleOffset[index], forkPart.axis().y * -axleOffset[index],
                            forkPart.axis().z * -axleOffset[index]);
                    return;
                }
                if (seed < 0) return;
                Matrix4f post = rim.set(root);
                if (playerOnly) {
                    post.translate(center.x, -center.y, -center.z);
                    return;
                }
                // Without a fork, the rim moves to the wheel centre raised by the axle offset.
                // Only -center is undone later, so the wheel stays shifted by that offset.
                post.translate(center.x, center.y + axleOffset[index], center.z);
            }
            turnSign = angle > 0 ? 1 : angle == 0 ? 0 : -1;
        }
        if (turnSign != 0) rim.rotateY(angle);
        // The axle copies the rim after steering but before spin, so it turns with the wheel
        // without rolling.
        axle.set(rim);
        rim.rotate(wheelSpin[index], wheel.axle().x, wheel.axle().y, wheel.axle().z);
        rim.translate(-center.x, -center.y, -center.z);
        axle.translate(-center.x, -center.y, -center.z);
    }

    private Matrix4f rotateAroundAxis(Matrix4f target, SpecRegistry.Part part, float angle) {
        Vector3f p = part.pivot();
        Vector3f a = part.axis();
        // Translate to the pivot, rotate, translate back. This mutates and returns target, and
        // JOML expects the axis to be unit length.
        return target.translate(p.x, p.y, p.z).rotate(angle, a.x, a.y, a.z)
                .translate(-p.x, -p.y, -p.z);
    }

    public Vector3f bodyPoint(float x, float y, float z, Vector3f target) {
        // Maps a body-local point through pivotMatrix into target. It reflects the pose only after
        // compute has run.
        return pivotMatrix.transformPosition(x, y, z, target);
    }
    /**
     * partKeys holds the decoded long keys. partCache holds the lazily computed results of
     * cachedPart, one slot per key.
     */
    private static final long[] partKeys;
    private static final Integer[] partCache;

    static {
        try {
            long key = 95103536788543L;
            long[] keys = new long[3];
            int count = 0;
            String packed = "";
            int length = packed.length();
            int offset = 0;
            // Each key is stored as eight big-endian bytes, masked with the key above.
            do {
                int start = offset;
                offset += 8;
                byte[] bytes = packed.substring(start, offset).getBytes("");
                keys[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
            } while (offset < length);
            partKeys = keys;
            partCache = new Integer[3];
        } catch (Throwable thrown) {
            // Any failure while building the table is rethrown unchanged, so loading the class
            // fails with an initializer error.
            throw sneakyThrow(thrown);
        }
    }

    private static int cachedPart(int rawIndex, long seed) {
        // The index mixes rawIndex with the low 15 bits of seed and must land in 0..2, the size of
        // both tables.
        int index = rawIndex ^ (int) (seed & 0x7fffL) ^ 0x54ad;
        if (partCache[index] == null) {
            // Each slot is computed once, on first use, and then reused for later calls.
            partCache[index] = (int) (partKeys[index] ^ seed);
        }
        return partCache[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

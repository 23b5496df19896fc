/*
 * Holds the camera state of the current world render so HUD code can map world positions to screen
 * pixels. beginFrame must run each frame; it stores projection times view, the camera position, a
 * horizontal right vector and the focal scale, and stamps the GuiRenderer frame so fresh() can
 * tell whether the data is current. Points are made camera-relative before the matrix is applied,
 * which keeps float precision at large world coordinates.
 */
package dev.bellevo.hud;

import dev.bellevo.gfx.GuiRenderer;

import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4f;

public final class Projector {
    public static final float DEFAULT_FOCAL = 1.428148f;

    private static final Matrix4f viewProj = new Matrix4f();
    /**
     * Scratch vector overwritten by every project call.
     */
    private static final Vector4f clip = new Vector4f();
    private static double camX, camY, camZ;
    private static float rightX = 1f, rightZ, focal = DEFAULT_FOCAL, partialTick;
    // Far in the past, but small enough that the freshness check cannot overflow.
    private static long frame = -4611686018427387904L;

    private Projector() {
    }

    public static void beginFrame(class_4184 camera, Matrix4fc view, Matrix4fc projection) {
        viewProj.set(projection).mul(view);
        // For a perspective projection m11 is the vertical focal scale, 1/tan(fov/2).
        focal = Math.abs(projection.m11());
        class_243 pos = camera.method_71156();
        camX = pos.field_1352;
        camY = pos.field_1351;
        camZ = pos.field_1350;
        Vector3fc left = camera.method_35689();
        // Horizontal length of the left vector; near zero when looking straight up or down, in
        // which case the previous right vector is kept.
        float right = (float) Math.sqrt(left.x() * left.x() + left.z() * left.z());
        if (right > 1.0E-4f) {
            rightX = -left.x() / right;
            rightZ = -left.z() / right;
        }
        partialTick = camera.method_55437();
        frame = GuiRenderer.get().frame();
    }

    public static boolean fresh() {
        // True on the frame beginFrame ran and on the one after.
        return GuiRenderer.get().frame() - frame <= 1;
    }

    public static boolean project(double x, double y, double z, float w, float h, float[] out) {
        clip.set((float) (x - camX), (float) (y - camY), (float) (z - camZ), 1f);
        viewProj.transform(clip);
        // Rejects points behind or almost on the camera plane, where dividing by w would flip or
        // blow up the result.
        if (clip.w <= 0.05f) return false;
        // Maps NDC to pixels with y flipped because screen y grows downward; clip.x/w = 0 lands at
        // w/2.
        out[0] = (clip.x / clip.w * 0.5f + 0.5f) * w;
        out[1] = (0.5f - clip.y / clip.w * 0.5f) * h;
        return true;
    }

    public static float distance(double x, double y, double z) {
        double dx = x - camX;
        double dy = y - camY;
        double dz = z - camZ;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static void across(double x, double z, float[] out) {
        float dx = (float) (x - camX);
        float dz = (float) (z - camZ);
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-3f) {
            out[0] = rightX;
            out[1] = rightZ;
            return;
        }
        // Horizontal direction to the point rotated 90 degrees.
        float acrossX = -dz / len;
        float acrossZ = dx / len;
        // Flips the result onto the camera's right side so left and right stay consistent with the
        // view.
        boolean mirror = acrossX * rightX + acrossZ * rightZ < 0f;
        out[0] = mirror ? -acrossX : acrossX;
        out[1] = mirror ? -acrossZ : acrossZ;
    }

    public static float focal() {
        return focal;
    }

    public static float partialTick() {
        return partialTick;
    }
}

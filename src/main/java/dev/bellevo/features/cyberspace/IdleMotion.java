package dev.bellevo.features.cyberspace;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.api.ModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** What the cyberspace passes draw this frame, written by {@link CyberspaceModule} from its
 *  settings and the camera and read by {@link CyberspaceRenderer}. */
final class IdleMotion {

    static CyberspaceModule module;
    private static @Nullable ModuleContext context;
    private static final Map<String, Integer> metrics = new HashMap<>();

    /** The camera, and the point the reveal spreads from. */
    static double cameraX, cameraY, cameraZ;
    static double centerX, centerY, centerZ;
    /** The grid shows between the inner and the outer radius around the centre; past the view
     *  distance (maxRadius) the outer one stands for everything. */
    static float innerRadius, outerRadius, maxRadius;
    /** Clip space back to camera-relative world space, for the scene pass. */
    static final Matrix4f viewMatrix = new Matrix4f();
    /** Camera-relative world space to clip space, with the camera's right and up, for the trails. */
    static final Matrix4f trailMatrix = new Matrix4f();
    static final Vector3f trailRight = new Vector3f();
    static final Vector3f trailUp = new Vector3f();
    static float trailAlpha;
    /** The frame's fog block, which the scene pass reads beside its own. */
    static @Nullable GpuBufferSlice sceneUniforms;

    static float gridScale, gridWidth;
    static float primaryAlpha, secondaryAlpha, accentAlpha;
    static float glitch, noise;
    static boolean inverted;
    static int style, detail, layers;
    static boolean outlined;
    static float brightness, contrast;
    static boolean maskHands;
    /** Four pulses: x, y, z, and a strength that fades from 1 to 0. */
    static final double[] pulses = new double[16];
    /** Camera yaw and pitch, in radians. */
    static float yaw, pitch;
    static double time;

    private IdleMotion() {
    }

    static void install(CyberspaceModule module, ModuleContext context) {
        IdleMotion.module = module;
        IdleMotion.context = context;
    }

    static void uninstall() {
        context = null;
        sceneUniforms = null;
    }

    static void metric(String name) {
        if (context != null) {
            context.metric(name, metrics.merge(name, 1, Integer::sum));
        }
    }
}

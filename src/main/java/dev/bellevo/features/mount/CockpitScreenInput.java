package dev.bellevo.features.mount;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_636;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Hit-tests the cockpit screen from the camera and turns attack/use presses into screen clicks. */
public final class CockpitScreenInput {
    private CockpitScreenInput() {}

    private static final Matrix4f bodyMatrix = new Matrix4f();
    private static float[] hoverUv;
    private static boolean framedFlag;
    private static final KeyQueue attackState = new KeyQueue();
    private static final KeyQueue useState = new KeyQueue();
    private static long touchCount;

    /** Stores the frame's matrix and updates the point of the cockpit screen under the view centre. */
    public static void render(WorldRenderContext context, Matrix4f cameraMatrix) {
        if (MirrorRenderer.capturing()) return;
        bodyMatrix.set(cameraMatrix);
        framedFlag = true;

        SpecRegistry.ScreenSpec screen = MountController.spec().screen();
        if (!CockpitState.cockpitActive() || screen == null) {
            hoverUv = null;
            Bootstrap.hover(null);
            return;
        }

        Matrix4f modelView = new Matrix4f(CockpitState.modelView());
        Matrix4f inverse = modelView.mul(cameraMatrix).invert();
        Vector3f origin = inverse.transformPosition(new Vector3f());
        Vector3f direction = inverse.transformDirection(new Vector3f(0, 0, -1)).normalize();
        hoverUv = hitTestScreen(screen, origin, direction);
        Bootstrap.hover(hoverUv);
    }

    static Matrix4f bodyMatrix() { return bodyMatrix; }
    static boolean framed() { return framedFlag; }

    /** Returns the screen's (u, v) hit by the ray within 2.5 blocks, or null. */
    private static float[] hitTestScreen(SpecRegistry.ScreenSpec ui, Vector3f origin, Vector3f dir) {
        Vector3f normal = ui.normal();
        float denominator = dir.dot(normal);
        if (Math.abs(denominator) < 1.0e-5f) return null;

        Vector3f corner = ui.topLeft();
        float distance = new Vector3f(corner).sub(origin).dot(normal) / denominator;
        if (distance <= 0.0f || distance > 2.5f) return null;

        Vector3f local = new Vector3f(origin).add(new Vector3f(dir).mul(distance)).sub(corner);
        float u = local.dot(ui.right()) / ui.width();
        float v = local.dot(ui.down()) / ui.height();
        if (!(u >= 0.0f) || !(u <= 1.0f) || !(v >= 0.0f) || !(v <= 1.0f)) return null;
        return new float[]{u, v};
    }

    public static void keyState(class_304 mapping, boolean pressed) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1690 == null) return;

        KeyQueue state = mapping == minecraft.field_1690.field_1886 ? attackState
                : mapping == minecraft.field_1690.field_1904 ? useState : null;
        if (state == null) return;
        state.key(pressed);
        if (!CockpitState.cockpitActive() || !MountController.controlsAvailable(minecraft)) state.discard();
    }

    public static boolean aimedAtScreen() {
        return hoverUv != null && CockpitState.cockpitActive()
                && MountController.controlsAvailable(class_310.method_1551());
    }

    /** Returns a copy of the hovered point, or null when not aimed at the screen. */
    public static float[] hoverUv() {
        return aimedAtScreen() ? hoverUv.clone() : null;
    }

    public static long touches() { return touchCount; }

    /** Takes the pending attack press; true while aimed at the screen. */
    public static boolean attack() { return consumeKey(attackState); }

    /** Takes the pending use press; true while aimed at the screen. */
    public static boolean use() { return consumeKey(useState); }

    /** Keeps block breaking from running while aimed at the screen. */
    public static boolean blockAttackHold() {
        if (!aimedAtScreen()) return false;
        swingHand();
        return true;
    }

    private static boolean consumeKey(KeyQueue state) {
        boolean edge = state.take();
        if (!aimedAtScreen()) return false;

        if (edge) {
            Bootstrap.click(hoverUv[0], hoverUv[1]);
            touchCount++;
        }
        swingHand();
        return true;
    }

    /** Cancels a block break that is in progress. */
    private static void swingHand() {
        class_636 interaction = class_310.method_1551().field_1761;
        if (interaction == null) return;
        if (!interaction.method_2923()) return;
        interaction.method_2925();
    }

    static void tick(class_310 minecraft) {
        if (!CockpitState.cockpitActive()) {
            hoverUv = null;
        }
        if (!MountController.controlsAvailable(minecraft) || !CockpitState.cockpitActive()
                || minecraft.field_1724 == null || minecraft.field_1724.method_6115()) {
            attackState.discard();
            useState.discard();
        }
    }

    static void closeOwned() {
        hoverUv = null;
        framedFlag = false;
        attackState.discard();
        useState.discard();
    }
}

/*
 * Redirects the player's pick ray while driving. pick stores the camera and partial tick in a
 * thread-local for the length of the original pick call, and applies, view and eye read that state
 * during the call. view supplies a look vector with the mount's yaw offset added, and eye supplies
 * an eye position combined with the cockpit position.
 */
package dev.bellevo.features.mount;

import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class CockpitCameraOverride {
    private static final ThreadLocal<PickState> pickState = new ThreadLocal<>();

    private CockpitCameraOverride() {}

    public static class_239 pick(class_1297 camera, float partial, Supplier<class_239> original) {
        if (!MountController.driving() || camera != class_310.method_1551().field_1724) return original.get();
        PickState previous = pickState.get();
        pickState.set(new PickState(camera, partial));
        try {
            return original.get();
        } finally {
            // Restoring the earlier state rather than clearing it lets nested pick calls unwind
            // correctly.
            if (previous == null) pickState.remove(); else pickState.set(previous);
        }
    }

    public static boolean applies(class_1297 camera) {
        PickState state = pickState.get();
        return state != null && state.camera == camera;
    }

    public static class_243 view(class_1297 camera) {
        // Only valid while pick is running on this thread, since that is the only place the state
        // is set.
        float partial = pickState.get().delta;
        return camera.method_5631(camera.method_5695(partial), camera.method_5705(partial) + MountController.cameraYawOffset(partial));
    }

    public static class_243 eye(class_1297 camera, class_243 fallback) {
        if (!CockpitState.cockpitActive()) return fallback;
        float partial = pickState.get().delta;
        // The eye point, which is the interpolated position raised by the eye height, is combined
        // with the cockpit position using the boarding value for this partial tick.
        return camera.method_30950(partial)
                .method_1031(0D, camera.method_5751(), 0D)
                .method_35590(CockpitState.cockpitPosition(partial), MountController.boarding(partial));
    }

    private record PickState(class_1297 camera, float delta) {}
}

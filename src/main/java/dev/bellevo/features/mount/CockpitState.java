/*
 * The rider's view from the vehicle: whether the camera sits in the cockpit (riding in first
 * person), where the eye is along the boarding path, and the conversion of vehicle-space points to
 * world points by the vehicle's position and yaw (x across, z forward). Each world frame hands it
 * the frame's view and projection matrices for the cockpit passes.
 */
package dev.bellevo.features.mount;

import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

final class CockpitState {
    private static final Matrix4f view = new Matrix4f();
    private static final Matrix4f projection = new Matrix4f();

    private CockpitState() {
    }

    static boolean cockpitActive() {
        return MountController.mounted() && class_310.method_1551().field_1690.method_31044().method_31034();
    }

    /** The eye in the world, following the boarding path to the seat. */
    static class_243 cockpitPosition(float partialTick) {
        Vector3f eye = MountController.entryEye(partialTick, new Vector3f());
        return worldPoint(eye.x, eye.y, eye.z, partialTick);
    }

    static class_243 worldPoint(float x, float y, float z, float partialTick) {
        class_243 origin = MountController.renderPosition(partialTick);
        double yaw = Math.toRadians(MountController.yaw(partialTick)), cos = Math.cos(yaw), sin = Math.sin(yaw);
        return origin.method_1031(x * cos - z * sin, y, x * sin + z * cos);
    }

    /** Starts loading every style's model, so switching styles finds it ready. */
    static void warmUp() {
        for (String name : SpecRegistry.names()) StyleCatalog.acquire(SpecRegistry.get(name).id());
    }

    static void frame(Matrix4fc frameView, Matrix4fc frameProjection) {
        view.set(frameView);
        projection.set(frameProjection);
    }

    static Matrix4f modelView() {
        return view;
    }

    static Matrix4f projection() {
        return projection;
    }
}

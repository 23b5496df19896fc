/*
 * The vehicle models by style id, loaded once in the background and kept; the part matrices a pose
 * fills; and the lighting inputs a frame hands the model and mirror passes.
 */
package dev.bellevo.features.mount;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class StyleCatalog {
    /** Body, four rims, four axles, steering, fork, swing arm, crank, two pedals and the drive shaft. */
    private static final int PARTS = 16;
    private static final Map<String, CompletableFuture<MeshModel>> models = new ConcurrentHashMap<>();

    private StyleCatalog() {
    }

    /** The style's model, or null while it loads or when it failed to load. */
    static MeshModel acquire(String id) {
        CompletableFuture<MeshModel> model = models.computeIfAbsent(id, MeshModel::load);
        return model.isDone() && !model.isCompletedExceptionally() && !model.isCancelled() ? model.join() : null;
    }

    static Matrix4f[] newParts() {
        Matrix4f[] parts = new Matrix4f[PARTS];
        for (int i = 0; i < PARTS; i++) parts[i] = new Matrix4f();
        return parts;
    }

    /** Lights and surroundings for one frame: levels from 0 to 1, sky colours as linear rgb. */
    static final class CameraInput {
        float startup;
        float headlights;
        float dash;
        float brake;
        float indicatorLeft;
        float indicatorRight;
        float reverse;
        float darkness;
        float brightness;
        final Vector3f zenithColor = new Vector3f();
        final Vector3f horizonColor = new Vector3f();
    }
}

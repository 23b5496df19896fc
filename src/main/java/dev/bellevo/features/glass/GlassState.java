/*
 * Holds mutable camera, projection, lighting and material values as plain fields that other code
 * reads and writes directly. The matrices and vectors are final objects changed in place, so
 * references to them stay valid while their contents change. The tint fields are set together
 * through look().
 */
package dev.bellevo.features.glass;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GlassState {
    boolean hasTarget;

    final Matrix4f viewMatrix = new Matrix4f();
    final Matrix4f projectionMatrix = new Matrix4f();
    final Matrix4f combinedMatrix = new Matrix4f();

    final Vector3f rightAxis = new Vector3f(0.0F, 1.0F, 0.0F);
    final Vector3f forwardAxis = new Vector3f(1.0F, 0.0F, 0.0F);

    final Vector3f eyePosition = new Vector3f();
    final Vector3f lookTarget = new Vector3f();
    final Vector3f worldUp = new Vector3f(0.0F, 1.0F, 0.0F);

    float fovScale;

    final float[] baseColor = {1.0F, 1.0F, 1.0F};
    final float[] lightDirection = new float[3];
    final float[] cameraOffset = new float[3];

    float nearPlane;
    float scale = 1.0F;
    float farPlane;
    float blurRadius;
    float depthOffset = -1.0F;

    final float[] tintColor = {1.0F, 1.0F, 1.0F};
    float intensity;
    float refraction;
    float opacity;
    /**
     * Not final, so the whole array may be replaced as well as edited.
     */
    float[] cornerRadii = new float[8];
    int mode;

    /**
     * Copies the first three entries of color into tintColor rather than keeping the array, so the
     * caller may reuse it; color needs at least three entries.
     */
    void look(float[] color, float intensity, float refraction, float opacity) {
        System.arraycopy(color, 0, this.tintColor, 0, 3);
        this.intensity = intensity;
        this.refraction = refraction;
        this.opacity = opacity;
    }
}

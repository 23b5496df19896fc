package dev.bellevo.features.bokeh;

/**
 * The lens maths of the depth-of-field effect.
 */
final class BokehFormulas {

    static final float REFERENCE_FOCAL = 1.428f;

    private BokehFormulas() {
    }

    /** The largest blur radius for the given size. */
    static float maxBlur(int mode) {
        return 0.036f * mode;
    }

    /** Pixel scale of the lens for a frame of the given height and field of view. */
    static float focalPixels(int height, float fov) {
        float lens = height * 0.5f;
        return lens * REFERENCE_FOCAL * (float) Math.sqrt(Math.max(fov, 0.05f) / REFERENCE_FOCAL);
    }

    /** Maps the aperture slider onto a curve from 0.03 upwards. */
    static float aperture(float sensitivity) {
        return 0.03f + 0.3f * (float) Math.pow(Math.max(sensitivity, 0f), 1.6);
    }

    /** Blur per unit of depth gap in the automatic mode. */
    static float autoScale(float sensitivity, int height, float fov) {
        return 0.5f * aperture(sensitivity) * focalPixels(height, fov);
    }

    /** Blur per unit of depth gap when the plane is pinned by hand. */
    static float distanceBlur(float sensitivity, int mode) {
        return maxBlur(mode) * (0.15f + 0.55f * sensitivity);
    }

    /** Blur per unit of drift when the plane is tilted. */
    static float tiltBlur(float sensitivity, int mode) {
        return maxBlur(mode) * (0.35f + 0.65f * sensitivity);
    }

    /** Grid factor between 2 and 4, growing with the width. */
    static int gridFactor(int width) {
        return Math.clamp(Math.round(width / 520f), 2, 4);
    }

    /**
     * Signed circle-of-confusion for a dioptre against the focus distance. Values nearer than focus
     * are scaled by nearFactor, and the result is clamped to the given limit.
     */
    static float coc(float maxBlur, float dioptre, float focus, float nearFactor, float clamp) {
        float coc = maxBlur * (dioptre - 1f / focus);
        if (coc > 0f) coc *= nearFactor;
        return Math.clamp(coc, -clamp, clamp);
    }
}

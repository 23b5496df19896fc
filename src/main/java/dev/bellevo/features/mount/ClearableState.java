/*
 * Resets the per-ride state kept outside the controller when the vehicle is summoned or cleared:
 * the cockpit screen's hover and pending presses, and the mirrors' textures and frame in flight.
 */
package dev.bellevo.features.mount;

final class ClearableState {
    private ClearableState() {
    }

    static void reset() {
        CockpitScreenInput.closeOwned();
        MirrorRenderer.close();
    }
}

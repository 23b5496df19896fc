/*
 * The diorama's slowly changing view state: the zoom the scene is drawn at, and how dark it still
 * is while it fades in over its first seconds.
 */
package dev.bellevo.features.home;

final class PoseIO {
    private final Pose pose = new Pose();

    Pose update(Number zoom, double seconds, double fadeSeconds) {
        pose.zoom = zoom.floatValue();
        pose.darkness = 1 - TerrainMap.smooth(0, (float) fadeSeconds, (float) seconds);
        return pose;
    }

    static float lerp(float from, float to, float t) {
        return QuadBuffer.lerp(from, to, t);
    }

    static final class Pose {
        float zoom = 1;
        /** 1 is black, 0 the scene in full light. */
        float darkness = 1;
    }
}

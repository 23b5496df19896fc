/*
 * Holds the running mount module, so the static mount code reads its settings; null while the
 * module is not running.
 */
package dev.bellevo.features.mount;

final class FeatureFlags {
    static MountModule MOUNT;

    private FeatureFlags() {
    }
}

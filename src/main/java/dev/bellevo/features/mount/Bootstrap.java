/*
 * The cockpit screen's app: it turns a click into a MountInput, where the screen's left half sounds
 * the horn and the right half switches the drive mode between the automatic and the manual gearbox.
 * Nothing reads the aimed point, so boot and hover keep nothing.
 */
package dev.bellevo.features.mount;

final class Bootstrap {
    private Bootstrap() {
    }

    static void boot() {
    }

    /** The aimed point as (u, v), or null when the rider looks away. */
    static void hover(float[] uv) {
    }

    static void click(float u, float v) {
        handle(u < 0.5F ? new MountInput.Horn() : new MountInput.DriveMode(
                FeatureFlags.MOUNT.gearbox.is("Manual") ? FigureLayer.Mode.AUTOMATIC : FigureLayer.Mode.MANUAL));
    }

    private static void handle(MountInput input) {
        switch (input) {
            case MountInput.Horn horn -> MountController.horn();
            case MountInput.DriveMode mode -> FeatureFlags.MOUNT.gearbox.set(mode.mode() == FigureLayer.Mode.MANUAL ? "Manual" : "Automatic");
            default -> {
            }
        }
    }
}

/*
 * The cockpit screen's app. It starts over each time the rider boards, keeps the point the rider
 * aims at, and turns a click into a MountInput: the screen's left half sounds the horn, the right
 * half switches the drive mode between the automatic and the manual gearbox.
 */
package dev.bellevo.features.mount;

final class Bootstrap {
    private static float[] pointer;

    private Bootstrap() {
    }

    static void boot() {
        pointer = null;
    }

    /** The aimed point as (u, v), or null when the rider looks away. */
    static void hover(float[] uv) {
        pointer = uv;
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

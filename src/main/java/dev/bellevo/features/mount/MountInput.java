/*
 * Closed set of mount input events. Because it is sealed, a switch over it can cover all ten
 * cases. Only Seek, Ignition, DriveMode, Throttle and Mute carry a value.
 */
package dev.bellevo.features.mount;

public sealed interface MountInput {
    record Action() implements MountInput {}

    record Release() implements MountInput {}

    record ShiftUp() implements MountInput {}

    record ShiftDown() implements MountInput {}

    record Horn() implements MountInput {}

    record Seek(long positionMs) implements MountInput {}

    record Ignition(boolean on) implements MountInput {}

    record DriveMode(FigureLayer.Mode mode) implements MountInput {}

    record Throttle(float level) implements MountInput {}

    record Mute(boolean muted) implements MountInput {}
}

/*
 * Routes queued presses from four MountKeys slots to MountController each tick: slot 0 is the
 * action, 1 shifts up, 2 shifts down and 3 sounds the horn. The name getters read those same slots
 * for display.
 */
package dev.bellevo.features.mount;

import dev.bellevo.loader.fabric.MountKeys;
import net.minecraft.class_304;

public final class MountControls {
    private static class_304 actionBinding;
    private static class_304 upBinding;
    private static class_304 downBinding;
    private static class_304 hornBinding;

    private MountControls() {
    }

    public static void init(class_304.class_11900 category) {
    }

    /**
     * Each loop drains every press queued in its slot, so several presses in one tick each fire
     * once, in slot order.
     */
    public static void tick() {
        while (MountKeys.consume(0)) MountController.action();
        while (MountKeys.consume(1)) MountController.shift(1);
        while (MountKeys.consume(2)) MountController.shift(-1);
        while (MountKeys.consume(3)) MountController.horn();
    }

    public static String actionName() {
        return MountKeys.name(0);
    }

    public static String upName() {
        return MountKeys.name(1);
    }

    public static String downName() {
        return MountKeys.name(2);
    }
}

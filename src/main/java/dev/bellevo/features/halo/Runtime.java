/*
 * The halo on the local player: whether a player's render state wears it (the module runs and the
 * state is the local player's), and the head frame measured from the posed model each time that
 * player is drawn, which the ring's physics follows.
 */
package dev.bellevo.features.halo;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_746;

final class Runtime {
    static HaloModule module;
    /** Made on the first measure. */
    static HaloPose pose;
    static final HaloPhysics physics = new HaloPhysics();

    private Runtime() {
    }

    static boolean wears(class_10055 state) {
        class_746 player = class_310.method_1551().field_1724;
        return module != null && module.enabled() && player != null && state.field_53528 == player.method_5628();
    }

    static void measure(class_10055 state, class_4587 poseStack, class_591 model, class_11659 sink) {
        if (pose == null) pose = new HaloPose();
        pose.measure(poseStack, model, state);
    }
}

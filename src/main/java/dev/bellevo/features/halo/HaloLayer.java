package dev.bellevo.features.halo;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_591;

// Render hook: poses the player model and records the halo anchor for players
// that wear one.
public final class HaloLayer {
    public static void draw(class_591 model, class_4587 poseStack, class_11659 buffers, int light, class_10055 state, float yaw, float pitch) {
        if (Runtime.wears(state)) {
            model.method_62110(state);
            Runtime.measure(state, poseStack, model, buffers);
        }
    }
}

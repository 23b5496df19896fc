/*
 * After class_634.method_11113 finishes handling a class_2703 packet, each listed entry's
 * comp_1107() is handed to NickContract.meet. NickContract.playersChanged is then called once for
 * the whole packet.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.NickContract;

import net.minecraft.class_2703;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Passes the profiles of newly listed players to the nickname mask and reports the change.
@Mixin(class_634.class)
public abstract class NickPlayerListMixin {
    @Inject(method = "method_11113", at = @At("TAIL"))
    private void bellevo$playersChanged(class_2703 packet, CallbackInfo callback) {
        for (class_2703.class_2705 entry : packet.method_46330()) {
            NickContract.meet(entry.comp_1107());
        }
        // A packet with an empty entry list triggers no change report. Otherwise meet has already
        // run for every entry before the single report.
        if (!packet.method_46330().isEmpty()) {
            NickContract.playersChanged();
        }
    }
}

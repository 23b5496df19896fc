/*
 * Reports the local player's deaths and sent chat messages from class_634 to GameEvents. A death
 * counts when method_34075 handles a death message for the client's own player; a chat message
 * counts once method_45729 has sent it, so a message cancelled at its head is not counted.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameEvents;

import net.minecraft.class_310;
import net.minecraft.class_5892;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ProfileNetworkMixin {
    @Inject(method = "method_34075", at = @At("TAIL"))
    private void bellevo$ownDeath(class_5892 packet, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (packet.comp_2275() == mc.field_1724.method_5628()) GameEvents.onDeath();
    }

    @Inject(method = "method_45729", at = @At("TAIL"))
    private void bellevo$sentChat(String message, CallbackInfo ci) {
        GameEvents.onChat();
    }
}

/*
 * Passes each positioned sound the server sends (a class_2767 packet) to GameHooks.sound. TAIL, like
 * the other packet mixins: vanilla handling is done and the client thread is running it. Sounds the
 * client plays for itself without a packet are not passed.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_2767;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class SoundPacketMixin {
    @Inject(method = "method_11146", at = @At("TAIL"))
    private void bellevo$sound(class_2767 packet, CallbackInfo ci) {
        GameHooks.sound(packet.method_11894(), packet.method_11890(), packet.method_11889(), packet.method_11893());
    }
}

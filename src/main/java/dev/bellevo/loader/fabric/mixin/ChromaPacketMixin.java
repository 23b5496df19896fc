/*
 * After the client packet listener has finished handling a class_2664 packet, forwards two of its
 * components to VisualHooks.blast. TAIL means vanilla handling is already done when blast runs.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_2664;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ChromaPacketMixin {
    @Inject(method = "method_11124", at = @At("TAIL"))
    private void bellevo$chromaBlast(class_2664 packet, CallbackInfo ci) {
        VisualHooks.blast(packet.comp_2883(), packet.comp_4594());
    }
}

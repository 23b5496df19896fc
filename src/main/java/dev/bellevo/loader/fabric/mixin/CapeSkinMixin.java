/*
 * At the end of the player renderer's state update, dresses the local player's state with a
 * SkinContract skin. This happens only for the local player and only while the "cape" module is
 * active. When the skin changes, it also sets field_53532 and passes field_53418 to
 * SkinContract.chest.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.SkinContract;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_310;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class CapeSkinMixin {
    @Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V", at = @At("TAIL"))
    private void bellevo$cape(class_11890 entity, class_10055 state, float partialTick, CallbackInfo ci) {
        // Compares by identity with the client's field_1724 player, so other players' states are
        // left alone.
        if (entity != class_310.method_1551().field_1724 || !ModuleHost.moduleActive("cape")) return;
        class_8685 source = state.field_53520;
        class_8685 skin = SkinContract.dress(source);
        // Reference check: if dress returned the same object, nothing is changed, including the
        // flag and chest call.
        if (skin == source) return;
        state.field_53520 = skin;
        state.field_53532 = true;
        SkinContract.chest(state.field_53418);
    }
}

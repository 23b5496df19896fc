/*
 * At the return of class_1071.method_73544, replaces the returned Supplier of class_8685 with a
 * new one. Each get() on it asks NickContract.hideSkin(profile). When that is true it answers with
 * class_1068.method_52854(profile); otherwise it answers with the original supplier.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.authlib.GameProfile;

import dev.bellevo.loader.fabric.visual.NickContract;

import java.util.function.Supplier;

import net.minecraft.class_1068;
import net.minecraft.class_1071;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Wraps the looked-up skin supplier so a profile whose skin is hidden gets the default skin instead.
@Mixin(class_1071.class)
public abstract class NickSkinManagerMixin {
    @Inject(method = "method_73544", at = @At("RETURN"), cancellable = true)
    private void bellevo$hideSkin(GameProfile profile, boolean requireSecure, CallbackInfoReturnable<Supplier<class_8685>> callback) {
        Supplier<class_8685> real = callback.getReturnValue();
        // The check is deferred into get(), so a supplier that a caller keeps follows later
        // changes in hideSkin's answer rather than the answer at lookup time.
        callback.setReturnValue(() -> NickContract.hideSkin(profile)
                ? class_1068.method_52854(profile)
                : real.get()
        );
    }
}

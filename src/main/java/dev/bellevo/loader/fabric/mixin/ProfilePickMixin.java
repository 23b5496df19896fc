/*
 * Lets a middle click on a player add or remove a friend. At the head of method_1511, the pick
 * action of class_310, Friends.middleClick decides; when it took the click, the pick is skipped.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.friends.Friends;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class ProfilePickMixin {
    @Inject(method = "method_1511", at = @At("HEAD"), cancellable = true)
    private void bellevo$friendPick(CallbackInfo ci) {
        if (Friends.middleClick((class_310) (Object) this)) ci.cancel();
    }
}

/*
 * Lets GameHooks.click veto method_2383 of class_465 before it runs. It receives the client's
 * field_1761, the player's current field_7512 sync id, the slot index, the button, the action and
 * the player.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_465.class)
public abstract class GameplayContainerMixin {
    @Inject(method = "method_2383", at = @At("HEAD"), cancellable = true)
    private void bellevo$click(class_1735 slot, int index, int button, class_1713 action, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // Nothing is checked while field_1724 is null. A null slot falls back to the raw index
        // argument; otherwise the slot's own field_7874 is used. A true result cancels the click.
        if (client.field_1724 != null && GameHooks.click(client.field_1761, client.field_1724.field_7512.field_7763,
                slot == null ? index : slot.field_7874, button, action, client.field_1724)) callback.cancel();
    }
}

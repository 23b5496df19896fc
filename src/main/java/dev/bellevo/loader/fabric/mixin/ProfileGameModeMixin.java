/*
 * Reports breaks and placements from class_636 to GameEvents. A true result from method_2899
 * counts as a break. Around method_2896, the block states at the hit position and at its neighbour
 * through the hit face are read at HEAD when the held item is a class_1747. They are read again at
 * RETURN.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameEvents;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class ProfileGameModeMixin {
    /**
     * Per-instance state carried from the HEAD injection to the RETURN injection of one
     * method_2896 call. A null bellevo$clicked means no comparison is made.
     */
    @Unique
    private @Nullable class_2680 bellevo$clicked;
    @Unique
    private @Nullable class_2680 bellevo$front;

    @Inject(method = "method_2899", at = @At("RETURN"))
    private void bellevo$profileBreak(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) GameEvents.onBlockBroken();
    }

    // Remembers the clicked block and the one in front of it while a block item is used.
    @Inject(method = "method_2896", at = @At("HEAD"))
    private void bellevo$profileBeforeUse(class_746 player, class_1268 hand, class_3965 hit,
                                         CallbackInfoReturnable<class_1269> cir) {
        class_310 mc = class_310.method_1551();
        // Cleared first, so a call with no level or no class_1747 item leaves nothing for the
        // RETURN check. bellevo$front is not reset here, but it is only read while bellevo$clicked
        // is non-null.
        bellevo$clicked = null;
        if (mc.field_1687 != null && player.method_5998(hand).method_7909() instanceof class_1747) {
            bellevo$clicked = mc.field_1687.method_8320(hit.method_17777());
            // The second state is read at hit.method_17777() moved by method_10093 with
            // hit.method_17780(), the same position read again at RETURN.
            bellevo$front = mc.field_1687.method_8320(hit.method_17777().method_10093(hit.method_17780()));
        }
    }

    // A placement counts when the use succeeded and either remembered block changed.
    @Inject(method = "method_2896", at = @At("RETURN"))
    private void bellevo$profileAfterUse(class_746 player, class_1268 hand, class_3965 hit,
                                        CallbackInfoReturnable<class_1269> cir) {
        class_310 mc = class_310.method_1551();
        // States are compared by reference. For example, if the clicked state is unchanged but the
        // neighbouring one now differs and method_23665 is true for the result, onBlockPlaced
        // fires once.
        if (bellevo$clicked != null && mc.field_1687 != null
                && cir.getReturnValue().method_23665()
                && (mc.field_1687.method_8320(hit.method_17777()) != bellevo$clicked
                || mc.field_1687.method_8320(hit.method_17777().method_10093(hit.method_17780())) != bellevo$front)) {
            GameEvents.onBlockPlaced();
        }
        // Both fields are reset after every call, whether or not a placement was counted, so
        // nothing carries over into the next method_2896 call.
        bellevo$clicked = null;
        bellevo$front = null;
    }
}

/*
 * After each player renderer is built, adds one LayerRenderer layer made from that renderer, through
 * CosmeticLayerInvoker. TAIL means the vanilla layers are already added, so this layer comes after
 * them.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.LayerRenderer;

import net.minecraft.class_1007;
import net.minecraft.class_5617;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class CosmeticLayerMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void bellevo$wingsLayer(class_5617.class_5618 context, boolean slim, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a class_1007 at compile
        // time.
        class_1007 self = (class_1007) (Object) this;
        ((CosmeticLayerInvoker) self).bellevo$addLayer(new LayerRenderer(self));
    }
}

/*
 * Lets a BlockContract light snapshot override the light that class_853 reports. When a class_853
 * is built, its three shadowed ints are passed to BlockContract.lightIn and the returned snapshot
 * is kept. The overridden method_8314 asks that snapshot first and falls back to the light source
 * from method_22336 when there is no snapshot or it answers negative.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;
import dev.bellevo.loader.fabric.visual.SectionLightSnapshot;

import net.minecraft.class_1920;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_853;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_853.class)
public abstract class PlaceRegionMixin implements class_1920 {
    /**
     * These are read only in the constructor injection to look up the snapshot. Since
     * bellevo$hiddenLight is assigned only there, the snapshot chosen at construction serves every
     * later light query.
     */
    @Shadow @Final private int field_60943;
    @Shadow @Final private int field_60944;
    @Shadow @Final private int field_60945;
    @Unique
    private @Nullable SectionLightSnapshot bellevo$hiddenLight;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bellevo$placeLight(CallbackInfo ci) {
        bellevo$hiddenLight = BlockContract.lightIn(field_60943, field_60944, field_60945);
    }

    // A negative value from the snapshot means it has no light for this position.
    @Override
    public int method_8314(class_1944 layer, class_2338 pos) {
        // Copied to a local, so the null check and the lookup use the same reference.
        SectionLightSnapshot hidden = bellevo$hiddenLight;
        if (hidden != null) {
            int light = hidden.at(layer, pos);
            if (light >= 0) {
                return light;
            }
        }
        // This is the fallback when no snapshot exists or it returns a negative value. For
        // example, if hidden.at gives -1 for this pos, the light from method_22336 is queried for
        // the same layer and position.
        return method_22336().method_15562(layer).method_15543(pos);
    }
}

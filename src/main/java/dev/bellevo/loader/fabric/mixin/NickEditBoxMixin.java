/*
 * Wraps three calls inside class_342's method_48579: the formatting of text for display, the width
 * measured for the selection, and the drawing of the suggestion. All three go through one
 * NickContract.NickSuggestion built from field_2092 and field_2106. The three wrappers share
 * bellevo$mask(), which returns null while NickContract is inactive; on null, each wrapper falls
 * back to the original call. The built mask is reused across calls until one of its three inputs
 * differs.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.NickContract;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5481;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/// Shows the nickname mask in the edit box's drawn text, selection width and suggestion. The mask is rebuilt only
/// when the value, the suggestion or the nickname generation changes.
@Mixin(class_342.class)
public abstract class NickEditBoxMixin {
    @Shadow
    private String field_2092;
    @Shadow
    private int field_2103;
    @Shadow
    private @Nullable String field_2106;

    /**
     * Nullable. Whatever NickSuggestion.of returned, null included, is kept until the next
     * rebuild.
     */
    @Unique
    private NickContract.@Nullable NickSuggestion bellevo$mask;
    /**
     * Together with the two fields below, this records the exact String references and generation
     * the cached mask was built from.
     */
    @Unique
    private @Nullable String bellevo$maskValue;
    @Unique
    private @Nullable String bellevo$maskSuggestion;
    /**
     * -1 forces a rebuild on the first call, unless generation() itself returns -1 while both
     * strings still match their null starting values.
     */
    @Unique
    private int bellevo$maskGeneration = -1;

    /**
     * Returns null while NickContract is inactive, without touching the cache. Otherwise it
     * returns the cached mask, rebuilding it first when either string reference or
     * NickContract.generation() differs from what the last build recorded.
     */
    @Unique
    private NickContract.@Nullable NickSuggestion bellevo$mask() {
        if (!NickContract.active()) {
            return null;
        }
        int generation = NickContract.generation();
        // Strings are compared by reference, not equals. Reassigning field_2092 or field_2106 to a
        // new String object rebuilds the mask even when the characters are equal; an unchanged
        // reference skips any character compare.
        if (this.field_2092 != this.bellevo$maskValue
                || this.field_2106 != this.bellevo$maskSuggestion
                || generation != this.bellevo$maskGeneration) {
            this.bellevo$maskValue = this.field_2092;
            this.bellevo$maskSuggestion = this.field_2106;
            this.bellevo$maskGeneration = generation;
            this.bellevo$mask = NickContract.NickSuggestion.of(this.field_2092, this.field_2106);
        }
        return this.bellevo$mask;
    }

    /**
     * Lets method_73211 format the text first. If a mask is present, the result is replaced with
     * mask.segment(formatted, offset), passing on the same int that method_73211 received.
     */
    @WrapOperation(
            method = "method_48579",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_342;method_73211(Ljava/lang/String;I)Lnet/minecraft/class_5481;"
            )
    )
    private class_5481 bellevo$maskText(class_342 self, String text, int offset, Operation<class_5481> original) {
        class_5481 formatted = original.call(self, text, offset);
        NickContract.NickSuggestion mask = this.bellevo$mask();
        return mask == null ? formatted : mask.segment(formatted, offset);
    }

    /**
     * With a mask present, the original method_1727 measure is not called at all. The width comes
     * from method_30880 applied to the masked segment of the same string, with field_2103 as its
     * offset.
     */
    @WrapOperation(
            method = "method_48579",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_327;method_1727(Ljava/lang/String;)I"
            )
    )
    private int bellevo$maskSelection(class_327 font, String text, Operation<Integer> original) {
        NickContract.NickSuggestion mask = this.bellevo$mask();
        return mask == null ? original.call(font, text) : font.method_30880(mask.segment(text, this.field_2103));
    }

    @WrapOperation(
            method = "method_48579",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)V"
            )
    )
    private void bellevo$maskSuggestion(
            class_332 graphics,
            class_327 font,
            @Nullable String text,
            int left,
            int top,
            int color,
            boolean shadow,
            Operation<Void> original
    ) {
        // The mask applies only when the drawn string is the very same object as field_2106. Any
        // other string, or null, goes to method_51433 unchanged.
        NickContract.NickSuggestion mask = text == null || text != this.field_2106 ? null : this.bellevo$mask();
        if (mask == null) {
            original.call(graphics, font, text, left, top, color, shadow);
        } else {
            // Keeps the same position, color and shadow. field_2092.length() is passed as the
            // segment offset, which is the index just past the value's last character.
            graphics.method_51430(font, mask.segment(text, this.field_2092.length()), left, top, color, shadow);
        }
    }
}

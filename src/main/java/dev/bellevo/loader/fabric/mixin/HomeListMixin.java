/*
 * Feeds the active skin the per-row state of a class_350 list and lets it suppress the list's own
 * selection drawing. At the head of method_44397, the row's selected and hovered flags are worked
 * out from the list's state and passed to VisualContract.listRow. At the head of method_44398, the
 * original is cancelled when hidesSelection says so. While VisualContract.active() is false, both
 * hooks do nothing.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_332;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_8021;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_350.class)
public abstract class HomeListMixin {
    @Shadow
    protected abstract boolean method_73379();

    @Inject(method = "method_44397", at = @At("HEAD"))
    private void bellevo$card(class_332 g, int mX, int mY, float td, @Coerce class_8021 entry, CallbackInfo ci) {
        if (!VisualContract.active())
            return;
        class_350<?> self = (class_350<?>) (Object) this;
        Object chosen = self.method_25334();
        // Selected needs method_73379() to be true and the entry to be the very object
        // method_25334 returned; an equal but different entry does not count.
        boolean selected = method_73379() && chosen == entry;
        // Hovered needs the point to pass method_25405 on both the list and the entry itself.
        boolean hovered = self.method_25405(mX, mY) && ((class_364) entry).method_25405(mX, mY);
        VisualContract.listRow(self, entry, selected, hovered);
    }

    @Inject(method = "method_44398", at = @At("HEAD"), cancellable = true)
    private void bellevo$selection(class_332 g, @Coerce class_8021 entry, int color, CallbackInfo ci) {
        if (VisualContract.active() && VisualContract.hidesSelection((class_350<?>) (Object) this))
            ci.cancel();
    }
}

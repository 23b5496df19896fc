/*
 * When NickContract.hideSkin(profile) is true, redirects two class_11786 lookups keyed by
 * class_9296 to field_62217.getUnchecked(profile). method_74320 is cancelled at its head with an
 * already completed future. method_74050's returned supplier is wrapped so the check runs on each
 * get().
 */
package dev.bellevo.loader.fabric.mixin;

import com.google.common.cache.LoadingCache;

import dev.bellevo.loader.fabric.visual.NickContract;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_11786;
import net.minecraft.class_9296;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// For a profile whose skin is hidden, answers both lookups with the loading cache's entry instead of the resolved
/// one.
@Mixin(class_11786.class)
public abstract class NickSkinRenderCacheMixin {
    /**
     * The Guava LoadingCache that both redirects read through. getUnchecked loads a missing entry
     * on demand and rethrows a checked load failure wrapped in an unchecked exception.
     */
    @Shadow
    @Final
    private LoadingCache<class_9296, class_11786.class_11787> field_62217;

    @Inject(method = "method_74320", at = @At("HEAD"), cancellable = true)
    private void bellevo$hideHead(class_9296 profile, CallbackInfoReturnable<CompletableFuture<Optional<class_11786.class_11787>>> callback) {
        // Checked once, before the original runs. When false, method_74320 proceeds untouched and
        // returns its own future.
        if (NickContract.hideSkin(profile)) {
            callback.setReturnValue(CompletableFuture.completedFuture(
                    Optional.of(this.field_62217.getUnchecked(profile))
            ));
        }
    }

    @Inject(method = "method_74050", at = @At("RETURN"), cancellable = true)
    private void bellevo$hideGlyph(class_9296 profile, CallbackInfoReturnable<Supplier<class_11786.class_11787>> callback) {
        Supplier<class_11786.class_11787> real = callback.getReturnValue();
        // Unlike the head hook above, the check happens on each get(), so one supplier can switch
        // between the cache entry and the original result as hideSkin's answer changes.
        callback.setReturnValue(() -> NickContract.hideSkin(profile)
                ? this.field_62217.getUnchecked(profile)
                : real.get()
        );
    }
}

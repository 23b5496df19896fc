// Stand-in for Minecraft's class_11786 (intermediary name, the player skin render cache): every lookup is ready and has no texture.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class class_11786 {
    private static final class_11787 EMPTY = new class_11787();

    /** The cached entry for a profile, loading it. */
    public CompletableFuture<Optional<class_11787>> method_74320(class_9296 profile) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** The entry for a profile, or a default. */
    public class_11787 method_73495(class_9296 profile) {
        return EMPTY;
    }

    /** A cached skin. */
    public static class class_11787 {
        /** Its texture view. */
        public GpuTextureView method_74051() {
            return null;
        }
    }
}

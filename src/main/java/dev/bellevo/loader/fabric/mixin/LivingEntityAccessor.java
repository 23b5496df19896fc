/*
 * Exposes a static field of class_1309, a data key for a list of class_2394 values, through a
 * generated accessor.
 */
package dev.bellevo.loader.fabric.mixin;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2394;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1309.class)
public interface LivingEntityAccessor {
    /**
     * Mixin replaces this body when it applies the accessor, so the AssertionError is reached only
     * if the accessor was never applied.
     */
    @Accessor("field_49792")
    static class_2940<List<class_2394>> bellevo$effectParticles() {
        throw new AssertionError();
    }
}

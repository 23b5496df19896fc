/*
 * Exposes class_8519's field_44666 text so HomeTitleMixin can pass it to ScreenHooks.render.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_8519;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8519.class)
public interface HomeSplashAccessor {
    @Accessor("field_44666")
    class_2561 bellevo$text();
}

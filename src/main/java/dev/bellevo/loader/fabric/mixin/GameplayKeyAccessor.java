/*
 * Gives read and write access to the int field field_1661 of class_304 through bellevo$clickCount
 * and bellevo$setClickCount, both mapped to the same field.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_304.class)
public interface GameplayKeyAccessor {
    @Accessor("field_1661")
    int bellevo$clickCount();

    @Accessor("field_1661")
    void bellevo$setClickCount(int value);
}

/*
 * Gives read-only access to six private fields of class_746: three doubles, two floats and a
 * boolean. Callers cast a class_746 to this interface, and each generated getter returns that
 * field's current value.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_746.class)
public interface AutomationPlayerAccessor {
    @Accessor("field_3926")
    double bellevo$xLast();

    @Accessor("field_3940")
    double bellevo$yLast();

    @Accessor("field_3924")
    double bellevo$zLast();

    @Accessor("field_3925")
    float bellevo$xRotLast();

    @Accessor("field_3941")
    float bellevo$yRotLast();

    @Accessor("field_3919")
    boolean bellevo$wasSprinting();
}

/*
 * Returns class_337's private field_2060 map, keyed by UUID, through a generated getter. The map
 * itself comes back, so changes made through it reach the overlay.
 */
package dev.bellevo.loader.fabric.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_337.class)
public interface BossHealthOverlayAccessor {
    @Accessor("field_2060")
    Map<UUID, class_345> bellevo$events();
}

/*
 * The block atlas as the diorama's meshes see it: block(name) gives the u0, v0, u1, v1 corners of
 * a block texture. keyValue is the atlas texture it was read from; a resource reload makes a new
 * one, so comparing keys tells when the meshes must be rebuilt. Lookups only read the loaded
 * atlas, so the mesh workers may call block.
 */
package dev.bellevo.features.home;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10725;
import net.minecraft.class_11697;
import net.minecraft.class_310;
import net.minecraft.class_4722;

import org.jspecify.annotations.Nullable;

final class Widgets {
    final Object keyValue;
    private final class_11697 atlases;

    private Widgets(Object keyValue, class_11697 atlases) {
        this.keyValue = keyValue;
        this.atlases = atlases;
    }

    static Object key(class_1059 atlas) {
        return atlas.method_68004();
    }

    /** Null while the block atlas has no texture yet. */
    static @Nullable Widgets read() {
        class_11697 atlases = class_310.method_1551().method_72703();
        class_1059 atlas = atlases.method_73025(class_10725.field_56382);
        return atlas == null || key(atlas) == null ? null : new Widgets(key(atlas), atlases);
    }

    float[] block(String name) {
        class_1058 sprite = atlases.method_73030(class_4722.field_56356.method_67274(name));
        return new float[]{sprite.method_4594(), sprite.method_4593(), sprite.method_4577(), sprite.method_4575()};
    }
}

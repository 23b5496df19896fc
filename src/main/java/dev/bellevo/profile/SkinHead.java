/*
 * Resolves the local player's skin and paints its face onto the GUI. Skins come from field_1724
 * when it is present; otherwise they come from a supplier cached per account UUID. face prefers
 * the ProfilePhoto portrait and falls back to two layers sampled from the skin texture. view,
 * pixels and capeSampler are package helpers that turn a texture id or skin into what GuiPainter
 * needs, returning null where a texture can't be had.
 */
package dev.bellevo.profile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.loader.fabric.visual.PlayerModels;
import dev.bellevo.loader.fabric.visual.SkinContract;
import dev.bellevo.module.Modules;
import dev.bellevo.photo.ProfilePhoto;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1044;
import net.minecraft.class_12137;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

import org.jspecify.annotations.Nullable;

/**
 * Looks up the player's own skin and draws its face.
 */
public final class SkinHead {

    /**
     * Cached skin supplier, together with the account id it was made for; it is rebuilt only when
     * that id changes.
     */
    private static @Nullable Supplier<class_8685> lookup;
    private static @Nullable UUID lookupFor;

    private SkinHead() {}

    /**
     * Your own skin, dressed through {@link SkinContract}; null when no skin is available.
     */
    public static @Nullable class_8685 skin() {
        class_8685 skin = plain();
        return skin == null ? null : SkinContract.dress(skin);
    }

    /** The account's skin as it is, without the dressing that {@link #skin()} applies. */
    private static @Nullable class_8685 plain() {
        class_310 mc = class_310.method_1551();
        // When field_1724 is present its skin is used directly and the cache is neither read nor
        // updated.
        if (mc.field_1724 != null) return mc.field_1724.method_52814();
        UUID id = mc.method_1548().method_44717();
        // The lookup is cached per account.
        if (lookup == null || !id.equals(lookupFor)) {
            lookup = mc.method_1582().method_73544(mc.method_53462(), false);
            lookupFor = id;
        }
        // The supplier may yield null, which skin and face pass on as "no skin".
        return lookup.get();
    }

    static @Nullable GpuTextureView view(@Nullable class_2960 id) {
        // A null id or an IllegalStateException from the texture lookup both give null, so face
        // returns false instead of throwing.
        if (id == null) return null;
        try {
            class_1044 texture = class_310.method_1551().method_1531().method_4619(id);
            return texture.method_71659();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    static class_12137 pixels() {
        // NEAREST filtering keeps the small face pixels sharp when they are scaled up to size.
        return RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
    }

    static class_12137 capeSampler(class_8685 skin) {
        return PlayerModels.capeSampler(skin);
    }

    /**
     * Draws the player's face: the stored portrait when that is enabled and drawable, otherwise the
     * skin's face with its hat layer. Returns false when nothing could be drawn.
     */
    public static boolean face(GuiPainter c, float x, float y, float size, float radius, int tint) {
        // If the portrait can't be drawn, the skin face is used instead.
        if (Modules.PROFILE.photoPortrait() && ProfilePhoto.draw(c, x, y, size, radius, tint)) return true;
        class_8685 skin = plain();
        GpuTextureView view = skin == null ? null : view(skin.comp_1626().comp_3627());
        if (view == null) return false;
        var sampler = pixels();
        // Face, then the hat layer over it.
        c.image(view, sampler, false, x, y, size, size, 0.125F, 0.125F, 0.25F, 0.25F, radius, tint);
        c.image(view, sampler, false, x, y, size, size, 0.625F, 0.125F, 0.75F, 0.25F, radius, tint);
        return true;
    }
}

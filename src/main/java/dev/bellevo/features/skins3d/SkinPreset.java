/*
 * The body presets. Each one but OWN dresses you in a skin of its own, and SkinPoser plays its
 * motion on a body wearing that skin, which is how a worn preset is recognised again (sculpted).
 * The walk-and-hold preset is the one that carries the spider, so SPIDER names it too; the
 * spider's two models sit beside its skin, and their UVs point into that skin.
 */
package dev.bellevo.features.skins3d;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_8685;

import org.jspecify.annotations.Nullable;

public enum SkinPreset {
    BREATHING("Breathing", "Calm", "Breathes slowly with its arms at rest", 0xFF7FD7FF, true, "breathing"),
    WALK_HOLD("Spider", "Companion", "Carries a spider it sets down and picks up with a key", 0xFFB48CFF, false, "spider"),
    SWING("Swing", "Lively", "Swings its arms as it goes", 0xFFFFB36B, true, "swing"),
    CROUCH("Crouch", "Springy", "Stays low and bounces along", 0xFF8CE3A1, true, "crouch"),
    STRIDE("Stride", "Bold", "Walks tall with long steps", 0xFFFF7FA8, true, "stride"),
    CALM_BREATH("Calm", "Gentle", "Rests easy and stretches when you pick it", 0xFFE8D27A, true, "calm"),
    OWN("Own skin", "Yours", "Your own skin as it is", 0xFFB4ACD2, true, "own");

    public static final SkinPreset SPIDER = WALK_HOLD;
    static final class_2960 SPIDER_TEXTURE = WALK_HOLD.texture();
    static final class_2960 SPIDER_MODEL = VisualManager.id("models/skins3d/spider.json");
    static final class_2960 SPIDER_RESTING_MODEL = VisualManager.id("models/skins3d/spider_resting.json");
    /** Branch flags the motions read; nothing sets them. */
    static int flowGuard;
    static int S;

    final String title;
    final String tagKey;
    final String description;
    final int accent;
    final boolean allowsCape;
    final String modelId;
    private final class_2960 skin;
    /** The sculpted proportions and sizes went with the preset assets; every preset keeps the plain ones. */
    final Dimensions dimensions = Dimensions.DEFAULT;
    final float modelScale = 1.0F;
    final double handHeight = 1.0;

    SkinPreset(String title, String tagKey, String description, int accent, boolean allowsCape, String modelId) {
        this.title = title;
        this.tagKey = tagKey;
        this.description = description;
        this.accent = accent;
        this.allowsCape = allowsCape;
        this.modelId = modelId;
        this.skin = VisualManager.id("textures/skins3d/" + modelId + ".png");
    }

    /** The preset's skin texture; OWN has none. */
    @Nullable class_2960 texture() {
        return this == OWN ? null : skin;
    }

    /** The given skin with this preset's skin in place of the body texture. */
    class_8685 dress(class_8685 own) {
        return this == OWN ? own
                : new class_8685(new class_12079.class_10726(VisualManager.id("skins3d/" + modelId)), own.comp_1627(), own.comp_1628(), own.comp_1629(), own.comp_1630());
    }

    /** The preset whose skin the texture is, or null for any other skin. */
    static @Nullable SkinPreset sculpted(class_2960 texture) {
        for (SkinPreset preset : values()) {
            if (texture.equals(preset.texture())) return preset;
        }
        return null;
    }

    static boolean spiderTexture(class_2960 texture) {
        return SPIDER_TEXTURE.equals(texture);
    }

    /** Relative sizes of the body's boxes, 1 being the plain player's. */
    record Dimensions(float headWidth, float headHeight, float headDepth, float bodyWidth, float bodyDepth, float legWidth, float legDepth) {
        static final Dimensions DEFAULT = new Dimensions(1, 1, 1, 1, 1, 1, 1);

        /** Drawing scale that fits a body of these proportions, grown by the preset's size, into the plain body's 32 pixels. */
        float scale(float size) {
            return size * 32.0F / (24.0F + 8.0F * headHeight);
        }
    }
}

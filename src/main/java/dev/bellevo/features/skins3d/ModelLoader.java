/*
 * Loads what the sculpted presets draw: a skin texture into the game's texture manager (get) and
 * a mesh from the mod's assets (model). Results are kept, a missing or broken mesh as null and a
 * texture that failed to load as failed, until resources reload (clear).
 */
package dev.bellevo.features.skins3d;

import com.google.gson.JsonParser;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.resource.ResourceReader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

final class ModelLoader {
    private static final Map<class_2960, Optional<SkinModel.Loaded>> models = new HashMap<>();
    private static final Set<class_2960> failed = new HashSet<>();

    private ModelLoader() {
    }

    /** The texture's view, loading it on first use; a texture that failed is tried again only on retry. */
    static @Nullable GpuTextureView get(class_2960 texture, boolean retry) {
        if (!retry && failed.contains(texture)) return null;
        try {
            return class_310.method_1551().method_1531().method_4619(texture).method_71659();
        } catch (IllegalStateException missing) {
            failed.add(texture);
            return null;
        }
    }

    static SkinModel.@Nullable Loaded model(class_2960 id) {
        return models.computeIfAbsent(id, key -> {
            try (Reader reader = new InputStreamReader(ResourceReader.open("assets/bellevo/" + key.method_12832()), StandardCharsets.UTF_8)) {
                return Optional.of(SkinModel.parse(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception broken) {
                VisualManager.LOGGER.warn("Skin model {} could not be loaded", key, broken);
                return Optional.empty();
            }
        }).orElse(null);
    }

    static void clear() {
        models.clear();
        failed.clear();
    }
}

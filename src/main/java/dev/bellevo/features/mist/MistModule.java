/*
 * Mist: a haze lit by the block light around you, in one of four colour styles. Running, it keeps
 * MistCellCache's copy of the light around the camera up to date every frame and shows the
 * preview card, whose swatches pick the style. No mist pass that would draw the cache exists in
 * this tree.
 */
package dev.bellevo.features.mist;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_243;
import net.minecraft.class_310;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.INTEGER;

public final class MistModule extends FabricModule {
    /** Index into MistStyle.VARIANTS; the preview's swatches set it. */
    final NumberSetting style = number("style", "Style", null, 0, 0, 3, 1, INTEGER);

    public MistModule() {
        super("mist", "Mist", "Mist that glows around light", "cloudy");
    }

    @Override
    protected void attach(ModuleContext context) {
        MistCellCache cells = new MistCellCache();
        context.onFrame(delta -> {
            class_310 client = class_310.method_1551();
            if (client.field_1687 == null) return;
            class_243 eye = client.field_1773.method_19418().method_71156();
            // A new world is noticed by the cache itself, which then starts over.
            cells.update(client.field_1687, eye.field_1352, eye.field_1351, eye.field_1350, (float) delta);
        });
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new MistPanel(this);
    }

    MistStyle style() {
        return MistStyle.VARIANTS.get(style.intValue());
    }
}

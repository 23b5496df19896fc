/*
 * Name tags: vanilla name tags redrawn in the mod's fonts on a soft plate, sized by distance,
 * crowds grouped into one tag with a count, optionally with health and your own tag in third
 * person. Running, it owns the entity visuals contract (extraction pairs states with entities, the
 * vanilla tags are taken, the own tag shown), draws the taken tags on the HUD each frame and shows
 * the preview.
 */
package dev.bellevo.features.nametags;

import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.EntityVisuals;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class NameTagsModule extends FabricModule {
    final NumberSetting size = number("size", "Size", null, 1, 0.6, 1.6, 0.05, PERCENT);
    final NumberSetting scaling = number("distance_scaling", "Distance scaling", "How much nearer tags grow", 0.6, 0, 1, 0.05, PERCENT);
    final NumberSetting background = number("background", "Plate", "How dark the plate behind a tag is", 0.35, 0, 0.8, 0.05, PERCENT);
    final BooleanSetting shadow = bool("shadow", "Shadow", null, true);
    final BooleanSetting colors = bool("colors", "Name colours", "Keep the colours names come with", true);
    final BooleanSetting group = bool("group", "Group crowds", "One tag with a count for players standing together", true);
    final BooleanSetting health = bool("health", "Health", "Hearts after the name", false);
    final BooleanSetting own = bool("own", "Your own tag", "Show your tag in third person", false);

    public NameTagsModule() {
        super("name_tags", "Name Tags", "Clearer name tags above players", "tag");
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(EntityVisuals.install(new EntityVisuals.EntityVisualListener() {
            @Override
            public void extract(class_1297 entity, class_10017 state) {
                TagPainter.extract(entity, state);
            }

            @Override
            public boolean capture(class_10017 state, class_4587 pose) {
                return TagPainter.capture(state);
            }

            @Override
            public boolean showOwn(class_1309 entity) {
                return own.enabled() && entity == class_310.method_1551().field_1724;
            }

            @Override
            public boolean bounds(class_1297 entity, float[] out) {
                return false;
            }
        }));
        context.own(VisualHooks.VIEW.subscribe(0, (camera, view, projection, fog) -> TagPainter.begin()));
        context.onHud(canvas -> TagPainter.draw(this, GuiRenderer.get().hudCanvas()));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new NameTagPanel(this);
    }
}

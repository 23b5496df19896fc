/*
 * Chroma: explosions paint the ground around them in colour that fades over time. Running, it
 * paints every blast the explosion hook reports into the region cache, keeps the cache's upload
 * window on the player and sweeps out expired paint every frame, and installs the map preview.
 */
package dev.bellevo.features.chroma;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class ChromaModule extends FabricModule {
    final ModeSetting palette = mode("palette", "Palette", null, "Custom", GlowColor.NAMES);
    final ColorSetting color = color("color", "Colour", "The custom palette's colour", 0xFF39E0C8, false);
    final NumberSetting size = number("size", "Size", "How far the paint spreads around a blast", 1, 0.5, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting duration = number("duration", "Lasts", "Seconds the paint stays, 0 for ever", 30, 0, 300, 5, NumberSetting.NumberFormat.INTEGER);
    final NumberSetting fade = number("fade", "Fade", "Seconds the paint takes to fade away", 8, 1, 30, 1, NumberSetting.NumberFormat.INTEGER);

    ChromaRegionCache cache;
    /** Ticks of the module's own clock, which sets the paint's expiry. */
    private double ticks;
    private class_638 world;

    public ChromaModule() {
        super("chroma", "Chroma", "Explosions leave the ground glowing in colour", "paint-bucket");
    }

    int tick() {
        return (int) ticks;
    }

    /** Paints a blast of the given radius, lasting as long as the settings say. */
    void paint(double x, double y, double z, float radius) {
        cache.paint(x, y, z, radius * size.floatValue(), tick(), duration.intValue() * 20);
    }

    @Override
    protected void attach(ModuleContext context) {
        cache = new ChromaRegionCache();
        context.own(VisualHooks.BLAST.subscribe(0, (center, radius) -> paint(center.field_1352, center.field_1351, center.field_1350, radius)));
        context.onFrame(this::frame);
    }

    private void frame(double dt) {
        class_310 client = class_310.method_1551();
        ticks += dt * 20.0D;
        if (client.field_1687 != world) {
            world = client.field_1687;
            cache.clear();
        }
        class_746 player = client.field_1724;
        if (player == null) {
            return;
        }
        cache.setFade(fade.intValue() * 20);
        cache.follow(player.method_23317(), player.method_23321());
        cache.sweep(tick(), duration.intValue() * 20, 64, player.method_23317(), player.method_23321());
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new ChromaHud(this);
    }
}

/*
 * Low fire: lowers the burning overlay in first person, stops the smoke of fire blocks and, with
 * textures on, redraws the fire sprites as lower flames in the chosen palette. Running, it updates
 * FireTextures every frame (which restores the original sprites when textures are off) and owns
 * the smoke and overlay contracts; closing puts the original sprites back.
 */
package dev.bellevo.features.fire;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.ActiveStates;
import dev.bellevo.loader.fabric.visual.OverlayVisuals;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_10017;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Quaternionf;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class LowFireModule extends FabricModule {
    final BooleanSetting textures = bool("textures", "Fire textures", "Redraw fire as lower flames in the palette", true);
    final ModeSetting palette = mode("palette", "Palette", null, "Sunset", GlowColor.NAMES);
    final ColorSetting colour = color("colour", "Colour", "Used by the Custom palette", 0xFFFF7A2E, false);
    final NumberSetting height = number("height", "Flame height", "How high flames and the burning overlay reach", 0.5, 0.2, 1, 0.05, PERCENT);

    public LowFireModule() {
        super("low_fire", "Low Fire", "Lower flames and less smoke", "flame");
    }

    @Override
    protected void attach(ModuleContext context) {
        FireEffects.lowFire = this;
        FireEffects.context = context;
        context.onFrame(delta -> FireTextures.update());
        context.own(ActiveStates.install(this::enabled));
        context.own(OverlayVisuals.install(new OverlayVisuals.Handler() {
            @Override
            public boolean replacesOverlay() {
                return false;
            }

            @Override
            public float vanillaDrop() {
                return 1 - height.floatValue();
            }

            @Override
            public void render(boolean sleeping) {
            }

            @Override
            public boolean renderEntityFlame(class_4587.class_4665 pose, class_4597 buffers, class_10017 state, Quaternionf rotation) {
                return false;
            }
        }));
    }

    @Override
    protected void onDisable() {
        if (FireEffects.lowFire == this) {
            FireTextures.release();
            FireEffects.lowFire = null;
            FireEffects.context = null;
        }
    }
}

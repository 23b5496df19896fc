/*
 * Afterglow: a killed mob or player stays as a ghost that burns away into glowing particles.
 * Running, it hands AfterglowRenderer the dissolve contract the entity mixins feed, lets the studio
 * camera place the view, ticks the studio, and registers the settings page beside the studio.
 */
package dev.bellevo.features.afterglow;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.DissolveVisuals;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_898;
import net.minecraft.class_9909;
import net.minecraft.class_9960;

/**
 * The settings are package-private fields, reachable from the other classes of this package.
 */
public final class AfterglowModule extends FabricModule {
    /**
     * Mode setting with id preset, defaulting to Embers out of Embers, Sparks and Ash.
     */
    final ModeSetting preset = mode("preset", "Particles", null, "Embers", "Embers", "Sparks", "Ash");
    /**
     * The palette choices are Custom followed by GlowColor.NAMES, with Custom as the default.
     */
    final ModeSetting colorSetting = mode("palette", "Palette", null, "Custom", GlowColor.NAMES);
    /**
     * zoomLag holds the custom palette's colour, stored under the id color.
     */
    final ColorSetting zoomLag = color("color", "Colour", "The custom palette's colour", 0xFFFF7A3D, false);
    /**
     * closeEase is the glow setting: default 0.7 within 0..1 in steps of 0.05, shown as a
     * percentage.
     */
    final NumberSetting closeEase = number("glow", "Glow", null, 0.7, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    /**
     * openEase is the burn speed factor, 0.5 to 2 with 1 as the default.
     */
    final NumberSetting openEase = number("speed", "Speed", "How fast the body burns away", 1, 0.5, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    /**
     * sensorSize is the particle density factor, 0.25 to 2 with 1 as the default.
     */
    final NumberSetting sensorSize = number("density", "Particles", "How many particles a body gives off", 1, 0.25, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    /**
     * Defaults to Players and mobs, between the narrower Players and Everything.
     */
    final ModeSetting targetMode = mode("targets", "Targets", null, "Players and mobs", "Players", "Players and mobs", "Everything");
    /**
     * secondaryEnabled is the my_kills switch, off by default.
     */
    final BooleanSetting secondaryEnabled = bool("my_kills", "Only my kills", "Only entities you hurt in the last 8 seconds", false);
    /**
     * active is the death flip switch and elapsed the sound switch; both start on.
     */
    final BooleanSetting active = bool("flip", "Death flip", "Keep the fall to the side as the body burns", true);
    final BooleanSetting elapsed = bool("sound", "Sound", "A soft whoosh as the body burns", true);

    public AfterglowModule() {
        super("afterglow", "Afterglow", "The fallen burn away into glowing embers", "flame");
    }

    @Override
    protected void attach(ModuleContext context) {
        // The renderer is installed first; the handler below only forwards each callback to
        // AfterglowRenderer's static methods, so it holds no state of its own.
        AfterglowRenderer.install(this, context);
        context.own(DissolveVisuals.install(new DissolveVisuals.Handler() {
            @Override
            public void beginFrame() {
                AfterglowRenderer.beginFrame();
            }

            @Override
            public void addPass(class_9909 frameGraph, class_9960 targets, GpuBufferSlice fog) {
                AfterglowRenderer.addPass(frameGraph, targets, fog);
            }

            @Override
            public void extract(class_1297 entity, class_10017 state) {
                AfterglowRenderer.extract(entity, state);
            }

            @Override
            public boolean beginSubmit(class_10017 state, double x, double y, double z) {
                return AfterglowRenderer.beginSubmit(state, x, y, z);
            }

            @Override
            public boolean dissolving(class_10017 state) {
                return AfterglowRenderer.dissolving(state);
            }

            @Override
            public class_11659 collector(class_10017 state, class_11659 wrapped) {
                return AfterglowRenderer.collector(state, wrapped);
            }

            @Override
            public List<class_10017.class_11680> shadow(class_10017 state, List<class_10017.class_11680> pieces) {
                return AfterglowRenderer.shadow(state, pieces);
            }

            @Override
            public void submitGhosts(class_898 dispatcher, class_11658 level, class_4587 poseStack, class_11659 bufferSource) {
                AfterglowRenderer.submitGhosts(dispatcher, level, poseStack, bufferSource);
            }

            @Override
            public boolean hidesPoof(class_1309 entity) {
                return AfterglowRenderer.hidesPoof(entity);
            }

            @Override
            public void onDamage(class_1297 entity, int attackerId) {
                AfterglowRenderer.onDamage(entity, attackerId);
            }
        }));
        // Five Afterglow method references become the camera hooks, and the returned handle is
        // owned by the context like the dissolve handler.
        context.own(CameraContract.install(Afterglow::active, Afterglow::fov, Afterglow::hides, Afterglow::place, Afterglow::reset));
        // Ticks the studio menu each frame with the current client; dt is not used.
        context.onFrame(dt -> AfterglowMenu.tick(class_310.method_1551()));
        // The page is registered with a supplier, so each AfterglowOption is built around this
        // module when the page is requested.
        context.own(ModulePages.register(id(), getClass().getClassLoader(), () -> new AfterglowOption(this)));
    }

    @Override
    protected void onDisable() {
        // Pairs with the AfterglowRenderer.install call made in attach.
        AfterglowRenderer.uninstall();
    }
}

/*
 * Cape: an animated cape design drawn into runtime textures and worn by your own player, with
 * flowing-cloth physics and, if wanted, the design on the elytra. Running, it dresses the skin
 * through the skin contract, lets CapeRenderer take over the cape layer while the cloth flows,
 * refreshes the design every frame, and registers the wardrobe page and preview.
 */
package dev.bellevo.features.cape;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.ModelHooks;
import dev.bellevo.loader.fabric.visual.SkinContract;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12137;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_8685;

/**
 * Settings are fields built with the base class's mode, bool and number helpers, and attach wires
 * the skin, model, frame and page hooks to static renderer classes.
 */
public final class CapeModule extends FabricModule {
    /** Never set: nothing holds the cape's chain still. */
    static boolean suspended;

    /**
     * The order of the options must match the declaration order of CapeDesign, because selected()
     * picks by position. Each option's text must also equal that design's label, because the
     * wardrobe saves a pick with set(label).
     */
    final ModeSetting design = mode("design", "Design", null, "Polar", "Polar", "Nebula", "Ember", "Tide", "Circuit", "Prism");
    final BooleanSetting flow = bool("flow", "Flowing cloth", "The cape swings and ripples as you move", true);
    final BooleanSetting elytra = bool("elytra", "On elytra", "Wear the design on your elytra too", true);
    /**
     * Runs from 0 to 1 in steps of 0.05, so the default 0.8 shows as 80%.
     */
    final NumberSetting intensity = number("intensity", "Glow", null, 0.8, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting speed = number("speed", "Animation speed", null, 1, 0, 3, 0.05, NumberSetting.NumberFormat.PERCENT);

    public CapeModule() {
        super("cape", "Cape", "An animated cape that flows as you move", "flag");
    }

    /**
     * Clamping at 0 turns a negative index into the first design instead of an out-of-range array
     * access.
     */
    CapeDesign selected() {
        return CapeDesign.values()[Math.max(0, design.index())];
    }

    /**
     * With the module off this is false, even if Flowing cloth is still ticked.
     */
    boolean flowing() {
        return enabled() && flow.enabled();
    }

    @Override
    protected void attach(ModuleContext context) {
        // Installed before the hooks below are registered, so it is already in place when they
        // forward calls to it.
        CapeDesignRenderer.install(this, context);
        // Each skin callback is forwarded unchanged to the matching static method of
        // CapeDesignRenderer.
        context.own(SkinContract.install(new SkinContract.Handler() {
            @Override
            public class_8685 dress(class_8685 skin) {
                return CapeDesignRenderer.dress(skin);
            }

            @Override
            public class_8685 wear(class_8685 resolved) {
                return CapeDesignRenderer.wear(resolved);
            }

            @Override
            public boolean wears(class_8685 skin) {
                return CapeDesignRenderer.wears(skin);
            }

            @Override
            public void chest(class_1799 stack) {
                CapeDesignRenderer.chest(stack);
            }

            @Override
            public class_12137 sampler() {
                return CapeDesignRenderer.sampler();
            }
        }));
        // Both the active check and the drawing live in CapeRenderer; this handler passes every
        // argument straight through.
        context.own(ModelHooks.install(new ModelHooks.ModelHandler() {
            @Override
            public boolean active() {
                return CapeRenderer.active();
            }

            @Override
            public void submit(class_572<class_10055> model, class_10055 state, class_4587 poses, class_11659 collector, int light, int outline) {
                CapeRenderer.submit(model, state, poses, collector, light, outline);
            }
        }));
        // The frame delta is ignored here.
        context.onFrame(dt -> CapeDesignRenderer.frame());
        // The supplier builds a new CapePanel bound to this module each time it is called.
        context.own(ModulePages.register(id(), getClass().getClassLoader(), () -> new CapePanel(this)));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new CapeWrapper(this);
    }

    @Override
    protected void onDisable() {
        // Undoes the CapeDesignRenderer.install call made in attach.
        CapeDesignRenderer.uninstall();
    }
}

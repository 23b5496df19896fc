/*
 * The motion settings: reduced motion, an overall speed and one speed per motion channel. Running,
 * it holds VisualManager's motion lease with these values, which every MotionPreset reads.
 */
package dev.bellevo.anim;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.base.SettingsModule;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.NumberSetting;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class MotionModule extends SettingsModule {
    private final BooleanSetting reduce = bool("reduce", "Reduce motion", "Calmer: no parallax, floating or cascades", false);
    private final NumberSetting speed = speed("speed", "Animation speed");
    /** In MotionPreset order. */
    private final NumberSetting[] channels = {
            speed("menu", "Menu"), speed("orbit", "Orbit"), speed("hover", "Hover"),
            speed("toggle", "Toggles"), speed("panel", "Panels"), speed("cascade", "Cascades")
    };

    public MotionModule() {
        super("motion", "Motion", "How fast and how much the interface moves", "waves");
    }

    private NumberSetting speed(String id, String name) {
        return number(id, name, null, 1, 0.5, 2, 0.05, PERCENT);
    }

    @Override
    protected AutoCloseable apply(ModuleContext context) {
        float[] values = new float[channels.length];
        for (int i = 0; i < values.length; i++) values[i] = channels[i].floatValue();
        return VisualManager.leaseMotion(speed.floatValue(), reduce.enabled(), values);
    }
}

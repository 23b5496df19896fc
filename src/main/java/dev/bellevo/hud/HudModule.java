/*
 * The HUD settings: size, glass panels, keeping elements apart, editing in chat and snapping.
 * Running, it holds VisualManager's HUD look lease with these values. The group containers' own
 * settings are stored under this module too (see HudGroup), but are only read through the menu's
 * HUD view.
 */
package dev.bellevo.hud;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.base.SettingsModule;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.NumberSetting;

public final class HudModule extends SettingsModule {
    private final NumberSetting scale = number("scale", "HUD size", "How big every HUD element is drawn", 1, 0.75, 1.5, 0.05, NumberSetting.NumberFormat.PERCENT);
    private final BooleanSetting glass = bool("glass", "Glass panels", "Frosted panels behind HUD elements", true);
    private final BooleanSetting noOverlap = bool("no_overlap", "Keep apart", "Elements push each other aside instead of overlapping", true);
    private final BooleanSetting chatEditor = bool("chat_editor", "Edit in chat", "Move HUD elements while the chat is open", true);
    private final BooleanSetting snap = bool("snap", "Snap", "Elements snap to edges, centres and each other", true);

    public HudModule() {
        super("hud", "HUD", "Size, look and layout rules of the HUD", "layout-dashboard");
    }

    @Override
    protected AutoCloseable apply(ModuleContext context) {
        return VisualManager.leaseHud(scale.floatValue(), glass.enabled(), noOverlap.enabled(), chatEditor.enabled(), snap.enabled());
    }
}

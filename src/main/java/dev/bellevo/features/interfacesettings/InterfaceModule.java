/*
 * The interface settings: accent and logo colour, language, menu size, the menu backdrop (blur,
 * dim, stars) and whether the menu pauses the game. Running, it holds the interface look lease in
 * VisualManager with these values; the menu, its backdrop and the translator read that look.
 */
package dev.bellevo.features.interfacesettings;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.theme.AccentTheme;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class InterfaceModule extends FabricModule {
    final ColorSetting accent = color("accent", "Accent", "The colour the whole interface is tinted with", AccentTheme.DESIGN, false);
    final ModeSetting logo = mode("logo", "Logo", "Tint the logo with the accent or keep its own colours", "Accent", "Accent", "Classic");
    final ModeSetting language = mode("language", "Language", "Auto follows the game's language", "Auto", "Auto", "English", "Русский");
    final NumberSetting scale = number("scale", "Interface size", "How big the menu and its panels are", 1, 0.8, 1.25, 0.05, PERCENT);
    final BooleanSetting blur = bool("blur", "Background blur", "Frosted glass behind the menu; off is lighter on slow computers", true);
    final NumberSetting backgroundOpacity = number("background_opacity", "Background dim", "How much the menu darkens the game behind it", 0.45, 0.2, 0.85, 0.05, PERCENT);
    final BooleanSetting particles = bool("particles", "Stars", "Twinkling stars behind the menu", true);
    final BooleanSetting pause = bool("pause", "Pause the game", "Pause singleplayer while the menu is open", false);

    public InterfaceModule() {
        super("interface", "Interface", "Colours, language, size and backdrop of the menu", "palette");
    }

    @Override
    protected void attach(ModuleContext context) {
        int color = accent.argb();
        context.own(VisualManager.leaseInterface(color, logo.is("Accent") ? color : AccentTheme.DESIGN, language.get(),
                scale.floatValue(), blur.enabled(), backgroundOpacity.floatValue(), particles.enabled(), pause.enabled()));
    }
}

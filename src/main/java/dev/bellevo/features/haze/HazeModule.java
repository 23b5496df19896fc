/*
 * Haze: the module as the menu shows it, with its preview. Nothing draws haze in the game, so
 * running it only offers the preview.
 */
package dev.bellevo.features.haze;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;

public final class HazeModule extends FabricModule {
    public HazeModule() {
        super("haze", "Haze", "Soft haze over distant land", "cloud-fog");
    }

    @Override
    protected void attach(ModuleContext context) {
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new HazePanel(this);
    }
}

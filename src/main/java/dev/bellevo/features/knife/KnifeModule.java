/*
 * Knives: procedural knives with their own finishes. The module keeps the chosen knife and finish,
 * which the preview card shows turning and lets you pick. No renderer that would draw the knife
 * in your hand exists in this tree, so running it joins nothing in the game.
 */
package dev.bellevo.features.knife;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.module.setting.NumberSetting;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.INTEGER;

public final class KnifeModule extends FabricModule {
    /** Index into KnifeModelFactory.names. */
    final NumberSetting model = number("model", "Knife", null, 0, 0, 2, 1, INTEGER);
    /** 0 is the plain finish, 1 to 3 KnifeModelFactory.variants in order. */
    final NumberSetting finish = number("finish", "Finish", null, 0, 0, 3, 1, INTEGER);

    public KnifeModule() {
        super("knives", "Knives", "Knives with finishes of your choice", "slice");
    }

    @Override
    protected void attach(ModuleContext context) {
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new KnifeWidget(this);
    }

    KnifeModels.Model chosen() {
        int finish = this.finish.intValue();
        return KnifeModelFactory.get(model.intValue(), finish == 0 ? "" : KnifeModelFactory.variants[finish - 1]);
    }
}

/*
 * Lists the translated names of modules that are currently active in the host runtime, in catalog
 * order, and may be called only on the client's owner thread.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

public final class ModuleLabels {
    private ModuleLabels() {
    }

    /**
     * Returns the translated names of active toggleable modules in catalog order,
     * leaving out CLIENT modules and, unless requested, HUD modules.
     */
    public static List<String> names(boolean includeHud) {
        class_310 client = class_310.method_1551();
        // Throws unless method_18854 reports the owner thread, before any catalog or host state is
        // read.
        if (!client.method_18854()) throw new IllegalStateException("Module labels require owner thread");
        ModuleHost hooks = ModuleHost.active;
        if (hooks == null) return List.of();
        ArrayList<String> names = new ArrayList<>();
        for (JsonElement value : MenuState.catalog) {
            JsonObject entry = value.getAsJsonObject();
            String category = entry.has("category") ? entry.get("category").getAsString() : "";
            // && binds before ||, so CLIENT is always skipped and HUD only when includeHud is
            // false; an entry without a category counts as an empty one and is kept.
            if (category.equals("CLIENT") || category.equals("HUD") && !includeHud) continue;
            // Only an explicit false excludes an entry; a missing flag counts as toggleable.
            if (entry.has("toggleable") && !entry.get("toggleable").getAsBoolean()) continue;
            if (hooks.runtime.isActive(entry.get("id").getAsString()))
                names.add(dev.bellevo.i18n.Translator.tr(ModulesScreen.name(entry)));
        }
        return List.copyOf(names);
    }
}

/*
 * Turns a collection of enabled module ids into display tags. Each id is looked up in the module
 * registry and counted by category and by membership in the fixed sets. Ids that resolve to no
 * module, or to a non-toggleable one, are skipped by the counters, but the FPS and Minimal checks
 * use the raw collection. Tags always come out in the fixed order PvP, Visuals, FPS, SMP, Creator,
 * Minimal.
 */
package dev.bellevo.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;

/**
 * Derives "PvP / Visuals / FPS / SMP" style tags from the modules enabled in a config.
 *
 * <p>The tags come only from which modules are enabled: "FPS" means the config enables none of the
 * heavy rendering modules, nothing is measured.
 */
final class ModuleTags {
    /** The heaviest modules on the GPU/CPU. A config with none of them gets the "FPS" tag. */
    private static final Set<String> HEAVY = Set.of(
            "sky", "ambience", "bokeh", "glass", "mist", "weather",
            "chroma", "cyberspace", "radiance", "afterglow", "shockwave", "xray", "cute_world"
    );

    /** Modules for recording or streaming; any of them gives the "Creator" tag. */
    private static final Set<String> CREATOR = Set.of("nick_hider", "hud_hider");

    /** Things a player reaches for on a survival world. */
    private static final Set<String> SMP = Set.of("coordinates", "direction", "session_time", "mounts");

    private ModuleTags() {
    }

    static List<String> of(Collection<String> enabled) {
        int combat = 0, visuals = 0, heavy = 0, survival = 0;
        boolean creator = false;

        for (String id : enabled) {
            Module module = Modules.byId(id);
            if (module == null || !module.toggleable()) continue;

            Category category = module.category();
            if (category == Category.COMBAT) combat++;
            if (category == Category.RENDER || category == Category.COSMETICS) visuals++;
            if (HEAVY.contains(id)) heavy++;
            if (SMP.contains(id)) survival++;
            if (CREATOR.contains(id)) creator = true;
        }

        List<String> tags = new ArrayList<>();
        if (combat >= 2) tags.add("PvP");
        if (heavy >= 2 || visuals >= 4) tags.add("Visuals");
        // An empty collection gets no FPS tag, though it still gets Minimal.
        if (heavy == 0 && !enabled.isEmpty()) tags.add("FPS");
        if (survival >= 2) tags.add("SMP");
        if (creator) tags.add("Creator");
        // For example, sky, glass, coordinates and mounts yield Visuals (two heavy), SMP (two
        // survival) and Minimal (four ids), but not FPS.
        if (enabled.size() <= 6) tags.add("Minimal");

        return tags;
    }
}

/*
 * The menu's registry of modules. Its entries are the views MenuViews keeps of the catalog's
 * modules, one per catalog entry in catalog order; the running modules are other instances (most
 * in their own class loaders) and are never listed here. The registry is empty until
 * MenuViews.refresh fills it through set. The constants are the views of the modules whose
 * settings the client's own screens read and edit (welcome steps, profile, configs, HUD editor);
 * set is given these same instances.
 */
package dev.bellevo.module;

import dev.bellevo.loader.fabric.MenuViews;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Modules {
    public static final MenuViews.InterfaceView INTERFACE = new MenuViews.InterfaceView();
    public static final MenuViews.ProfileView PROFILE = new MenuViews.ProfileView();
    public static final MenuViews.SoundView SOUND = new MenuViews.SoundView();
    public static final MenuViews.MotionView MOTION = new MenuViews.MotionView();
    public static final MenuViews.HudView HUD = new MenuViews.HudView();
    public static final MenuViews.HomeView HOME = new MenuViews.HomeView();
    public static final MenuViews.View NICK_HIDER = new MenuViews.View("nick_hider");

    private static Map<String, Module> byId = Map.of();

    private Modules() {
    }

    /** Replaces the registry; the order given is the order everything lists modules in. */
    public static void set(List<? extends Module> modules) {
        Map<String, Module> next = new LinkedHashMap<>();
        for (Module module : modules) next.put(module.id(), module);
        byId = next;
    }

    public static List<Module> all() {
        return List.copyOf(byId.values());
    }

    /** Null when no module has this id. */
    public static Module byId(String id) {
        return byId.get(id);
    }

    public static List<Module> of(Category category) {
        return byId.values().stream().filter(module -> module.category() == category).toList();
    }

    /**
     * The orbit's categories: every category that holds a module, plus the Profile and Configs
     * pages, which are shown always.
     */
    public static List<Category> shownCategories() {
        return Arrays.stream(Category.values()).filter(Modules::shown).toList();
    }

    public static boolean shown(Category category) {
        return category == Category.PROFILE || category == Category.CONFIGS || !of(category).isEmpty();
    }
}

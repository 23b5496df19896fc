/*
 * Registers per-module editor screens and keeps a queue of pending enable, disable and reload
 * requests, which tickChanges applies. Each page is keyed by module id and stores the class loader
 * that registered it and a generation taken from revision, which grows on every register and
 * unregister. When open is called for a page that is missing or awaiting a reload, it records a
 * deferred open and requests the module on. tickChanges then opens the page once a registration
 * with a new generation appears, unless the screen changes or the wait runs out. Settings are read
 * and written through the catalog entry for the id, which must exist.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bellevo.gui.cards.MenuScreen;
import dev.bellevo.module.Modules;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class ModulePages {
    /**
     * generation is revision + 1 at registration time, so a deferred open can tell a fresh
     * registration from the one it already saw.
     */
    private record PageEntry(ClassLoader owner, Supplier<class_437> create, long generation) {}

    private static final Map<String, PageEntry> pages = new HashMap<>();
    private static long revision;
    /**
     * pendingOpen, pendingFrom, pendingTicks and pendingGeneration together describe one deferred
     * open. A new open overwrites the previous one.
     */
    private static String pendingOpen;
    private static int pendingTicks;
    private static long pendingGeneration = -1L;
    private static class_437 pendingFrom;
    /**
     * enabled null means no on/off change is wanted, only possibly a reload.
     */
    private record PendingChange(Boolean enabled, boolean reload) {}
    /**
     * Insertion order is kept, so requests of the same kind are applied in the order they were
     * made.
     */
    private static final Map<String, PendingChange> changes = new LinkedHashMap<>();

    private ModulePages() {
    }

    public static class_437 menu() {
        check();
        MenuViews.refresh();
        return new MenuScreen(null);
    }

    public static boolean hasEditor(String id) {
        check();
        return pages.containsKey(id);
    }

    /**
     * Also true for ids in the fixed list, which lets open wait for such a module to register its
     * page.
     */
    public static boolean supportsEditor(String id) {
        return pages.containsKey(id) || Set.of("skins_3d", "cape", "wings", "halo", "knives",
        "spotify_player", "custom_crosshair", "creamy_keys", "shockwave", "jump_circles",
        "aura", "hit_splash", "afterglow", "glass", "ripple", "hand_movement", "keybinds"
        ).contains(id);
    }

    private static JsonObject entry(String id) {
        check();
        return MenuState.catalog.asList().stream().map(JsonElement::getAsJsonObject).filter(value -> value.get("id").getAsString().equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown module page settings"));
    }

    public static void settings(String id) {
        entry(id);
        MenuViews.refresh();
        class_310.method_1551().method_1507(new MenuScreen(class_310.method_1551().field_1755, Modules.byId(id)));
    }

    /**
     * Stores the given map as is, without merging. Every key must be declared in
     * settingDefinitions, and Map.copyOf throws NullPointerException on a null key or value.
     */
    public static void storeSettings(String id, Map<String, String> values) throws IOException {
        JsonObject metadata = entry(id);
        if (!metadata.has("settingDefinitions")) throw new IllegalArgumentException("Module settings absent");
        Set<String> declared = metadata.getAsJsonArray("settingDefinitions").asList().stream().map(value -> value.getAsJsonObject().get("id").getAsString()).collect(Collectors.toSet());
        if (!declared.containsAll(values.keySet())) throw new IllegalArgumentException("Undeclared page setting");
        ModuleSettingsStore.save(metadata, Map.copyOf(values));
    }

    public static Map<String, String> readSettings(String id) { return Map.copyOf(ModuleSettingsStore.read(entry(id))); }
    /**
     * Nothing is written when the merge leaves the stored map unchanged. A reload is queued only
     * after the store succeeds.
     */
    public static void mergeSettings(String id, Map<String, String> values, boolean reload) throws IOException {
        Map<String, String> current = readSettings(id);
        LinkedHashMap<String, String> merged = new LinkedHashMap<>(current);
        merged.putAll(values);
        if (merged.equals(current)) return;
        storeSettings(id, merged);
        // Marks reload while keeping any earlier on/off request.
        if (reload) { PendingChange previous = changes.get(id); changes.put(id, new PendingChange(previous == null ? null : previous.enabled, true)); }
    }

    /**
     * A queued on/off request overrides the module's currently requested state.
     */
    public static boolean enabled(String id) { entry(id); PendingChange pending = changes.get(id); return pending != null && pending.enabled != null ? pending.enabled : MenuState.requested(id); }
    /**
     * At most 128 ids can have queued actions. Updating an id that is already queued is always
     * allowed, and a queued reload is kept.
     */
    public static void requestEnabled(String id, boolean enabled) { entry(id); if (changes.size() >= 128 && !changes.containsKey(id)) throw new IllegalStateException("Pending module action limit"); PendingChange previous = changes.get(id); changes.put(id, new PendingChange(enabled, previous != null && previous.reload)); }

    static void tickChanges() {
        // Open a page requested before its module finished loading, giving up after 600 ticks or a screen change
        if (pendingOpen != null) {
            // The counter is incremented before the test, so 600 calls may pass and the 601st
            // drops the deferred open. It is also dropped once authorization is lost or the
            // current screen is no longer the one the open started from.
            if (!MenuState.authorized || !MenuState.menuAllowed() || class_310.method_1551().field_1755 != pendingFrom || ++pendingTicks > 600) { pendingOpen = null; pendingFrom = null; }
            else if (pages.containsKey(pendingOpen) && pages.get(pendingOpen).generation != pendingGeneration && !changes.containsKey(pendingOpen)) { String id = pendingOpen; pendingOpen = null; pendingFrom = null; pendingGeneration = -1L; open(id); }
        }
        check();
        // While not authorized or not allowed, queued requests are discarded, not kept.
        if (!MenuState.authorized || !MenuState.menuAllowed()) { changes.clear(); return; }
        ArrayList<Map.Entry<String, PendingChange>> pending = new ArrayList<>(changes.entrySet());
        // Disabling requests are handled before the others
        pending.sort(Comparator.comparingInt(value -> Boolean.FALSE.equals(value.getValue().enabled) ? 0 : 1));
        for (Map.Entry<String, PendingChange> change : pending) {
            JsonObject metadata = entry(change.getKey());
            PendingChange action = change.getValue();
            boolean requested = MenuState.requested(change.getKey());
            boolean enabling = Boolean.TRUE.equals(action.enabled) && !requested;
            boolean reloading = action.reload && requested && !Boolean.FALSE.equals(action.enabled);
            // Enables and reloads stay queued while MenuState.canLoad() is false. Disables never
            // wait.
            if ((enabling || reloading) && !MenuState.canLoad()) continue;
            changes.remove(change.getKey(), action);
            // A toggle takes precedence when the requested state differs. Otherwise a queued
            // reload of a module that is still requested reconfigures it.
            if (action.enabled != null && requested != action.enabled) MenuState.toggle(metadata);
            else if (reloading) MenuState.reconfigure(metadata);
        }
    }

    public static long revision() {
        check();
        return revision;
    }

    public static boolean available(String id) {
        check();
        return pages.containsKey(id);
    }

    public static String currentOwner() {
        check();
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) return null;
        ClassLoader owner = screen.getClass().getClassLoader();
        // Matching is by class loader identity: the current screen belongs to the page whose
        // registering loader also loaded the screen's class.
        for (Map.Entry<String, PageEntry> entry : pages.entrySet()) if (entry.getValue().owner == owner) return entry.getKey();
        return null;
    }

    public static void open(String id) {
        check();
        // Nothing happens, not even queueing, while MenuViews does not allow views.
        if (!MenuViews.allowed())
            return;
        MenuViews.flush();
        PageEntry page = pages.get(id);
        PendingChange pending = changes.get(id);
        // A queued reload also defers the open, so the page is created only after the reload has
        // been applied and the module has registered again.
        if (page == null || pending != null && pending.reload) {
            // Ids outside supportsEditor are ignored entirely when their page is missing.
            if (supportsEditor(id)) {
                pendingOpen = id;
                pendingFrom = class_310.method_1551().field_1755;
                pendingTicks = 0;
                // With no page yet, -1 is remembered. Every generation is at least 1, so any
                // registration counts as new.
                pendingGeneration = page == null ? -1L : page.generation;
                requestEnabled(id, true);
            }
            return;
        }
        UiSoundPolicy.play("OPEN");
        class_310.method_1551().method_1507(Objects.requireNonNull(page.create.get()));
    }

    public static AutoCloseable register(String id, ClassLoader owner, Supplier<class_437> factory) {
        check();
        // An id needs a lowercase letter first, then up to 63 characters from a-z, 0-9, _ or -, so
        // it is at most 64 characters long.
        if (!id.matches("[a-z][a-z0-9_-]{0,63}"))
            throw new IllegalArgumentException("Invalid page identity");
        // The generation is fixed before the insert. revision advances only once the id is
        // confirmed free.
        PageEntry page = new PageEntry(Objects.requireNonNull(owner), Objects.requireNonNull(factory), revision + 1L);
        if (pages.putIfAbsent(id, page) != null)
            throw new IllegalStateException("Module page already owned");
        revision++;
        return () -> {
            check();
            // Removes only this exact registration. A closer run twice returns early and leaves
            // revision alone.
            if (!pages.remove(id, page))
                return;
            revision++;
            class_310 client = class_310.method_1551();
            // A screen whose class came from the registering loader is replaced by the menu.
            if (client.field_1755 != null && client.field_1755.getClass().getClassLoader() == owner)
                client.method_1507(menu());
        };
    }

    private static void check() {
        if (!class_310.method_1551().method_18854())
            throw new IllegalStateException("Module pages require owner thread");
    }
}

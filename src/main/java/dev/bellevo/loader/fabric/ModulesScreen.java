/*
 * Shows the module catalog as a searchable, paged list. Each row toggles its module and can carry
 * a key-binding button and a settings or own-page button. method_25426 builds the fixed widgets:
 * the account button, the search field and the previous/next pager. refresh then rebuilds only the
 * row buttons from MenuState.catalog, filtered by the query. The tick method rebuilds when
 * ModulePages.revision changes and relabels the toggle rows every tick so their state text stays
 * current. While a key binding is pending, key presses are captured to store the new key instead
 * of reaching the screen.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bellevo.loader.fabric.visual.DrawContract;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

final class ModulesScreen extends class_437 {
    private static final int ROW_HEIGHT = 24;
    /**
     * Holds every per-entry button that refresh adds, and all of them are removed together on the
     * next refresh. toggles maps only the main row buttons to their entries for relabeling.
     */
    private final List<class_4185> rows = new ArrayList<>();
    private final Map<class_4185, JsonObject> toggles = new LinkedHashMap<>();
    private String query = "";
    private int page;
    private class_4185 previous;
    private class_4185 next;
    private long pageRevision;

    ModulesScreen() {
        super(class_2561.method_43470("Bellevo"));
    }

    @Override
    protected void method_25426() {
        // Rebuilding the screen abandons any key capture in progress.
        rows.clear();
        binding = null;
        bindingButton = null;
        // The panel is at most 360 px wide and otherwise the screen width minus 24, centred. A 300
        // px screen gives a panel of 276 at left 12.
        int panelWidth = Math.min(360, this.field_22789 - 24);
        int left = (this.field_22789 - panelWidth) / 2;
        // The account button takes up to 118 px, or half the panel, at the right edge. The search
        // field fills the rest, minus an 8 px gap.
        int accountWidth = Math.min(118, panelWidth / 2);
        method_37063(ButtonFactory.builder(
                class_2561.method_43470("Account koppelen"),
                ignored -> MenuState.link())
            .method_46434(left + panelWidth - accountWidth, 62, accountWidth, 20).method_46431());
        class_342 search = new class_342(this.field_22793, left, 62,
            panelWidth - accountWidth - 8, 20, class_2561.method_43470("Modules zoeken"));
        search.method_47404(class_2561.method_43470("Modules zoeken"));
        search.method_1880(80);
        search.method_1852(query);
        // Any edit returns to the first page.
        search.method_1863(value -> {
            query = value;
            page = 0;
            refresh();
        });
        method_37063(search);
        int pagerY = this.field_22790 - 28;
        // The pager buttons only step the page. refresh clamps it into range.
        previous = method_37063(ButtonFactory.builder(class_2561.method_43470("Vorige"), ignored -> {
                page--;
                refresh();
            })
                .method_46434(left, pagerY, 75, 20).method_46431());
        next = method_37063(ButtonFactory.builder(class_2561.method_43470("Volgende"), ignored -> {
                page++;
                refresh();
            })
                .method_46434(left + panelWidth - 75, pagerY, 75, 20).method_46431());
        refresh();
    }

    private void refresh() {
        // Records the revision so the tick method can detect later page changes.
        pageRevision = ModulePages.revision();
        binding = null;
        bindingButton = null;
        rows.forEach(this::method_37066);
        rows.clear();
        toggles.clear();
        int panelWidth = Math.min(360, this.field_22789 - 24);
        int left = (this.field_22789 - panelWidth) / 2;
        // The number of rows that fit, at least one. A 240 px tall screen gives (240 − 130) / 24 =
        // 4.
        int visibleRows = Math.max(1, (this.field_22790 - 130) / ROW_HEIGHT);
        // Case-insensitive substring match of the stripped query against "name id category". An
        // empty query matches every entry.
        List<JsonObject> entries = MenuState.catalog.asList().stream()
            .map(JsonElement::getAsJsonObject)
            .filter(entry -> (name(entry) + " " + entry.get("id").getAsString() + " "
                + (entry.has("category") ? entry.get("category").getAsString() : ""))
                .toLowerCase(Locale.ROOT).contains(query.strip().toLowerCase(Locale.ROOT)))
            .toList();
        // Ceiling division with a minimum of 1. Nine entries at 4 rows give 8 / 4 + 1 = 3 pages,
        // and zero entries give -1 / 4 + 1 = 1.
        int pageCount = Math.max(1, (entries.size() - 1) / visibleRows + 1);
        // Keeps the page valid after a search shrinks the list or the pager steps past either end.
        page = Math.clamp(page, 0, pageCount - 1);
        previous.field_22763 = page > 0;
        next.field_22763 = (page + 1) * visibleRows < entries.size();
        int y = 94;
        for (int index = page * visibleRows; index < Math.min(entries.size(), (page + 1) * visibleRows); index++) {
            JsonObject entry = entries.get(index);
            boolean ownPage = ModulePages.available(entry.get("id").getAsString());
            // A row gets a settings button when its module has its own page or at least one
            // editable setting definition.
            boolean configurable = ownPage
                || entry.has("settingDefinitions") && entry.getAsJsonArray("settingDefinitions")
                .asList().stream().anyMatch(value -> ModuleSettingsStore.editable(value.getAsJsonObject()));
            // The side buttons are taken from the right end of the row (settings 96 px, key 52
            // px), and the main button shrinks to match. Each side button starts 4 px after the
            // previous edge.
            int settingsWidth = configurable ? 96 : 0;
            int keyWidth = ModuleStateStore.keyToggles(entry) ? 52 : 0;
            class_4185 row = method_37063(ButtonFactory.builder(rowLabel(entry), ignored -> MenuState.toggle(entry))
                .method_46434(left, y, panelWidth - settingsWidth - keyWidth, 20).method_46431());
            // A row that cannot be toggled is shown disabled but is still relabeled every tick.
            row.field_22763 = ModuleStateStore.toggleable(entry);
            rows.add(row);
            toggles.put(row, entry);
            // Clicking starts key capture: the entry and the button are remembered, and the label
            // shows an ellipsis until the next key press.
            if (keyWidth > 0) rows.add(method_37063(ButtonFactory.builder(bindingLabel(entry), button -> {
                binding = entry;
                bindingButton = button;
                button.method_25355(class_2561.method_43470("…"));
            }).method_46434(left + panelWidth - settingsWidth - keyWidth + 4, y, keyWidth - 4,
                20).method_46431()));
            if (configurable) {
                rows.add(method_37063(ButtonFactory.builder(
                    class_2561.method_43470(ownPage ? "Openen" : "Instellingen"), ignored -> {
                    // Availability is checked again at click time, because pages can change after
                    // the row was built.
                    if (ModulePages.available(entry.get("id").getAsString())) {
                        ModulePages.open(entry.get("id").getAsString());
                    } else {
                        field_22787.method_1507(new CatalogSettingsScreen(this, entry));
                    }
                }).method_46434(left + panelWidth - settingsWidth + 4, y, settingsWidth - 4,
                    20).method_46431()));
            }
            y += ROW_HEIGHT;
        }
    }

    /**
     * The entry waiting for a key, or null when no capture is in progress. bindingButton is the
     * button whose label shows the capture.
     */
    private JsonObject binding;
    private class_4185 bindingButton;

    private static class_2561 bindingLabel(JsonObject entry) {
        // -1 means unbound and is shown as "Toets".
        int key = ModuleStateStore.key(entry);
        return key == -1 ? class_2561.method_43470("Toets")
            : class_3675.class_307.field_1668.method_1447(key).method_27445();
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Without a capture, keys get the screen's normal handling.
        if (binding == null) return super.method_25404(event);
        int key = event.comp_4795();
        // Escape cancels; Delete/backspace clears the bind.
        if (key != GLFW.GLFW_KEY_ESCAPE) {
            try {
                ModuleStateStore.key(binding,
                    key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE ? -1 : key);
            } catch (IOException | IllegalArgumentException invalid) {
                MenuState.status = "Toets opslaan is niet gelukt.";
            }
        }
        // Any key ends the capture, including one whose save failed, in which case only the status
        // message is set. The label is rebuilt from whatever ModuleStateStore now reports, and
        // returning true consumes the key.
        bindingButton.method_25355(bindingLabel(binding));
        binding = null;
        bindingButton = null;
        return true;
    }

    @Override
    public void method_25393() {
        // Rebuilds the rows when the available pages have changed since the last refresh.
        if (pageRevision != ModulePages.revision()) refresh();
        toggles.forEach((button, entry) -> button.method_25355(rowLabel(entry)));
    }

    static String name(JsonObject entry) {
        return entry.has("name") ? entry.get("name").getAsString() : entry.get("id").getAsString();
    }

    /**
     * The label shows "Aan" when the runtime reports the module active, "Laden…" when it is
     * requested but not active yet, and "Uit" otherwise.
     */
    private static class_2561 rowLabel(JsonObject entry) {
        ModuleHost hooks = ModuleHost.active;
        String id = entry.get("id").getAsString();
        String state = "Uit";
        if (hooks != null && hooks.runtime.isActive(id)) state = "Aan";
        else if (MenuState.requested(id)) state = "Laden…";
        return class_2561.method_43470(name(entry) + " · " + state);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        DrawContract.render(mouseX, mouseY);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
        graphics.method_27534(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(MenuState.status, this.field_22789 - 24)),
            this.field_22789 / 2, 40, 0xFFDDDDDD);
    }

    @Override
    public boolean method_25421() {
        // Whether the game pauses behind this screen depends on VisualManager's current interface
        // look.
        return VisualManager.interfaceLook().pause();
    }
}

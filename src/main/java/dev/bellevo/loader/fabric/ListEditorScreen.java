/*
 * Edits one list-valued setting against a shared draft map, writes the normalized result back and
 * returns to the parent screen. The constructor parses the current draft value into one of two
 * forms: a set of chosen ids with optional colors for SelectionSetting, or editable name rows for
 * the other kinds. method_25426 builds one page of widgets from that state. Text fields write
 * straight into the rows and maps, while structural changes rebuild the page through refresh.
 * Nothing reaches the draft until apply succeeds.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.runtime.SettingValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class ListEditorScreen extends class_437 {
    /**
     * Mutable so text-field callbacks can edit rows in place; to stays empty and is ignored for
     * kinds other than NameListSetting.
     */
    private static final class NameRow {
        String from;
        String to;
        NameRow(String from, String to) { this.from = from; this.to = to; }
    }

    private final class_437 parent;
    private final JsonObject setting;
    private final Map<String, String> draft;
    private final List<NameRow> rows = new ArrayList<>();
    /**
     * Sorted containers keep both the button order and the saved ids and colors in alphabetical id
     * order.
     */
    private final java.util.Set<String> selected = new java.util.TreeSet<>();
    private final Map<String, String> colors = new java.util.TreeMap<>();
    private final Map<String, String> choices = new java.util.TreeMap<>();
    private final String kind;
    private int page;
    /**
     * Typing stores the search text here, but the list only narrows when the page is rebuilt, as
     * the search button does.
     */
    private String filter = "";
    private String error = "";

    ListEditorScreen(class_437 parent, JsonObject setting, Map<String, String> draft) {
        super(class_2561.method_43470(setting.get("name").getAsString()));
        this.parent = parent; this.setting = setting; this.draft = draft;
        this.kind = setting.get("kind").getAsString();
        // Reads the draft value under this setting's id through SettingValues.normalize before
        // parsing; a SelectionSetting is then read as an object with ids and colors, and every
        // other kind as an array.
        JsonElement value = JsonParser.parseString(SettingValues.normalize(setting, draft.get(setting.get("id").getAsString())));
        if (kind.equals("SelectionSetting")) {
            JsonObject root = value.getAsJsonObject();
            root.getAsJsonArray("ids").forEach(id -> selected.add(id.getAsString()));
            root.getAsJsonObject("colors").entrySet().forEach(e -> colors.put(e.getKey(), e.getValue().getAsString()));
            if (setting.has("catalog")) setting.getAsJsonArray("catalog").forEach(e -> {
                JsonObject item = e.getAsJsonObject();
                choices.put(item.get("id").getAsString(), item.get("name").getAsString());
            });
            // Selected ids missing from the catalog still get a row, labelled by the raw id, so
            // they can be deselected.
            selected.forEach(id -> choices.putIfAbsent(id, id));
        } else value.getAsJsonArray().forEach(e -> {
            // NameListSetting entries are from/to objects; any other kind holds plain strings,
            // kept here with an empty to.
            if (kind.equals("NameListSetting")) {
                JsonObject row = e.getAsJsonObject();
                rows.add(new NameRow(row.get("from").getAsString(), row.get("to").getAsString()));
            } else rows.add(new NameRow(e.getAsString(), ""));
        });
    }

    @Override protected void method_25426() {
        int width = Math.min(field_22789 - 24, 460), left = (field_22789 - width) / 2, top = 52;
        boolean selection = kind.equals("SelectionSetting");
        // Gives the number of 24-pixel rows per page, never fewer than one; a screen 364 pixels
        // high gives (364 - 124) / 24 = 10.
        int lines = Math.max(1, (field_22790 - 124) / 24);
        // Matches the filter as a case-insensitive substring of the id and the name joined by a
        // space.
        List<Map.Entry<String, String>> shown = choices.entrySet().stream()
                .filter(e -> (e.getKey() + " " + e.getValue()).toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)))
                .toList();
        int count = selection ? shown.size() : rows.size();
        // Keeps page in range after deletions or filtering: with 25 items and 10 lines the last
        // page is 24 / 10 = 2, and with no items -1 / 10 truncates to 0.
        page = Math.clamp(page, 0, Math.max(0, (count - 1) / lines));
        if (selection) {
            class_342 search = new class_342(field_22793, left, 28, width - 68, 20, class_2561.method_43470("Zoeken"));
            search.method_1880(128); search.method_1852(filter);
            search.method_1863(value -> filter = value); method_37063(search);
            method_37063(ButtonFactory.builder(class_2561.method_43470("Zoeken"), button -> {
                page = 0; refresh();
            }).method_46434(left + width - 64, 28, 64, 20).method_46431());
        }
        for (int i = page * lines; i < Math.min(count, (page + 1) * lines); i++) {
            if (selection) {
                Map.Entry<String, String> item = shown.get(i);
                String id = item.getKey();
                var toggle = ButtonFactory.builder(selectionLabel(id, item.getValue(), width - 112), button -> {
                    if (!selected.remove(id)) selected.add(id);
                    button.method_25355(selectionLabel(id, item.getValue(), width - 112));
                }).method_46434(left, top, width - 104, 20).method_46431();
                method_37063(toggle);
                var tone = new class_342(field_22793, left + width - 100, top, 100, 20, class_2561.method_43470("Eigen kleur"));
                tone.method_1880(9); tone.method_1852(colors.getOrDefault(id, ""));
                tone.method_47404(class_2561.method_43470("Standaard"));
                // A blank field clears the custom color; any other text is stored as typed and
                // left for normalization in apply.
                tone.method_1863(value -> {
                    if (value.isBlank()) colors.remove(id); else colors.put(id, value);
                });
                method_37063(tone);
            } else {
                NameRow row = rows.get(i);
                boolean wide = kind.equals("NameListSetting");
                // Name pairs split the width between two fields: at width 460 each is (460 - 40) /
                // 2 = 210 pixels, which leaves room for the remove button.
                int fieldWidth = wide ? (width - 40) / 2 : width - 32;
                class_342 from = new class_342(field_22793, left, top, fieldWidth, 20, class_2561.method_43470(wide ? "Huidige naam" : "Speler"));
                from.method_1880(wide ? 64 : 16); from.method_1852(row.from); from.method_1863(v -> row.from = v);
                method_37063(from);
                from.method_47404(class_2561.method_43470(wide ? "Huidige naam" : "Speler"));
                if (wide) {
                    class_342 to = new class_342(field_22793, left + fieldWidth + 4, top, fieldWidth, 20, class_2561.method_43470("Toon als"));
                    to.method_1880(64); to.method_1852(row.to); to.method_47404(class_2561.method_43470("Toon als"));
                    to.method_1863(v -> row.to = v); method_37063(to);
                }
                // NameRow does not override equals, so this removes that exact row even when
                // another row has the same text; the rebuild then clamps the page again.
                method_37063(ButtonFactory.builder(class_2561.method_43470("×"), button -> {
                    rows.remove(row); refresh();
                }).method_46434(left + width - 28, top, 28, 20).method_46431());
            }
            top += 24;
        }
        if (!selection) method_37063(ButtonFactory.builder(class_2561.method_43470("Naam toevoegen"), button -> {
            // Jumps to the page holding the new empty row; the button is disabled once 2048 rows
            // exist.
            rows.add(new NameRow("", "")); page = (rows.size() - 1) / lines; refresh();
        }).method_46434(left, field_22790 - 54, width, 20).method_46431()).field_22763 = rows.size() < 2048;
        // Four equal bottom buttons with 4-pixel gaps: at width 460 each one is (460 - 12) / 4 =
        // 112 pixels.
        int buttonWidth = (width - 12) / 4;
        method_37063(ButtonFactory.builder(class_2561.method_43470("Vorige"), b -> { page--; refresh(); })
                .method_46434(left, field_22790 - 28, buttonWidth, 20).method_46431()).field_22763 = page > 0;
        method_37063(ButtonFactory.builder(class_2561.method_43470("Volgende"), b -> { page++; refresh(); })
                .method_46434(left + buttonWidth + 4, field_22790 - 28, buttonWidth, 20).method_46431())
                .field_22763 = (page + 1) * lines < count;
        method_37063(ButtonFactory.builder(class_2561.method_43470("Terug"), b -> method_25419())
                .method_46434(left + 2 * (buttonWidth + 4), field_22790 - 28, buttonWidth, 20).method_46431());
        method_37063(ButtonFactory.builder(class_2561.method_43470("Klaar"), b -> apply())
                .method_46434(left + 3 * (buttonWidth + 4), field_22790 - 28, buttonWidth, 20).method_46431());
    }

    private class_2561 selectionLabel(String id, String name, int width) {
        // Prefixes a check mark when the id is selected and cuts the name with method_27523 to 16
        // pixels less than the given width.
        return class_2561.method_43470((selected.contains(id) ? "✓ " : "  ") + field_22793.method_27523(name, width - 16));
    }
    /**
     * Clears all widgets and rebuilds them from the current state, which is how paging, deletion
     * and searching take effect.
     */
    private void refresh() { method_37067(); method_25426(); }

    /**
     * Serializes the edited state, stores the normalized string under the setting id in the draft
     * and closes. If building or normalizing throws any RuntimeException, the draft is left
     * untouched, the screen stays open and the error line is shown.
     */
    private void apply() {
        try {
            JsonElement element;
            if (kind.equals("SelectionSetting")) {
                JsonObject result = new JsonObject();
                JsonArray ids = new JsonArray(); selected.forEach(ids::add);
                JsonObject tones = new JsonObject(); colors.forEach(tones::addProperty);
                result.add("ids", ids); result.add("colors", tones); element = result;
            } else {
                JsonArray array = new JsonArray();
                for (NameRow row : rows) if (kind.equals("NameListSetting")) {
                    JsonObject object = new JsonObject();
                    object.addProperty("from", row.from); object.addProperty("to", row.to);
                    array.add(object);
                } else array.add(row.from);
                element = array;
            }
            draft.put(setting.get("id").getAsString(), SettingValues.normalize(setting, element.toString()));
            method_25419();
        } catch (RuntimeException rejected) {
            error = "Controleer de namen en kleuren. Gebruik voor een kleur bijvoorbeeld #B48CFF.";
        }
    }

    /**
     * Closing, whether through Terug or otherwise, returns to the parent without writing to the
     * draft.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 10, -1);
        if (!error.isEmpty()) context.method_27534(field_22793, class_2561.method_43470(error), field_22789 / 2, field_22790 - 66, 0xFFFF7777);
    }
}

/*
 * Edits one catalog module's editable settings on a paged vanilla screen. The constructor copies
 * the stored values into draft; every editor writes into that map, and the list editor it opens
 * gets the same map, so edits survive page changes and child screens. Nothing is stored until save
 * hands draft to ModuleSettingsStore and then asks MenuState to reconfigure the module. A key
 * setting is captured by the next key press while keyBeingEdited is set; init and page changes
 * clear that capture.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bellevo.loader.fabric.visual.DrawContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Edits a module's settings with one editor per setting kind. */
final class CatalogSettingsScreen extends class_437 {
    private final class_437 parent;
    private final JsonObject entry;
    private final List<JsonObject> settings;
    /**
     * Setting id to its value as a string, for every kind; shared with ListEditorScreen and
     * written out only by save.
     */
    private final Map<String, String> draft;
    /**
     * Labels of the current page in row order, trimmed to the space left of the editors; render
     * draws entry i at y 54 + i*24, next to the widget row that starts at 48 + i*24.
     */
    private final List<String> labels = new ArrayList<>();
    private int page;
    private String error = "";
    /**
     * Id of the key setting waiting for a key press, with keyButton its button; both are null when
     * no capture is running.
     */
    private String keyBeingEdited;
    private class_4185 keyButton;

    CatalogSettingsScreen(class_437 parent, JsonObject entry) {
        super(class_2561.method_43470(ModulesScreen.name(entry)));
        this.parent = parent; this.entry = entry;
        this.settings = entry.getAsJsonArray("settingDefinitions").asList().stream()
                .map(JsonElement::getAsJsonObject).filter(ModuleSettingsStore::editable).toList();
        this.draft = ModuleSettingsStore.read(entry);
    }

    @Override protected void method_25426() {
        keyBeingEdited = null; keyButton = null;
        labels.clear();
        // A block at most 360 wide is centred, and the editors take its right part, up to 140.
        // Rows of 24 fit between y 48 and the bottom buttons: a height of 240 gives (240 - 108) /
        // 24 = 5 rows, and there is always at least one.
        int w = Math.min(field_22789 - 24, 360), x = (field_22789 - w) / 2, editor = Math.min(140, w / 2), editorX = x + w - editor, lines = Math.max(1, (field_22790 - 108) / 24);
        // Keeps page valid after a resize: with 12 settings and 5 rows the last page is (12 - 1) /
        // 5 = 2; an empty list clamps to page 0.
        page = Math.clamp(page, 0, Math.max(0, (settings.size() - 1) / lines));
        int y = 48;
        for (int i = page * lines; i < Math.min(settings.size(), (page + 1) * lines); i++) {
            JsonObject setting = settings.get(i);
            String id = setting.get("id").getAsString();
            String name = setting.get("name").getAsString();
            labels.add(field_22793.method_27523(name, w - editor - 10));
            switch (setting.get("kind").getAsString()) {
                // The flip goes through parseBoolean, so any stored text other than true becomes
                // true.
                case "BooleanSetting" -> method_37063(ButtonFactory.builder(toggleLabel(draft.get(id)), b -> {
                    String next = Boolean.toString(!Boolean.parseBoolean(draft.get(id))); draft.put(id, next); b.method_25355(toggleLabel(next));
                }).method_46434(editorX, y, editor, 20).method_46431());
                case "ModeSetting" -> {
                    List<String> choices = setting.getAsJsonArray("choices").asList().stream().map(JsonElement::getAsString).toList();
                    method_37063(ButtonFactory.builder(class_2561.method_43470(draft.get(id)), b -> {
                        // Cycles to the next choice and wraps; a value missing from choices gives
                        // indexOf -1 and so the first choice.
                        String next = choices.get((choices.indexOf(draft.get(id)) + 1) % choices.size()); draft.put(id, next); b.method_25355(class_2561.method_43470(next));
                    }).method_46434(editorX, y, editor, 20).method_46431());
                }
                case "KeySetting" -> method_37063(ButtonFactory.builder(keyLabel(draft.get(id)), b -> {
                    // Only marks the capture; the next key press is handled in method_25404.
                    keyBeingEdited = id; keyButton = b; b.method_25355(class_2561.method_43470("Druk op een toets…"));
                }).method_46434(editorX, y, editor, 20).method_46431());
                case "PlayerListSetting", "NameListSetting", "SelectionSetting" -> method_37063(
                        ButtonFactory.builder(class_2561.method_43470("Bewerken…"), button -> field_22787.method_1507(new ListEditorScreen(this, setting, draft)))
                                .method_46434(editorX, y, editor, 20).method_46431());
                case "NumberSetting", "ColorSetting", "TextSetting" -> {
                    boolean text = setting.get("kind").getAsString().equals("TextSetting");
                    boolean masked = text && setting.has("masked") && setting.get("masked").getAsBoolean();
                    class_342 field = masked ? new MaskedTextField(field_22793, editorX, y, editor, class_2561.method_43470(name), draft.get(id), value -> draft.put(id, value))
                            : new class_342(field_22793, editorX, y, editor, 20, class_2561.method_43470(name));
                    // Text fields take the definition's maxLength or 1024 characters; number and
                    // colour fields take 32.
                    field.method_1880(text ? setting.has("maxLength") ? setting.get("maxLength").getAsInt() : 1024 : 32);
                    // The masked field got its value and listener in its own constructor; here the
                    // value is set before the listener is attached, so loading it does not write
                    // back into draft.
                    if (!masked) {
                        field.method_1852(draft.get(id));
                        field.method_1863(value -> draft.put(id, value));
                    }
                    method_37063(field);
                }
                // A kind that ModuleSettingsStore.editable lets through but that has no editor
                // here throws during init.
                default -> throw new IllegalStateException("Unknown editable setting");
            }
            y += 24;
        }
        // Four equal buttons share the width with three 4-pixel gaps, hence w - 12, each at least
        // 35 wide.
        int buttonWidth = Math.max(35, (w - 12) / 4), buttonY = field_22790 - 28;
        // The first button is active only past the first page, the second only while settings
        // remain after this page.
        method_37063(ButtonFactory.builder(class_2561.method_43470("Vorige"), button -> changePage(-1))
                        .method_46434(x, buttonY, buttonWidth, 20).method_46431()).field_22763 = page > 0;
        method_37063(ButtonFactory.builder(class_2561.method_43470("Volgende"), button -> changePage(1))
                        .method_46434(x + buttonWidth + 4, buttonY, buttonWidth, 20).method_46431())
                .field_22763 = (page + 1) * lines < settings.size();
        method_37063(ButtonFactory.builder(class_2561.method_43470("Terug"), button -> method_25419())
                .method_46434(x + 2 * (buttonWidth + 4), buttonY, buttonWidth, 20).method_46431());
        method_37063(ButtonFactory.builder(class_2561.method_43470("Opslaan"), button -> save())
                .method_46434(x + 3 * (buttonWidth + 4), buttonY, buttonWidth, 20).method_46431());
    }

    /** Shows bullets instead of the value while not focused. */
    private static final class MaskedTextField extends class_342 {
        /**
         * The real value; while unfocused the widget text holds only bullets of the same length.
         */
        private String raw;
        /**
         * Set while this class replaces the shown text, so the change listener ignores the bullets
         * and the restored value instead of copying them into raw and the draft.
         */
        private boolean rewriting;

        MaskedTextField(class_327 font, int x, int y, int width, class_2561 label, String value, Consumer<String> changed) {
            super(font, x, y, width, 20, label);
            raw = value;
            // The limit is raised to at least the value's length before the bullets are set, so
            // they are not cut short.
            method_1880(Math.max(1024, value.length()));
            method_1852("•".repeat(value.length()));
            method_1863(text -> {
                if (!rewriting) {
                    raw = text;
                    changed.accept(text);
                }
            });
        }

        @Override
        public void method_25365(boolean focused) {
            super.method_25365(focused);
            // Guards focus calls that arrive before the constructor has assigned raw.
            if (raw == null) return;
            rewriting = true;
            try { method_1852(focused ? raw : "•".repeat(raw.length())); }
            finally { rewriting = false; }
        }
    }

    /**
     * Clears key capture and every widget before rebuilding; draft is a field, so edits made on
     * other pages remain.
     */
    private void changePage(int delta) { keyBeingEdited = null; keyButton = null; page += delta; method_37067(); method_25426(); }
    private void save() {
        // The message of an IllegalArgumentException from the store is appended to the error line
        // drawn under the title; on either failure the screen stays open with draft intact.
        try { ModuleSettingsStore.save(entry, draft); MenuState.reconfigure(entry); method_25419(); }
        catch (IllegalArgumentException rejected) { error = "Ongeldige waarde voor " + rejected.getMessage(); }
        catch (IOException problem) { error = "Opslaan is niet gelukt."; }
    }

    private static class_2561 toggleLabel(String value) {
        return class_2561.method_43470(Boolean.parseBoolean(value) ? "Aan" : "Uit");
    }

    private static class_2561 keyLabel(String value) {
        // Keys are stored as integer codes, with -1 meaning unbound; any other code is shown by
        // the keyboard key's own name.
        int key = Integer.parseInt(value);
        return key == -1 ? class_2561.method_43470("Niet ingesteld") : class_3675.class_307.field_1668.method_1447(key).method_27445();
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (keyBeingEdited == null) return super.method_25404(event);
        // In GLFW codes, Escape is 256, Backspace 259 and Delete 261.
        int key = event.comp_4795();
        // Escape cancels, backspace and delete clear the binding.
        if (key != 256) draft.put(keyBeingEdited, Integer.toString(key == 259 || key == 261 ? -1 : key));
        // During capture every key press is consumed here and ends the capture, Escape included,
        // so Escape does not close the screen.
        keyButton.method_25355(keyLabel(draft.get(keyBeingEdited))); keyBeingEdited = null; keyButton = null; return true;
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return dev.bellevo.loader.fabric.visual.VisualManager.interfaceLook().pause(); }
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        DrawContract.render(mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        // Recomputes the left edge of the block laid out in method_25426, so the labels line up
        // with their rows.
        int x = (field_22789 - Math.min(field_22789 - 24, 360)) / 2;
        context.method_27534(field_22793, field_22785, field_22789 / 2, 14, -1);
        // The error from save is drawn in red between the title and the first row.
        if (!error.isEmpty()) context.method_27534(field_22793, class_2561.method_43470(error), field_22789 / 2, 30, 0xFFFF7777);
        for (int i = 0; i < labels.size(); i++) context.method_25303(field_22793, labels.get(i), x, 54 + i * 24, 0xFFDDDDDD);
    }
}

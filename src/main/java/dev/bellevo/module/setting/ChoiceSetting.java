/*
 * A set of chosen ids out of a list of choices, with an optional hand-picked colour per id.
 * Stored as {"ids":[…],"colors":{id:"#RRGGBB"}}, ids sorted, the form SettingValues keeps for a
 * SelectionSetting. singular and plural name one and many chosen items ("block", "blocks"); icon
 * is the setting's icon-font glyph.
 */
package dev.bellevo.module.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.class_1799;

public final class ChoiceSetting extends Setting<Set<String>> {
    /**
     * name is shown translated unless literal; color is the choice's own colour and note an
     * optional second line; icon builds the item drawn on its tile.
     */
    public record Choice(String id, boolean literal, String name, String group, int color, String note, Supplier<class_1799> icon) {}

    private final String singular;
    private final String plural;
    private final String icon;
    private final List<Choice> choices;
    /** Hand-picked colours as 0xRRGGBB. */
    private final Map<String, Integer> colors = new TreeMap<>();

    public ChoiceSetting(String id, String name, String description, String singular, String plural, String icon,
            List<Choice> choices, Collection<String> chosen) {
        super(id, name, description, Set.copyOf(chosen));
        this.singular = singular;
        this.plural = plural;
        this.icon = icon;
        this.choices = List.copyOf(choices);
    }

    @Override
    public void set(Set<String> ids) {
        value = Set.copyOf(ids);
    }

    public List<Choice> choices() {
        return choices;
    }

    public boolean has(String id) {
        return value.contains(id);
    }

    public int count() {
        return value.size();
    }

    public void choose(String id, boolean on) {
        chooseAll(List.of(id), on);
    }

    public void chooseAll(List<String> ids, boolean on) {
        Set<String> next = new TreeSet<>(value);
        if (on) next.addAll(ids);
        else next.removeAll(ids);
        set(next);
    }

    /** -1 removes the hand-picked colour. */
    public void color(String id, int argb) {
        if (argb == -1) colors.remove(id);
        else colors.put(id, argb & 0xFFFFFF);
    }

    /** The hand-picked colour as 0xRRGGBB, or -1 when there is none. */
    public int customColor(String id) {
        return colors.getOrDefault(id, -1);
    }

    public int colorOf(String id, int fallback) {
        Integer custom = colors.get(id);
        return custom == null ? fallback : custom | 0xFF000000;
    }

    public String singular() {
        return singular;
    }

    public String plural() {
        return plural;
    }

    public String icon() {
        return icon;
    }

    @Override
    public boolean isDefault() {
        return super.isDefault() && colors.isEmpty();
    }

    @Override
    public void reset() {
        super.reset();
        colors.clear();
    }

    @Override
    public JsonElement save() {
        JsonArray ids = new JsonArray();
        new TreeSet<>(value).forEach(ids::add);
        JsonObject colorObject = new JsonObject();
        colors.forEach((id, rgb) -> colorObject.addProperty(id, String.format(Locale.ROOT, "#%06X", rgb)));
        JsonObject json = new JsonObject();
        json.add("ids", ids);
        json.add("colors", colorObject);
        return json;
    }

    /** Takes the object itself or its JSON text. */
    @Override
    public void load(JsonElement json) {
        JsonObject object = json.isJsonPrimitive() ? JsonParser.parseString(json.getAsString()).getAsJsonObject() : json.getAsJsonObject();
        Set<String> ids = new TreeSet<>();
        object.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsString()));
        Map<String, Integer> loaded = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("colors").entrySet()) {
            loaded.put(entry.getKey(), Integer.parseInt(entry.getValue().getAsString().substring(1), 16) & 0xFFFFFF);
        }
        set(ids);
        colors.clear();
        colors.putAll(loaded);
    }
}

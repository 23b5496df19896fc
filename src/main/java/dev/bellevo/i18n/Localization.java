/*
 * Where the interface language comes from, and the English-to-Russian table. bind points the
 * language at a setting whose values are "Auto", "English" or "Русский"; "Auto" follows the game's
 * own language. The table is assets/bellevo/i18n/ru.json, one plain object whose keys are the
 * English strings the code draws and whose values are their Russian text. Two conventions keep it
 * plain: a '#' in a key stands for a number in the drawn string, and a value may hold the three
 * Russian plural forms (one, few, many) split by '|'. It is read on first use.
 */
package dev.bellevo.i18n;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.bellevo.resource.ResourceReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_310;

/** The interface language setting and the Russian table. */
public final class Localization {
    private static Supplier<String> language = () -> "Auto";
    private static Map<String, String> table;

    private Localization() {
    }

    /** Follows {@code language} from now on; the change shows at once. */
    public static void bind(Supplier<String> language) {
        Localization.language = language;
        Translator.frame();
    }

    static boolean russian() {
        String chosen = language.get();
        return "Auto".equals(chosen)
                ? class_310.method_1551().field_1690.field_1883.toLowerCase(Locale.ROOT).startsWith("ru")
                : "Русский".equals(chosen);
    }

    /** The Russian text stored for {@code english}, or null. */
    static String russian(String english) {
        if (table == null) table = load();
        return table.get(english);
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        try (Reader reader = new InputStreamReader(ResourceReader.open("assets/bellevo/i18n/ru.json"), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return map;
    }
}

package dev.bellevo.loader.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.TestGame;

import org.junit.jupiter.api.Test;

/** The canonical forms SettingValues stores, and the values it refuses, per catalog kind. */
class SettingValuesTest {
    static JsonObject schema(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    static String normalize(String schema, String raw) {
        return SettingValues.normalize(schema(schema), raw);
    }

    static void refused(String schema, String raw) {
        assertFalse(SettingValues.accepts(schema(schema), raw), raw);
    }

    @Test
    void valuesAreStoredInOneCanonicalForm() {
        String number = "{kind:NumberSetting,min:0,max:10,step:0.5}";
        assertEquals("3.5", normalize(number, "3.3"));
        assertEquals("2", normalize(number, "2.0"));
        assertEquals("0.3", normalize("{kind:NumberSetting,min:0,max:1,step:0.1}", "0.30000000000000004"));
        assertEquals("New", normalize("{kind:ModeSetting,choices:[New,Other],renamed:{Old:New}}", "Old"));
        assertEquals("#FFFF8800", normalize("{kind:ColorSetting,default:'#000000'}", "#80ff8800"));
        assertEquals("#80FF8800", normalize("{kind:ColorSetting,default:'#000000',alpha:true}", "80ff8800"));
        assertEquals("accent", normalize("{kind:ColorSetting,default:accent,designColor:'#FFB48CFF'}", "#ffb48cff"));
        assertEquals("a b", normalize("{kind:TextSetting,maxLength:3}", "a\tb\u0007c"));
        assertEquals("-1", normalize("{kind:KeySetting}", "-1"));
        assertEquals("[\"Steve\",\"Alex\"]", normalize("{kind:PlayerListSetting}", "Steve, steve;Alex"));
        assertEquals("[{\"from\":\"a b\",\"to\":\"c\"}]", normalize("{kind:NameListSetting}", "[{\"to\":\"c\",\"from\":\"a\\nb\"}]"));
        assertEquals("{\"ids\":[\"a\",\"b:c/d\"],\"colors\":{\"a\":\"#FF8800\"}}",
                normalize("{kind:SelectionSetting}", "{\"colors\":{\"a\":\"#80ff8800\"},\"ids\":[\"b:c/d\",\"a\",\"a\"]}"));
    }

    @Test
    void valuesOutsideTheirDefinitionAreRefused() {
        refused("{kind:BooleanSetting}", "TRUE");
        refused("{kind:NumberSetting,min:0,max:1}", "NaN");
        refused("{kind:NumberSetting,min:0,max:1}", "1.5");
        refused("{kind:ModeSetting,choices:[A]}", "B");
        refused("{kind:ColorSetting,default:'#000000'}", "accent"); // not themed
        refused("{kind:ColorSetting,default:'#000000'}", "#12345");
        refused("{kind:KeySetting}", "007");
        refused("{kind:KeySetting}", "70000");
        refused("{kind:NameListSetting}", "[{\"from\":\"a\",\"to\":\"b\",\"x\":\"c\"}]");
        refused("{kind:PlayerListSetting}", "[[[[[\"a\"]]]]]"); // nested deeper than four
        refused("{kind:PlayerListSetting}", "[\"a\"]]");
        refused("{kind:SelectionSetting}", "{\"ids\":[\"a/../b\"],\"colors\":{}}");
        refused("{kind:SelectionSetting}", "{\"ids\":[]}");
        refused("{kind:Unknown}", "x");
        refused("{kind:TextSetting}", "x".repeat(SettingValues.MAX_VALUE_CHARS + 1));
    }

    /**
     * A catalog default reaches the module unchecked (ModuleSettingsStore.read), and one not in its
     * canonical form would be stored again by the menu's first flush, restarting its module.
     */
    @Test
    void everyBundledDefaultIsInItsCanonicalForm() {
        for (JsonElement module : TestGame.catalog()) {
            if (!module.getAsJsonObject().has("settingDefinitions")) continue;
            for (JsonElement value : module.getAsJsonObject().getAsJsonArray("settingDefinitions")) {
                JsonObject definition = value.getAsJsonObject();
                JsonElement fallback = definition.get("default");
                String text = fallback.isJsonPrimitive() ? fallback.getAsString() : fallback.toString();
                assertEquals(text, SettingValues.normalize(definition, text),
                        module.getAsJsonObject().get("id").getAsString() + "." + definition.get("id").getAsString());
            }
        }
    }
}

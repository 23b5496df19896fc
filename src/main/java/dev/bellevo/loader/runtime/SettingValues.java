/*
 * Checks a raw setting string against a JSON schema object chosen by its "kind" field. It returns
 * one canonical string form, or throws a RuntimeException when the value does not fit. normalize
 * dispatches per kind to number, colour, text, key and structured-list handling. The list kinds
 * first pass a bracket-depth scan before Gson parses them, and the same text cleaning is reused
 * for player names, rename entries and free text.
 */
package dev.bellevo.loader.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Validates and normalizes setting values against their schema. */
public final class SettingValues {
  /** Upper bound on the length of a single setting value. */
  public static final int MAX_VALUE_CHARS = 256 * 1024;

  private SettingValues() {}

  /**
   * A schema with no "kind" field makes this throw rather than return false.
   */
  public static boolean supported(JsonObject schema) {
    return switch (schema.get("kind").getAsString()) {
      case "BooleanSetting", "NumberSetting", "ModeSetting", "ColorSetting", "TextSetting",
          "KeySetting", "PlayerListSetting", "NameListSetting", "SelectionSetting" -> true;
      default -> false;
    };
  }

  /**
   * Any RuntimeException counts as rejection, including those raised by a schema that lacks fields
   * such as "min" or "choices".
   */
  public static boolean accepts(JsonObject schema, String value) {
    try {
      normalize(schema, value);
      return true;
    } catch (RuntimeException invalid) {
      return false;
    }
  }

  public static String normalize(JsonObject schema, String raw) {
    if (raw == null || raw.length() > MAX_VALUE_CHARS)
      throw new IllegalArgumentException("Setting size");
    return switch (schema.get("kind").getAsString()) {
      case "BooleanSetting" -> {
        if (!raw.equals("true") && !raw.equals("false"))
          throw new IllegalArgumentException("Boolean setting");
        yield raw;
      }
      case "NumberSetting" -> number(schema, raw);
      case "ModeSetting" -> {
        var value = raw;
        // Maps old choice names through "renamed" first. With renamed {"Old":"New"}, input "Old"
        // is accepted and returned as "New" when "New" is one of the choices.
        if (schema.has("renamed") && schema.getAsJsonObject("renamed").has(raw)) {
          value = schema.getAsJsonObject("renamed").get(raw).getAsString();
        }
        for (var choice : schema.getAsJsonArray("choices")) {
          if (value.equals(choice.getAsString())) yield value;
        }
        throw new IllegalArgumentException("Mode setting");
      }
      case "ColorSetting" -> {
        // Without an explicit "themed" flag, a colour is themeable only when its default is
        // "accent".
        var themeable = schema.has("themed")
            ? schema.get("themed").getAsBoolean()
            : "accent".equals(schema.get("default").getAsString());
        if (raw.equals("accent")) {
          if (!themeable) throw new IllegalArgumentException("Unthemed colour");
          yield raw;
        }
        var value = color(raw);
        // Forces full opacity unless the schema allows alpha, so "#80ff8800" becomes "#FFFF8800"
        // without alpha and "#80FF8800" with it.
        if (!schema.has("alpha") || !schema.get("alpha").getAsBoolean())
          value |= 0xff000000;
        var color = String.format(Locale.ROOT, "#%08X", value);
        // A themeable colour that equals the design colour, ignoring case, is stored as "accent"
        // instead of its hex form.
        yield themeable && schema.has("designColor")
            && color.equalsIgnoreCase(schema.get("designColor").getAsString())
            ? "accent" : color;
      }
      // Free text is limited to 1024 characters when the schema gives no maxLength.
      case "TextSetting" -> text(raw, schema.has("maxLength") ? schema.get("maxLength").getAsInt() : 1024);
      case "KeySetting" -> {
        // Accepts -1, 0, or up to five digits with no leading zero. "007" fails the pattern, and
        // "70000" fails the range check below.
        if (!raw.matches("-1|0|[1-9][0-9]{0,4}"))
          throw new IllegalArgumentException("Key setting");
        var key = Integer.parseInt(raw);
        if (key > 65535) throw new IllegalArgumentException("Key setting range");
        yield Integer.toString(key);
      }
      case "PlayerListSetting" -> playerList(raw);
      case "NameListSetting" -> nameList(raw);
      case "SelectionSetting" -> selection(raw);
      default -> throw new IllegalArgumentException("Unsupported setting kind");
    };
  }

  private static String number(JsonObject schema, String raw) {
    // Unparseable text throws NumberFormatException, which callers treat as rejection. "NaN" and
    // "Infinity" parse but fail the finite check.
    var value = Double.parseDouble(raw);
    var minimum = schema.get("min").getAsDouble();
    var maximum = schema.get("max").getAsDouble();
    if (!Double.isFinite(value) || value < minimum || value > maximum)
      throw new IllegalArgumentException("Number range");
    var step = schema.has("step") ? schema.get("step").getAsDouble() : 0.0;
    if (step > 0) {
      // Snaps the value to the nearest step counted from the minimum, then clamps it to the range.
      // With min 0, max 10 and step 0.5, input 3.3 is 6.6 steps, which rounds to 7, giving 3.5.
      value = Math.max(minimum, Math.min(maximum, minimum + Math.round((value - minimum) / step) * step));
      // Rounds to six decimals to drop binary noise, so three steps of 0.1 give 0.3 rather than
      // 0.30000000000000004.
      value = Math.round(value * 1_000_000.0) / 1_000_000.0;
    }
    // Strips trailing zeros and never uses an exponent, so 2.0 is returned as "2".
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  private static int color(String raw) {
    if (!raw.matches("#?(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})"))
      throw new IllegalArgumentException("Colour setting");
    var digits = raw.startsWith("#") ? raw.substring(1) : raw;
    // Six digits get an opaque alpha byte, and eight digits are read with alpha first. The cast
    // keeps the low 32 bits, so "#ff8800" gives 0xFFFF8800.
    return (int) Long.parseLong(digits, 16)
        | (digits.length() == 6 ? 0xff000000 : 0);
  }

  private static String text(String raw, int maximum) {
    if (maximum < 0 || maximum > MAX_VALUE_CHARS)
      throw new IllegalArgumentException("Text size");
    // The limit counts UTF-16 chars, not code points.
    var result = new StringBuilder(Math.min(maximum, raw.length()));
    for (int index = 0; index < raw.length();) {
      var point = raw.codePointAt(index);
      index += Character.charCount(point);
      point = switch (point) {
        // Line breaks and tabs become spaces; any other control character is dropped on the next
        // line.
        case '\n', '\r', '\t' -> ' ';
        default -> point;
      };
      if (Character.isISOControl(point)) continue;
      // Stops at the first character that would exceed the limit, and never splits a surrogate
      // pair. For example, "a", tab, "b", a bell character and "c" with limit 3 yield "a b".
      if (result.length() + Character.charCount(point) > maximum) break;
      result.appendCodePoint(point);
    }
    return result.toString();
  }

  private static JsonElement structured(String raw) {
    // Scans brackets outside string literals before parsing, and rejects more than four levels of
    // nesting or an unmatched closer. "[[[[[1]]]]]" fails at the fifth opening bracket.
    int depth = 0;
    boolean inString = false;
    boolean escaped = false;
    for (int index = 0; index < raw.length(); index++) {
      var character = raw.charAt(index);
      if (inString) {
        // A backslash inside a string skips the next character, so an escaped quote does not end
        // the string.
        if (escaped) escaped = false;
        else if (character == '\\') escaped = true;
        else if (character == '"') inString = false;
      } else if (character == '"') inString = true;
      else if (character == '[' || character == '{') {
        depth++;
        if (depth > 4) throw new IllegalArgumentException("Setting nesting");
      } else if ((character == ']' || character == '}') && --depth < 0) {
        throw new IllegalArgumentException("Setting structure");
      }
    }
    if (depth != 0 || inString) throw new IllegalArgumentException("Setting structure");
    // Only nesting and balance are checked above; Gson still rejects any other malformed JSON with
    // a runtime exception.
    return JsonParser.parseString(raw);
  }

  private static String playerList(String raw) {
    var names = new ArrayList<String>();
    // Input that starts with "[" is read as a JSON array of strings. Anything else is split on
    // commas, semicolons and whitespace.
    if (raw.stripLeading().startsWith("[")) {
      var array = structured(raw).getAsJsonArray();
      if (array.size() > 2_048) throw new IllegalArgumentException("Player count");
      for (var element : array) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
          throw new IllegalArgumentException("Player name");
        names.add(element.getAsString());
      }
    } else {
      names.addAll(Arrays.asList(raw.split("[,;\\s]+")));
    }
    var result = new JsonArray();
    var seen = new HashSet<String>();
    for (var name : names) {
      var player = text(name.strip(), 16);
      // Each name is trimmed, cleaned and cut to 16 characters, and blanks are skipped. Duplicates
      // are matched case-insensitively and the first spelling is kept, so "Steve, steve;Alex"
      // gives ["Steve","Alex"].
      if (!player.isBlank() && seen.add(player.toLowerCase(Locale.ROOT)))
        result.add(player);
    }
    // Checked again because the split form has no count limit before this point.
    if (result.size() > 2_048) throw new IllegalArgumentException("Player count");
    return result.toString();
  }

  private static String nameList(String raw) {
    var array = structured(raw).getAsJsonArray();
    if (array.size() > 2_048) throw new IllegalArgumentException("Rename count");
    var result = new JsonArray();
    for (var element : array) {
      var entry = element.getAsJsonObject();
      // Each entry must have exactly the "from" and "to" string fields, both cleaned to at most 64
      // characters. An entry that is not an object fails inside Gson.
      if (!entry.keySet().equals(Set.of("from", "to")))
        throw new IllegalArgumentException("Rename fields");
      var clean = new JsonObject();
      for (var key : List.of("from", "to")) {
        var value = entry.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
          throw new IllegalArgumentException("Rename value");
        clean.addProperty(key, text(value.getAsString(), 64));
      }
      result.add(clean);
    }
    return result.toString();
  }

  private static String selection(String raw) {
    // Requires an object with exactly "ids" and "colors". Ids are validated, deduplicated and
    // sorted, and colours are sorted by key with alpha dropped, so {"x":"#80ff8800"} becomes
    // {"x":"#FF8800"}.
    var structured = structured(raw).getAsJsonObject();
    if (!structured.keySet().equals(Set.of("ids", "colors")))
      throw new IllegalArgumentException("Selection fields");
    var source = structured.getAsJsonArray("ids");
    var colorSource = structured.getAsJsonObject("colors");
    if (source.size() > 4_096 || colorSource.size() > 4_096)
      throw new IllegalArgumentException("Selection count");
    var ids = new TreeSet<String>();
    for (var element : source) {
      if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
        throw new IllegalArgumentException("Selection ID");
      var id = element.getAsString();
      requireId(id);
      ids.add(id);
    }
    var colors = new TreeMap<String, String>();
    for (Map.Entry<String, JsonElement> entry : colorSource.entrySet()) {
      requireId(entry.getKey());
      if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString())
        throw new IllegalArgumentException("Selection colour");
      colors.put(entry.getKey(), String.format(Locale.ROOT, "#%06X",
          color(entry.getValue().getAsString()) & 0x00ffffff));
    }
    var result = new JsonObject();
    var idArray = new JsonArray();
    ids.forEach(idArray::add);
    var colorObject = new JsonObject();
    colors.forEach(colorObject::addProperty);
    result.add("ids", idArray);
    result.add("colors", colorObject);
    return result.toString();
  }

  private static void requireId(String id) {
    // An identifier may use letters, digits and "_.:/-", up to 128 characters, with no leading,
    // trailing or doubled slash and no "." or ".." segment. "block:stone/top" passes and "a/../b"
    // fails.
    if (!id.matches("[A-Za-z0-9_.:/-]{1,128}") || id.startsWith("/") || id.endsWith("/")
        || id.contains("//")
        || Arrays.asList(id.split("/")).stream().anyMatch(part -> part.equals(".") || part.equals("..")))
      throw new IllegalArgumentException("Selection identifier");
  }
}

/*
 * Totals a player's statistics across world saves. scan lists each directory under saves and finds
 * its stats/<uuid>.json file. read parses one file into a fresh PlayerStats and adds it to the
 * running totals only after the whole file has parsed. object and get guard the JSON lookups, so
 * absent or mistyped entries count as missing or zero. ScanResult pairs the totals with how many
 * files contributed.
 */
package dev.bellevo.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1747;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jspecify.annotations.Nullable;

/** Reads a player's vanilla statistics out of the world saves on disk. */
final class ProfileStats {

  /**
   * worlds counts only the files that read accepted, not every world directory.
   */
  record ScanResult(PlayerStats totals, int worlds) {}

  private ProfileStats() {}

  /** Totals across every world directory under {@code saves} that carries a stats file for {@code uuid}. Never throws: an unreadable file
   * is skipped with a warning rather than blanking the page. */
  static ScanResult scan(Path saves, UUID uuid) {
    PlayerStats totals = new PlayerStats();
    int worlds = 0;
    // A missing saves directory gives empty totals and zero worlds.
    if (!Files.isDirectory(saves)) {
      return new ScanResult(totals, 0);
    }
    // The filter keeps only directories. An error while listing ends the scan but keeps the totals
    // gathered so far.
    try (var dirs = Files.newDirectoryStream(saves, Files::isDirectory)) {
      for (Path dir : dirs) {
        Path file = dir.resolve("stats").resolve(uuid + ".json");
        if (Files.isRegularFile(file) && read(file, totals)) {
          worlds++;
        }
      }
    } catch (Exception e) {
      VisualManager.LOGGER.warn("Profile: could not look through {} for statistics", saves, e);
    }
    return new ScanResult(totals, worlds);
  }

  private static boolean read(Path file, PlayerStats total) {
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      JsonObject stats = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("stats");
      if (stats == null) {
        return false;
      }
      // Values collect in a separate object, so a file that fails partway leaves total unchanged.
      PlayerStats into = new PlayerStats();

      JsonObject custom = object(stats, "minecraft:custom");
      if (custom != null) {
        // Vanilla measures travel in centimetres and play time in ticks; convert to metres and seconds.
        into.play += get(custom, "play_time") / 20.0;
        into.foot += (get(custom, "walk_one_cm") + get(custom, "crouch_one_cm") + get(custom, "walk_on_water_one_cm")
            + get(custom, "walk_under_water_one_cm") + get(custom, "climb_one_cm")) / 100.0;
        into.sprint += get(custom, "sprint_one_cm") / 100.0;
        into.swim += get(custom, "swim_one_cm") / 100.0;
        into.glide += get(custom, "aviate_one_cm") / 100.0;
        into.ride +=
            (get(custom, "boat_one_cm") + get(custom, "horse_one_cm") + get(custom, "minecart_one_cm")
                + get(custom, "pig_one_cm") + get(custom, "strider_one_cm") + get(custom, "happy_ghast_one_cm")
                + get(custom, "nautilus_one_cm")) / 100.0;
        into.fly += get(custom, "fly_one_cm") / 100.0;
        // The casts to int drop any fractional part.
        into.mobKills += (int) get(custom, "mob_kills");
        into.kills += (int) get(custom, "player_kills");
        into.deaths += (int) get(custom, "deaths");
      }

      JsonObject mined = object(stats, "minecraft:mined");
      if (mined != null) {
        for (Map.Entry<String, JsonElement> entry : mined.entrySet()) {
          // getAsInt throws on a non-numeric value, which makes the whole file count as
          // unreadable.
          into.broken += entry.getValue().getAsInt();
        }
      }

      JsonObject used = object(stats, "minecraft:used");
      if (used != null) {
        // Only uses of block items count as something placed.
        for (Map.Entry<String, JsonElement> entry : used.entrySet()) {
          // Keys that give a null id are skipped. Only entries whose registry lookup is an
          // instance of class_1747 are summed.
          class_2960 id = class_2960.method_12829(entry.getKey());
          if (id != null && class_7923.field_41178.method_63535(id) instanceof class_1747) {
            into.placed += entry.getValue().getAsInt();
          }
        }
      }

      total.add(into);
      return true;
    } catch (Exception e) {
      VisualManager.LOGGER.warn("Profile: skipping unreadable statistics {} ({})", file, e.getMessage());
      return false;
    }
  }

  private static @Nullable JsonObject object(JsonObject parent, String key) {
    JsonElement value = parent.get(key);
    return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
  }

  private static double get(JsonObject custom, String key) {
    JsonElement value = custom.get("minecraft:" + key);
    // Missing or non-primitive values count as 0, and negative values are clamped to 0.
    return value != null && value.isJsonPrimitive() ? Math.max(0, value.getAsDouble()) : 0;
  }
}

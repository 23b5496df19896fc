/*
 * Serves the player profile by parsing the loader's JSON snapshot into a cached Profile and an
 * optional live session. data() reloads lazily: it reloads when LocalProfile's revision differs
 * from the one last seen, or when 250 ms have passed since the last load. All state is static and
 * shared, and live() and journey() both go through data(), so they see the same refresh.
 */
package dev.bellevo.profile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.fabric.visual.LocalProfile;

import java.time.LocalDate;

import net.minecraft.class_310;

/** The player profile, re-read from the loader's snapshot when its revision changes or every 250 ms. */
public final class Profiles {

    private static long next;
    private static long revision = -1;
    private static Profile cached = new Profile();
    private static Profile.Session live;

    private Profiles() {}

    public static boolean available() {
        return LocalProfile.available();
    }

    public static Profile data() {
        long now = System.nanoTime();
        long owner = LocalProfile.revision();
        // Comparing with the difference now - next, not with now >= next, keeps the test correct
        // if System.nanoTime() overflows.
        if (owner != revision || now - next >= 0) {
            JsonObject root = JsonParser.parseString(LocalProfile.snapshot()).getAsJsonObject();
            cached = Profile.load(root);
            JsonObject current = root.getAsJsonObject("live");
            // A snapshot with no "live" object clears the session; when the object is present it
            // must hold "start" and "place", or parsing throws.
            live = current == null ? null : new Profile.Session(current.get("start").getAsLong(),
                    current.get("place").getAsString(), PlayerStats.load(current));
            // The 250 ms window is counted from this reload, not from the previous deadline.
            next = now + 250_000_000L;
            revision = owner;
        }
        return cached;
    }

    public static Profile.Session live() {
        data();
        return live;
    }

    public static Journey journey() {
        return data().journey;
    }

    /** True while a world is loaded and a journey exists. */
    public static boolean journeyLive() {
        return class_310.method_1551().field_1687 != null && journey() != null;
    }

    public static LocalDate today() {
        return LocalDate.now();
    }

    /** Sample data is never shown; demo mode cannot be turned on. */
    public static boolean demo() {
        return false;
    }

    public static void setDemo(boolean on) {
        // Only false is accepted; passing true always throws.
        if (on) throw new IllegalArgumentException("Sample profiles are unavailable in release builds");
    }

}

/*
 * Holds one config's editable fields, its bookkeeping for sync with the server, and the looks
 * derived from them. create() stamps a random UUID id and sets created and edited to the same
 * instant. hueOf() maps the name to a hue in 0..1, which accent(), accentDeep() and night() turn
 * into colours through hsv() and AccentTheme. The constellation is cached in figure until
 * modulesChanged() clears it, so any code that edits modules must call that. unsynced() compares
 * code, edited against synced and photo against syncedPhoto.
 */
package dev.bellevo.config;

import com.google.gson.JsonObject;

import dev.bellevo.gfx.Colors;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.theme.AccentTheme;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A config: a list of modules with a name, author, description, tags and an
 * optional GUI settings blob, plus its own look: a colour drawn from the name
 * and a constellation drawn from the modules.
 */
public final class Config {
    public enum ConfigSource {
        SAVED,
        PASTED,
        FILE,
        ADDED,
        COMMUNITY
    }

    public final String id;
    public String name;
    public String author;
    public String description;
    /**
     * Insertion-ordered copy of the collection passed in, so duplicates collapse. After changing
     * it, call modulesChanged() or figure() keeps returning the old constellation.
     */
    public final Set<String> modules;

    /**
     * Whole GUI settings blob, or null.
     */
    public @Nullable JsonObject settings;
    public String[] tags;
    public final ConfigSource source;
    public final long created;
    public long edited;

    /**
     * Community counters as last seen, and whether you liked it.
     */
    public int likes;
    public int downloads;
    public boolean liked;

    public boolean featured;

    public boolean added;

    public boolean own;

    /**
     * Colour hue 0..1, from the name.
     */
    public float hue;

    /**
     * Photo name, or null without one.
     */
    public @Nullable String photo;

    /** Server code; null until it has one. */
    public @Nullable String code;
    public @Nullable String origin;
    /** Server `edited` value this id was last known to store. */
    public long synced;
    /** Photo name of the `synced` state; null means none. */
    public @Nullable String syncedPhoto;

    /**
     * Constellation of the modules, cached until they change.
     */
    private Constellations.@Nullable Figure figure;

    Config(String id, String name, String author, String description, Collection<String> modules,
           String[] tags, ConfigSource source, long created, float hue) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.description = description;
        this.modules = new LinkedHashSet<>(modules);
        this.tags = tags;
        this.source = source;
        this.created = created;
        // edited starts equal to created; with code still null, a new config reports unsynced().
        this.edited = created;
        this.hue = hue;
    }

    /**
     * A new config with a random id and a hue from its name.
     */
    static Config create(String name, String author, String description,
                         Collection<String> modules, ConfigSource source) {
        long now = System.currentTimeMillis();
        return new Config(UUID.randomUUID().toString(), name, author, description,
                modules, new String[0], source, now, hueOf(name));
    }

    /**
     * Hue from the name - deterministic: the same name gets the same colour
     * everywhere.
     */
    static float hueOf(String name) {
        int h = name.toLowerCase(Locale.ROOT).hashCode();
        h *= -1640531535;  // golden-ratio multiplier, spreads the low bits
        // Takes the 16 bits above the low byte and scales them to 0..1, so the hue is one of 65536
        // steps and both ends are reachable.
        return ((h >>> 8) & 0xFFFF) / 65535f;
    }

    /** Whether this is not a community entry. */
    public boolean mine() {
        return source != ConfigSource.COMMUNITY;
    }

    /** List of modules changed - the constellation is recalculated with the next access. */
    void modulesChanged() {
        figure = null;
    }

    Constellations.Figure figure() {
        if (figure == null) {
            // Computed on first access after construction or after modulesChanged().
            figure = Constellations.figure(modules);
        }
        return figure;
    }

    /**
     * Number of toggleable modules in {@link #modules}.
     */
    public int moduleCount() {
        int n = 0;
        for (String id : modules) {
            // Ids that Modules doesn't know, and modules that aren't toggleable, are skipped, so
            // the count can be below modules.size().
            Module module = Modules.byId(id);
            if (module != null && module.toggleable()) {
                n++;
            }
        }
        return n;
    }

    /**
     * The accent colour from the hue.
     */
    public int accent() {
        // The hue maps into 240..338 degrees (HUE_FROM plus 98 times the hue); for example, hue
        // 0.5 gives 289 degrees at saturation 0.58 and value 1.
        return AccentTheme.tint(hsv(HUE_FROM + 98 * hue, 0.58f, 1f));
    }

    /**
     * A deeper tone of the same hue, shifted.
     */
    int accentDeep() {
        float h = HUE_FROM + 98 * hue;
        // Sits 34 degrees below the accent, so hue 0 gives 206 degrees and hue 1 gives 304.
        return AccentTheme.tint(hsv(h - 34, 0.78f, 0.92f));
    }

    /**
     * Dark base colour, tinted slightly towards the deep accent.
     */
    int night() {
        int grey = AccentTheme.tint(0xFF0A0717);
        // 20% of the way from the tinted dark grey toward accentDeep().
        return Colors.lerp(grey, accentDeep(), 0.20f);
    }

    /**
     * Hue in degrees, s and v 0..1 -> opaque ARGB.
     */
    static int hsv(float h, float s, float v) {
        // Wraps any angle into 0..360, negatives included: -30 becomes 330.
        h = ((h % 360) + 360) % 360;
        float mod = h / 60f;
        // Each sector covers 60 degrees, so sector runs 0..5 and the default branches cover 5.
        // Example: h 289 gives mod 4.82 and sector 4, so r = t, g = p and b = v.
        int sector = (int) Math.floor(mod);
        float f = mod - sector;
        float p = v * (1 - s);
        float q = v * (1 - s * f);
        float t = v * (1 - s * (1 - f));
        float r = switch (sector) {
            case 0 -> v;
            case 1 -> q;
            case 2 -> p;
            case 3 -> p;
            case 4 -> t;
            default -> v;
        };
        float g = switch (sector) {
            case 0 -> t;
            case 1 -> v;
            case 2 -> v;
            case 3 -> q;
            case 4 -> p;
            default -> p;
        };
        float b = switch (sector) {
            case 0 -> p;
            case 1 -> p;
            case 2 -> t;
            case 3 -> v;
            case 4 -> v;
            default -> q;
        };
        return Colors.argb(1f, r, g, b);
    }

    private static final float HUE_FROM = 240f, HUE_TO = 338f;

    /** Server hasn't seen the current content (or any at all). */
    boolean unsynced() {
        // True when there is no code yet, when edited differs from synced, or when the photo name
        // differs, compared null-safely; all three must match for the server copy to count as
        // current.
        return code == null || synced != edited || !Objects.equals(syncedPhoto, photo);
    }
}

/*
 * Holds counters for a span of play as public mutable fields, with totals derived from them:
 * distance sums the six movement doubles, blocks sums broken and placed, and allKills sums both
 * kill counts. add accumulates one span into another field by field, and copy is built on it. save
 * writes a compact JSON object and load reads one back, treating missing, malformed or negative
 * entries as zero. A round trip therefore keeps every positive value, with doubles rounded to one
 * decimal.
 */
package dev.bellevo.profile;

import com.google.gson.JsonObject;

/**
 * Raw counters for a span of play, split into six movement buckets plus
 * block, combat and chat counts.
 */
public final class PlayerStats {

    public double play;     // play time, seconds
    public double foot;
    public double sprint;
    public double swim;
    public double glide;
    public double ride;
    public double fly;
    public int broken;      // Blocks broken
    public int placed;      // Blocks placed
    public int hits;
    public int kills;
    public int mobKills;
    public int deaths;
    public int chat;

    public double distance() {
        return foot + sprint + swim + glide + ride + fly;
    }

    public int blocks() {
        return broken + placed;
    }

    public int allKills() {
        return kills + mobKills;
    }

    /**
     * True only when nothing was counted; the doubles are tested with <= 0, so negative values
     * also count as empty.
     */
    public boolean isEmpty() {
        return play <= 0 && distance() <= 0 && blocks() == 0 && hits == 0 && allKills() == 0 && deaths == 0 && chat == 0;
    }

    /**
     * Only this instance changes, and other is left as it was; int fields wrap silently on
     * overflow.
     */
    public void add(PlayerStats other) {
        this.play += other.play;
        this.foot += other.foot;
        this.sprint += other.sprint;
        this.swim += other.swim;
        this.glide += other.glide;
        this.ride += other.ride;
        this.fly += other.fly;
        this.broken += other.broken;
        this.placed += other.placed;
        this.hits += other.hits;
        this.kills += other.kills;
        this.mobKills += other.mobKills;
        this.deaths += other.deaths;
        this.chat += other.chat;
    }

    public PlayerStats copy() {
        // Adding into a fresh all-zero instance gives an independent object with equal values.
        PlayerStats copy = new PlayerStats();
        copy.add(this);
        return copy;
    }

    /** Serialised compactly: fields that are zero are left out. */
    JsonObject save() {
        JsonObject json = new JsonObject();
        put(json, "play", play);
        put(json, "foot", foot);
        put(json, "sprint", sprint);
        put(json, "swim", swim);
        put(json, "glide", glide);
        put(json, "ride", ride);
        put(json, "fly", fly);
        put(json, "broken", broken);
        put(json, "placed", placed);
        put(json, "hits", hits);
        put(json, "kills", kills);
        put(json, "mob_kills", mobKills);
        put(json, "deaths", deaths);
        put(json, "chat", chat);
        return json;
    }

    static PlayerStats load(JsonObject json) {
        PlayerStats stats = new PlayerStats();
        stats.play = num(json, "play");
        stats.foot = num(json, "foot");
        stats.sprint = num(json, "sprint");
        stats.swim = num(json, "swim");
        stats.glide = num(json, "glide");
        stats.ride = num(json, "ride");
        stats.fly = num(json, "fly");
        // Integer fields are read as doubles and truncated, so a stored 3.9 loads as 3.
        stats.broken = (int) num(json, "broken");
        stats.placed = (int) num(json, "placed");
        stats.hits = (int) num(json, "hits");
        stats.kills = (int) num(json, "kills");
        stats.mobKills = (int) num(json, "mob_kills");
        stats.deaths = (int) num(json, "deaths");
        stats.chat = (int) num(json, "chat");
        return stats;
    }

    private static void put(JsonObject json, String key, double value) {
        // Zero and negative values are left out; others are rounded to one decimal, e.g. 12.345
        // becomes round(123.45) = 123, then 12.3.
        if (value > 0) json.addProperty(key, Math.round(value * 10.0) / 10.0);
    }

    private static void put(JsonObject json, String key, int value) {
        if (value > 0) json.addProperty(key, value);
    }

    static double num(JsonObject json, String key) {
        try {
            // A missing key gives 0, and a negative value is clamped to 0; a non-numeric or
            // non-primitive value makes Gson throw a RuntimeException, which is also turned into
            // 0.
            return json.has(key) ? Math.max(0, json.get(key).getAsDouble()) : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}

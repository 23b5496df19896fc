/*
 * Holds one player's profile: per-day totals, an imported all-time baseline, places with playtime,
 * a capped session log, a speed record and an optional journey, all mapped to one JSON root and
 * back. save writes every section. load reads a section only when it is present and of the
 * expected JSON type, so a missing or mistyped section falls back to defaults. Sessions loaded
 * from JSON pass through addSession as well, so the MAX_SESSIONS cap holds after a reload.
 */
package dev.bellevo.profile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/** Player profile data: totals by day, places, sessions and records, saved as JSON. */
public final class Profile {
    static final int VERSION = 1;
    /** Oldest sessions are dropped past this. */
    static final int MAX_SESSIONS = 160;

    /** A place played in, with accumulated playtime. */
    public static final class Place {
        /**
         * Mutable because place() overwrites it on every lookup.
         */
        public String name;
        public double play;
        public long last;

        Place(String name) {
            this.name = name;
        }
    }

    /** One visit, as the session log shows it. */
    public static final class Session {
        public final long start;
        public final String place; // place key, "" when missing
        public final PlayerStats totals;

        public Session(long start, String place, PlayerStats totals) {
            this.start = start;
            this.place = place;
            this.totals = totals;
        }
    }

    public String name = "";
    public @Nullable LocalDate since;
    /** Imported all-time totals. */
    public final PlayerStats baseline = new PlayerStats();
    /** Set once the one-time stats import has run, so it isn't repeated. */
    public boolean imported;
    /** How many worlds contributed to {@link #baseline}. */
    public int importedWorlds;
    /**
     * TreeMap keeps days in date order, so save writes them oldest first.
     */
    public final TreeMap<LocalDate, PlayerStats> days = new TreeMap<>();
    /**
     * LinkedHashMap keeps insertion order, and save and load both follow it, so places come back
     * in the order they were saved.
     */
    public final Map<String, Place> places = new LinkedHashMap<>();
    public final List<Session> sessions = new ArrayList<>();
    /** Fastest speed recorded. */
    public double topSpeed;
    /** The recorded journey, if any. */
    public @Nullable Journey journey;

    /**
     * Creates and stores an empty PlayerStats on first access, so a plain lookup adds an entry; save
     * later leaves out entries that are still empty.
     */
    public PlayerStats day(LocalDate date) {
        return days.computeIfAbsent(date, d -> new PlayerStats());
    }

    public Place place(String key, String name) {
        // The name is overwritten even for an existing key, so the latest name wins while the
        // accumulated playtime stays.
        Place place = places.computeIfAbsent(key, k -> new Place(name));
        place.name = name;
        return place;
    }

    void addSession(Session session) {
        sessions.add(session);
        // Evicts oldest first, in a loop so that a list already above the cap shrinks all the way
        // down.
        while (sessions.size() > MAX_SESSIONS) {
            sessions.removeFirst();
        }
    }

    JsonObject save() {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.addProperty("name", name);
        if (since != null) {
            root.addProperty("since", since.toString());
        }
        // The import flag and world count go inside the baseline object as "done" and "worlds",
        // next to its totals.
        JsonObject baseline = this.baseline.save();
        baseline.addProperty("done", imported);
        baseline.addProperty("worlds", importedWorlds);
        root.add("baseline", baseline);
        JsonObject days = new JsonObject();
        this.days.forEach((date, totals) -> {
            // Empty days are left out; keys are LocalDate.toString text, which date() parses back
            // on load.
            if (!totals.isEmpty()) {
                days.add(date.toString(), totals.save());
            }
        });
        root.add("days", days);
        JsonObject places = new JsonObject();
        this.places.forEach((key, place) -> {
            JsonObject p = new JsonObject();
            p.addProperty("name", place.name);
            // Playtime is stored rounded to a whole number, so fractions are lost across a reload.
            p.addProperty("play", Math.round(place.play));
            p.addProperty("last", place.last);
            places.add(key, p);
        });
        root.add("places", places);
        JsonArray sessions = new JsonArray();
        for (Session session : this.sessions) {
            JsonObject s = session.totals.save();
            s.addProperty("start", session.start);
            s.addProperty("place", session.place);
            sessions.add(s);
        }
        root.add("sessions", sessions);
        JsonObject records = new JsonObject();
        // Rounded to two decimals, e.g. 3.14159 becomes round(314.159) / 100.0 = 3.14.
        records.addProperty("top_speed", Math.round(topSpeed * 100.0) / 100.0);
        root.add("records", records);
        if (journey != null) {
            root.add("journey", journey.save());
        }
        return root;
    }

    static Profile load(JsonObject root) {
        Profile data = new Profile();
        data.name = string(root, "name", "");
        // A missing or unparsable "since" leaves the date null.
        data.since = date(string(root, "since", ""));
        if (root.has("baseline") && root.get("baseline").isJsonObject()) {
            JsonObject baseline = root.getAsJsonObject("baseline");
            // Loaded totals are added into the new, empty baseline, because the field is final and
            // can't be replaced.
            data.baseline.add(PlayerStats.load(baseline));
            data.imported = baseline.has("done") && baseline.get("done").getAsBoolean();
            data.importedWorlds = (int) PlayerStats.num(baseline, "worlds");
        }
        if (root.has("days") && root.get("days").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("days").entrySet()) {
                // Keys that don't parse as dates are skipped, and so are values that aren't
                // objects.
                LocalDate date = date(entry.getKey());
                if (date != null && entry.getValue().isJsonObject()) {
                    data.days.put(date, PlayerStats.load(entry.getValue().getAsJsonObject()));
                }
            }
        }
        if (root.has("places") && root.get("places").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("places").entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    JsonObject p = entry.getValue().getAsJsonObject();
                    // When "name" is missing or unreadable, the key itself becomes the display
                    // name.
                    Place place = new Place(string(p, "name", entry.getKey()));
                    place.play = PlayerStats.num(p, "play");
                    place.last = (long) PlayerStats.num(p, "last");
                    data.places.put(entry.getKey(), place);
                }
            }
        }
        if (root.has("sessions") && root.get("sessions").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("sessions")) {
                if (element.isJsonObject()) {
                    JsonObject s = element.getAsJsonObject();
                    // Each session is one flat object holding its totals together with "start" and
                    // "place", the same shape save writes.
                    data.addSession(new Session((long) PlayerStats.num(s, "start"), string(s, "place", ""),
                            PlayerStats.load(s)));
                }
            }
        }
        if (root.has("records") && root.get("records").isJsonObject()) {
            data.topSpeed = PlayerStats.num(root.getAsJsonObject("records"), "top_speed");
        }
        if (root.has("journey") && root.get("journey").isJsonObject()) {
            // Journey.load gives null for a malformed journey, which leaves journey unset while
            // the rest of the profile loads.
            data.journey = Journey.load(root.getAsJsonObject("journey"));
        }
        return data;
    }

    /**
     * Any Gson conversion failure, such as an object where a string belongs, is treated like a
     * missing key.
     */
    private static String string(JsonObject o, String key, String fallback) {
        try {
            return o.has(key) ? o.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Empty text means absent; anything else must parse in LocalDate's ISO form, or null is
     * returned.
     */
    private static @Nullable LocalDate date(String text) {
        try {
            return text.isEmpty() ? null : LocalDate.parse(text);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }
}

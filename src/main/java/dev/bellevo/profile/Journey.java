/*
 * Records a player's route as segments of x/z/time points, plus a capped list of pinned marks, and
 * converts it to and from JSON. Points enter through add, which opens a new segment on the first
 * call, on a jump or on a dimension change, then appends to the newest one. The cached points
 * total must follow every change to segments, so add, halving, eviction and load all update it.
 * Each Segment keeps a running length, so segment and route distance need no rescan.
 */
package dev.bellevo.profile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** A recorded route: a jump or a dimension change starts a new segment. */
public final class Journey {
    /** Cap on points across all segments; past it every segment is halved. */
    static final int MAX_POINTS = 6000;
    /** Cap on segments; the oldest are dropped past it. */
    static final int MAX_SEGMENTS = 400;

    public final long start;
    public final String place;
    /**
     * Ordered oldest first: add appends at the end and evicts from either end.
     */
    public final List<Segment> segments = new ArrayList<>();
    public final List<Mark> marks = new ArrayList<>();

    /** cached point total, kept current by {@link #add}, halving and eviction so {@link #points()} is O(1) */
    private int points;

    public Journey(long start, String place) {
        this.start = start;
        this.place = place;
    }

    /** A run of points in one dimension, stored as primitive columns. */
    public static final class Segment {
        public final String dimension;
        /**
         * xs, zs and times are parallel columns: index i in all three is one point, and every
         * change keeps their sizes equal.
         */
        public final FloatArrayList xs = new FloatArrayList();
        public final FloatArrayList zs = new FloatArrayList();
        public final IntArrayList times = new IntArrayList();
        /** Running distance, accumulated on every append and recomputed after reductions. */
        private double length;

        Segment(String dimension) {
            this.dimension = dimension;
        }

        public int size() {
            return xs.size();
        }

        void add(float x, float z, int time) {
            // Distance from the previous point is added before appending, so a segment's first
            // point adds nothing; only x and z count, so height changes add no length.
            int n = xs.size();
            if (n > 0) {
                double dx = x - xs.getFloat(n - 1);
                double dz = z - zs.getFloat(n - 1);
                length += Math.sqrt(dx * dx + dz * dz);
            }
            xs.add(x);
            zs.add(z);
            times.add(time);
        }

        /** Keep every other point, always keeping the last one. */
        void halve() {
            int n = size();
            int kept = 0;
            // Compacts in place: kept never exceeds i, so a write never overwrites a point still
            // to be read. With n=5 it keeps indices 0, 2, 4 (3 points); with n=4 it keeps 0, 2, 3,
            // because the last point survives on an odd index too.
            for (int i = 0; i < n; i++) {
                if (i % 2 == 0 || i == n - 1) {
                    xs.set(kept, xs.getFloat(i));
                    zs.set(kept, zs.getFloat(i));
                    times.set(kept, times.getInt(i));
                    kept++;
                }
            }
            xs.size(kept);
            zs.size(kept);
            times.size(kept);
            // Recomputed from scratch because removing points straightens the path; the running
            // total from add would now be too large.
            length = measure();
        }

        public double length() {
            return length;
        }

        /**
         * Sums the straight steps between consecutive points; zero when there are fewer than two.
         */
        private double measure() {
            double length = 0;
            for (int i = 1; i < size(); i++) {
                double dx = xs.getFloat(i) - xs.getFloat(i - 1);
                double dz = zs.getFloat(i) - zs.getFloat(i - 1);
                length += Math.sqrt(dx * dx + dz * dz);
            }
            return length;
        }
    }

    /** A moment worth pinning on the journey map. */
    public record Mark(String type, String dimension, float x, float z, int time) {
        public static final String DEATH = "death";
        public static final String KILL = "kill";
    }

    /**
     * Appends one point; jump forces a new segment even within the same dimension. Once the total
     * passes MAX_POINTS every segment is halved, and then segments beyond MAX_SEGMENTS are removed
     * oldest first.
     */
    void add(String dimension, float x, float z, int time, boolean jump) {
        Segment last = segments.isEmpty() ? null : segments.getLast();
        if (last == null || jump || !last.dimension.equals(dimension)) {
            // a segment with a single point is no trail: drop it before starting a new one
            if (last != null && last.size() < 2) {
                points -= segments.removeLast().size();
            }
            last = new Segment(dimension);
            segments.add(last);
        }
        last.add(x, z, time);
        points++;
        // All segments are halved together so the whole route keeps one sampling density; the
        // total is recounted because an even-sized segment keeps one extra point to hold its last
        // one.
        if (points > MAX_POINTS) {
            for (Segment segment : segments) {
                segment.halve();
            }
            points = count();
        }
        // drop the oldest segments past the cap
        while (segments.size() > MAX_SEGMENTS) {
            // Subtracting the evicted size keeps the cache equal to count().
            points -= segments.removeFirst().size();
        }
    }

    void mark(String type, String dimension, float x, float z, int time) {
        if (marks.size() < 256) { // at most 256 marks
            // Marks past the cap are dropped without notice, so the earliest 256 are the ones
            // kept.
            marks.add(new Mark(type, dimension, x, z, time));
        }
    }

    public int points() {
        return points;
    }

    /**
     * Full rescan, used after halving and after load, where the cache can't be adjusted point by
     * point.
     */
    private int count() {
        int n = 0;
        for (Segment segment : segments) {
            n += segment.size();
        }
        return n;
    }

    /**
     * Sums the cached segment lengths, so the gap between one segment's end and the next one's
     * start is never counted.
     */
    public double length() {
        double length = 0;
        for (Segment segment : segments) {
            length += segment.length();
        }
        return length;
    }

    /**
     * Reads only each segment's final time and keeps the largest; returns 0 when no segment has
     * points.
     */
    public int duration() {
        int last = 0;
        for (Segment segment : segments) {
            if (segment.size() > 0) {
                last = Math.max(last, segment.times.getInt(segment.size() - 1));
            }
        }
        return last;
    }

    /** The dimension the run walked through the most; the earliest dimension wins ties. */
    public @Nullable String mainDimension() {
        Map<String, double[]> lengths = new HashMap<>(4); // one box per distinct dimension, not per segment
        for (Segment segment : segments) {
            // A one-element array acts as a mutable box that computeIfAbsent returns for in-place
            // addition, e.g. a 10-point segment of length 50 adds 50.01.
            lengths.computeIfAbsent(segment.dimension, dimension -> new double[1])[0] +=
                    segment.length() + 0.001 * segment.size(); // point count adds a little weight so zero-length segments still count
        }
        String best = null;
        double bestLength = -1;
        // Replaces only on a strictly larger total while walking segments in order, which gives
        // the earliest-dimension tie rule; returns null when there are no segments.
        for (Segment segment : segments) {
            double length = lengths.get(segment.dimension)[0];
            if (length > bestLength) {
                bestLength = length;
                best = segment.dimension;
            }
        }
        return best;
    }

    JsonObject save() {
        JsonObject o = new JsonObject();
        o.addProperty("start", start);
        o.addProperty("place", place);
        JsonArray segments = new JsonArray();
        for (Segment segment : this.segments) {
            // Empty segments are skipped so saved JSON never holds a "p" array with no points.
            if (segment.size() == 0) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("dim", segment.dimension);
            JsonArray points = new JsonArray();
            for (int i = 0; i < segment.size(); i++) {
                // Points flatten into x, z, time triples; coordinates round to one decimal, e.g.
                // 12.34 becomes 123 / 10.0 = 12.3, so a reloaded route can differ slightly.
                points.add(Math.round(segment.xs.getFloat(i) * 10.0f) / 10.0);
                points.add(Math.round(segment.zs.getFloat(i) * 10.0f) / 10.0);
                points.add(segment.times.getInt(i));
            }
            s.add("p", points);
            segments.add(s);
        }
        o.add("segments", segments);
        JsonArray marks = new JsonArray();
        for (Mark mark : this.marks) {
            JsonObject m = new JsonObject();
            m.addProperty("type", mark.type());
            m.addProperty("dim", mark.dimension());
            m.addProperty("x", Math.round(mark.x() * 10.0f) / 10.0);
            m.addProperty("z", Math.round(mark.z() * 10.0f) / 10.0);
            m.addProperty("t", mark.time());
            marks.add(m);
        }
        o.add("marks", marks);
        return o;
    }

    /**
     * Any RuntimeException from Gson, such as a missing "start" or a field of the wrong JSON type,
     * makes the whole journey null.
     */
    static @Nullable Journey load(JsonObject o) {
        try {
            Journey journey = new Journey(o.get("start").getAsLong(), o.has("place") ? o.get("place").getAsString() : "");
            if (o.has("segments")) {
                for (JsonElement element : o.getAsJsonArray("segments")) {
                    JsonObject s = element.getAsJsonObject();
                    Segment segment = new Segment(s.get("dim").getAsString());
                    JsonArray points = s.getAsJsonArray("p");
                    // Reads only whole triples: with 7 numbers the loop takes indices 0 and 3 and
                    // ignores the lone trailing value. Going through Segment.add rebuilds each
                    // length, since lengths are not stored.
                    for (int i = 0; i + 2 < points.size(); i += 3) {
                        segment.add(points.get(i).getAsFloat(), points.get(i + 1).getAsFloat(), points.get(i + 2).getAsInt());
                    }
                    if (segment.size() > 0) {
                        journey.segments.add(segment);
                    }
                }
                // Set once from a full count because segments were filled directly, not through
                // Journey.add.
                journey.points = journey.count();
            }
            if (o.has("marks")) {
                for (JsonElement element : o.getAsJsonArray("marks")) {
                    JsonObject m = element.getAsJsonObject();
                    journey.marks.add(new Mark(m.get("type").getAsString(), m.get("dim").getAsString(),
                            m.get("x").getAsFloat(), m.get("z").getAsFloat(), m.get("t").getAsInt()));
                }
            }
            return journey;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}

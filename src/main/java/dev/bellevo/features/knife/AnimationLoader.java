/*
 * Loads named animation sheets and turns their line-based text into static poses, keyed clips with
 * timed sound events, and named numbers. sheet() returns a cached sheet or calls readSheet(),
 * which tries an external folder and then the classpath before handing the text to parse().
 * parse() builds each clip from its frame lines, and AnimationClip then precomputes
 * monotone-limited tangents with computeTangents() so that at() can sample any time by cubic
 * Hermite interpolation. aimed() and nearest() turn look vectors and angle jumps into yaw, pitch
 * and roll values that interpolate without spinning a full turn. The sheet cache is shared static
 * state guarded by the class monitor, and clear() forces the sheets to be read again.
 */
package dev.bellevo.features.knife;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import dev.bellevo.loader.fabric.visual.VisualManager;

/**
 * Loads animation sheets, preferring a file under an external resource folder and falling back to
 * the packaged classpath resource, and parses their line-based format into {@link AnimationSheet}s.
 * Sheets are cached until {@link #clear()}.
 */
public final class AnimationLoader {

    /** A timed event attached to a clip. */
    public record SoundEvent(float time, String kind, String name, float volume, float pitch) {}

    /**
     * A keyed clip sampled by cubic Hermite interpolation between its frames. Tangents are limited so
     * that each segment stays monotone; flagged segments interpolate their rotation by slerp.
     */
    public static final class AnimationClip {
        public final String clipName;
        public final float duration;
        public final float startTime;
        /**
         * The per-clip blend-in and speed values; parse() passes -1 for each when the clip line
         * does not set them.
         */
        public final float blendIn;
        public final float speed;
        public final @Nullable String label;
        /**
         * This is the playback window inside the clip. The constructor keeps 0 ≤ clampedStart ≤
         * clampedEnd ≤ duration. For example, with a duration of 1.0, clamp values of 0.3 and 2.0
         * become 0.3 and 1.0.
         */
        public final float clampedStart;
        public final float clampedEnd;
        /**
         * This is the loop end, capped at duration. parse() passes startTime + SPAWN_CROSSFADE
         * when a start time is set, and the duration otherwise.
         */
        public final float loopEnd;
        public final float scale;
        /**
         * Key times, one per row of poses. parse() rejects any frame whose time is not above the
         * previous one, so every segment length that at() divides by is above zero.
         */
        final float[] times;
        /**
         * Each frame holds eight channels. Indices 3, 4 and 5 are the yaw, pitch and roll in
         * degrees that aimed() writes.
         */
        final float[][] poses;
        /**
         * The tangent per channel is a slope per unit of clip time. at() therefore multiplies it
         * by the segment length before using it as a Hermite term.
         */
        final float[][] tangents;
        /** Frames whose incoming segment interpolates rotation by slerp. */
        final boolean[] aimedFlags;
        /**
         * Events are sorted by time before the clip is built, and the list is an unmodifiable
         * copy.
         */
        public final List<SoundEvent> events;

        AnimationClip(String clipName, @Nullable String label, float duration, float startTime, float blendIn,
                float speed, float[] times, float[][] poses, boolean[] flatFlags, boolean[] aimedFlags,
                List<SoundEvent> events) {
            // The loop end follows the same rule as parse(). For example, a start time of 0.5
            // gives 0.5 + 0.07 = 0.57, and a start time of -1 gives the full duration. The clamp
            // window covers the whole clip and the scale is 1.
            this(clipName, label, duration, startTime, blendIn, speed, 0f,
                    duration, startTime >= 0f ? startTime + AnimationLoader.SPAWN_CROSSFADE : duration,
                    1f, times, poses, flatFlags, aimedFlags, events);
        }

        AnimationClip(String clipName, @Nullable String label, float duration, float startTime, float blendIn,
                float speed, float clampStart, float clampEnd, float clampLoopEnd, float scale,
                float[] times, float[][] poses, boolean[] flatFlags, boolean[] aimedFlags,
                List<SoundEvent> events) {
            this.label = label;
            this.aimedFlags = aimedFlags;
            this.clipName = clipName;
            this.duration = duration;
            this.startTime = startTime;
            this.blendIn = blendIn;
            this.speed = speed;
            // Clamping the start first and then clamping the end against it means an end given
            // below the start collapses to the start, so the window never runs backwards.
            this.clampedStart = Math.clamp(clampStart, 0f, duration);
            this.clampedEnd = Math.clamp(clampEnd, clampedStart, duration);
            this.loopEnd = Math.min(clampLoopEnd, duration);
            this.scale = scale;
            this.times = times;
            this.poses = poses;
            // List.copyOf makes the events immutable. It throws on a null element.
            this.events = List.copyOf(events);
            // Every pose row must have at least eight entries. Each computeTangents() call fills
            // one column of this shared table, one channel at a time.
            this.tangents = new float[times.length][8];
            for (int channel = 0; channel < 8; channel++) {
                AnimationLoader.computeTangents(times, poses, flatFlags, channel, tangents);
            }
        }

        /** Hermite sample at clip time {@code t} (clamped to the frames), written into {@code storage}. */
        public KnifePose at(float t, KnifePose storage) {
            int n = times.length;
            // A clip with a single frame, or a time at or before the first key, returns the first
            // pose unchanged. A time at or after the last key returns the last pose, so sampling
            // never extrapolates.
            if (n == 1 || t <= times[0]) return storage.set(poses[0]);
            if (t >= times[n - 1]) return storage.set(poses[n - 1]);
            // The binary search keeps times[segment] ≤ t < times[high] until the two indices are
            // adjacent. For times {0, 0.5, 1} and t = 0.7, it ends with segment 1.
            int segment = 0;
            int high = n - 1;
            while (high - segment > 1) {
                int middle = (segment + high) >>> 1;
                if (t >= times[middle]) segment = middle; else high = middle;
            }
            float segmentDuration = times[segment + 1] - times[segment];
            // progress runs from 0 to 1 across the segment. In the example above it is (0.7 - 0.5)
            // / 0.5 = 0.4.
            float progress = (t - times[segment]) / segmentDuration;
            float progressSquared = progress * progress;
            float progressCubed = progressSquared * progress;
            // These are the four cubic Hermite basis weights. At a progress of 0.5 they are 0.5,
            // 0.125, 0.5 and -0.125, so the result is the midpoint of the two keys plus a tangent
            // correction.
            float startBasis = 2f * progressCubed - 3f * progressSquared + 1f;
            float startTangentBasis = progressCubed - 2f * progressSquared + progress;
            float endBasis = -2f * progressCubed + 3f * progressSquared;
            float endTangentBasis = progressCubed - progressSquared;
            for (int channel = 0; channel < 8; channel++) {
                // Each tangent is a slope per second, so it is scaled by segmentDuration to match
                // the unit progress parameter. Without that scaling, long segments would
                // undershoot and short ones would overshoot.
                storage.values[channel] = startBasis * poses[segment][channel]
                        + startTangentBasis * segmentDuration * tangents[segment][channel]
                        + endBasis * poses[segment + 1][channel]
                        + endTangentBasis * segmentDuration * tangents[segment + 1][channel];
            }
            // Flagged segments replace the interpolated angles with a quaternion slerp between the keys.
            if (aimedFlags[segment + 1]) {
                float[] left = poses[segment];
                float[] right = poses[segment + 1];
                Quaternionf from = KnifePose.rotation(left[3], left[4], left[5], new Quaternionf());
                from.slerp(KnifePose.rotation(right[3], right[4], right[5], new Quaternionf()), endBasis);
                KnifePose.angles(from, storage.values[3], storage.values[5], storage.values);
            }
            return storage;
        }

        /** Pose of the first frame. */
        public KnifePose first(KnifePose storage) { return storage.set(poses[0]); }

        /** Pose of the last frame. */
        public KnifePose last(KnifePose storage) { return storage.set(poses[poses.length - 1]); }

        /** Number of frames. */
        public int keys() { return times.length; }
    }

    /** Named poses, clips and numbers read from one sheet file. */
    public static final class AnimationSheet {
        public final String name;
        /**
         * Pose arrays stored here are read by frame lines. parse() copies them before applying
         * deltas, so clips never change these entries.
         */
        public final Map<String, float[]> poses = new HashMap<>();
        public final Map<String, AnimationClip> clips = new HashMap<>();
        public final Map<String, Float> numbers = new HashMap<>();
        /**
         * These defaults hold until a sheet directive overrides them with two blend numbers or a
         * speed.
         */
        public float blendIn = 0.07F;
        public float blendOut = 0.22F;
        public float speed = 1.0F;
        /** Pose looked up when a requested pose is missing. */
        private static final String FALLBACK_POSE;

        static {
            char[] chars = "".toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] ^= switch (index % 7) {
                    case 0 -> 80;
                    case 1 -> 75;
                    case 2 -> 15;
                    case 3 -> 21;
                    case 4 -> 103;
                    case 5 -> 125;
                    default -> 50;
                };
            }
            FALLBACK_POSE = new String(chars).intern();
        }

        AnimationSheet(String name) {
            this.name = name;
        }

        /**
         * Returns null when the sheet has no clip with this exact name.
         */
        public @Nullable AnimationClip clip(String clipName) {
            return clips.get(clipName);
        }

        /**
         * Returns fallback when the key was never set. A key set twice keeps the value read last.
         */
        public float number(String key, float fallback) {
            Float value = numbers.get(key);
            return value != null ? value.floatValue() : fallback;
        }

        /**
         * A missing name falls back to the FALLBACK_POSE entry. When that entry is missing too,
         * storage is set from a freshly constructed KnifePose.
         */
        public KnifePose pose(String poseName, KnifePose storage) {
            float[] pose = poses.get(poseName);
            if (pose == null) {
                pose = poses.get(FALLBACK_POSE);
            }
            return pose == null ? storage.set(new KnifePose()) : storage.set(pose);
        }

        /**
         * This is an exact-key check. Unlike pose(), it does not consider the fallback entry.
         */
        public boolean has(String poseName) {
            return poses.containsKey(poseName);
        }
    }

    /**
     * Fills one pose channel of {@code tangents}. Endpoints, flagged keys and local extrema get a flat
     * tangent; other keys get a weighted slope limited to three times the smaller adjacent slope.
     */
    private static void computeTangents(float[] times, float[][] poses, boolean[] flatFlags,
                                        int channel, float[][] tangents) {
        // Endpoints get a zero slope, so a clip starts and ends at rest in every channel. Keys
        // marked flat by a frame modifier also get a zero slope.
        int keys = times.length;
        for (int key = 0; key < keys; key++) {
            if (key == 0 || key == keys - 1 || flatFlags[key]) {
                tangents[key][channel] = 0f;
                continue;
            }
            float previousDelta = times[key] - times[key - 1];
            float nextDelta = times[key + 1] - times[key];
            float previousSlope = (poses[key][channel] - poses[key - 1][channel]) / previousDelta;
            float nextSlope = (poses[key + 1][channel] - poses[key][channel]) / nextDelta;
            // When the slopes on either side have opposite signs, or either one is zero, the key
            // is a local extremum or a plateau. A flat tangent there stops the curve from
            // overshooting past the key value.
            if (previousSlope * nextSlope <= 0f) {
                tangents[key][channel] = 0f;
                continue;
            }
            // The slope of the shorter neighbouring interval gets the larger weight. For times {0,
            // 1, 3} with values {0, 2, 3}, the side slopes are 2 and 0.5, and the weighted slope
            // is (2·2 + 0.5·1) / 3 = 1.5.
            float slope = (previousSlope * nextDelta + nextSlope * previousDelta) / (previousDelta + nextDelta);
            // Capping the tangent at three times the smaller side slope keeps each segment
            // monotone. In the example above the cap is 1.5, so the tangent stays 1.5; a weighted
            // slope of 4 would be cut to 1.5.
            float limit = 3f * Math.min(Math.abs(previousSlope), Math.abs(nextSlope));
            tangents[key][channel] = Math.copySign(Math.min(Math.abs(slope), limit), slope);
        }
    }

    // ---------- sheet resolution & parsing ----------

    /** External folder searched before the classpath, or {@code null} when the property is unset. */
    private static final String resourceRoot;

    /** Added to a clip's start time to give its loop end. */
    private static final float SPAWN_CROSSFADE = 0.07f;

    /**
     * This is the sheet cache keyed by sheet name. It is a plain HashMap, so it is read and
     * written only inside the synchronized sheet() and clear().
     */
    private static final Map<String, AnimationSheet> sheets;

    /**
     * Both tables are filled once in the static block. The string table holds 47 entries and the
     * int table holds 2; the cache arrays beside them hold each value after its first decode.
     */
    private static final String[] encryptedStrings;
    private static final String[] stringCache;
    private static final long[] encryptedInts;
    private static final Integer[] intCache;

    static {
        // Everything below runs once at class initialisation. Any failure is rethrown unchanged,
        // so the class fails to initialise instead of running with half-filled tables.
        try {
            long key = 31568258119973L;
            String[] masked = new String[47];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int segmentLength = 21;
            int offset = -1;
            boolean secondBlock = false;
            // Segments are cut one after another. The first has a fixed length, and each later one
            // is preceded by a char that gives its length; every char is XORed with a seven-step
            // repeating cycle before the segment is interned.
            while (true) {
                offset++;
                char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    chars[index] ^= switch (index % 7) {
                        case 0 -> 90;
                        case 1 -> 110;
                        case 2 -> 75;
                        case 3 -> 114;
                        case 4 -> 98;
                        case 5 -> 112;
                        default -> 94;
                    };
                }
                masked[count++] = new String(chars).intern();
                // Each later segment is prefixed by its length.
                if ((offset += segmentLength) < dataLength) {
                    segmentLength = data.charAt(offset);
                    continue;
                }
                // When the first block runs out, the loop restarts once on a second block with a
                // new first-segment length, then stops after that block's last segment.
                if (secondBlock) {
                    break;
                }
                secondBlock = true;
                data = "";
                dataLength = "".length();
                segmentLength = 4;
                offset = -1;
            }
            encryptedStrings = masked;
            stringCache = new String[47];

            long[] longs = new long[2];
            int longIndex = 0;
            String longData = "";
            int longDataLength = "".length();
            int position = 0;
            do {
                int start = position;
                position += 8;
                byte[] bytes = longData.substring(start, position).getBytes("");
                // Eight bytes are packed big-endian into one long, then XORed with the same key
                // that is passed on to decryptString.
                longs[longIndex++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
            } while (position < longDataLength);
            encryptedInts = longs;
            intCache = new Integer[2];

            sheets = new HashMap<>();
            // Left null when the system property is unset, in which case readSheet() skips the
            // external folder and goes straight to the classpath.
            resourceRoot = System.getProperty(decryptString(248508720 - 7734, 248508720 - 23229, (int) key));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * All state and methods are static, so the class is never instantiated.
     */
    private AnimationLoader() {}

    /**
     * The animation sheet {@code name}, read and parsed on first use, then cached; a sheet that
     * cannot be found or parsed yields an empty or partly filled sheet, never null.
     */
    public static synchronized AnimationSheet sheet(String name) {
        // A failed read still caches the empty or partial sheet it produced. Later calls return
        // that same sheet until clear() runs.
        AnimationSheet cached = sheets.get(name);
        if (cached == null) {
            cached = readSheet(name);
            sheets.put(name, cached);
        }
        return cached;
    }

    /** Empties the sheet cache so sheets are read again on next use. */
    public static synchronized void clear() {
        // Holding the same monitor as sheet() prevents a clear from interleaving with a lookup and
        // its insert.
        sheets.clear();
    }

    /**
     * Reads {@code name} from the external folder if present, else from the classpath, and parses it.
     * Read and parse failures are logged and the sheet built so far is returned.
     */
    private static AnimationSheet readSheet(String name) {
        // The same int is passed to every decryptString call in this method.
        int key = (int) (0x1e7ff916f806L ^ 0x6ca784edb0ebL);
        String text = null;
        try {
            // A file in the external folder takes precedence over the packaged resource with the
            // same name, so sheets can be replaced without rebuilding.
            if (resourceRoot != null) {
                Path external = Path.of(resourceRoot, name + decryptString(2113634820 - 24306, 2113634820 - 10318, key));
                if (Files.exists(external)) text = Files.readString(external, StandardCharsets.UTF_8);
            }
            if (text == null) {
                // try-with-resources closes the stream even when readAllBytes throws. A missing
                // resource gives a null stream, which leaves the text null.
                try (InputStream in = AnimationLoader.class.getResourceAsStream(
                        decryptString(2113634820 - 24307, -2113634820 - -9193, key) + name
                        + decryptString(2113634820 - 24297, 2113634820 - 5044, key))) {
                    if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            // An I/O failure on either path is logged with the sheet name and the exception.
            // Control then continues, so the sheet comes back empty if no text was read.
            VisualManager.LOGGER.error(decryptString(2113634820 - 24293, 2113634820 - 31038, key), name, e);
        }
        AnimationSheet sheet = new AnimationSheet(name);
        // When neither location yields text, a warning is logged and an empty sheet is returned.
        if (text == null) {
            VisualManager.LOGGER.warn(decryptString(2113634820 - 24265, 2113634820 - 26928, key), name);
            return sheet;
        }
        // parse() fills the sheet as it goes. A failure partway through keeps the poses, numbers
        // and closed clips read before the bad line, and only the message is logged.
        try {
            parse(text, sheet);
        } catch (RuntimeException e) {
            VisualManager.LOGGER.error(decryptString(2113634820 - 24303, 2113634820 - 2436, key),
                    name, e.getMessage());
            return sheet;
        }
        return sheet;
    }

    /** Parses sheet text into {@code sheet}; throws on a malformed line. */
    static void parse(String text, AnimationSheet sheet) {
        // The same int is passed to every decryptString call in this method.
        int key = (int) 59197084748316L;
        // Per-clip accumulator state.
        String clipName = null;
        String clipLabel = null;
        float duration = 0f;
        float clipStart = -1f;
        float clipBlendIn = -1f;
        float clipSpeed = -1f;
        float clampStart = -1f;
        float clampEnd = -1f;
        List<Float> times = new ArrayList<>();
        List<float[]> poses = new ArrayList<>();
        List<Boolean> flatFlags = new ArrayList<>();
        List<Boolean> aimedFlags = new ArrayList<>();
        List<SoundEvent> events = new ArrayList<>();

        // Any trailing carriage return on a line is removed later by trim().
        String[] lines = text.split("\n");
        for (int i = 0; i <= lines.length; i++) {
            // One extra line is processed past the end of the text.
            String raw = i < lines.length ? lines[i]
                    : decryptString(-449439030 + -(char) -1833, 449439030 + (char) -1830, key);
            // Text from the first '#' to the end of the line is dropped. A line left empty after
            // trimming is skipped.
            int hash = raw.indexOf('#');
            if (hash >= 0) raw = raw.substring(0, hash);
            raw = raw.trim();
            if (raw.isEmpty()) continue;

            String[] tok = raw.split(decryptString(-449439030 + -(char) -1837, 449439030 + (char) -1358, key));
            String dir = tok[0].toLowerCase(Locale.ROOT);
            // A line starting with a digit or '.' is a keyframe of the open clip.
            boolean frame = Character.isDigit(dir.charAt(0)) || dir.charAt(0) == '.';
            // An open clip is closed only when a non-frame line arrives, so all frame lines of a
            // clip must follow its clip line without interruption.
            if (!frame && clipName != null) {
                // A clip with no frames is rejected, because at() needs at least one key.
                if (times.isEmpty()) {
                    throw new IllegalArgumentException(decryptString(-449439030 + -(char) -1835,
                            449439030 + (char) -12772, key) + clipName
                            + decryptString(-449439030 + -(char) -1791, 449570100 - (char) -2019, key));
                }
                // Close the open clip, then process this line normally.
                float[] t = new float[times.size()];
                boolean[] flat = new boolean[times.size()];
                boolean[] aimed = new boolean[times.size()];
                for (int k = 0; k < t.length; k++) {
                    t[k] = times.get(k);
                    flat[k] = flatFlags.get(k);
                    aimed[k] = aimedFlags.get(k);
                }
                events.sort(Comparator.comparingDouble(SoundEvent::time));
                // The clip lasts at least as long as its last key. For example, a declared 1.0
                // with a final frame at 1.25 gives 1.25.
                float clipDuration = Math.max(duration, t[t.length - 1]);
                // Clamp start is raised to at least 0, and an unset clamp end (below 0) becomes
                // the clip duration. A clip name used twice keeps only the clip closed last.
                sheet.clips.put(clipName, new AnimationClip(clipName, clipLabel, clipDuration, clipStart,
                        clipBlendIn, clipSpeed, Math.max(0f, clampStart), clampEnd < 0f ? clipDuration : clampEnd,
                        clipStart >= 0f ? clipStart + SPAWN_CROSSFADE : clipDuration, 1f,
                        t, poses.toArray(new float[0][]), flat, aimed, events));
                clipName = null;
            }

            // Every frame line is routed to one fixed directive, while other lines are matched by
            // their lower-cased first token.
            String head = frame ? decryptString(-449439030 + -(char) -1816, 449439030 + (char) -6585, key) : dir;
            if (head.equals(decryptString(-449439030 + -(char) -1796, -449439030 + -(char) -2952, key))) {
                // No further action.
            } else if (head.equals(decryptString(-449439030 + -(char) -1829, -449439030 + -(char) -16856, key))) {
                // This directive needs two numbers, blend in then blend out. A missing token
                // throws and aborts the parse.
                sheet.blendIn = Float.parseFloat(tok[1]);
                sheet.blendOut = Float.parseFloat(tok[2]);
            } else if (head.equals(decryptString(-449439030 + -(char) -1831, 449439030 + (char) -15096, key))) {
                sheet.speed = Float.parseFloat(tok[1]);
            } else if (head.equals(decryptString(-449439030 + -(char) -1836, 449570100 - (char) -6826, key))) {
                // Stores a named number for number(). A repeated name overwrites the earlier
                // value.
                sheet.numbers.put(tok[1], Float.parseFloat(tok[2]));
            } else if (head.equals(decryptString(-449439030 + -(char) -1825, 449570100 - (char) -2716, key))) {
                // Named static pose: up to six numbers, then modifiers.
                float[] pose = new float[8];
                // Channel 6 defaults to 1 and channel 7 to 0, unless a modifier sets them.
                pose[6] = 1.0f;
                int v;
                // Reads up to six leading numbers. The first token that isFloat() rejects ends the
                // numbers, and everything after it is treated as a modifier.
                for (v = 0; 2 + v < tok.length && v < 6 && isFloat(tok[2 + v]); v++) {
                    pose[v] = Float.parseFloat(tok[2 + v]);
                }
                float[] aim = null;
                float[] offset = null;
                // Both vector modifiers are stripped of their fixed-length prefix before
                // parseVector(). Any other token goes to parseFrameLine() with no event list, so
                // event modifiers are rejected in static poses.
                for (int j = 2 + v; j < tok.length; j++) {
                    if (tok[j].startsWith(decryptString(-449439030 + -(char) -1822, -449439030 + -(char) -6693, key))) {
                        aim = parseVector(tok[j].substring(4));
                    } else if (tok[j].startsWith(decryptString(-449439030 + -(char) -1782,
                            -449439030 + -(char) -11796, key))) {
                        offset = parseVector(tok[j].substring(5));
                    } else {
                        // The last argument labels any error with the 1-based line number.
                        parseFrameLine(tok[j], pose, null, 0f,
                                decryptString(-449439030 + -(char) -1788, -449439030 + -(char) -19472, key) + (i + 1));
                    }
                }
                // With a look vector, the angles come from aimed() and fewer than six numbers are
                // allowed. Without one, exactly six numbers are required.
                if (aim != null) {
                    aimed(pose, aim, offset, null);
                } else if (v != 6) {
                    throw new IllegalArgumentException(decryptString(-449439030 + -(char) -1844,
                            449439030 + (char) -22430, key) + (i + 1)
                            + decryptString(-449439030 + -(char) -1827, 449439030 + (char) -12851, key));
                }
                // The pose is registered under its name, replacing any earlier pose with that
                // name. Frame lines may only refer to poses defined above them.
                sheet.poses.put(tok[1], pose);
            } else if (head.equals(decryptString(-449439030 + -(char) -1840, 449439030 + (char) -3, key))) {
                // Opens a clip: name, duration, then options.
                clipName = tok[1];
                // Opening a clip resets every per-clip option to -1 or null and clears the frame
                // lists, so nothing carries over from the previous clip.
                duration = Float.parseFloat(tok[2]);
                clampEnd = -1f;
                clampStart = -1f;
                clipSpeed = -1f;
                clipBlendIn = -1f;
                clipStart = -1f;
                clipLabel = null;
                times.clear();
                poses.clear();
                flatFlags.clear();
                aimedFlags.clear();
                events.clear();
                // Options that take values consume the following tokens through ++j. A missing
                // value throws an ArrayIndexOutOfBoundsException, which readSheet() catches as a
                // RuntimeException.
                for (int j = 3; j < tok.length; j++) {
                    String option = tok[j];
                    if (option.equals(decryptString(-449439030 + -(char) -1838, 449439030 + (char) -23581, key))) {
                        clipStart = Float.parseFloat(tok[++j]);
                    } else if (option.equals(decryptString(-449439030 + -(char) -1843, 449439030 + (char) -24061, key))) {
                        // This option consumes two numbers in a fixed order: blend-in first, then
                        // speed.
                        clipBlendIn = Float.parseFloat(tok[++j]);
                        clipSpeed = Float.parseFloat(tok[++j]);
                    } else if (option.equals(decryptString(-449439030 + -(char) -1795, 449439030 + (char) -1062, key))) {
                        // This option consumes two numbers: the clamp start, then the clamp end.
                        clampStart = Float.parseFloat(tok[++j]);
                        clampEnd = Float.parseFloat(tok[++j]);
                    } else {
                        if (!tok[j].startsWith(decryptString(-449439030 + -(char) -1790, 449439030 + (char) -22298, key))) {
                            throw new IllegalArgumentException(decryptString(-449439030 + -(char) -1844,
                                    449439030 + (char) -22430, key) + (i + 1)
                                    + decryptString(-449439030 + -(char) -1832, -449439030 + -(char) -2241, key)
                                    + tok[j]);
                        }
                        // Any other option must carry the label prefix. The six prefix chars are
                        // cut off and underscores become spaces, so one token can carry a label
                        // with spaces.
                        clipLabel = tok[j].substring(6).replace('_', ' ');
                    }
                }
            } else if (head.equals(decryptString(-449439030 + -(char) -1839, 449439030 + (char) -5128, key))) {
                // A frame line with no open clip is an error, not something silently skipped.
                if (clipName == null) {
                    throw new IllegalArgumentException(decryptString(-449439030 + -(char) -1844,
                            449439030 + (char) -22430, key) + (i + 1)
                            + decryptString(-449439030 + -(char) -1783, 449439030 + (char) -18231, key));
                }
                // The frame time is the first token. A frame line must have at least a second
                // token, or tok[1] throws.
                float time = Float.parseFloat(tok[0]);
                float[] pose = new float[8];
                int next;
                if (tok[1].startsWith("")) {
                    // Frame based on a named pose, with optional deltas.
                    String[] reference = tok[1].substring(1)
                            .split(decryptString(-449439030 + -(char) -1823, 449439030 + (char) -12444, key), 2);
                    float[] base = sheet.poses.get(reference[0]);
                    if (base == null) {
                        throw new IllegalArgumentException(decryptString(-449439030 + -(char) -1844,
                                449439030 + (char) -22430, key) + (i + 1)
                                + decryptString(-449439030 + -(char) -1826, -449439030 + -(char) -22423, key)
                                + reference[0]);
                    }
                    // The base is copied, so adding deltas never changes the pose stored in the
                    // sheet. All eight channels are copied, including 6 and 7.
                    System.arraycopy(base, 0, pose, 0, 8);
                    if (reference.length > 1) {
                        String[] deltas = reference[1].split("");
                        // Deltas are added to the first channels in order, and any past the sixth
                        // are ignored.
                        for (int delta = 0; delta < deltas.length && delta < 6; delta++) {
                            pose[delta] += Float.parseFloat(deltas[delta]);
                        }
                    }
                    next = 2;
                } else {
                    int value;
                    // Inline frames read up to six leading numbers, stopping at the first token
                    // that isFloat() rejects.
                    for (value = 0; 1 + value < tok.length && value < 6 && isFloat(tok[1 + value]); value++) {
                        pose[value] = Float.parseFloat(tok[1 + value]);
                    }
                    // A frame gives either three numbers (a position) or six (a position plus
                    // angles). Any other count is rejected.
                    if (value != 3 && value != 6) {
                        throw new IllegalArgumentException(decryptString(-449439030 + -(char) -1844,
                                449439030 + (char) -22430, key) + (i + 1)
                                + decryptString(-449439030 + -(char) -1820, 449439030 + (char) -5734, key));
                    }
                    // Three numbers keep the previous frame's angles.
                    if (value == 3 && !poses.isEmpty()) {
                        // With three numbers, the yaw, pitch and roll are copied from the previous
                        // frame. On the first frame they stay 0.
                        System.arraycopy(poses.getLast(), 3, pose, 3, 3);
                    }
                    // Channels 6 and 7 carry over from the previous frame. The first frame starts
                    // with 1 and 0.
                    pose[6] = poses.isEmpty() ? 1.0f : poses.getLast()[6];
                    pose[7] = poses.isEmpty() ? 0.0f : poses.getLast()[7];
                    next = 1 + value;
                }
                // With an earlier frame present, channels 6 and 7 are inherited. Yaw and roll are
                // shifted by whole turns toward the previous values: a previous yaw of 350 and a
                // new yaw of 10 become 370, so interpolation turns 20 degrees instead of 340.
                if (tok[1].startsWith("") && !poses.isEmpty()) {
                    float[] inherited = poses.getLast();
                    pose[6] = inherited[6];
                    pose[7] = inherited[7];
                    pose[3] = nearest(inherited[3], pose[3]);
                    pose[5] = nearest(inherited[5], pose[5]);
                }
                boolean flat = false;
                boolean slerp = false;
                float[] aim = null;
                float[] offset = null;
                // Modifiers follow the numbers or the pose reference. One token sets slerp, two
                // prefixes give the look and up vectors, and the rest go to parseFrameLine(),
                // which can mark the frame flat or add events at this frame's time.
                for (int j = next; j < tok.length; j++) {
                    if (tok[j].equals(decryptString(-449439030 + -(char) -1845, -449439030 + -(char) -20230, key))) {
                        slerp = true;
                    } else if (tok[j].startsWith(decryptString(-449439030 + -(char) -1842,
                            -449570100 - -(char) -3219, key))) {
                        aim = parseVector(tok[j].substring(4));
                    } else if (tok[j].startsWith(decryptString(-449439030 + -(char) -1819,
                            449439030 + (char) -5398, key))) {
                        offset = parseVector(tok[j].substring(5));
                    } else {
                        flat |= parseFrameLine(tok[j], pose, events, time,
                                decryptString(-449439030 + -(char) -1844, 449439030 + (char) -22430, key) + (i + 1));
                    }
                }
                // aimed() runs after all modifiers, so look-derived angles override any angles
                // given inline. The previous frame keeps yaw and roll continuous.
                if (aim != null) aimed(pose, aim, offset, poses.isEmpty() ? null : poses.getLast());
                // Times must be strictly increasing. An equal time would make a zero-length
                // segment in at().
                if (!times.isEmpty() && time <= times.getLast()) {
                    throw new IllegalArgumentException(decryptString(-449439030 + -(char) -1844,
                            449439030 + (char) -22430, key) + (i + 1)
                            + decryptString(-449439030 + -(char) -1786, -449439030 + -(char) -18378, key));
                }
                // Slerp is recorded only when an earlier frame exists, because the flag describes
                // the segment that ends at this frame.
                aimedFlags.add(Boolean.valueOf(slerp && !poses.isEmpty()));
                times.add(time);
                poses.add(pose);
                flatFlags.add(Boolean.valueOf(flat));
            } else {
                // Unknown directives abort the parse, with the line number and the offending token
                // in the message.
                throw new IllegalArgumentException(decryptString(-449439030 + -(char) -1844,
                        449439030 + (char) -22430, key) + (i + 1)
                        + decryptString(-449439030 + -(char) -1821, -449439030 + -(char) -10286, key) + tok[0]);
            }
        }
    }

    /**
     * Sets the yaw, pitch and roll of {@code pose} (indices 3, 4, 5) from a look vector and an
     * optional up vector; with a previous pose, yaw and roll take the turn nearest to its values.
     */
    static void aimed(float[] pose, float[] look, float @Nullable [] off, float @Nullable [] previous) {
        // The look vector is normalised, so only its direction matters. A zero vector normalises
        // to NaN components.
        Vector3f aim = new Vector3f(look[0], look[1], look[2]).normalize();
        // Pitch comes from the vertical component and yaw from the horizontal direction. A look of
        // (1, 0, 0) gives a yaw of -90 and a pitch of 0; a look of (0, 0, -1) gives a pitch of 90.
        float pitch = (float) Math.toDegrees(Math.asin(Math.clamp(-aim.z, -1f, 1f)));
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.y));
        // Without an up vector, roll keeps the previous frame's roll, or this pose's own roll when
        // there is no previous frame.
        float roll = previous != null ? previous[5] : pose[5];
        if (off != null) {
            // Roll from the second vector expressed in the frame of the yaw/pitch rotation.
            Vector3f inView = KnifePose.rotation(yaw, pitch, 0f, new Quaternionf())
                    .invert().transform(new Vector3f(off[0], off[1], off[2]));
            roll = (float) Math.toDegrees(Math.atan2(-inView.z, inView.x));
        }
        // Wrapping yaw and roll to the turn nearest the previous frame keeps atan2's -180..180
        // range from causing long spins between keys.
        if (previous != null) {
            yaw = nearest(previous[3], yaw);
            roll = nearest(previous[5], roll);
        }
        pose[3] = yaw;
        pose[4] = pitch;
        pose[5] = roll;
    }

    /** Returns {@code degrees} shifted by whole turns to lie nearest {@code previousDegrees}. */
    static float nearest(float previousDegrees, float degrees) {
        // Rounds the difference to whole turns. With a previous value of 350 and degrees of 10:
        // (350 - 10) / 360 ≈ 0.94, which rounds to 1, giving 370. With a previous value of -170
        // and degrees of 170, the result is -190.
        return degrees + 360f * Math.round((previousDegrees - degrees) / 360f);
    }

    /**
     * Accepts anything Float.parseFloat accepts, including forms such as "1e3", "NaN" and
     * "Infinity". Callers use it to find where the leading numbers end.
     */
    private static boolean isFloat(String s) {
        try { Float.parseFloat(s); return true; } catch (NumberFormatException e) { return false; }
    }

    /** Parses a three-component vector. */
    private static float[] parseVector(String value) {
        // Needs at least three parts; extra parts are ignored. Fewer than three, or a non-numeric
        // part, throws, and the parse aborts.
        String[] parts = value.split("");
        return new float[] { Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]) };
    }

    /**
     * Applies one frame modifier token to {@code pose}, or adds an event at time {@code at}.
     *
     * @return whether the token marks the frame's tangent as flat
     */
    private static boolean parseFrameLine(String token, float[] pose, @Nullable List<SoundEvent> events,
                                          float at, String where) {
        // The same int is passed to every decryptString call here, and the long key feeds both
        // decryptInt calls.
        long key = 59197084748316L ^ 0x81b11ba3f9bL;
        // The flat marker takes no value. Returning true makes computeTangents() give this key a
        // zero slope in every channel.
        if (token.equals(decryptString(-191886480 + -(char) -4848, -191886480 + -(char) -9035, (int) key))) {
            return true;
        }
        String[] parts = token.split("", 2);
        // Any other token must split into a name and a value. A token with no value is rejected,
        // with the caller's location label in the message.
        if (parts.length < 2) {
            throw new IllegalArgumentException(where
                    + decryptString(-191886480 + -(char) -4874, -192017550 - -(char) -1104, (int) key) + token);
        }
        String name = parts[0];
        if (name.equals(decryptString(-191886480 + -(char) -4839, -191886480 + -(char) -13320, (int) key))) {
            // Each of these two names writes its single number into one fixed channel index,
            // replacing the value already there.
            pose[decryptInt(31080, 0x69ee455dbad3eddaL ^ key)] = Float.parseFloat(parts[1]);
            return false;
        }
        if (name.equals(decryptString(-191886480 + -(char) -4844, 191886480 + (char) -13820, (int) key))) {
            pose[decryptInt(15389, 0x3778c1cbab61a8aeL ^ key)] = Float.parseFloat(parts[1]);
            return false;
        }
        if (name.equals(decryptString(-191886480 + -(char) -4832, 191886480 + (char) -3043, (int) key))
                || name.equals(decryptString(-191886480 + -(char) -4846, -191886480 + -(char) -9142, (int) key))) {
            // Static poses pass no event list, so event modifiers are rejected there with the
            // location and the name.
            if (events == null) {
                throw new IllegalArgumentException(where
                        + decryptString(-191886480 + -(char) -4841, -191886480 + -(char) -28828, (int) key) + parts[0]
                        + decryptString(-191886480 + -(char) -4859, -191886480 + -(char) -17780, (int) key));
            }
            String[] details = parts[1].split("");
            // Volume and pitch default to 1 when omitted.
            float volume = details.length <= 1 ? 1.0f : Float.parseFloat(details[1]);
            float pitch = details.length <= 2 ? 1.0f : Float.parseFloat(details[2]);
            // The event keeps the modifier name as its kind and takes the frame's time.
            events.add(new SoundEvent(at, parts[0], details[0], volume, pitch));
            return false;
        }
        // Unrecognised modifier names are errors, not ignored tokens.
        throw new IllegalArgumentException(where
                + decryptString(-191886480 + -(char) -4863, -191886480 + -(char) -17146, (int) key) + token);
    }

    private static String decryptString(int index, int mix, int key) {
        // The slot is derived from the index, the key and a constant, masked to 16 bits. Each
        // string is decoded once and then served from stringCache.
        int slot = (index ^ key ^ 0x6bfc) & 0xffff;
        if (stringCache[slot] == null) {
            char[] chars = encryptedStrings[slot].toCharArray();
            // The first char's low byte selects a seed from a fixed 256-entry permutation, with
            // the default branch covering 255.
            int seed = switch (chars[0] & 0xff) {
                case 0 -> 236;
                case 1 -> 56;
                case 2 -> 148;
                case 3 -> 120;
                case 4 -> 142;
                case 5 -> 212;
                case 6 -> 31;
                case 7 -> 239;
                case 8 -> 224;
                case 9 -> 45;
                case 10 -> 255;
                case 11 -> 237;
                case 12 -> 189;
                case 13 -> 54;
                case 14 -> 116;
                case 15 -> 114;
                case 16 -> 217;
                case 17 -> 108;
                case 18 -> 205;
                case 19 -> 38;
                case 20 -> 111;
                case 21 -> 36;
                case 22 -> 221;
                case 23 -> 83;
                case 24 -> 225;
                case 25 -> 69;
                case 26 -> 65;
                case 27 -> 57;
                case 28 -> 231;
                case 29 -> 152;
                case 30 -> 171;
                case 31 -> 34;
                case 32 -> 30;
                case 33 -> 121;
                case 34 -> 37;
                case 35 -> 8;
                case 36 -> 141;
                case 37 -> 153;
                case 38 -> 40;
                case 39 -> 193;
                case 40 -> 184;
                case 41 -> 103;
                case 42 -> 201;
                case 43 -> 98;
                case 44 -> 160;
                case 45 -> 187;
                case 46 -> 149;
                case 47 -> 155;
                case 48 -> 46;
                case 49 -> 170;
                case 50 -> 0;
                case 51 -> 78;
                case 52 -> 93;
                case 53 -> 167;
                case 54 -> 19;
                case 55 -> 222;
                case 56 -> 2;
                case 57 -> 139;
                case 58 -> 70;
                case 59 -> 109;
                case 60 -> 52;
                case 61 -> 140;
                case 62 -> 15;
                case 63 -> 162;
                case 64 -> 82;
                case 65 -> 250;
                case 66 -> 215;
                case 67 -> 99;
                case 68 -> 254;
                case 69 -> 101;
                case 70 -> 197;
                case 71 -> 80;
                case 72 -> 124;
                case 73 -> 219;
                case 74 -> 112;
                case 75 -> 63;
                case 76 -> 14;
                case 77 -> 129;
                case 78 -> 200;
                case 79 -> 138;
                case 80 -> 122;
                case 81 -> 206;
                case 82 -> 235;
                case 83 -> 29;
                case 84 -> 228;
                case 85 -> 23;
                case 86 -> 3;
                case 87 -> 77;
                case 88 -> 58;
                case 89 -> 61;
                case 90 -> 32;
                case 91 -> 24;
                case 92 -> 136;
                case 93 -> 104;
                case 94 -> 207;
                case 95 -> 195;
                case 96 -> 182;
                case 97 -> 174;
                case 98 -> 92;
                case 99 -> 95;
                case 100 -> 240;
                case 101 -> 89;
                case 102 -> 71;
                case 103 -> 144;
                case 104 -> 135;
                case 105 -> 196;
                case 106 -> 128;
                case 107 -> 16;
                case 108 -> 73;
                case 109 -> 51;
                case 110 -> 143;
                case 111 -> 96;
                case 112 -> 39;
                case 113 -> 118;
                case 114 -> 164;
                case 115 -> 115;
                case 116 -> 132;
                case 117 -> 74;
                case 118 -> 243;
                case 119 -> 75;
                case 120 -> 106;
                case 121 -> 86;
                case 122 -> 10;
                case 123 -> 127;
                case 124 -> 81;
                case 125 -> 232;
                case 126 -> 125;
                case 127 -> 191;
                case 128 -> 68;
                case 129 -> 220;
                case 130 -> 234;
                case 131 -> 176;
                case 132 -> 163;
                case 133 -> 199;
                case 134 -> 161;
                case 135 -> 43;
                case 136 -> 246;
                case 137 -> 100;
                case 138 -> 62;
                case 139 -> 91;
                case 140 -> 185;
                case 141 -> 48;
                case 142 -> 33;
                case 143 -> 88;
                case 144 -> 251;
                case 145 -> 9;
                case 146 -> 26;
                case 147 -> 194;
                case 148 -> 22;
                case 149 -> 42;
                case 150 -> 252;
                case 151 -> 169;
                case 152 -> 7;
                case 153 -> 227;
                case 154 -> 242;
                case 155 -> 175;
                case 156 -> 59;
                case 157 -> 151;
                case 158 -> 177;
                case 159 -> 208;
                case 160 -> 247;
                case 161 -> 49;
                case 162 -> 17;
                case 163 -> 253;
                case 164 -> 188;
                case 165 -> 50;
                case 166 -> 181;
                case 167 -> 230;
                case 168 -> 192;
                case 169 -> 210;
                case 170 -> 21;
                case 171 -> 76;
                case 172 -> 183;
                case 173 -> 233;
                case 174 -> 146;
                case 175 -> 60;
                case 176 -> 145;
                case 177 -> 53;
                case 178 -> 94;
                case 179 -> 90;
                case 180 -> 190;
                case 181 -> 131;
                case 182 -> 113;
                case 183 -> 214;
                case 184 -> 172;
                case 185 -> 79;
                case 186 -> 6;
                case 187 -> 117;
                case 188 -> 147;
                case 189 -> 198;
                case 190 -> 18;
                case 191 -> 84;
                case 192 -> 11;
                case 193 -> 223;
                case 194 -> 87;
                case 195 -> 28;
                case 196 -> 55;
                case 197 -> 102;
                case 198 -> 13;
                case 199 -> 12;
                case 200 -> 47;
                case 201 -> 241;
                case 202 -> 229;
                case 203 -> 244;
                case 204 -> 154;
                case 205 -> 1;
                case 206 -> 157;
                case 207 -> 110;
                case 208 -> 202;
                case 209 -> 27;
                case 210 -> 213;
                case 211 -> 4;
                case 212 -> 123;
                case 213 -> 97;
                case 214 -> 66;
                case 215 -> 166;
                case 216 -> 134;
                case 217 -> 5;
                case 218 -> 107;
                case 219 -> 238;
                case 220 -> 20;
                case 221 -> 203;
                case 222 -> 211;
                case 223 -> 209;
                case 224 -> 44;
                case 225 -> 72;
                case 226 -> 168;
                case 227 -> 150;
                case 228 -> 173;
                case 229 -> 158;
                case 230 -> 35;
                case 231 -> 156;
                case 232 -> 25;
                case 233 -> 249;
                case 234 -> 165;
                case 235 -> 85;
                case 236 -> 178;
                case 237 -> 179;
                case 238 -> 218;
                case 239 -> 130;
                case 240 -> 133;
                case 241 -> 64;
                case 242 -> 245;
                case 243 -> 119;
                case 244 -> 126;
                case 245 -> 180;
                case 246 -> 216;
                case 247 -> 41;
                case 248 -> 226;
                case 249 -> 248;
                case 250 -> 105;
                case 251 -> 159;
                case 252 -> 137;
                case 253 -> 186;
                case 254 -> 204;
                default -> 67;
            };
            // The low byte and the second byte of mix ^ key, each reduced by the seed modulo 256,
            // start two separate masks: one for even positions, one for odd.
            int stream = mix ^ key;
            int evenMask = (stream & 0xff) - seed;
            if (evenMask < 0) {
                evenMask += 256;
            }
            int oddMask = ((stream & 0xffff) >>> 8) - seed;
            if (oddMask < 0) {
                oddMask += 256;
            }
            // After each char is XORed, that position's mask is rotated right by 3 within a byte
            // and mixed with the char just produced. Each output char therefore depends on the
            // ones before it at the same parity.
            for (int position = 0; position < chars.length; position++) {
                if (position % 2 == 0) {
                    chars[position] = (char) (chars[position] ^ evenMask);
                    evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[position]) & 0xff;
                } else {
                    chars[position] = (char) (chars[position] ^ oddMask);
                    oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[position]) & 0xff;
                }
            }
            // The decoded string is interned, so equal strings share one instance.
            stringCache[slot] = new String(chars).intern();
        }
        return stringCache[slot];
    }

    private static int decryptInt(int index, long key) {
        // The slot comes from the index, the low 15 bits of the key and a constant. The decoded
        // int is then cached.
        int slot = index ^ (int) (key & 0x7fffL) ^ 0x6134;
        if (intCache[slot] == null) {
            intCache[slot] = (int) (encryptedInts[slot] ^ key);
        }
        return intCache[slot];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

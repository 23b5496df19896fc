/*
 * Lays out every toggleable module as a star in a normalised sky two units wide and one high, with
 * one cluster per category, and paints lit subsets of those stars as animated constellation
 * figures. build() runs lazily from each entry point and fills the static stars, clusters and
 * INDEX tables that every other method reads. It does nothing while the registry is empty and
 * never runs again after one pass succeeds. figure() turns module ids into per-star reveal
 * deadlines and per-line growth ranges. draw() combines those with a Look and one or two entries
 * to paint the night, dust, lines, stars and highlight, and starAt() and position() reuse the same
 * pixel mapping for hit-testing.
 */
package dev.bellevo.config;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Constellation skies: every toggleable module is a star, and the stars of one category
 * form a cluster. Geometry comes from the module registry and is built once.
 *
 * <p>A {@link Figure} lights a set of stars and joins them with lines; the stars light in
 * drawing order, cluster by cluster from left to right. Two entries' skies can be drawn
 * blended, so their figures morph per star.
 */
final class Constellations {

    /**
     * Static holder only; never instantiated.
     */
    private Constellations() {}

    /** Width of the normalised sky box; its height is 1. */
    static final float WIDTH = 2.0f;

    /** One module star: geometry is normalised to a 2:1 box. */
    static final class Star {
        final Module module;
        /**
         * Position of this star's cluster in the clusters array, which is the same value as the
         * loop index in build().
         */
        final int cluster;
        final float x;
        final float y;
        /**
         * In 0..1: the first member of a cluster gets 0.75 to 1, and the others get hash squared
         * times 0.8, so most are small.
         */
        final float size;
        /**
         * In 0..1; it sets both the twinkle speed and its offset in draw().
         */
        final float phase;
        /**
         * In 0.45..1; it scales cursor parallax in point(), so larger values shift further with
         * the pointer.
         */
        final float depth;

        Star(Module module, int cluster, float x, float y, float size, float phase, float depth) {
            this.module = module;
            this.cluster = cluster;
            this.x = x;
            this.y = y;
            this.size = size;
            this.phase = phase;
            this.depth = depth;
        }
    }

    /** One category's cluster: a contiguous run of its stars. */
    static final class Cluster {
        final Category category;
        final int first;
        final int count;
        /**
         * Centre and radius in sky units, mutated by the relaxation pass in build() and copied
         * into the finished cluster afterwards.
         */
        float x, y, r;

        Cluster(Category category, int first, int count) {
            this.category = category;
            this.first = first;
            this.count = count;
        }
    }

    /** All stars, grouped by cluster. */
    private static Star[] stars = new Star[0];

    /**
     * One entry per category that has a toggleable module, in Category declaration order;
     * Star.cluster indexes this array.
     */
    private static Cluster[] clusters = new Cluster[0];
    /**
     * Module id to star index; a repeated id would keep only the last star's index.
     */
    private static final Map<String, Integer> INDEX = new HashMap<>();
    /**
     * Set once and never cleared, so modules registered after the first successful build get no
     * star.
     */
    private static boolean built;

    /** Margin kept between a cluster and the edge of the sky box. */
    private static final float EDGE = 0.075f;

    /**
     * Angle in radians added per star within a cluster; paired with the square-root radius in
     * build(), it spreads stars evenly over the disc without rings.
     */
    private static final float GOLDEN = 2.3999631f;
    /** Reveal window of one star, in page-draw units. */
    private static final float STEP = 0.16f;

    /** Index of a module's star, or -1. */
    static int indexOf(String id) {
        // If the registry is still empty, build() returns early, INDEX stays empty and every id
        // gives -1.
        build();
        Integer i = INDEX.get(id);
        return i == null ? -1 : i;
    }

    /** The star geometry every figure is built from. */
    static Star[] stars() {
        // Returns the internal array itself, so callers must not write into it.
        build();
        return stars;
    }

    /** A lit set of stars and the lines joining them. */
    static final class Figure {
        /** Per star, whether it is lit in this figure. */
        final boolean[] lit;
        /** Per star, its page-draw deadline; {@code 2} for stars this figure never lights. */
        final float[] at;
        /** Connected lines as star-id pairs (tree lines first, then the short loop when big enough). */
        final int[] lines;
        /** Per line, the page-draw range over which it grows. */
        final float[] lineFrom, lineTo;
        /**
         * Number of lit stars across all clusters; draw() only gives the lead star rays and
         * enlargement when this exceeds 2.
         */
        final int count;
        /** The largest lit star, or -1. */
        final int lead;

        Figure(boolean[] lit, float[] at, int[] lines, float[] lineFrom, float[] lineTo,
               int count, int lead) {
            this.lit = lit;
            this.at = at;
            this.lines = lines;
            this.lineFrom = lineFrom;
            this.lineTo = lineTo;
            this.count = count;
            this.lead = lead;
        }

        /** Whether this figure draws the line between two stars. */
        boolean hasLine(int a, int b) {
            // Linear scan over stored pairs, matching either orientation; lines() calls it per
            // line, so the cost grows with the square of the line count.
            for (int i = 0; i < lines.length; i += 2) {
                if (lines[i] == a && lines[i + 1] == b || lines[i] == b && lines[i + 1] == a) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One painted frame. {@code time} drives twinkle and nebula drift; {@code drawn} is the
     * page-draw routine's progress and sweeps 0 to 1 over the whole figure.
     */
    static final class Look {
        /**
         * Passed straight into sin(), so its rate sets twinkle, pulse and nebula drift speed.
         */
        float time;
        /**
         * Defaults to 1, the end of the sweep; figure() keeps lit-star deadlines at 0.85 or below.
         */
        float drawn = 1f;
        /**
         * Scales parallax, line brightness and glow size in draw(); zero disables cursor parallax
         * entirely.
         */
        float hover;
        /**
         * Multiplied by per-star depth and hover to offset stars and dust.
         */
        float pointerX, pointerY;
        /** Brightness of stars this figure never lights. */
        float unlit;
        /** Whether the sky box covers the area (true) or fits inside it. */
        boolean fill;
        /** Paint the galaxy field. */
        boolean night = true;
        /** The galaxy field fades out over the lowest {@code fadeBottom} of the page. */
        float fadeBottom;
        /** ...and fades in over the first {@code fadeLeft} pixels of the page. */
        float fadeLeft;
        /** Index of a star to ring with a pulsing halo, or -1. */
        int highlight = -1;
        /**
         * Multiplies dotScale, so it resizes every star, halo and line width together.
         */
        float starScale = 1f;
        /**
         * Multiplies the sky-unit pixel size in scale(), enlarging the whole sky around the area's
         * centre.
         */
        float zoom = 1f;
    }

    /** Scratch output of {@link #point}. */
    private static final float[] POINT = new float[2];

    /**
     * Runs three phases: gather toggleable modules per category, relax cluster centres, then place
     * stars around each centre. Returning before built is set on an empty registry lets a later
     * call try again.
     */
    private static void build() {
        if (built || Modules.all().isEmpty()) {
            return;
        }
        built = true;
        List<Star> list = new ArrayList<>();
        List<Cluster> laid = new ArrayList<>();
        List<List<Module>> all = new ArrayList<>();
        for (Category category : Category.values()) {
            List<Module> members = new ArrayList<>();
            // Only toggleable modules become stars; a category with none produces no cluster.
            for (Module module : Modules.of(category)) {
                if (module.toggleable()) {
                    members.add(module);
                }
            }
            if (members.isEmpty()) {
                continue;
            }
            // The start index is a placeholder here, because it is only known once earlier
            // clusters' stars are appended; the loop at the end swaps in a finished copy.
            laid.add(new Cluster(category, 0, members.size()));
            all.add(members);
        }
        int n = laid.size();

        // Home slots spread the clusters left to right, alternating high and low.
        float[] homeX = new float[n];
        float[] homeY = new float[n];
        for (int i = 0; i < n; i++) {
            Cluster cluster = laid.get(i);
            // Radius grows with the square root of the member count: 4 members give 0.038·2 + 0.04
            // = 0.116, one member gives 0.078.
            cluster.r = 0.038f * (float) Math.sqrt(cluster.count) + 0.04f;
            // Spreads clusters evenly from 0 to 1; a single cluster takes 0.5 and lands at x =
            // 0.275 + 0.725 = 1.0, the box centre.
            float s = n == 1 ? 0.5f : i / (float) (n - 1);
            homeX[i] = 0.275f + s * 1.45f;
            // Even indices sit in the upper third and odd ones in the lower, each nudged by up to
            // ±0.04 from a fixed hash.
            homeY[i] = (i % 2 == 0 ? 0.34f : 0.66f) + (hash(i * 31 + 7) - 0.5f) * 0.08f;
            cluster.x = homeX[i];
            cluster.y = homeY[i];
        }

        // Push overlapping clusters apart, then pull each back toward its home slot and
        // keep it inside the box.
        for (int iter = 0; iter < 160; iter++) {
            // A fixed 160 passes, each comparing every pair of clusters, so the layout is
            // deterministic for a given module set.
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    Cluster a = laid.get(i);
                    Cluster b = laid.get(j);
                    float dx = b.x - a.x;
                    // Vertical offset is stretched by 1.15 for the distance test, and vertical
                    // pushes are damped by 0.6 below, so overlaps resolve mostly sideways.
                    float dy = (b.y - a.y) * 1.15f;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    // Clusters may overlap by 6% of their summed radii before being pushed.
                    float gap = (a.r + b.r) * 0.940f;
                    // Centres closer than 0.0001 are skipped to avoid dividing by a near-zero
                    // distance, so exactly coincident clusters are not separated here.
                    if (dist < gap && dist > 0.0001f) {
                        // Dividing by dist turns dx into a unit direction, so each cluster moves
                        // half the overlap: gap 0.2 and dist 0.1 along x moves each by 0.05.
                        float push = (gap - dist) * 0.50f / dist;
                        a.x -= dx * push;
                        a.y -= dy * push * 0.60f;
                        b.x += dx * push;
                        b.y += dy * push * 0.60f;
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                Cluster cluster = laid.get(i);
                // A 2% pull per pass toward the home slot stops pushes from drifting clusters far
                // from their left-to-right order.
                cluster.x += (homeX[i] - cluster.x) * 0.02f;
                cluster.y += (homeY[i] - cluster.y) * 0.02f;
                // Keeps the whole disc inside the box with the EDGE margin; the vertical limit
                // uses 0.82·r to match the squashed star layout.
                cluster.x = clamp(cluster.x, EDGE + cluster.r, 2f - EDGE - cluster.r);
                cluster.y = clamp(cluster.y, EDGE + cluster.r * 0.82f,
                        1f - EDGE - cluster.r * 0.82f);
            }
        }

        for (int i = 0; i < n; i++) {
            Cluster cluster = laid.get(i);
            List<Module> members = all.get(i);
            // The start index is the star count so far, which makes each cluster's stars one
            // contiguous run in the same order as the clusters.
            Cluster finished = new Cluster(cluster.category, list.size(), members.size());
            finished.x = cluster.x;
            finished.y = cluster.y;
            finished.r = cluster.r;
            laid.set(i, finished);
            // Rotation of the spiral comes from the category ordinal, so it does not change when
            // the category's membership does.
            float spin = hash(cluster.category.ordinal() * 977 + 3) * 6.2831855f;
            for (int j = 0; j < members.size(); j++) {
                Module module = members.get(j);
                // Per-star jitter, size, phase and depth all derive from the id's String.hashCode,
                // which is fixed by the Java spec, so a star keeps its look across runs.
                int seed = module.id().hashCode();
                // Square-root spacing gives equal area per star: with 4 members, j = 0 sits at
                // r·√0.15·0.9 ≈ 0.35r and j = 3 at r·√0.9·0.9 ≈ 0.85r.
                float radius = cluster.r * (float) Math.sqrt((j + 0.6f) / members.size()) * 0.90f;
                float angle = spin + j * GOLDEN + (hash(seed) - 0.5f) * 0.7f;
                // Jitter shrinks as the cluster fills, keeping crowded clusters from scrambling
                // their spiral.
                float jitter = cluster.r / (float) Math.sqrt(members.size()) * 0.22f;
                float x = cluster.x + (float) Math.cos(angle) * radius
                        + (hash(seed * 3 + 1) - 0.5f) * jitter;
                // Vertical offsets are squashed to 0.82, matching the clamp on cluster centres.
                float y = cluster.y + (float) Math.sin(angle) * radius * 0.82f
                        + (hash(seed * 5 + 2) - 0.5f) * jitter;
                float size = hash(seed * 7 + 3);
                // The first member is given a large size, so it usually becomes the lead star when
                // lit; others can reach 0.8, so it is not guaranteed.
                size = j == 0 ? 0.75f + size * 0.25f : size * size * 0.8f;
                // The star's index is its position before the add, so INDEX and the array stay
                // aligned.
                INDEX.put(module.id(), list.size());
                list.add(new Star(module, i, x, y, size, hash(seed * 11 + 5),
                        0.45f + 0.55f * hash(seed * 13 + 7)));
            }
        }
        // The shared arrays are replaced only after every star is placed.
        stars = list.toArray(new Star[0]);
        clusters = laid.toArray(new Cluster[0]);
    }

    /**
     * Build the figure lighting the given modules: a tree through each cluster's lit stars,
     * plus one short loop in big clusters.
     */
    static Figure figure(java.util.Collection<String> ids) {
        // Ids without a star are ignored, and repeated ids simply relight the same star.
        build();
        boolean[] lit = new boolean[stars.length];
        for (String id : ids) {
            Integer idx = INDEX.get(id);
            if (idx != null) {
                lit[idx] = true;
            }
        }
        float[] at = new float[stars.length];
        // 2 lies past the whole 0..1 sweep, so unlit stars never reach their deadline.
        java.util.Arrays.fill(at, 2f);
        List<Integer> lineA = new ArrayList<>();
        List<Float> lineFromList = new ArrayList<>();
        List<Float> lineToList = new ArrayList<>();
        // Clusters light left to right by centre.
        Integer[] order = new Integer[clusters.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Sorting by the relaxed centre x makes the reveal sweep left to right even if relaxation
        // reordered clusters.
        java.util.Arrays.sort(order, (a, b) ->
                Float.compare(clusters[a].x, clusters[b].x));
        int total = 0;
        for (boolean litStar : lit) {
            total += litStar ? 1 : 0;
        }
        int draws = 0;
        int lead = -1;
        float bestSize = -1;
        // At least 1 so a single lit star gets deadline 0; with 5 lit stars, deadlines run 0,
        // 0.2125, 0.425, 0.6375 and 0.85.
        float span = Math.max(1, total - 1);
        for (int ci : order) {
            Cluster cluster = clusters[ci];
            int[] members = new int[cluster.count];
            int k = 0;
            for (int i = cluster.first; i < cluster.first + cluster.count; i++) {
                if (lit[i]) {
                    members[k++] = i;
                    // Strict comparison across clusters in sorted order: on a size tie, the
                    // earlier star wins.
                    if (stars[i].size > bestSize) {
                        bestSize = stars[i].size;
                        lead = i;
                    }
                }
            }
            // Clusters with nothing lit add no deadlines and no lines.
            if (k == 0) {
                continue;
            }
            // Prim's tree from the leftmost lit star: lines and light both spread out of a
            // single existing point, drawing order ascending along the tree.
            int root = 0;
            for (int i = 1; i < k; i++) {
                if (stars[members[i]].x < stars[members[root]].x) {
                    root = i;
                }
            }
            // Plain O(k²) Prim's algorithm over the lit members of this cluster, with distances in
            // sky units.
            boolean[] inTree = new boolean[k];
            int[] parent = new int[k];
            float[] dist = new float[k];
            java.util.Arrays.fill(dist, Float.MAX_VALUE);
            java.util.Arrays.fill(parent, -1);
            dist[root] = 0f;
            float treeLength = 0f;
            int treeLines = 0;
            // The root is chosen first because only its distance starts at zero; each later step
            // takes the nearest star not yet in the tree, with ties going to the lower index.
            for (int step = 0; step < k; step++) {
                int best = -1;
                for (int i = 0; i < k; i++) {
                    if (!inTree[i] && (best < 0 || dist[i] < dist[best])) {
                        best = i;
                    }
                }
                inTree[best] = true;
                int id = members[best];
                // draws counts across all clusters, so deadlines keep rising from one cluster to
                // the next instead of restarting.
                at[id] = 0.85f * (draws++) / span;
                // The root has parent -1 and so adds no line.
                if (parent[best] >= 0) {
                    int from = members[parent[best]];
                    lineA.add(from);
                    lineA.add(id);
                    // A tree line grows from its parent's deadline to its child's, so it arrives
                    // just as the child lights.
                    lineFromList.add(at[from]);
                    lineToList.add(at[id]);
                    // dist[best] is the length of this new line to its parent, which feeds the
                    // mean used for the loop test.
                    treeLength += dist[best];
                    treeLines++;
                }
                // Relaxes remaining members against the newly added star and records it as their
                // closest tree node.
                for (int i = 0; i < k; i++) {
                    if (!inTree[i]) {
                        float d = distance(stars[id], stars[members[i]]);
                        if (d < dist[i]) {
                            dist[i] = d;
                            parent[i] = best;
                        }
                    }
                }
            }
            // One short extra edge closes a loop: the closest lit pair not already joined as
            // parent and child, but only when it is short against the tree's mean line length.
            if (k >= 5) {
                // Only clusters with at least five lit stars get a loop.
                float shortest = Float.MAX_VALUE;
                int closeA = -1;
                int closeB = -1;
                for (int i = 0; i < k; i++) {
                    for (int j = i + 1; j < k; j++) {
                        // Pairs that are already parent and child are skipped, so the extra line
                        // never duplicates a tree line.
                        if (parent[i] == j || parent[j] == i) {
                            continue;
                        }
                        float d = distance(stars[members[i]], stars[members[j]]);
                        if (d < shortest) {
                            shortest = d;
                            closeA = members[i];
                            closeB = members[j];
                        }
                    }
                }
                // The loop is kept only if shorter than 1.35 times the mean tree line: a mean of
                // 0.05 admits lines under 0.0675.
                if (closeA >= 0 && shortest < treeLength / Math.max(1, treeLines) * 1.35f) {
                    lineA.add(closeA);
                    lineA.add(closeB);
                    // The loop starts once both of its ends have their deadline and grows over one
                    // STEP.
                    float last = Math.max(at[closeA], at[closeB]);
                    lineFromList.add(last);
                    lineToList.add(last + STEP);
                }
            }
        }
        int[] lineAArr = new int[lineA.size()];
        float[] fromArr = new float[lineFromList.size()];
        float[] toArr = new float[lineToList.size()];
        for (int i = 0; i < lineAArr.length; i++) {
            lineAArr[i] = lineA.get(i);
        }
        for (int i = 0; i < fromArr.length; i++) {
            // The lists hold one from and one to per line, in the same order as the pairs in
            // lineA.
            fromArr[i] = lineFromList.get(i);
            // Every line takes at least half a step to grow.
            toArr[i] = Math.max(lineToList.get(i), fromArr[i] + STEP * 0.5f);
        }
        // When nothing is lit, the figure has no lines, count 0 and lead -1.
        return new Figure(lit, at, lineAArr, fromArr, toArr, total, lead);
    }

    /** One painted frame of one entry's sky. */
    static void draw(GuiPainter painter, Config theme, float x, float y, float w, float h, Look look) {
        // Passing one entry twice makes every blend path take its single-figure branch.
        draw(painter, theme, theme, 1f, x, y, w, h, look);
    }

    /**
     * The same, blended between two entries: {@code mix} 0 is {@code from}'s sky, 1 is
     * {@code to}'s. Figures blend per star, and the night colours and nebulas interpolate.
     */
    static void draw(GuiPainter painter, Config from, Config to, float mix,
                     float x, float y, float w, float h, Look look) {
        // Builds lazily so drawing works even if no other entry point has run yet.
        build();
        mix = clamp(mix, 0f, 1f);
        // Reduced motion freezes twinkle, the highlight pulse and nebula drift at fixed values.
        boolean calm = MotionPreset.reduced();
        float t = look.time;
        int accent = Colors.lerp(from.accent(), to.accent(), mix);
        int accentDeep = Colors.lerp(from.accentDeep(), to.accentDeep(), mix);
        if (look.night) {
            night(painter, from, to, mix, x, y, w, h, look, accent, accentDeep);
        }
        // Outgoing dust fades with 1 − mix only while two different entries blend; the same entry
        // draws one layer at full strength.
        if (mix < 1f && from != to) {
            dust(painter, from, x, y, w, h, look, 1f - mix, calm);
        }
        dust(painter, to, x, y, w, h, look, from == to ? 1f : mix, calm);

        // Pixels per sky unit; every star position and dotScale derives from it.
        float scale = scale(w, h, look);
        // A sky unit of 116 px gives scale 1, and 232 px would give 2, so it clamps to 1.7.
        float dotScale = clamp(scale / 116f, 0.8f, 1.7f) * look.starScale;
        Figure figFrom = from.figure();
        Figure figTo = to.figure();
        // Line colour is the accent moved 38% toward white.
        int line = Colors.lerp(accent, 0xFFFFFFFF, 0.38f);

        if (look.unlit > 0.005f) {
            // Stars neither figure lights, drawn faintly.
            for (int i = 0; i < stars.length; i++) {
                // Stars lit by either figure are skipped here and drawn in the main pass.
                if (figFrom.lit[i] || figTo.lit[i]) {
                    continue;
                }
                point(i, x, y, w, h, look);
                float a = look.unlit * (0.45f + 0.40f * stars[i].size)
                        * fadeLeft(POINT[0], x, look);
                painter.circle(POINT[0], POINT[1], (0.55f + 0.45f * stars[i].size)
                        * dotScale * 0.8f, Colors.withAlpha(AccentTheme.tint(0xFFD9D2F5), a));
            }
        }

        // Lines of both figures fade with the blend; shared lines draw once at full strength.
        float lineAlpha = 0.42f + 0.26f * look.hover;
        // With the same figure on both sides, one pass at full strength avoids drawing every line
        // twice.
        if (figFrom == figTo) {
            lines(painter, figFrom, figFrom, 1f, true, x, y, w, h, look, line, lineAlpha, dotScale);
        } else {
            // Only the outgoing pass draws shared lines, so a line common to both figures stays
            // steady through the blend.
            lines(painter, figFrom, figTo, 1f - mix, true, x, y, w, h, look, line, lineAlpha, dotScale);
            lines(painter, figTo, figFrom, mix, false, x, y, w, h, look, line, lineAlpha, dotScale);
        }

        int core = Colors.lerp(0xFFFFFFFF, accent, 0.16f);
        for (int i = 0; i < stars.length; i++) {
            // A star lit in both figures sums to 1 at every mix; lit in only one, it fades with
            // that side's weight.
            float lit = (figFrom.lit[i] ? 1f - mix : 0f) + (figTo.lit[i] ? mix : 0f);
            if (lit <= 0.005f) {
                continue;
            }
            // Deadlines come from the incoming figure whenever it lights the star.
            Figure figure = figTo.lit[i] ? figTo : figFrom;
            // Reveal progress over one STEP: a deadline of 0.2 with drawn at 0.28 gives 0.5.
            float draw = clamp((look.drawn - figure.at[i]) / STEP, 0f, 1f);
            if (draw <= 0f) {
                continue;
            }
            Star star = stars[i];
            point(i, x, y, w, h, look);
            float px = POINT[0];
            float py = POINT[1];
            float fade = fadeLeft(px, x, look);
            // Twinkle swings between 0.72 and 1.0, each star at its own speed and offset.
            float twinkle = calm ? 1f : 0.86f
                    + 0.14f * (float) Math.sin(t * (1.1f + star.phase * 1.4f) + star.phase * 6.2831855f);
            // A star only the incoming figure lights flares during the blend, never in a
            // steady frame.
            float light = figFrom.lit[i] != figTo.lit[i] ? 4f * mix * (1f - mix)
                    * (figTo.lit[i] ? 1 : 0) : 0f;
            // Stars appear enlarged and shrink to their resting size as they reveal.
            float pop = 1f + (1f - draw) * (1f - draw) * 1.6f * (draw > 0f ? 1 : 0);
            float r = (1.05f + 0.85f * star.size) * dotScale * pop * (1f + light * 0.9f);
            // The lead is marked only when the figure lights more than two stars, so tiny figures
            // get no rays.
            boolean lead = i == figure.lead && figure.count > 2;
            if (lead) {
                r *= 1.3f;
            }
            // Opacity reaches full at 62.5% reveal, before the star finishes shrinking from its
            // pop.
            float a = lit * Math.min(1f, draw * 1.6f) * fade;
            // Large stars and the lead get a wider halo.
            float glow = star.size > 0.5f || lead ? 7f : 4.2f;
            painter.glowCircle(px, py, r * 0.6f, r * (glow + 2.0f * look.hover),
                    Colors.withAlpha(accent, (0.26f + 0.16f * look.hover + light * 0.5f) * a * twinkle));
            painter.circle(px, py, r, Colors.withAlpha(core, a * twinkle));
            // Rays appear only once the star is more than half lit in the blend.
            if (lead && lit > 0.5f) {
                float spike = r * (5.5f + 1.5f * look.hover);
                int fill = Colors.withAlpha(core, 0.55f * a * twinkle);
                int none = Colors.withAlpha(core, 0f);
                float wd = Math.max(0.55f, 0.42f * dotScale);
                // Four half-rays, each fading from the star outward, form a cross.
                painter.line(px - spike, py, px, py, wd, none, fill);
                painter.line(px, py, px + spike, py, wd, fill, none);
                painter.line(px, py - spike, px, py, wd, none, fill);
                painter.line(px, py, px, py + spike, wd, fill, none);
            }
        }

        // A pulsing ring around the highlighted star.
        if (look.highlight >= 0 && look.highlight < stars.length) {
            point(look.highlight, x, y, w, h, look);
            // Reduced motion holds the pulse at its midpoint instead of oscillating.
            float pulse = calm ? 0.5f : 0.5f + 0.5f * (float) Math.sin(t * 4.2f);
            float r = (5.5f + pulse * 1.5f) * dotScale;
            painter.glowCircle(POINT[0], POINT[1], r * 0.6f, r * 2.4f,
                    Colors.withAlpha(Palette.MAGENTA, 0.35f));
            painter.ring(POINT[0], POINT[1], r, 1.3f, Colors.withAlpha(Palette.PINK, 0.90f));
        }
    }

    /**
     * The night: sky gradient, two drifting nebulas and a horizon glow, colours following
     * the blend.
     */
    private static void night(GuiPainter painter, Config from, Config to, float mix,
                              float x, float y, float w, float h, Look look, int accent, int accentDeep) {
        // The sky colour blends between entries; the deeper shade forms the bottom of each
        // gradient.
        int top = Colors.lerp(from.night(), to.night(), mix);
        int deep = Colors.shade(top, 0.05f);
        float drop = h * (1f - look.fadeBottom);
        // A left fade takes precedence, and then fadeBottom is not applied to the gradient.
        if (look.fadeLeft > 0f) {
            // The left edge fades in over fadeLeft pixels.
            float row = Math.min(look.fadeLeft, w);
            painter.roundRectCorners(x, y, row, h, 0f,
                    Colors.withAlpha(top, 0f), top, deep, Colors.withAlpha(deep, 0f));
            painter.roundRectCorners(x + row, y, w - row, h, 0f, top, top, deep, deep);
        } else if (look.fadeBottom <= 0f) {
            painter.roundRectCorners(x, y, w, h, 0f, top, top, deep, deep);
        } else {
            // Band edges are rounded to device pixels, so adjacent bands share exact edges.
            float sx = painter.pixelScale();
            // With fadeBottom 0.4, the stops are 0, 0.6, 0.78, 0.912 and 1; the matching alphas 1,
            // 1, 0.42, 0.10 and 0 ease the bottom out to nothing.
            float[] edge = {0f, 1f - look.fadeBottom, 1f - look.fadeBottom * 0.55f,
                    1f - look.fadeBottom * 0.22f, 1f};
            float[] keep = {1f, 1f, 0.42f, 0.10f, 0f};
            for (int i = 0; i < 4; i++) {
                float y0 = Math.round((y + h * edge[i]) * sx) / sx;
                float y1 = Math.round((y + h * edge[i + 1]) * sx) / sx;
                // Only the first band starts from the top colour; the others continue from the
                // deep shade at reduced alpha.
                int c0 = i == 0 ? top : Colors.fade(deep, keep[i]);
                int c1 = Colors.fade(deep, keep[i + 1]);
                painter.roundRectCorners(x, y0, w, y1 - y0, 0f, c0, c0, c1, c1);
            }
        }
        // Nebula centres move smoothly between the two entries' seeded spots during a blend.
        float n0x = lerp(nebula(from, 0), nebula(to, 0), mix);
        float n0y = lerp(nebula(from, 1), nebula(to, 1), mix);
        float n1x = lerp(nebula(from, 2), nebula(to, 2), mix);
        float n1y = lerp(nebula(from, 3), nebula(to, 3), mix);
        // Up to ±3% of the width, with the two nebulas moving in opposite directions.
        float drift = MotionPreset.reduced() ? 0f : (float) Math.sin(look.time * 0.21f) * 0.03f;
        // Nebulas are dimmed when the left edge fades.
        float m = look.fadeLeft > 0f ? 0.7f : 1f;
        painter.glowCircle(x + w * (n0x + drift), y + h * n0y, h * 0.30f, h * 1.05f,
                Colors.withAlpha(accent, 0.30f * m));
        painter.glowCircle(x + w * (n1x - drift), y + h * n1y, h * 0.26f, h * 0.90f,
                Colors.withAlpha(accentDeep, 0.26f * m));
        // The horizon glow rises as the bottom fade grows, so it stays above the faded part.
        float horizon = y + h * (1f - look.fadeBottom * 0.85f);
        painter.glowCircle(x + w * 0.5f, horizon + h * 0.20f, w * 0.32f, h * 0.90f,
                Colors.withAlpha(accentDeep, 0.16f * m));
    }

    /** Seeded nebula centre coordinates of one entry. */
    private static float nebula(Config theme, int which) {
        // Each coordinate uses its own seed offset and range, e.g. the first nebula's x stays in
        // 0.18..0.48 of the width.
        int seed = theme.id.hashCode();
        return switch (which) {
            case 0 -> 0.18f + 0.30f * hash(seed + 11);
            case 1 -> 0.30f + 0.40f * hash(seed + 13);
            case 2 -> 0.55f + 0.30f * hash(seed + 17);
            default -> 0.35f + 0.45f * hash(seed + 19);
        };
    }

    /** Distant background stars, twinkling unless motion is reduced. */
    private static void dust(GuiPainter painter, Config theme, float x, float y,
                             float w, float h, Look look, float mix, boolean calm) {
        // Near-zero weight skips the whole loop.
        if (mix <= 0.01f) {
            return;
        }
        // Scaling the id hash spreads nearby hash values apart before they seed per-dot hashes.
        int seed = theme.id.hashCode() * 0x45d9f3b;
        // About one dot per 620 square pixels, kept between 12 and 110: a 400×200 area gives 129,
        // clamped to 110.
        int dots = (int) clamp(w * h / 620f, 12f, 110f);
        // All dust shifts together with the cursor, unlike stars, whose shift depends on depth.
        float driftX = look.pointerX * look.hover * 1.6f;
        float driftY = look.pointerY * look.hover * 1.2f;
        for (int i = 0; i < dots; i++) {
            float px = x + hash(seed + i * 4) * w + driftX;
            // Dust stays out of the lower half of the faded band.
            float py = y + hash(seed + i * 4 + 1) * h * (1f - look.fadeBottom * 0.5f) + driftY;
            float size = hash(seed + i * 4 + 2);
            float phase = hash(seed + i * 4 + 3) * 6.2831855f;
            float twinkle = calm ? 0.7f
                    : 0.55f + 0.45f * (float) Math.sin(look.time * (0.6f + size * 1.7f) + phase);
            float a = (0.10f + 0.34f * size * size) * twinkle * mix * fadeLeft(px, x, look);
            // Dots below 1% opacity are not drawn.
            if (a > 0.01f) {
                painter.circle(px, py, 0.32f + 0.42f * size, Colors.withAlpha(0xFFFFFFFF, a));
            }
        }
    }

    /**
     * Draws one figure's lines at weight mix, growing each along its range; pairing is the other
     * figure in a blend, used to find shared lines.
     */
    private static void lines(GuiPainter painter, Figure figure, Figure pairing, float mix,
                              boolean drawsShared, float x, float y, float w, float h, Look look,
                              int line, float lineAlpha, float scale) {
        float lineW = Math.max(0.7f, 0.95f * scale);
        // li counts pairs, indexing lineFrom and lineTo while i steps through endpoint pairs.
        for (int i = 0, li = 0; i < figure.lines.length; i += 2, li++) {
            int a = figure.lines[i];
            int b = figure.lines[i + 1];
            // Shared lines draw once, at full strength, in the owning figure's own time.
            float draw = mix;
            // A shared line is drawn in full by the pass with drawsShared and skipped by the
            // other.
            if (figure != pairing && pairing.hasLine(a, b)) {
                if (!drawsShared) {
                    continue;
                }
                draw = 1f;
            }
            if (draw <= 0.01f) {
                continue;
            }
            // The divisor is never zero because figure() gives every line at least half a STEP.
            float grow = clamp((look.drawn - figure.lineFrom[li])
                    / (figure.lineTo[li] - figure.lineFrom[li]), 0f, 1f);
            if (grow <= 0f) {
                continue;
            }
            point(a, x, y, w, h, look);
            float ax = POINT[0];
            float ay = POINT[1];
            point(b, x, y, w, h, look);
            float bx = POINT[0];
            float by = POINT[1];
            float dx = bx - ax;
            float dy = by - ay;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // Lines under 6 px are skipped, which also keeps the unit vector below away from a
            // zero length.
            if (length < 6f) {
                continue;
            }
            // Each end is pulled back by up to 3.2·scale px and never more than a quarter of the
            // length, so lines stop short of the star dots.
            float inset = Math.min(length * 0.25f, 3.2f * scale);
            float ux = dx / length;
            float uy = dy / length;
            float sx = ax + ux * inset;
            float sy = ay + uy * inset;
            // The tip moves from the start inset to the far inset as grow goes 0 to 1.
            float ex = ax + ux * (inset + (length - inset * 2f) * grow);
            float ey = ay + uy * (inset + (length - inset * 2f) * grow);
            // Fade by whichever end sits deeper in the left fade.
            float fade = Math.min(fadeLeft(sx, x, look), fadeLeft(ex, x, look));
            // A wide faint stroke under a thin full one gives the line a soft glow.
            painter.line(sx, sy, ex, ey, lineW * 3.6f,
                    Colors.withAlpha(line, lineAlpha * draw * fade * 0.16f));
            painter.line(sx, sy, ex, ey, lineW, Colors.withAlpha(line, lineAlpha * draw * fade));
        }
    }

    private static float scale(float w, float h, Look look) {
        // A fitted box keeps the whole sky visible; a filled one covers the area and crops: a
        // 400×150 area gives 150 when fitted and 200 when filled.
        return (look.fill ? Math.max(w / 2f, h) : Math.min(w / 2f, h)) * look.zoom;
    }

    /** Where a star lands in the current sky box, cursor parallax included. */
    private static void point(int star, float x, float y, float w, float h, Look look) {
        float scale = scale(w, h, look);
        // The box is 2·scale wide and scale high, centred on the area.
        float ox = x + w / 2f - 2f * scale / 2f;
        float oy = y + h / 2f - scale / 2f;
        Star s = stars[star];
        // Deeper stars move more with the cursor, and vertical parallax is damped to 0.8.
        float drift = s.depth * look.hover * 3.2f;
        POINT[0] = ox + s.x * scale + look.pointerX * drift;
        POINT[1] = oy + s.y * scale + look.pointerY * drift * 0.8f;
    }

    /** The star of {@code theme} nearest to a page pixel, or -1 beyond the reach. */
    static int starAt(Config theme, float x, float y, float w, float h, Look look,
                      float mx, float my, float reach) {
        // Compares squared distances against reach squared, so no square root is needed; strict
        // comparison keeps the lower index on ties.
        build();
        Figure figure = theme.figure();
        int best = -1;
        float bestD = reach * reach;
        for (int i = 0; i < stars.length; i++) {
            // Unlit stars answer only while they are drawn.
            if (!figure.lit[i] && look.unlit <= 0.005f) {
                continue;
            }
            point(i, x, y, w, h, look);
            float dx = POINT[0] - mx;
            float dy = POINT[1] - my;
            float d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Page position of one star. */
    static float[] position(int star, float x, float y, float w, float h, Look look) {
        // Copies out of the shared scratch array, so the result survives later point() calls.
        build();
        point(star, x, y, w, h, look);
        return new float[]{POINT[0], POINT[1]};
    }

    /** Smooth fade-in over the first {@code fadeLeft} pixels from {@code x}. */
    private static float fadeLeft(float px, float x, Look look) {
        // Smooth ramp from 0 at x to 1 at x + fadeLeft; a non-positive fadeLeft disables it.
        return look.fadeLeft <= 0f ? 1f : smooth((px - x) / look.fadeLeft);
    }

    private static float distance(Star a, Star b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Stable 0..1 hash: geometry is a pure function of the module set and its ids. */
    static float hash(int x) {
        // Unsigned shift binds tighter than XOR, so this is x ^ 0x3d ^ (x >>> 16).
        x = x ^ 0x3d ^ x >>> 16;
        x *= 9;
        x ^= x >>> 4;
        x *= 0x27d4eb2d;
        x ^= x >>> 15;
        // Keeps the low 24 bits and divides by 2^24, giving a value in [0, 1) that float
        // represents exactly.
        return (x & 0xFFFFFF) / 16777216f;
    }

    static float clamp(float v, float lo, float hi) {
        // Returns lo below the range, otherwise the smaller of v and hi.
        return v < lo ? lo : Math.min(v, hi);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float smooth(float t) {
        t = clamp(t, 0f, 1f);
        // Smoothstep 3t² − 2t³: 0.25 gives 0.15625, 0.5 gives 0.5, with zero slope at both ends.
        return t * t * (3f - 2f * t);
    }

}

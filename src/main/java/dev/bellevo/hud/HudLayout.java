/*
 * Keeps one measured box per HUD id and, the first time a position is asked for in a frame, lays
 * out every box measured in that frame. Boxes are sorted by the fixed ORDER list, with unknown ids
 * after it by name, and start at their base coordinates. When the noOverlap option is on, each box
 * not flagged as placed is pushed vertically clear of the boxes before it and then clamped to the
 * canvas. Every element must be measured for a frame before any is positioned, because each
 * measure or remove discards the cached layout.
 */
package dev.bellevo.hud;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HudLayout {
    /**
     * Layout priority: earlier ids are resolved first, so later boxes move around them and never
     * the other way round.
     */
    private static final List<String> ORDER = List.of(
            "watermark",
            "active_modules",
            "fps",
            "coordinates",
            "keystrokes",
            "direction",
            "armor_status",
            "potion_effects",
            "notifications",
            "cps",
            "speed",
            "ping",
            "clock",
            "memory",
            "session_time",
            "server_info",
            "freecam_speed",
            "radar",
            "region_map",
            "staff_list",
            "target_hud"
    );

    private static final Map<String, LayoutBox> boxes = new HashMap<>();
    /**
     * Frame whose layout is current; Long.MIN_VALUE forces a recompute on the next position call.
     */
    private static long laidOutFrame = Long.MIN_VALUE;

    private HudLayout() {}

    static void measure(
            String id,
            long frame,
            float baseX,
            float baseY,
            float width,
            float height,
            float hudHeight,
            boolean managed
    ) {
        boxes.put(id, new LayoutBox(id, frame, baseX, baseY, width, height, hudHeight, managed));
        // Invalidates the cached layout so the new or changed box joins the next computation.
        laidOutFrame = Long.MIN_VALUE;
    }

    static void position(String id, long frame, float[] out) {
        if (laidOutFrame != frame) layout(frame);
        LayoutBox box = boxes.get(id);
        // A box stamped with an older frame means the id was not measured this frame, so its stale
        // position is rejected rather than reused.
        if (box == null || box.frame != frame) {
            throw new IllegalStateException("HUD was not measured before rendering");
        }
        out[0] = box.x;
        out[1] = box.y;
    }

    private static void layout(long frame) {
        List<LayoutBox> current = boxes.values().stream()
                .filter(b -> b.frame == frame)
                .sorted(Comparator.comparingInt((LayoutBox b) -> {
                    int index = ORDER.indexOf(b.id);
                    return index < 0 ? ORDER.size() : index;
                }).thenComparing(b -> b.id))
                .toList();
        for (LayoutBox b : current) {
            b.x = b.baseX;
            b.y = b.baseY;
        }
        if (!VisualManager.hudLook().noOverlap()) {
            laidOutFrame = frame;
            return;
        }

        // Push each unplaced box vertically away from earlier or placed boxes it overlaps,
        // towards the screen centre, then keep it inside the canvas.
        final float gap = 3f;
        for (int i = 0; i < current.size(); i++) {
            LayoutBox b = current.get(i);
            if (b.placed) continue;
            // The side is chosen once from the starting position. With canvasHeight 200, y 150 and
            // height 20 the centre is 160 > 100, so the box stacks upward above whatever it hits;
            // otherwise it stacks downward.
            boolean bottom = b.y + b.height / 2f > b.canvasHeight / 2f;
            // Up to n passes, since moving clear of one box can create an overlap with another;
            // stops early once a pass moves nothing.
            for (int pass = 0; pass < current.size(); pass++) {
                boolean moved = false;
                for (int other = 0; other < current.size(); other++) {
                    LayoutBox placed = current.get(other);
                    // Compares only against boxes earlier in the order and against placed boxes
                    // anywhere; later unplaced boxes are resolved in their own turn.
                    if (i == other || (other >= i && !placed.placed)) continue;
                    // Rectangle overlap test padded by the gap, so boxes closer than 3 units also
                    // count as colliding.
                    if (b.x < placed.x + placed.width + gap
                            && b.x + b.width + gap > placed.x
                            && b.y < placed.y + placed.height + gap
                            && b.y + b.height + gap > placed.y
                    ) {
                        b.y = bottom
                                ? placed.y - b.height - gap
                                : placed.y + placed.height + gap;
                        moved = true;
                    }
                }
                if (!moved) break;
            }
            // Keeps a 6-unit margin at top and bottom; with canvasHeight 200 and height 20, y ends
            // within [6, 174].
            b.y = Math.max(6f, Math.min(b.canvasHeight - 6f - b.height, b.y));
        }
        laidOutFrame = frame;
    }

    static void remove(String id) {
        boxes.remove(id);
        laidOutFrame = Long.MIN_VALUE;
    }

    private static final class LayoutBox {
        final String id;
        final long frame;
        final float baseX, baseY, width, height, canvasHeight;
        /**
         * Set from measure's managed argument; placed boxes keep their base position and the other
         * boxes move around them.
         */
        final boolean placed;
        float x, y;

        LayoutBox(
                String id,
                long frame,
                float baseX,
                float baseY,
                float width,
                float height,
                float canvasHeight,
                boolean placed
        ) {
            this.id = id;
            this.frame = frame;
            this.baseX = baseX;
            this.baseY = baseY;
            this.width = width;
            this.height = height;
            this.canvasHeight = canvasHeight;
            this.placed = placed;
        }
    }
}

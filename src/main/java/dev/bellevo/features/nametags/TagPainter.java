/*
 * Paints the name tags the module takes over from vanilla. Extraction pairs each render state
 * with its entity; a tag vanilla is about to draw for such a state is taken and kept for the
 * frame. On the HUD the kept tags are projected above their entities' heads, tags standing close
 * together become one with a count, and each is drawn back to front in the mod's fonts on a soft
 * plate, sized by distance and optionally followed by the entity's health.
 */
package dev.bellevo.features.nametags;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.hud.Projector;
import dev.bellevo.loader.fabric.visual.NickContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;

final class TagPainter {
    static int flowState = 0;

    private static final float FONT_SIZE = 9F;
    private static final Map<class_10017, class_1297> extracted = new IdentityHashMap<>();
    private static final List<class_1297> tagged = new ArrayList<>();
    private static final Map<class_1297, Cached> layouts = new WeakHashMap<>();

    private record Cached(class_2561 name, int generation, boolean colors, TagLayout layout) {
    }

    private record Tag(class_1297 entity, int count, float x, float y, float distance) {
    }

    private TagPainter() {
    }

    static void extract(class_1297 entity, class_10017 state) {
        extracted.put(state, entity);
    }

    /** Takes the vanilla tag of a state this frame extracted. */
    static boolean capture(class_10017 state) {
        class_1297 entity = extracted.get(state);
        if (entity == null) return false;
        if (!tagged.contains(entity)) tagged.add(entity);
        return true;
    }

    /** Forgets the previous frame's states and tags. */
    static void begin() {
        extracted.clear();
        tagged.clear();
    }

    static void draw(NameTagsModule module, GuiPainter painter) {
        int count = tagged.size();
        if (count == 0 || !Projector.fresh()) return;
        float partial = Projector.partialTick();
        double[] x = new double[count], y = new double[count], z = new double[count];
        for (int i = 0; i < count; i++) {
            class_1297 entity = tagged.get(i);
            class_243 at = entity.method_30950(partial);
            x[i] = at.field_1352;
            y[i] = at.field_1351 + entity.method_17682() + 0.5;
            z[i] = at.field_1350;
        }
        int[] ids = new int[count];
        int groups = count;
        if (module.group.enabled()) groups = TagMath.cluster(x, y, z, count, TagMath.CLUSTER_RADIUS, ids);
        else for (int i = 0; i < count; i++) ids[i] = i;
        int[] first = new int[groups], members = new int[groups];
        float[] nearest = new float[groups];
        Arrays.fill(nearest, Float.MAX_VALUE);
        for (int i = 0; i < count; i++) {
            float distance = Projector.distance(x[i], y[i], z[i]);
            members[ids[i]]++;
            if (distance < nearest[ids[i]]) {
                nearest[ids[i]] = distance;
                first[ids[i]] = i;
            }
        }
        List<Tag> tags = new ArrayList<>();
        float[] screen = new float[2];
        for (int group = 0; group < groups; group++) {
            int i = first[group];
            if (Projector.project(x[i], y[i], z[i], painter.width(), painter.height(), screen))
                tags.add(new Tag(tagged.get(i), members[group], screen[0], screen[1], nearest[group]));
        }
        tags.sort(Comparator.comparingDouble(Tag::distance).reversed());
        for (Tag tag : tags) paint(module, painter, tag);
    }

    private static void paint(NameTagsModule module, GuiPainter painter, Tag tag) {
        TagLayout layout = layout(module, tag.entity).truncated(FONT_SIZE * 24F, FontWeight.MEDIUM);
        String extra = tag.count > 1 ? " ×" + TagMath.count(tag.count) : "";
        if (module.health.enabled() && tag.entity instanceof class_1309 living) extra += "  ♥" + TagMath.hearts(living.method_6032());
        float extraWidth = extra.isEmpty() ? 0F : painter.textWidth(FontWeight.MEDIUM, extra, FONT_SIZE);
        float width = layout.width + extraWidth, pad = FONT_SIZE * 0.45F, left = -width / 2F, middle = -FONT_SIZE * 0.5F;
        painter.push();
        painter.translate(tag.x, tag.y);
        painter.scale(module.size.floatValue() * TagMath.scale(tag.distance, Projector.focal(), module.scaling.floatValue()));
        painter.roundRect(left - pad, -FONT_SIZE - pad, width + pad * 2F, FONT_SIZE + pad * 2F, FONT_SIZE * 0.5F,
                Colors.withAlpha(0xFF000000, module.background.floatValue()));
        if (module.shadow.enabled()) layout.drawShadow(painter, left, middle, 1F);
        layout.draw(painter, left, middle);
        if (!extra.isEmpty()) painter.text(FontWeight.MEDIUM, extra, left + layout.width, middle, FONT_SIZE, 0xFFDDDDDD,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        painter.pop();
    }

    /** The entity's laid-out name, made again when the name, the nick hider, the colours or the glyphs change. */
    private static TagLayout layout(NameTagsModule module, class_1297 entity) {
        class_2561 name = entity.method_5476();
        int generation = NickContract.generation();
        boolean colors = module.colors.enabled();
        Cached cached = layouts.get(entity);
        if (cached == null || !cached.name.equals(name) || cached.generation != generation || cached.colors != colors
                || cached.layout.stale()) {
            cached = new Cached(name, generation, colors, TagLayout.of(name, FONT_SIZE, FontWeight.MEDIUM, FontWeight.BOLD, -1, colors, false));
            layouts.put(entity, cached);
        }
        return cached.layout;
    }
}

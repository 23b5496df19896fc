/*
 * Runs the HUD every frame. layout() refreshes the shared HudContext, rebuilds group membership,
 * decides which elements are present, measures and positions them, and animates them.
 * renderLayer() then draws the result on the HUD canvas, and extract() draws the vanilla parts.
 * All state is static: ELEMENTS holds the installed elements followed by the fixed group
 * containers, BY_ID and CLAIMED resolve group members, and two frame stamps keep layout and
 * drawing to one pass per renderer frame. Elements appear only after install(), and closing its
 * handle undoes that. Group members are positioned and drawn by their group, never as top-level
 * units.
 */
package dev.bellevo.hud;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.fabric.MenuViews;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Module;
import dev.bellevo.module.setting.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3928;
import net.minecraft.class_9779;

import org.jspecify.annotations.Nullable;

/**
 * The in-world HUD loop. Owns the installed elements and groups, the per-frame layout, and the
 * ordered draw. Elements are installed by their owners through {@link #install}.
 */
public final class Hud {
    /** Gap between adjacent HUD elements, in HUD pixels. */
    public static final float GAP = 3.0F;

    /**
     * Seconds a newly pinned element takes to fly from where it was drawn to its pin. follow()
     * divides the eased frame step by this value.
     */
    private static final float PIN_FLIGHT = 0.5F;

    /** Draw order / layout order of every element, groups included. */
    private static final List<HudElement> ELEMENTS = new ArrayList<>();
    /**
     * The fixed containers, created together on the first install and also kept at the end of
     * ELEMENTS. Each group is therefore laid out like an element in passes 1 and 2, and it places
     * its members in pass 3.
     */
    private static final List<HudGroup> GROUPS = new ArrayList<>();
    /** Installed elements by id, used to resolve group members. */
    private static final Map<String, HudElement> BY_ID = new HashMap<>();
    /** Elements already claimed by a group this frame; one element goes to the first group naming it. */
    private static final Set<HudElement> CLAIMED = new HashSet<>();
    /**
     * One context object is reused by every layout. Its fields are overwritten on each new frame,
     * and the same instance is handed to every render call.
     */
    private static final HudContext CONTEXT = new HudContext();
    /**
     * Shared vanilla renderer. extract() brackets each element with begin/end, so only one element
     * uses it at a time.
     */
    private static final IconRenderer VANILLA = new IconRenderer();

    // Guards against laying out or drawing more than once per renderer frame.
    private static long laidOutFrame = -1L;
    /**
     * invalidate() sets both stamps back to -1 so the next call repeats the work instead of
     * returning early.
     */
    private static long drawnFrame = -1L;

    private Hud() {
    }

    /** Not supported: payloads register their own HUD elements through {@link #install}. */
    public static void registerElements(Consumer<Module> registry) {
        // Always throws, whatever the argument; elements enter the HUD only through install().
        throw new UnsupportedOperationException("Payloads register their own HUD elements");
    }

    /** Draw / layout order of every element. */
    public static List<HudElement> elements() {
        return ELEMENTS;
    }

    /** The group containers, slot order. */
    static List<HudGroup> groups() {
        return GROUPS;
    }

    /** True when the setting changes where an element is drawn, so the layout has to rebuild. */
    public static boolean layout(Setting<?> setting) {
        // Compares settings by identity against every installed element, groups included, so only
        // these exact setting objects count as layout changes.
        for (HudElement element : ELEMENTS) {
            if (setting == element.posX || setting == element.posY || setting == element.placed) {
                return true;
            }
            // Groups add their own layout settings: the member list, the direction and the size.
            if (element instanceof HudGroup group
                    && (setting == group.members || setting == group.axis || setting == group.size)) {
                return true;
            }
        }
        return false;
    }

    /** The first group without members, or null when every group is in use. */
    static @Nullable HudGroup freeGroup() {
        for (HudGroup group : GROUPS) {
            if (group.free()) {
                return group;
            }
        }
        return null;
    }

    /** Wires nothing: HUD rendering is driven by {@link #renderLayer()} / {@link #extract}. */
    public static void init() {
    }

    /** Whether the HUD layer should be drawn this frame. */
    private static boolean shouldRender() {
        class_310 mc = class_310.method_1551();
        // Checked first, so an active camera contract hides the HUD even during the editor
        // preview.
        if (CameraContract.active()) {
            return false;
        }
        // The editor preview draws even without a world.
        if (HudEditor.previewing()) {
            return true;
        }
        // Outside the preview, both the values that layout() stores as ctx.level and ctx.player
        // must exist, field_1842 must be false, and the current field_1755 must not be a
        // class_3928.
        return mc.field_1687 != null && mc.field_1724 != null
                && !mc.field_1690.field_1842 && !(mc.field_1755 instanceof class_3928);
    }

    /** Vanilla path: lets fully present elements draw their vanilla parts at their laid-out place. */
    public static void extract(class_332 graphics, class_9779 delta) {
        if (!shouldRender()) {
            return;
        }
        // Layout runs even when the HUD is hidden, so presence and motion keep advancing. The
        // frame stamp keeps extract() and renderLayer() from laying out twice in one frame.
        HudContext ctx = layout();
        // This path skips drawing entirely below half visibility, while renderLayer() fades the
        // canvas gradually.
        if (HudEditor.hudShown() < 0.5F) {
            return;
        }

        // HUD coordinates are converted to GUI coordinates for the vanilla renderer.
        float k = GuiRenderer.get().hudToGui();
        for (HudElement element : ELEMENTS) {
            // Elements not laid out this frame, or still fading in or out (presence below 0.85),
            // get no vanilla parts.
            if (!element.laidOut || element.presence.value() < 0.85F) {
                continue;
            }
            float s = element.renderScale.value();
            VANILLA.begin(graphics, element.renderX.value() * k, element.renderY.value() * k, s * k);
            // The finally block closes VANILLA even if renderVanilla throws, so the next element
            // starts from a clean begin().
            try {
                element.renderVanilla(VANILLA, ctx);
            } finally {
                VANILLA.end();
            }
        }
    }

    /** Draws the HUD layer on the HUD canvas, at most once per renderer frame. */
    public static void renderLayer() {
        // The stamp is set before shouldRender(), so a frame that draws nothing still counts as
        // drawn. The HUD scale is still pushed once per new frame.
        if (drawnFrame == GuiRenderer.get().frame()) {
            return;
        }
        drawnFrame = GuiRenderer.get().frame();
        GuiRenderer renderer = GuiRenderer.get();
        renderer.setHudScale(VisualManager.hudLook().scale());
        if (!shouldRender()) {
            return;
        }
        HudContext ctx = layout();
        GuiPainter c = renderer.hudCanvas();
        // The editor backdrop is drawn before the visibility check, so it shows even while the HUD
        // itself is faded out. It lies under every element.
        HudEditor.renderBackdrop(c, ctx);
        float shown = HudEditor.hudShown();
        // The negated comparison also returns when shown is NaN.
        if (!(shown > 0.005F)) {
            return;
        }
        c.pushAlpha(shown);
        HudElement dragged = HudEditor.dragged();
        // Group members are drawn by their group, not on their own. The dragged unit is drawn last
        // so it floats over everything else.
        for (HudElement element : ELEMENTS) {
            // Members are skipped because drawUnit draws them inside their group. The dragged unit
            // is held back so it is drawn last and lands on top.
            if (element != dragged && element.group == null) {
                drawUnit(c, element, ctx);
            }
        }
        if (dragged != null) {
            drawUnit(c, dragged, ctx);
        }
        c.popAlpha();
    }

    /** Draw one unit: the element, then, for a group, each of its members. */
    private static void drawUnit(GuiPainter c, HudElement element, HudContext ctx) {
        // The editor ghost alpha wraps the whole unit, so a group and its members fade together.
        float ghost = HudEditor.ghost(element);
        c.pushAlpha(ghost);
        draw(c, element, ctx);
        if (element instanceof HudGroup group) {
            for (HudElement member : group.list) {
                // Manhattan distance of the member's dock offset from its slot. Example: offset
                // (12, 0) gives 12 / 24 = 0.5 and alpha 1 - 0.275 = 0.725. From 24 px away the
                // alpha stays at its floor of 0.45.
                float away = Math.abs(member.dockX.value()) + Math.abs(member.dockY.value());
                // Members still settling into their slot fade with their distance from it.
                c.pushAlpha(1.0F - 0.55F * Math.min(1.0F, away / 24.0F));
                draw(c, member, ctx);
                c.popAlpha();
            }
        }
        c.popAlpha();
    }

    /**
     * Places one element at its animated geometry; {@link HudElement#render} then draws in local
     * space.
     */
    private static void draw(GuiPainter c, HudElement element, HudContext ctx) {
        // Members reach this method through drawUnit, so the laid-out and presence checks cover
        // them too.
        float p = element.presence.value();
        if (!element.laidOut || p <= 0.005F) {
            return;
        }
        float s = element.renderScale.value();
        float w = element.width;
        float h = element.height;
        c.push();
        // Scale about the visual centre, slightly under-sized while appearing.
        c.translate(element.renderX.value() + w * s / 2.0F, element.renderY.value() + h * s / 2.0F);
        c.scale(s * (0.92F + 0.08F * Math.min(1.0F, p)));
        c.translate(-w / 2.0F, -h / 2.0F);
        // Presence can exceed 1, so both the scale boost and the alpha are capped at full.
        c.pushAlpha(Math.min(1.0F, p));
        element.render(c, ctx);
        c.popAlpha();
        c.pop();
    }

    /** Measures, arranges and animates every element once per frame. */
    static HudContext layout() {
        GuiRenderer renderer = GuiRenderer.get();
        HudContext ctx = CONTEXT;
        // Later calls in the same frame return the context exactly as the first call left it.
        if (laidOutFrame == renderer.frame()) {
            return ctx;
        }
        laidOutFrame = renderer.frame();

        class_310 mc = class_310.method_1551();
        GuiPainter c = renderer.hudCanvas();
        ctx.mc = mc;
        ctx.player = mc.field_1724;
        ctx.level = mc.field_1687;
        ctx.time = renderer.time();
        ctx.dt = renderer.delta();
        ctx.partialTick = mc.method_61966().method_60637(true);
        ctx.editing = HudEditor.active();
        ctx.width = c.width();
        ctx.height = c.height();

        // Membership is resolved first, so element.group is current when pass 1 decides whose
        // position a group computes.
        resolveGroups();

        // Pass 1 — demand and presence. Decide which elements the layout should host this frame.
        for (HudElement element : ELEMENTS) {
            // A group without members hosts nothing.
            if (element instanceof HudGroup group && group.list.isEmpty()) {
                // An empty group is hidden at once with no fade, and it is not measured.
                group.laidOut = false;
                group.positioned = false;
                group.presence.snap(0.0F);
                continue;
            }
            // While editing, any shown element counts as visible even with nothing to display.
            boolean visible = element.shown() && (ctx.editing || element.hasContent(ctx));
            element.wanted = visible;
            element.updatePresence(visible, ctx.dt);
            // A hidden element stays laid out until its presence fades to 0.005, so it keeps its
            // place while fading.
            if (!visible && element.presence.value() <= 0.005F) {
                element.laidOut = false;
                element.positioned = false;
                continue;
            }
            element.measure(ctx, element.measure);
            // Sizes are clamped to at least 1 px, which keeps later divisions and overlap tests
            // away from zero or negative sizes.
            element.width = Math.max(1.0F, element.measure[0]);
            element.height = Math.max(1.0F, element.measure[1]);
            if (element.group != null) {
                // A member's position is computed by its group.
                element.laidOut = true;
                // Members are never pinned; their group decides where they go.
                element.pinned = false;
                continue;
            }
            // Position from the stored fractions of the free screen space, centred when it does not fit.
            float freeW = ctx.width - 12.0F - element.screenWidth();
            float freeH = ctx.height - 12.0F - element.screenHeight();
            element.x = 6.0F + (freeW > 0.0F ? element.posX.floatValue() * freeW : freeW / 2.0F);
            element.y = 6.0F + (freeH > 0.0F ? element.posY.floatValue() * freeH : freeH / 2.0F);
            element.laidOut = true;
            boolean was = element.pinned;
            element.pinned = element.pin(ctx, element.pin);
            if (element.pinned) {
                element.x = element.pin[0];
                element.y = element.pin[1];
                element.pinScale = element.pin[2];
                // A flight starts only on the frame an element becomes pinned after it has already
                // been drawn somewhere. An element pinned from its first frame is placed straight
                // on the pin by follow().
                if (!was && element.positioned) {
                    element.pinFromX = element.renderX.value();
                    element.pinFromY = element.renderY.value();
                    element.pinFromScale = element.renderScale.value();
                    element.pinFlight = 0.0F;
                }
            }
        }

        // Flow runs after every position and pin is known and before pass 2, so the animation
        // targets already include the stacking.
        flowUnplaced(ctx);

        // Pass 2 — animate top-level elements towards their positions.
        for (HudElement element : ELEMENTS) {
            if (!element.laidOut || element.group != null) {
                continue;
            }
            // Clearing this means that if the element later joins a group, placeMembers() sees a
            // new dock and springs it from where it is drawn.
            element.dockedTo = null;
            if (element.pinned) {
                follow(element, ctx.dt);
            } else if (!element.positioned) {
                // On the first laid-out frame the element appears in place instead of sliding in
                // from an old position.
                element.renderX.snap(element.x);
                element.renderY.snap(element.y);
                element.renderScale.snap(element.scale());
                element.positioned = true;
            } else {
                element.renderX.target(element.x).update(ctx.dt);
                element.renderY.target(element.y).update(ctx.dt);
                element.renderScale.target(element.scale()).update(ctx.dt);
            }
        }

        // Pass 3 — group containers place their members, which were sized in pass 1.
        for (HudGroup group : GROUPS) {
            if (group.laidOut) {
                group.placeMembers(ctx);
            }
        }
        return ctx;
    }

    /** Rebuilds group membership from each group's {@link HudGroup#members} setting. */
    private static void resolveGroups() {
        // Rebuilt from scratch every frame. Groups are visited in slot order, so the lowest slot
        // naming an element claims it.
        CLAIMED.clear();
        for (HudElement element : ELEMENTS) {
            element.group = null;
        }
        for (HudGroup group : GROUPS) {
            group.resolve(BY_ID, CLAIMED);
            for (HudElement member : group.list) {
                member.group = group;
            }
        }
    }

    /**
     * Moves a pinned element to its pin. When it has just been pinned, it flies from its previous
     * place to the pin over {@link #PIN_FLIGHT} seconds along the standard easing curve.
     */
    private static void follow(HudElement element, float dt) {
        float x = element.x;
        float y = element.y;
        float s = element.pinScale;
        // An element with no drawn place yet skips the flight and lands directly on the pin.
        if (!element.positioned) {
            element.pinFlight = 1.0F;
            element.positioned = true;
        }
        if (element.pinFlight < 1.0F) {
            // pinFlight runs from 0 to 1 over PIN_FLIGHT seconds of preset-adjusted time. The
            // eased k then blends from the saved place (k = 0) to the pin (k = 1), for x, y and
            // scale alike.
            element.pinFlight = Math.min(1.0F, element.pinFlight + MotionPreset.MENU.dt(dt) / PIN_FLIGHT);
            float k = Easing.STANDARD.apply(element.pinFlight);
            x = element.pinFromX + (x - element.pinFromX) * k;
            y = element.pinFromY + (y - element.pinFromY) * k;
            s = element.pinFromScale + (s - element.pinFromScale) * k;
        }
        // Pinned elements are snapped rather than sprung, so they follow their pin exactly each
        // frame, and the flight is their only motion.
        element.renderX.snap(x);
        element.renderY.snap(y);
        element.renderScale.snap(s);
    }

    /**
     * Stacks arranged elements that have no explicit place so they do not overlap earlier or placed
     * elements. Elements in the lower half of the screen move up, the others move down; the result
     * is clamped to the screen.
     */
    private static void flowUnplaced(HudContext ctx) {
        for (int i = 0; i < ELEMENTS.size(); i++) {
            HudElement element = ELEMENTS.get(i);
            if (!element.arranged() || element.placed.enabled()) {
                continue;
            }
            // The direction is fixed once per element: if its centre is below the screen middle it
            // is pushed up, otherwise down.
            boolean up = element.y + element.screenHeight() / 2.0F > ctx.height / 2.0F;
            // Each pass pushes the element past every overlapping neighbour. The loop stops after
            // a pass that moves nothing, or after ELEMENTS.size() passes if pushes keep colliding.
            for (int pass = 0; pass < ELEMENTS.size(); pass++) {
                boolean moved = false;
                for (int j = 0; j < ELEMENTS.size(); j++) {
                    HudElement other = ELEMENTS.get(j);
                    // The element only avoids earlier elements and placed elements at any index,
                    // and only those that are arranged and more than 0.05 present. Later unplaced
                    // elements are skipped because they flow around this one in turn.
                    if (j == i || (j >= i && !other.placed.enabled()) || !other.arranged()
                            || !(other.presence.value() > 0.05F)) {
                        continue;
                    }
                    if (!overlaps(element, element.x, element.y, other, GAP)) {
                        continue;
                    }
                    // Example: moving up past another element whose top is at y 200, a 30 px tall
                    // element goes to 200 - 30 - 3 = 167.
                    element.y = up
                            ? other.y - element.screenHeight() - GAP
                            : other.y + other.screenHeight() + GAP;
                    moved = true;
                }
                if (!moved) {
                    break;
                }
            }
            // The clamp keeps the 6 px margin but can reintroduce an overlap. When the element is
            // taller than the screen, the lower bound wins and y becomes 6.
            element.y = Math.max(6.0F, Math.min(ctx.height - 6.0F - element.screenHeight(), element.y));
        }
    }

    /** Axis-aligned rectangle overlap. */
    static boolean overlaps(HudElement a, float ax, float ay, HudElement b, float gap) {
        // The gap widens both rectangles, so elements closer than GAP count as overlapping.
        // Rectangle a uses the given coordinates, while b uses its stored x and y.
        return ax < b.x + b.screenWidth() + gap
                && ax + a.screenWidth() + gap > b.x
                && ay < b.y + b.screenHeight() + gap
                && ay + a.screenHeight() + gap > b.y;
    }

    /** Forces a re-layout and redraw on the next frame. */
    public static void invalidate() {
        laidOutFrame = -1L;
        drawnFrame = -1L;
    }

    /**
     * Installs an element, creating the group containers on first use. Closing the returned handle
     * removes the element again.
     */
    public static AutoCloseable install(HudElement element) {
        // A second element with the same id is rejected before anything is changed.
        if (BY_ID.putIfAbsent(element.id(), element) != null) {
            throw new IllegalStateException("HUD already owned");
        }
        // Groups are created on the first install only, and their saved settings are loaded
        // straight afterwards.
        if (GROUPS.isEmpty()) {
            for (int i = 1; i <= HudGroup.SLOTS; i++) {
                HudGroup g = new HudGroup(i);
                GROUPS.add(g);
                ELEMENTS.add(g);
            }
            MenuViews.loadGroups();
        }
        // Elements are kept before the group containers.
        ELEMENTS.add(ELEMENTS.size() - GROUPS.size(), element);
        invalidate();
        return () -> {
            // The returned handle undoes the install: it clears editor state tied to the element
            // and removes the element from ELEMENTS, BY_ID and every group list.
            HudEditor.releaseOwnedState();
            ELEMENTS.remove(element);
            BY_ID.remove(element.id(), element);
            // Claims are cleared here, and the next layout rebuilds them anyway.
            CLAIMED.clear();
            for (HudGroup group : GROUPS) {
                group.list.remove(element);
            }
            element.group = null;
            element.dockedTo = null;
            invalidate();
            // Drop references to the client state held by the last layout.
            CONTEXT.mc = null;
            CONTEXT.level = null;
            CONTEXT.player = null;
        };
    }

    /** Persists every non-group element, then the groups. */
    public static void persist() {
        // The loop runs over a snapshot, so changes to ELEMENTS during persisting do not disturb
        // it.
        for (HudElement element : List.copyOf(ELEMENTS)) {
            if (element instanceof HudGroup) {
                continue;
            }
            MenuViews.persistHud(element);
        }
        MenuViews.saveGroups(GROUPS);
    }

    // ---- Menu bridge ------------------------------------------------------------------------

    /** The non-group elements whose settings module has the given id. */
    public static List<HudElement> parts(String owner) {
        // Groups are excluded. Owner ids are compared with equals, and one owner may have several
        // parts.
        return ELEMENTS.stream()
                .filter(e -> !(e instanceof HudGroup) && e.settingsModule().id().equals(owner))
                .toList();
    }

    /**
     * Applies values, keyed by setting id, to every part of the given owner. Returns whether the
     * owner had any parts.
     */
    public static boolean applyValues(String owner, Map<String, String> values) {
        boolean applied = false;
        for (HudElement element : parts(owner)) {
            for (Setting<?> setting : element.settingsModule().settings()) {
                // Only settings whose ids appear in the map are loaded; the others keep their
                // values.
                if (values.containsKey(setting.id())) {
                    MenuViews.loadValue(setting, values.get(setting.id()));
                }
            }
            // Set for every part, even when no key matched, so the result only tells whether the
            // owner has parts.
            applied = true;
        }
        // Invalidates even when nothing was applied, which forces a fresh layout and draw.
        invalidate();
        return applied;
    }
}

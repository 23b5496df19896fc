/*
 * Runs the HUD layout editor as static state driven by its host screen: the mouse and key methods
 * change the layout, and renderOverlay, called every frame, recomputes hover, the held seam and
 * the merge target before drawing outlines, guides, seam controls, the label and the hint. Input
 * goes first to the ModulePanel and HudOverview instances while they show, then to seam and label
 * controls, then to elements. Placement clamps tiles inside a SNAP margin, may snap them to the
 * screen centre and neighbour edges, and may push them clear of others through resolve. Merge,
 * swap, split and detach rebuild HudGroup member lists and mark the result with flash. A begin
 * method must run before input is accepted; the end methods and releaseOwnedState drop transient
 * state.
 */
package dev.bellevo.hud;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.MenuViews;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.session.SessionState;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_11876;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.jspecify.annotations.Nullable;

/** The interactive HUD layout editor. Elements drag, snap, scale, merge into groups and split apart
 * again; seam controls sit on boundaries, a label offers the hovered element's settings, and a hint
 * at the bottom explains what the pointer can do. */
public final class HudEditor {

    /**
     * Holds only static members and is never instantiated.
     */
    private HudEditor() {}

    /**
     * SNAP is both the snapping distance and the margin kept between a tile and the screen edge.
     * DRAG_THRESHOLD is the pointer travel, in HUD units, before a press becomes a drag, so a
     * plain click never moves a tile or marks it as placed.
     */
    private static final float SNAP = 6f, DRAG_THRESHOLD = 2f;
    /**
     * Milliseconds between two left presses on the same unit, measured with
     * System.currentTimeMillis, for the second press to count as a double-click that centres the
     * unit.
     */
    private static final long DOUBLE_CLICK = 300;

    /**
     * Set by the begin methods and cleared by the end methods; either flag makes active() true.
     * host keeps the class_437 passed to the begin calls until releaseOwnedState drops it.
     */
    private static boolean inChat, inScreen;
    private static @Nullable class_437 host;
    /**
     * hovered is recomputed every frame in renderOverlay; dragging is the unit moving with the
     * pointer; pressed is an element or member that accepted pointerDown, which then receives the
     * drag and release in place of the editor.
     */
    private static @Nullable HudElement hovered, hoveredMember, dragging, pressed;
    /**
     * grabX and grabY are the pointer's offset from the tile's corner at press time, so the tile
     * keeps that offset while it follows the pointer; downX and downY are the press point, used
     * for the drag threshold.
     */
    private static float grabX, grabY, downX, downY;
    /**
     * Becomes true on the first drag past DRAG_THRESHOLD; a release only merges or plays the drop
     * sound when it is set.
     */
    private static boolean moved;

    // === snap guides ========================================================
    private static List<Guide> guides = new ArrayList<>();
    /**
     * Time when centre() last showed its guide. Starting at -10 makes the guides count as long
     * faded until then.
     */
    private static float guideFade = -10f;

    /**
     * A snap line. position lies on the cross axis and from and to give its extent; screenCenter
     * guides span the whole screen and draw in magenta instead of purple.
     */
    private record Guide(boolean vertical, float position, float from, float to, boolean screenCenter) {}

    // === seams and merging ==================================================
    /** A boundary between two elements, or between two members of one group, with the geometry of
     * its control. */
    private static final class Seam {
        /**
         * The pair in order: first lies left of or above second, and for a group seam first comes
         * before second in the group's list.
         */
        HudElement first, second;
        /** Non-null when the pair is two parts of one group — the control then offers swap and split. */
        @Nullable HudGroup group;
        /**
         * vertical means the boundary line itself is vertical, so the pair sits side by side; x
         * and y are the start of the line and length its extent.
         */
        boolean vertical;
        float x, y, length;
        /**
         * zone, capsule and each button are rectangles as x, y, width, height, filled by
         * layoutSeam. zone covers both the rail around the line and the capsule, so the pointer
         * can travel from the line to the buttons without losing the seam.
         */
        final float[] zone = new float[4];
        final float[] capsule = new float[4];
        final float[][] buttons = new float[2][4];
        /**
         * One hover spring per button. They live on the Seam, so keeping the same instance across
         * frames in updateSeam keeps them animating smoothly.
         */
        final Spring[] hover = {Spring.smooth(0), Spring.smooth(0)};

        /**
         * Compares the pair and group by identity only, not geometry, so a seam found again by
         * findSeam after the layout shifts still counts as the one already held.
         */
        boolean same(Seam other) {
            return other != null && other.first == first && other.second == second && other.group == group;
        }

        /**
         * A seam inside a group shows swap and split buttons; a seam between two separate units
         * shows a single Merge button.
         */
        int buttons() {
            return group != null ? 2 : 1;
        }
    }

    /** How near the pointer must be to a boundary, the widest gap that still links two elements, and
     * the height of the seam control. */
    private static final float SEAM_REACH = 5f, LINK_GAP = 14f, SEAM_H = 18f;

    // === size, selection, power and merge glide =============================
    private static @Nullable HudElement scaled;
    /**
     * scaledAt, like the other time fields below, is in GuiRenderer time; -10 makes its flash read
     * as long finished until rescale sets it.
     */
    private static float scaledAt = -10f;
    /**
     * lastClicked and lastClickTime remember the unit and moment of the last left press that began
     * a drag, for double-click detection.
     */
    private static @Nullable HudElement lastClicked;
    private static long lastClickTime;
    /** When something was last under the pointer. */
    private static float lastHoverAt = -10f;
    /**
     * Fade of the whole editor overlay from 0 to 1, driven toward active() in renderOverlay.
     */
    private static final Spring APPEAR = Spring.smooth(0);
    /** Each element's own 0..1 hover spring. */
    private static final Map<HudElement, Spring> HIGHLIGHT = new HashMap<>();
    /** The unit whose arrangement last changed, and when. */
    private static @Nullable HudElement flashed;
    /**
     * Read by outlines, whose flash on the flashed unit decays to nothing 0.7 seconds after this
     * time.
     */
    private static float flashedAt = -10f;
    /** A unit to clear of its neighbours once it has been laid out. */
    private static @Nullable HudElement settle;

    // === merge insertion caret ==============================================
    private static @Nullable HudElement mergeTarget;
    /**
     * Insertion point for the merge target. For a group it is the list position the incoming
     * members go to; for a single element 0 means before it and 1 after it. mergeRow tells whether
     * the merged members would line up as a row.
     */
    private static int mergeIndex;
    private static boolean mergeRow;
    /**
     * Eases to 1 while a merge target is proposed during a drag; it drives the ghost fade of the
     * dragged unit, the caret alpha and the target's extra glow.
     */
    private static final Spring MERGE = Spring.smooth(0);
    private static final Spring CARET_X = new Spring(0, 520, 46);
    private static final Spring CARET_Y = new Spring(0, 520, 46);
    /**
     * The target the caret springs were last snapped for; when the target changes they are snapped
     * to its position, so the caret does not sweep across from the previous target.
     */
    private static @Nullable HudElement caretFor;

    // === seam controls ======================================================
    private static @Nullable Seam seam, shownSeam;
    private static final Spring SEAM_ALPHA = Spring.smooth(0);
    /** When the pointer first held the current boundary. */
    private static float seamSince = -10f;

    // === hovered tile's settings trigger ====================================
    private static final float LABEL_H = 18f;
    /**
     * The element the label belongs to. It outlives the hover while LABEL_ALPHA fades out and is
     * dropped once that fade ends.
     */
    private static @Nullable HudElement labelFor;
    /** The member of a group whose name the label shows. */
    private static @Nullable HudElement labelMember;
    /** Where the label was last drawn, before its slide. */
    private static float labelX, labelY;
    /**
     * When the label last glided to a new element; the text fades up again from this time. -10
     * leaves the text fully shown.
     */
    private static float labelSwitchedAt = -10f;
    /** The side beside the element the label last took, used when the element sits near the centre. */
    private static int labelSide = 1;
    /**
     * The side the label was drawn on last frame, in labelBase's codes; inLabelZone uses it to
     * find the band between the label and its element.
     */
    private static int labelPlace = 1;
    /** The side currently chosen for the label; kept while it still fits. */
    private static int labelChoice;
    /**
     * LABEL and GEAR are the rectangles drawn this frame as x, y, width, height. A zero width
     * disables clicks on them, which label uses whenever it hides the label or the gear.
     */
    private static final float[] LABEL = new float[4];
    private static final float[] GEAR = new float[4];
    private static final Spring GEAR_HOVER = Spring.smooth(0);
    private static final Spring LABEL_ALPHA = Spring.smooth(0);
    /**
     * LABEL_DX and LABEL_DY hold the offset from the label's target spot and spring back to zero,
     * which produces the glide between elements; LABEL_W springs the width toward the measured
     * text width.
     */
    private static final Spring LABEL_DX = new Spring(0, 600, 49);
    private static final Spring LABEL_DY = new Spring(0, 600, 49);
    private static final Spring LABEL_W = new Spring(0, 600, 49);
    /**
     * Kicked by rescale; its value scales the size percentage in the label for a short bounce.
     */
    private static final Spring SIZE_POP = Spring.bouncy(0);

    // === bottom hint ========================================================
    private static final float HINT_H = 16f;
    /**
     * HINT_Y springs the hint's top edge, HINT_FADE dims it while a dragged tile covers it, and
     * HINT_W springs its width toward the text width.
     */
    private static final Spring HINT_Y = new Spring(0, 260, 32);
    private static final Spring HINT_FADE = Spring.smooth(0);
    private static final Spring HINT_W = new Spring(0, 420, 41);
    /**
     * The text shown and the text it replaced; both cross-fade and slide for 0.22 seconds after
     * hintChangedAt.
     */
    private static String hint = "", previousHint = "";
    private static float hintChangedAt = -10f;

    // === module panel ======================================================
    static final ModulePanel POPOVER = new ModulePanel();

    // === preview view =======================================================
    static final HudOverview OVERVIEW = new HudOverview();

    /** Whether the editor runs, in chat or in its own screen. */
    public static boolean active() {
        return inChat || inScreen;
    }

    /** Whether the editor runs in its own screen. */
    public static boolean previewing() {
        return inScreen;
    }

    public static @Nullable HudElement dragged() {
        return dragging;
    }

    public static float hudShown() {
        return OVERVIEW.hudShown();
    }

    /** Fades the dragged element while it hovers over a merge target. */
    static float ghost(HudElement unit) {
        // Example: with MERGE at 1 the dragged unit draws at 0.55 alpha. Below 0.005 the fade is
        // skipped, so every other unit, and a dragged one with no target, draws at full alpha.
        return unit == dragging && MERGE.value() > 0.005f ? 1f - 0.45f * MERGE.value() : 1f;
    }

    static void beginChat(class_437 screen) {
        // begin runs before the mode flag is set, because it reads active() to decide whether the
        // overlay fade restarts.
        begin();
        inChat = true;
        host = screen;
    }

    static void endChat() {
        inChat = false;
        // finish resets drag, hover, seam, panel and overview state and saves the session whenever
        // the chat host ends; the elements' places and sizes are stored first.
        Hud.persist();
        finish();
    }

    static void beginScreen(class_437 screen) {
        begin();
        inScreen = true;
        host = screen;
    }

    static void endScreen() {
        inScreen = false;
        Hud.persist();
        finish();
    }

    /** Starts the fade-in only when the editor was not already running. */
    private static void begin() {
        if (!active()) {
            // Switching between chat and screen while the editor already runs keeps the current
            // fade instead of snapping it back to zero.
            APPEAR.snap(0);
        }
    }

    public static void releaseOwnedState() {
        // Drops every reference the editor holds to elements and to the host, beyond what finish
        // resets; the dev pointer is left as it is.
        finish();
        HIGHLIGHT.clear();
        scaled = null;
        lastClicked = null;
        flashed = null;
        settle = null;
        caretFor = null;
        labelFor = null;
        labelMember = null;
        host = null;
    }

    private static void finish() {
        if (pressed != null) {
            // A widget still holding a press gets pointerUp with NaN coordinates, so its press
            // ends without any pointer position.
            pressed.pointerUp(Float.NaN, Float.NaN);
            pressed = null;
        }
        dragging = null;
        mergeTarget = null;
        MERGE.snap(0);
        // Guides are always replaced with a fresh list in this class, never cleared in place.
        guides = new ArrayList<>();
        hovered = null;
        hoveredMember = null;
        seam = null;
        shownSeam = null;
        SEAM_ALPHA.snap(0);
        POPOVER.reset();
        OVERVIEW.reset();
        // Every end of editing persists the session through SessionState.save.
        SessionState.save();
    }

    private static MenuViews.HudView settings() {
        // The HUD view whose snap and noOverlap switches steer placement, rescale, centre and
        // detach.
        return Modules.HUD;
    }

    // === input ==============================================================
    public static boolean mouseClicked(float mx, float my, int button) {
        // Returns true when the editor consumed the press. The layers are tried in order: module
        // panel, overview, seam capsule, label, then elements, and an earlier layer swallows the
        // press.
        if (!active())
            return false;
        // An open module panel takes the press first. A right-click on a tile switches the panel to
        // it; any other press outside the panel closes it.
        if (POPOVER.visible()) {
            if (POPOVER.mouseDown(mx, my, button))
                return true;
            if (POPOVER.active()) {
                // A panel that is only fading out, visible but not active, lets presses fall
                // through to the layers below.
                var tile = button == 1 ? unitOrMemberAt(mx, my) : null;
                if (tile != null && !OVERVIEW.active())
                    POPOVER.open(tile);
                else POPOVER.close();
                return true;
            }
        }
        // While the overview shows it takes every press; one it does not handle closes it.
        if (OVERVIEW.visible()) {
            // The overview returns true for every press while visible, even one it ignored, so
            // nothing below reacts during its fade.
            if (!OVERVIEW.mouseDown(mx, my, button) && OVERVIEW.active())
                OVERVIEW.close();
            return true;
        }
        // Only the left button works the seam buttons, while the label accepts the left and right
        // buttons.
        if (button == 0 && seamClick(mx, my))
            return true;
        if (labelClick(mx, my, button))
            return true;
        HudElement hit = elementAt(mx, my);
        if (hit == null) {
            // A right-click on empty ground opens the overview of every element.
            if (button == 1) {
                OVERVIEW.open(mx, my);
                return true;
            }
            return false;
        }
        HudElement member = memberAt(hit, mx, my);
        HudElement target = member != null ? member : hit;
        // A left press first goes to the element or member under the pointer in its local
        // coordinates; if it claims the press it owns the following drag and release through
        // pressed.
        if (button == 0 && target.pointerDown(target.localX(mx), target.localY(my), button)) {
            pressed = target;
            return true;
        }
        if (button == 1) {
            // A right-click opens the settings of the element, or of the group member under it.
            POPOVER.open(target);
            return true;
        }
        if (button != 0)
            return false;
        long now = System.currentTimeMillis();
        // The check compares whole units, so two quick presses on different members of one group
        // still centre the group.
        if (lastClicked == hit && now - lastClickTime < DOUBLE_CLICK) {
            lastClicked = null;
            centre(hit);
            return true;
        }
        lastClicked = hit;
        lastClickTime = now;
        // A press starts a possible drag of the whole unit, never of a single member; old guides
        // and the merge target are dropped, and nothing moves until the pointer passes
        // DRAG_THRESHOLD.
        guides = new ArrayList<>();
        dragging = hit;
        grabX = mx - hit.x;
        grabY = my - hit.y;
        downX = mx;
        downY = my;
        moved = false;
        mergeTarget = null;
        SoundPlayer.play(UiSound.CLICK, 1.05f, 0.8f);
        return true;
    }

    public static boolean mouseDragged(float mx, float my) {
        // Drags go to the panel first, then to a pressed widget in its local coordinates, and only
        // then move the dragged tile.
        if (POPOVER.dragging()) {
            POPOVER.mouseDrag(mx, my);
            return true;
        }
        if (pressed != null) {
            pressed.pointerDrag(pressed.localX(mx), pressed.localY(my));
            return true;
        }
        HudElement tile = dragging;
        if (tile == null)
            return false;
        if (!moved) {
            // Example: a 1.5 unit wiggle stays a click; once the pointer is 2 units from the press
            // the drag starts, and because moved stays true the threshold no longer applies for
            // the rest of the drag.
            if (Math.hypot(mx - downX, my - downY) < DRAG_THRESHOLD)
                return true;
        }
        moved = true;
        // Marking the tile placed makes it block other tiles in resolve from now on.
        tile.placed.set(true);
        HudElement before = mergeTarget;
        // findMerge clears mergeTarget and sets it again for this pointer position; before keeps
        // the previous value for the tick below.
        findMerge(tile, mx, my);
        // While a merge is proposed the tile follows the pointer freely, without snapping or
        // overlap resolution.
        if (mergeTarget != null) {
            HudContext ctx = Hud.layout();
            float nx = clamp(mx - grabX, SNAP, ctx.width - SNAP - tile.screenWidth());
            float ny = clamp(my - grabY, SNAP, ctx.height - SNAP - tile.screenHeight());
            tile.moveTo(nx, ny, ctx.width, ctx.height);
            guides = new ArrayList<>();
            // Tick when the proposed target changes.
            if (before != mergeTarget)
                SoundPlayer.play(UiSound.ORBIT_TICK, 1.25f, 0.7f);
        } else {
            // Without a merge target the tile goes through place, which clamps, snaps and resolves
            // overlap.
            place(tile, mx - grabX, my - grabY, true);
        }
        return true;
    }

    public static boolean mouseReleased(float mx, float my) {
        // The panel and overview always get the release, even when the editor itself handles it
        // below.
        POPOVER.mouseUp();
        OVERVIEW.mouseUp();
        if (pressed != null) {
            HudElement widget = pressed;
            pressed = null;
            // A widget press ends here with local coordinates; the editor's own drag state is left
            // untouched.
            widget.pointerUp(widget.localX(mx), widget.localY(my));
            return true;
        }
        HudElement tile = dragging;
        if (tile == null)
            return false;
        dragging = null;
        guides = new ArrayList<>();
        HudElement target = mergeTarget;
        mergeTarget = null;
        // A merge happens only after a real drag with a target at release. A drag without a target
        // plays the drop sound, since the tile already sits where the last drag left it, and a
        // plain click does nothing more.
        if (moved && target != null) {
            merge(tile, target, mergeIndex, mergeRow);
        } else if (moved) {
            SoundPlayer.play(UiSound.TAB, 0.95f);
        }
        return true;
    }

    public static boolean mouseScrolled(float mx, float my, double amount) {
        // A zero amount or an inactive editor leaves the wheel to the caller.
        if (!active() || amount == 0)
            return false;
        // With a panel or the overview open the wheel goes to the panel first, then the overview.
        if (POPOVER.visible() || OVERVIEW.visible()) {
            if (!POPOVER.scroll(mx, my, amount))
                OVERVIEW.scroll(mx, my, amount);
            return true;
        }
        // While dragging, the wheel resizes the dragged tile even when the pointer is over another
        // element, and no widget gets a chance to claim it.
        HudElement tile = dragging != null ? dragging : elementAt(mx, my);
        if (tile == null)
            return false;
        // An element, or the group member under the pointer, may claim the wheel; otherwise it resizes.
        HudElement member = dragging == null ? memberAt(tile, mx, my) : null;
        HudElement target = member != null ? member : tile;
        if (dragging == null && target.pointerScroll(target.localX(mx), target.localY(my), amount))
            return true;
        // Any positive amount steps one 0.05 size step up and any negative amount one step down,
        // whatever the magnitude.
        rescale(tile, amount > 0 ? 1 : -1);
        return true;
    }

    public static boolean keyPressed(int key) {
        // Only Escape is handled; returning false lets the host act on other keys and on an Escape
        // with nothing to close.
        if (!active())
            return false;
        // Esc closes the panel first, then the overview; otherwise it is left to the caller.
        if (key != org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE)
            return false;
        if (POPOVER.active()) {
            POPOVER.close();
            return true;
        }
        if (OVERVIEW.active()) {
            OVERVIEW.close();
            return true;
        }
        return false;
    }

    private static @Nullable HudElement elementAt(float mx, float my) {
        return elementAt(mx, my, null);
    }

    /** The topmost arranged, visible element within three pixels of the pointer, skipping
     * {@code except}. */
    private static @Nullable HudElement elementAt(float mx, float my, @Nullable HudElement except) {
        List<HudElement> elements = Hud.elements();
        for (int i = elements.size() - 1; i >= 0; i--) {
            HudElement element = elements.get(i);
            // Elements count only from half presence, so units fading in or out are not picked,
            // and unarranged ones are skipped.
            if (element == except || !element.arranged() || element.presence.value() < 0.5f)
                continue;
            // The 3 unit margin matches the outline drawn 3 units outside each element, so the
            // outline itself can be grabbed.
            if (mx >= element.x - 3 && mx <= element.x + element.screenWidth() + 3
                    && my >= element.y - 3 && my <= element.y + element.screenHeight() + 3)
                return element;
        }
        return null;
    }

    /** The group member whose slot is nearest to the pointer along the group's axis. */
    private static @Nullable HudElement memberAt(@Nullable HudElement tile, float mx, float my) {
        // Returns null for anything but a group. Any laid-out member can be returned, however far
        // away; callers bound the pointer to the group first where it matters.
        if (!(tile instanceof HudGroup group))
            return null;
        float[] keep = new float[4];
        HudElement near = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < group.list.size(); i++) {
            HudElement member = group.list.get(i);
            if (!member.laidOut || member.presence.value() < 0.3f)
                continue;
            group.slotRect(i, keep);
            float at = group.row() ? mx : my;
            float lo = group.row() ? keep[0] : keep[1];
            float length = group.row() ? keep[2] : keep[3];
            // The gap is zero inside a slot. Example: in a row with slots spanning x 10 to 40 and
            // 42 to 80, a pointer at x 41 is 1 past the first and 1 before the second; the first
            // wins because only a strictly smaller gap replaces the best.
            float gap = at < lo ? lo - at : at > lo + length ? at - lo - length : 0;
            if (gap < best) {
                best = gap;
                near = member;
            }
        }
        return near;
    }

    /** The group member under the pointer, or else the element under it. */
    private static @Nullable HudElement unitOrMemberAt(float mx, float my) {
        HudElement unit = elementAt(mx, my);
        HudElement member = memberAt(unit, mx, my);
        return member != null ? member : unit;
    }

    // === placement ==========================================================
    private static void place(HudElement tile, float tx, float ty, boolean snap) {
        // The tile is clamped inside the margin, snapped on x and then y with a clamp after each,
        // and finally pushed clear of others when noOverlap is on.
        HudContext ctx = Hud.layout();
        float width = tile.screenWidth(), height = tile.screenHeight();
        tx = clamp(tx, SNAP, ctx.width - SNAP - width);
        ty = clamp(ty, SNAP, ctx.height - SNAP - height);
        List<Guide> found = new ArrayList<>();
        // Holding left Alt or turning the snap setting off skips snapping; callers can also pass
        // snap as false.
        if (snap && settings().snap.enabled() && !altDown()) {
            // x is snapped first and y is then snapped using the snapped x, so a vertical and a
            // horizontal guide can show together.
            float[] x = snapAxis(tile, tx, ty, width, height, true, ctx, found);
            tx = x[0];
            tx = clamp(tx, SNAP, ctx.width - SNAP - width);
            float[] y = snapAxis(tile, tx, ty, width, height, false, ctx, found);
            ty = y[0];
            ty = clamp(ty, SNAP, ctx.height - SNAP - height);
        }
        if (settings().noOverlap.enabled()) {
            float[] resolved = resolve(tile, tx, ty, ctx);
            // With no free spot the tile stays where it was, and neither its position nor the
            // guides change.
            if (resolved == null)
                return;
            tx = resolved[0];
            ty = resolved[1];
        }
        // New or changed guides tick; guides going away stay silent.
        if (!found.isEmpty() && (guides.isEmpty() || !sameGuides(guides, found))) {
            SoundPlayer.play(UiSound.ORBIT_TICK, 1.1f, 0.6f);
        }
        guides = found;
        tile.moveTo(tx, ty, ctx.width, ctx.height);
    }

    private static boolean altDown() {
        // 342 is GLFW's left Alt key.
        return class_3675.method_15987(class_310.method_1551().method_22683(), 342);
    }

    /**
     * Finds the single closest candidate within SNAP on one axis: the screen centre against the
     * tile's centre, and for each other element its near edge, centre, far edge and the spots 3
     * units outside either edge. vertical selects the x axis and a vertical guide. Returns the
     * coordinate, snapped or not, in a one-element array and adds at most one Guide.
     */
    private static float[] snapAxis(HudElement tile, float tx, float ty, float width, float height,
                                    boolean vertical, HudContext ctx, List<Guide> out) {
        float pos = vertical ? tx : ty, size = vertical ? width : height;
        // best starts just above SNAP so any candidate within SNAP wins; later candidates must be
        // strictly closer, so the screen centre wins a tie with an element.
        float best = SNAP + 0.001f, line = 0;
        boolean screen = false;
        HudElement ref = null;
        float center = (vertical ? ctx.width : ctx.height) / 2f;
        // Example: a screen 400 wide has its centre at 200; a tile 40 wide at x 178 has its centre
        // at 198, so d is 2 and the tile snaps to 180 with a full-height centre guide.
        float d = center - (pos + size / 2f);
        if (Math.abs(d) < Math.abs(best)) {
            best = d;
            line = center;
            screen = true;
        }
        for (HudElement other : Hud.elements()) {
            if (other == tile || !other.arranged() || other.presence.value() < 0.5f)
                continue;
            float ox = vertical ? other.x : other.y;
            float os = vertical ? other.screenWidth() : other.screenHeight();
            // Edges, centre, and the two spots one gap outside either edge.
            float[][] points = {{ox, 0f}, {ox + os / 2f, size / 2f}, {ox + os, size},
                    {ox + os + 3f, 0f}, {ox - 3f, size}};
            for (float[] p : points) {
                float dd = p[0] - (pos + p[1]);
                if (Math.abs(dd) < Math.abs(best)) {
                    best = dd;
                    line = p[0];
                    screen = false;
                    ref = other;
                }
            }
        }
        if (Math.abs(best) > SNAP)
            return new float[]{pos};
        float snapped = pos + best;
        if (screen) {
            out.add(new Guide(vertical, line, 0, vertical ? ctx.height : ctx.width, true));
        } else if (ref != null) {
            // A neighbour guide runs along the other axis across both tiles and reaches 8 units
            // past either end.
            float from = vertical ? Math.min(ty, ref.y) : Math.min(tx, ref.x);
            float to = vertical ? Math.max(ty + height, ref.y + ref.screenHeight())
                    : Math.max(tx + width, ref.x + ref.screenWidth());
            out.add(new Guide(vertical, line, from - 8, to + 8, false));
        }
        return new float[]{snapped};
    }

    /** Pushes the tile beside whatever blocks it, nearest option first, up to eight times; null when
     * no free spot is found. */
    private static float @Nullable [] resolve(HudElement tile, float tx, float ty, HudContext ctx) {
        // Example: a tile 40 wide at x 100 meeting an element at x 120 that is 50 wide gets side
        // slots at x 77 and x 173; 77 is only 23 away, so the tile moves left unless a slot above
        // or below is nearer. Each step handles the first blocker found, so a move can hit another
        // element in the next step.
        float width = tile.screenWidth(), height = tile.screenHeight();
        float minGap = 3f;
        for (int step = 0; step < 8; step++) {
            HudElement collision = null;
            for (HudElement other : Hud.elements()) {
                if (!blocks(tile, other))
                    continue;
                if (Hud.overlaps(tile, tx, ty, other, minGap)) {
                    collision = other;
                    break;
                }
            }
            if (collision == null)
                return new float[]{tx, ty};
            float[][] slots = {{collision.x - minGap - width, ty}, {collision.x + collision.screenWidth() + minGap, ty},
                    {tx, collision.y - minGap - height}, {tx, collision.y + collision.screenHeight() + minGap}};
            float dist = Float.MAX_VALUE;
            float[] pick = null;
            for (float[] slot : slots) {
                // Slots that would cross the SNAP margin are dropped, with 0.01 of tolerance for
                // float error.
                if (slot[0] < SNAP - 0.01f || slot[0] > ctx.width - SNAP - width + 0.01f
                        || slot[1] < SNAP - 0.01f || slot[1] > ctx.height - SNAP - height + 0.01f)
                    continue;
                float d = Math.abs(slot[0] - tx) + Math.abs(slot[1] - ty);
                if (d < dist) {
                    dist = d;
                    pick = slot;
                }
            }
            if (pick == null)
                return null;
            tx = pick[0];
            ty = pick[1];
        }
        // After eight moves the last spot is checked once more and rejected if anything still
        // blocks it.
        for (HudElement other : Hud.elements()) {
            if (blocks(tile, other) && Hud.overlaps(tile, tx, ty, other, minGap)) {
                return null;
            }
        }
        return new float[]{tx, ty};
    }

    /** Whether {@code other} is in the way: placed elements always, others only when they come
     * earlier in the element order. */
    private static boolean blocks(HudElement moving, HudElement other) {
        if (other == moving || !other.arranged() || other.presence.value() <= 0.5f)
            return false;
        List<HudElement> elements = Hud.elements();
        // An element not yet placed ranks by list order: it blocks only tiles that come after it
        // in Hud.elements().
        return other.placed.enabled() || elements.indexOf(other) < elements.indexOf(moving);
    }

    // === size ================================================================
    private static void rescale(HudElement tile, int direction) {
        HudContext ctx = Hud.layout();
        // Example: size 1.03 stepping up gives 1.08, which rounds to 1.10 on the 0.05 grid. The
        // result is then clamped to the setting's range, so an unchanged value means a limit was
        // reached.
        double before = tile.size.get().doubleValue();
        // Round onto the 0.05 grid after the step.
        double raw = before + 0.05 * direction;
        double next = Math.round(raw * 20.0) / 20.0;
        next = Math.max(tile.size.min(), Math.min(tile.size.max(), next));
        if (next == before) {
            SoundPlayer.play(UiSound.DENY, 1f, 0.6f);
            return;
        }
        // The centre is measured before the size changes, so the tile grows or shrinks around it.
        float cx = tile.x + tile.screenWidth() / 2f;
        float cy = tile.y + tile.screenHeight() / 2f;
        tile.size.set(next);
        float nx = clamp(cx - tile.screenWidth() / 2f, SNAP, ctx.width - SNAP - tile.screenWidth());
        float ny = clamp(cy - tile.screenHeight() / 2f, SNAP, ctx.height - SNAP - tile.screenHeight());
        if (settings().noOverlap.enabled()) {
            float[] resolved = resolve(tile, nx, ny, ctx);
            // When no free spot fits the new size, the size is rolled back and the tile stays
            // where it was.
            if (resolved == null) {
                tile.size.set(before);
                SoundPlayer.play(UiSound.DENY, 1f, 0.6f);
                return;
            }
            nx = resolved[0];
            ny = resolved[1];
        }
        // The tile grows around its centre, so it is placed explicitly.
        tile.placed.set(true);
        tile.moveTo(nx, ny, ctx.width, ctx.height);
        scaled = tile;
        scaledAt = GuiRenderer.get().time();
        SIZE_POP.snap(0).impulse(12f);
        // The tick's pitch rises from 0.8 at the smallest size to 1.3 at the largest.
        float t = (float) ((next - tile.size.min()) / (tile.size.max() - tile.size.min()));
        SoundPlayer.play(UiSound.SLIDER_TICK, 0.8f + 0.5f * t);
    }

    /** Centres the element horizontally and shows the centre guide; refuses when no free spot is left. */
    static void centre(HudElement tile) {
        HudContext ctx = Hud.layout();
        // Only x moves to the screen centre; y stays, and resolve may still shift either. The
        // guide below is drawn at the screen centre even when resolve moved the tile off it, and
        // it fades out through guideFade.
        float x = ctx.width / 2f - tile.screenWidth() / 2f;
        float y = tile.y;
        if (settings().noOverlap.enabled()) {
            float[] resolved = resolve(tile, x, y, ctx);
            if (resolved == null) {
                SoundPlayer.play(UiSound.DENY, 1f, 0.6f);
                return;
            }
            x = resolved[0];
            y = resolved[1];
        }
        tile.placed.set(true);
        tile.moveTo(x, y, ctx.width, ctx.height);
        guides = new ArrayList<>(List.of(new Guide(true, ctx.width / 2f, 0, ctx.height, true)));
        guideFade = GuiRenderer.get().time();
        SoundPlayer.play(UiSound.SELECT, 1f, 0.7f);
    }

    // === module panel ======================================================
    /** Opens the module's settings panel from the given tile rectangle. */
    static void openSettings(Module module, @Nullable HudElement element, float[] tile) {
        // tile holds x, y, width and height of the rectangle the panel opens from.
        POPOVER.openAt(module, element, null, tile[0], tile[1], tile[2], tile[3]);
    }

    // === merging and groups =================================================
    /** Two units can merge when both allow it and a group is at hand: one of them, or a free one. */
    private static boolean canMerge(HudElement primary, HudElement incoming) {
        // A free group is needed only when neither side is a group already, since merge must then
        // take a fresh HudGroup to hold both.
        if (primary == incoming || !primary.mergeable() || !incoming.mergeable())
            return false;
        return primary instanceof HudGroup || incoming instanceof HudGroup
                || Hud.freeGroup() != null;
    }

    private static void findMerge(HudElement moving, float mx, float my) {
        // Cleared first so every exit below leaves no target.
        mergeTarget = null;
        // Holding Alt turns merging off.
        if (altDown())
            return;
        // The moving unit is skipped so the search sees what lies beneath it.
        HudElement over = elementAt(mx, my, moving);
        if (over == null || !canMerge(moving, over))
            return;
        // Over a group: insert before the first member whose centre lies past the pointer.
        if (over instanceof HudGroup group) {
            boolean row = group.row();
            float along = row ? mx : my;
            // The default index is the end of the list, used when the pointer lies past every
            // laid-out member's centre.
            int index = group.list.size();
            for (int i = 0; i < group.list.size(); i++) {
                HudElement member = group.list.get(i);
                if (!member.laidOut || member.presence.value() < 0.3f)
                    continue;
                float centre = row ? member.renderX.value() + member.renderWidth() / 2f
                        : member.renderY.value() + member.renderHeight() / 2f;
                if (along < centre) {
                    index = i;
                    break;
                }
            }
            mergeRow = row;
            mergeIndex = index;
        } else {
            float centreX = over.renderX.value() + over.renderWidth() / 2f;
            float centreY = over.renderY.value() + over.renderHeight() / 2f;
            // Normalise by half-extents so the axis choice does not depend on the tile's aspect.
            float fx = (mx - centreX) / Math.max(1, over.renderWidth() / 2f);
            float fy = (my - centreY) / Math.max(1, over.renderHeight() / 2f);
            mergeRow = Math.abs(fx) >= Math.abs(fy) * 0.75f;
            mergeIndex = (mergeRow ? fx : fy) < 0 ? 0 : 1;
        }
        mergeTarget = over;
    }

    /**
     * Builds the new member order and applies it. A target group gets the incoming members spliced
     * in at index; otherwise the moving group, or a free group, takes the target plus the incoming
     * members, copies the target's size, background and opacity, and is sized and placed over the
     * target. canMerge is checked again because dev and seam clicks call this directly.
     */
    static void merge(HudElement moving, HudElement target, int index, boolean row) {
        if (!canMerge(moving, target)) {
            SoundPlayer.play(UiSound.DENY, 1f, 0.6f);
            return;
        }
        HudContext ctx = Hud.layout();
        // A moving group contributes its members, copied before the group may be cleared below.
        List<HudElement> inserting = moving instanceof HudGroup mg
                ? new ArrayList<>(mg.list) : List.of(moving);
        HudGroup into;
        List<HudElement> next;
        if (target instanceof HudGroup tg) {
            into = tg;
            next = new ArrayList<>(tg.list);
            // The index is clamped, so Integer.MAX_VALUE appends at the end.
            next.addAll(Math.max(0, Math.min(index, next.size())), inserting);
            if (moving instanceof HudGroup moved)
                moved.clear();
        } else {
            // A moving group is reused as the container; only two single elements need a free
            // group.
            into = moving instanceof HudGroup mg ? mg : Hud.freeGroup();
            if (into == null) {
                SoundPlayer.play(UiSound.DENY, 1f, 0.6f);
                return;
            }
            next = new ArrayList<>();
            // Index 0 puts the incoming members before the target, anything else after it.
            if (index == 0) {
                next.addAll(inserting);
                next.add(target);
            } else {
                next.add(target);
                next.addAll(inserting);
            }
            into.axis.set(row ? "Row" : "Column");
            into.size.set(target.size.get());
            into.background.set(target.background.get());
            into.opacity.set(target.opacity.get());
            into.placed.set(true);
            float[] desired = new float[2];
            HudGroup.preferredSize(next, row, desired);
            // The group's size setting is its scale; preferred sizes are unscaled, so offsets
            // below are multiplied by it.
            float scale = into.size.floatValue();
            // The group starts at the target's corner; when the incoming members go first it grows
            // back toward them instead.
            float nx = target.x, ny = target.y;
            // Example: a target 50 wide whose row needs 120 at scale 1 puts the group 70 units to
            // the left when index is 0, so the target keeps its screen spot at the right end.
            if (index == 0) {
                if (row)
                    nx -= (desired[0] - target.width) * scale;
                else
                    ny -= (desired[1] - target.height) * scale;
            }
            // Width and height are set before clamping so screenWidth and screenHeight already
            // reflect the merged size.
            into.width = Math.max(1f, desired[0]);
            into.height = Math.max(1f, desired[1]);
            nx = clamp(nx, SNAP, ctx.width - SNAP - into.screenWidth());
            ny = clamp(ny, SNAP, ctx.height - SNAP - into.screenHeight());
            into.moveTo(nx, ny, ctx.width, ctx.height);
        }
        // Read before setMembers: a group that was not laid out yet fades in with appear, an
        // existing one just changes.
        boolean formed = !into.laidOut;
        into.setMembers(next);
        for (HudElement m : next) {
            m.group = into;
        }
        if (formed)
            into.appear();
        // The group's laid-out size is only known after layout, so its overlap is resolved on a
        // later frame in settleGroup.
        settle = into;
        flash(into);
        SoundPlayer.play(UiSound.SELECT, 1.12f, 0.8f);
    }

    private static void swap(HudGroup group, HudElement one, HudElement two) {
        // The order is swapped in a copy and applied through setMembers; nothing happens when
        // either unit is not in the group.
        List<HudElement> order = new ArrayList<>(group.list);
        int i = order.indexOf(one), j = order.indexOf(two);
        if (i < 0 || j < 0)
            return;
        Collections.swap(order, i, j);
        group.setMembers(order);
        flash(group);
        SoundPlayer.play(UiSound.TAB, 1.1f);
    }

    /** Splits the group before {@code at}. Each half becomes a group of its own, or free elements
     * when it has one member; the halves move apart along the group's axis. */
    private static void split(HudGroup group, HudElement at) {
        int index = group.list.indexOf(at);
        // Index 0 would leave an empty head and a missing member gives -1, so both return without
        // change.
        if (index <= 0)
            return;
        HudContext ctx = Hud.layout();
        List<HudElement> head = new ArrayList<>(group.list.subList(0, index));
        List<HudElement> tail = new ArrayList<>(group.list.subList(index, group.list.size()));
        boolean row = group.row();
        // step is a 10 unit separation scaled by the group. When the group's far end plus step
        // stays inside the margin, the tail moves forward and the head stays; otherwise the head
        // moves back and the tail stays.
        float step = 10f * group.scale();
        float end = row ? group.x + group.screenWidth() : group.y + group.screenHeight();
        boolean room = end + step <= (row ? ctx.width : ctx.height) - SNAP;
        // The look and axis are read before clear, and both halves get them back in apply.
        float[] look = {group.size.floatValue(), group.opacity.floatValue()};
        boolean background = group.background.enabled();
        String axis = group.axis.get();
        Part headPart = part(head, row, room ? 0 : -step);
        Part tailPart = part(tail, row, room ? step : 0);
        group.clear();
        apply(headPart, ctx, axis, look, background, row);
        apply(tailPart, ctx, axis, look, background, row);
        SoundPlayer.play(UiSound.COLLAPSE, 1.15f, 0.8f);
    }

    /** One half of a split and the top-left corner it goes to. */
    private record Part(List<HudElement> members, float x, float y) {}

    /**
     * Takes the top-left of the laid-out members, or 0 when none is laid out, and shifts it along
     * the group's axis only.
     */
    private static Part part(List<HudElement> members, boolean row, float shift) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        for (HudElement member : members) {
            if (!member.laidOut)
                continue;
            left = Math.min(left, member.x);
            top = Math.min(top, member.y);
        }
        if (left == Float.MAX_VALUE)
            left = 0;
        if (top == Float.MAX_VALUE)
            top = 0;
        return new Part(members, row ? left + shift : left, row ? top : top + shift);
    }

    /**
     * Two or more members become a new group when a free group exists. Otherwise, and always for a
     * single member, each member is freed and moved by the same offset, so the half keeps its
     * shape.
     */
    private static void apply(Part part, HudContext ctx, String axis, float[] look, boolean background, boolean row) {
        List<HudElement> members = part.members();
        if (members.size() >= 2) {
            HudGroup group = Hud.freeGroup();
            if (group != null) {
                group.axis.set(axis);
                group.size.set((double) look[0]);
                group.opacity.set((double) look[1]);
                group.background.set(background);
                group.placed.set(true);
                float[] desired = new float[2];
                HudGroup.preferredSize(members, row, desired);
                group.width = Math.max(1f, desired[0]);
                group.height = Math.max(1f, desired[1]);
                // Read before setMembers so only a group that was not laid out yet plays appear.
                boolean formed = !group.laidOut;
                group.setMembers(members);
                for (HudElement member : members)
                    member.group = group;
                if (formed)
                    group.appear();
                group.moveTo(clamp(part.x(), SNAP, ctx.width - SNAP - group.screenWidth()),
                        clamp(part.y(), SNAP, ctx.height - SNAP - group.screenHeight()),
                        ctx.width, ctx.height);
                flash(group);
                return;
            }
        }
        for (HudElement member : members) {
            // Example: in a row, a tail whose first member sits at x 200 with part.x at 210 moves
            // every member 10 to the right while y stays.
            float x = member.x + (row ? part.x() - firstX(members) : 0f);
            float y = member.y + (row ? 0f : part.y() - firstY(members));
            alone(member, look, background, x, y, ctx);
        }
    }

    private static float firstX(List<HudElement> members) {
        float x = Float.MAX_VALUE;
        for (HudElement member : members)
            if (member.laidOut)
                x = Math.min(x, member.x);
        return x == Float.MAX_VALUE ? 0 : x;
    }

    private static float firstY(List<HudElement> members) {
        float y = Float.MAX_VALUE;
        for (HudElement member : members)
            if (member.laidOut)
                y = Math.min(y, member.y);
        return y == Float.MAX_VALUE ? 0 : y;
    }

    /** Frees a member with the group's look and moves it to the given position. */
    private static void alone(HudElement tile, float[] look, boolean background, float x, float y, HudContext ctx) {
        // The member leaves its group and takes the group's look, since its own size, opacity and
        // background would otherwise differ from how it looked inside.
        tile.group = null;
        tile.size.set((double) look[0]);
        tile.opacity.set((double) look[1]);
        tile.background.set(background);
        tile.placed.set(true);
        tile.moveTo(clamp(x, SNAP, ctx.width - SNAP - tile.screenWidth()),
                clamp(y, SNAP, ctx.height - SNAP - tile.screenHeight()), ctx.width, ctx.height);
        flash(tile);
    }

    static void detach(HudElement member) {
        // Removes one member. The rest keeps the group when two or more remain; otherwise the last
        // one is freed and the group cleared. The member lands below the group, or above when it
        // would cross the bottom margin, and is then pushed clear of others if noOverlap is on.
        HudGroup group = member.group;
        if (group == null)
            return;
        HudContext ctx = Hud.layout();
        List<HudElement> remaining = new ArrayList<>(group.list);
        remaining.remove(member);
        float[] look = {group.size.floatValue(), group.opacity.floatValue()};
        boolean background = group.background.enabled();
        // Drop it below the group, or above when there is no room below.
        float gap = 6f;
        float below = group.y + group.screenHeight() + gap;
        // The member's height is multiplied by the group's size to estimate its screen height
        // outside the group.
        boolean down = below + member.height * look[0] <= ctx.height - SNAP;
        float nx = member.x, ny = down ? below : group.y - gap - member.height * look[0];
        if (remaining.size() >= 2) {
            group.setMembers(remaining);
            flash(group);
        } else {
            for (HudElement other : remaining)
                alone(other, look, background, other.x, other.y, ctx);
            group.clear();
        }
        alone(member, look, background, nx, ny, ctx);
        if (settings().noOverlap.enabled()) {
            // Unlike rescale, a failed resolve keeps the detached member where alone put it.
            float[] resolved = resolve(member, member.x, member.y, ctx);
            if (resolved != null)
                member.moveTo(resolved[0], resolved[1], ctx.width, ctx.height);
        }
        SoundPlayer.play(UiSound.COLLAPSE, 1.15f, 0.8f);
    }

    /** Marks a unit whose arrangement changed, so its outline flashes. */
    private static void flash(HudElement unit) {
        // Only one unit flashes at a time; a newer flash replaces the previous one.
        flashed = unit;
        flashedAt = GuiRenderer.get().time();
    }

    // === seams and merging ==================================================
    private static @Nullable Seam findSeam(float mx, float my, HudContext ctx) {
        // Group boundaries under the pointer come first. Otherwise every ordered pair of arranged,
        // mergeable, present elements is tested, first as left and right neighbours, then as top
        // and bottom ones, and the first match wins.
        HudElement hit = elementAt(mx, my);
        if (hit instanceof HudGroup group) {
            boolean row = group.row();
            float along = row ? mx : my;
            HudElement previous = null;
            for (int i = 0; i < group.list.size(); i++) {
                HudElement member = group.list.get(i);
                if (!member.laidOut || member.presence.value() < 0.5f)
                    continue;
                if (previous != null) {
                    float boundary = group.boundary(i);
                    // group.boundary(i) gives the line before member i along the axis; the pointer
                    // must lie within SEAM_REACH of it.
                    if (Math.abs(along - boundary) <= SEAM_REACH) {
                        Seam seam = new Seam();
                        seam.first = previous;
                        seam.second = member;
                        seam.group = group;
                        seam.vertical = row;
                        seam.x = row ? boundary : group.renderX.value();
                        seam.y = row ? group.renderY.value() : boundary;
                        seam.length = row ? group.renderHeight() : group.renderWidth();
                        return seam;
                    }
                }
                previous = member;
            }
        }
        List<HudElement> elements = Hud.elements();
        for (HudElement a : elements) {
            if (!a.arranged() || !a.mergeable() || a.presence.value() < 0.5f)
                continue;
            for (HudElement b : elements) {
                if (b == a || !b.arranged() || !b.mergeable() || b.presence.value() < 0.5f)
                    continue;
                float ax = a.renderX.value(), ay = a.renderY.value();
                float aw = a.renderWidth(), ah = a.renderHeight();
                float bx = b.renderX.value(), by = b.renderY.value();
                float bw = b.renderWidth(), bh = b.renderHeight();
                float gap = bx - (ax + aw);
                float lo = Math.max(ay, by), hi = Math.min(ay + ah, by + bh);
                // Neighbours count when the gap is between -1, one unit of overlap, and LINK_GAP,
                // and they share at least half of the shorter side; axisFits rules out pairs that
                // cannot merge or a group laid out on the other axis.
                if (gap >= -1 && gap <= LINK_GAP && hi - lo >= 0.5f * Math.min(ah, bh)
                        && axisFits(a, b, true)) {
                    float mid = ax + aw + gap / 2f;
                    // The reach grows with the gap: with a 10 unit gap the pointer may be 5 plus 5
                    // from the middle, which covers the whole gap.
                    if (Math.abs(mx - mid) <= SEAM_REACH + Math.max(0, gap) / 2f && my >= lo && my <= hi) {
                        Seam seam = new Seam();
                        seam.first = a;
                        seam.second = b;
                        seam.vertical = true;
                        place(seam);
                        return seam;
                    }
                }
                gap = by - (ay + ah);
                lo = Math.max(ax, bx);
                hi = Math.min(ax + aw, bx + bw);
                if (gap >= -1 && gap <= LINK_GAP && hi - lo >= 0.5f * Math.min(aw, bw)
                        && axisFits(a, b, false)) {
                    float mid = ay + ah + gap / 2f;
                    if (Math.abs(my - mid) <= SEAM_REACH + Math.max(0, gap) / 2f && mx >= lo && mx <= hi) {
                        Seam seam = new Seam();
                        seam.first = a;
                        seam.second = b;
                        seam.vertical = false;
                        place(seam);
                        return seam;
                    }
                }
            }
        }
        return null;
    }

    private static boolean axisFits(HudElement a, HudElement b, boolean row) {
        // Besides canMerge, any group on either side must already run along the proposed axis.
        if (!canMerge(a, b))
            return false;
        return (!(a instanceof HudGroup g) || g.row() == row)
                && (!(b instanceof HudGroup h) || h.row() == row);
    }

    /**
     * Derives the capsule, the button rectangles and the hover zone from the seam line and the
     * space around it.
     */
    private static void layoutSeam(Seam seam, HudContext ctx) {
        GuiPainter canvas = GuiRenderer.get().canvas();
        int count = seam.buttons();
        float buttonWidth = count == 2 ? 20f
                : 26f + canvas.textWidth(FontWeight.MEDIUM, "Merge", 8f) + 8f;
        // Example: a group seam has two 20 wide buttons, so the capsule is 2 times 20 plus 1 plus
        // 4, or 45 wide: 2 units of padding on each side and a 1 unit divider.
        float capsuleWidth = count * buttonWidth + (count - 1) * 1f + 4f;
        float capsuleHeight = SEAM_H;
        float x, y;
        if (seam.vertical) {
            float top = seam.group != null ? seam.group.renderY.value()
                    : Math.min(seam.first.renderY.value(), seam.second.renderY.value());
            float bottom = seam.group != null ? seam.group.renderY.value() + seam.group.renderHeight()
                    : Math.max(seam.first.renderY.value() + seam.first.renderHeight(),
                            seam.second.renderY.value() + seam.second.renderHeight());
            x = seam.x - capsuleWidth / 2f;
            float above = top - 5f - capsuleHeight;
            float below = bottom + 5f;
            // Above when that spot is free, or when below is no better.
            boolean up = above >= 4f && (free(seam, x, above, capsuleWidth, capsuleHeight)
                    || !free(seam, x, below, capsuleWidth, capsuleHeight)
                    || below + capsuleHeight > ctx.height - 4f);
            y = up ? above : below;
        } else {
            float left = seam.group != null ? seam.group.renderX.value()
                    : Math.min(seam.first.renderX.value(), seam.second.renderX.value());
            float right = seam.group != null ? seam.group.renderX.value() + seam.group.renderWidth()
                    : Math.max(seam.first.renderX.value() + seam.first.renderWidth(),
                            seam.second.renderX.value() + seam.second.renderWidth());
            // For a horizontal line the capsule goes beside the pair. Left of the screen's centre
            // it prefers the right side when that fits; otherwise it goes right only when the left
            // does not fit.
            boolean fitsRight = right + 5f + capsuleWidth <= ctx.width - 4f;
            boolean fitsLeft = left - 5f - capsuleWidth >= 4f;
            float centre = (left + right) / 2f;
            boolean preferRight = centre < ctx.width / 2f ? fitsRight : !fitsLeft;
            x = preferRight ? right + 5f : left - 5f - capsuleWidth;
            y = seam.y - capsuleHeight / 2f;
        }
        // The capsule is always kept 4 units inside the screen, even when neither side fitted.
        x = clamp(x, 4f, ctx.width - 4f - capsuleWidth);
        y = clamp(y, 4f, ctx.height - 4f - capsuleHeight);
        seam.capsule[0] = x;
        seam.capsule[1] = y;
        seam.capsule[2] = capsuleWidth;
        seam.capsule[3] = capsuleHeight;
        for (int i = 0; i < count; i++) {
            seam.buttons[i][0] = x + 2f + i * (buttonWidth + 1f);
            seam.buttons[i][1] = y + 2f;
            seam.buttons[i][2] = buttonWidth;
            seam.buttons[i][3] = capsuleHeight - 4f;
        }
        // The rail is a 16 unit band centred on the seam line; the zone is the bounding box of the
        // rail and the capsule grown by 3 units.
        float railX = seam.vertical ? seam.x - 5f - 3f : seam.x;
        float railY = seam.vertical ? seam.y : seam.y - 5f - 3f;
        float railW = seam.vertical ? 16f : seam.length;
        float railH = seam.vertical ? seam.length : 16f;
        float zoneX = Math.min(railX, x - 3f), zoneY = Math.min(railY, y - 3f);
        seam.zone[0] = zoneX;
        seam.zone[1] = zoneY;
        seam.zone[2] = Math.max(railX + railW, x + capsuleWidth + 3f) - zoneX;
        seam.zone[3] = Math.max(railY + railH, y + capsuleHeight + 3f) - zoneY;
    }

    private static boolean free(Seam seam, float x, float y, float width, float height) {
        // The pair and their group are ignored, so only a third element makes a spot unfree.
        for (HudElement element : Hud.elements()) {
            if (!element.arranged() || element.presence.value() < 0.5f || element == seam.first
                    || element == seam.second || element == seam.group)
                continue;
            if (overlapsRect(element, x, y, width, height))
                return false;
        }
        return true;
    }

    /**
     * blocked is true while an overlay, a drag or a widget press is active; the seam then drops at
     * once but its controls still fade out.
     */
    private static void updateSeam(float mx, float my, HudContext ctx, float now, boolean blocked) {
        Seam active = seam;
        if (blocked) {
            seam = null;
        } else {
            if (active != null) {
                // A held seam is refreshed to follow layout changes and dropped when its pair no
                // longer qualifies.
                Seam tracked = refresh(active);
                if (tracked != null)
                    layoutSeam(tracked, ctx);
                // The held seam stays while the pointer is inside its zone, so moving from the
                // line toward the capsule keeps it.
                active = tracked != null && inside(tracked.zone, mx, my) ? tracked : null;
            }
            // A new search runs only when the pointer is off the capsule. A found seam equal to
            // the held one keeps the held instance and its hover springs.
            if (active == null || !inside(active.capsule, mx, my)) {
                Seam found = findSeam(mx, my, ctx);
                if (found != null) {
                    layoutSeam(found, ctx);
                    active = found.same(active) ? active : found;
                }
            }
            if (active != null && !active.same(seam))
                seamSince = now;
            seam = active;
        }
        if (seam != null)
            shownSeam = seam;
        // Controls appear only after the pointer has held the seam for 0.08 seconds and then fade
        // with SEAM_ALPHA.
        boolean wanted = seam != null && now - seamSince > 0.08f;
        SEAM_ALPHA.target(wanted ? 1f : 0f).update(MotionPreset.HOVER.dt(GuiRenderer.get().delta()));
        if (SEAM_ALPHA.value() <= 0.01f && seam == null)
            shownSeam = null;
    }

    /**
     * A group seam survives only while the group is laid out and still owns both members; its line
     * is recomputed from the second member's boundary. A seam between separate units needs both
     * still arranged, and its line is recomputed from their render positions.
     */
    private static @Nullable Seam refresh(Seam seam) {
        HudGroup group = seam.group;
        if (group != null) {
            if (!group.laidOut || seam.first.group != group || seam.second.group != group)
                return null;
            int second = group.list.indexOf(seam.second);
            if (second < 0)
                return null;
            float boundary = group.boundary(second);
            boolean row = group.row();
            seam.vertical = row;
            seam.x = row ? boundary : group.renderX.value();
            seam.y = row ? group.renderY.value() : boundary;
            seam.length = row ? group.renderHeight() : group.renderWidth();
            return seam;
        }
        if (!seam.first.arranged() || !seam.second.arranged())
            return null;
        place(seam);
        return seam;
    }

    /**
     * Lays a seam between two separate units on the middle of the gap between them, along the
     * stretch where they overlap.
     */
    private static void place(Seam seam) {
        HudElement a = seam.first, b = seam.second;
        float ax = a.renderX.value(), ay = a.renderY.value();
        float aw = a.renderWidth(), ah = a.renderHeight();
        float bx = b.renderX.value(), by = b.renderY.value();
        float bw = b.renderWidth(), bh = b.renderHeight();
        if (seam.vertical) {
            float lo = Math.max(ay, by), hi = Math.min(ay + ah, by + bh);
            seam.x = ax + aw + (bx - (ax + aw)) / 2f;
            seam.y = lo;
            seam.length = hi - lo;
        } else {
            float lo = Math.max(ax, bx), hi = Math.min(ax + aw, bx + bw);
            seam.x = lo;
            seam.y = ay + ah + (by - (ay + ah)) / 2f;
            seam.length = hi - lo;
        }
    }

    private static boolean seamClick(float mx, float my) {
        Seam active = seam;
        // Clicks count only once the controls are at least half faded in, and only inside the
        // capsule.
        if (active == null || SEAM_ALPHA.value() < 0.5f || !inside(active.capsule, mx, my))
            return false;
        HudGroup group = active.group;
        if (group != null) {
            if (inside(active.buttons[0], mx, my)) {
                swap(group, active.first, active.second);
                // After the swap the seam's pair is reversed, so first is again the member before
                // the boundary and refresh keeps the seam on the same line.
                HudElement first = active.first;
                active.first = active.second;
                active.second = first;
            } else if (inside(active.buttons[1], mx, my)) {
                split(group, active.second);
                // The seam is dropped because the group it belonged to is gone after the split.
                seam = null;
            }
            return true;
        }
        HudElement first = active.first, second = active.second;
        boolean row = active.vertical;
        // A group on either side takes the other element in; two single elements form a new group.
        if (first instanceof HudGroup firstGroup)
            merge(second, firstGroup, Integer.MAX_VALUE, row);
        else if (second instanceof HudGroup secondGroup)
            merge(first, secondGroup, 0, row);
        else
            merge(second, first, 1, row);
        seam = null;
        return true;
    }

    private static boolean labelClick(float mx, float my, int button) {
        HudElement owner = labelFor;
        // The label takes a click only while it is half shown, carries a gear and is under the
        // pointer; other buttons than left and right pass through.
        if (owner == null || LABEL_ALPHA.value() < 0.5f || GEAR[2] <= 0f || !inside(LABEL, mx, my)
                || button > 1)
            return false;
        // Opens the settings of the member the label names, or of the element itself.
        HudElement target = labelMember;
        // The remembered member is used only while it still belongs to the label's element.
        POPOVER.open(target != null && target.group == owner ? target : owner);
        return true;
    }

    /** Whether the pointer is on the label or in the band between the label and its element. */
    private static boolean inLabelZone(float mx, float my) {
        HudElement owner = labelFor;
        // Returns false while the label is mostly faded or disabled by a zero width.
        if (owner == null || LABEL_ALPHA.value() < 0.3f || LABEL[2] <= 0f)
            return false;
        float lx0 = LABEL[0] - 2f, ly0 = LABEL[1] - 2f;
        float lx1 = LABEL[0] + LABEL[2] + 2f, ly1 = LABEL[1] + LABEL[3] + 2f;
        if (mx >= lx0 && mx <= lx1 && my >= ly0 && my <= ly1)
            return true;
        float ex0 = owner.renderX.value() - 3f, ey0 = owner.renderY.value() - 3f;
        float ex1 = ex0 + owner.renderWidth() + 6f, ey1 = ey0 + owner.renderHeight() + 6f;
        // Example: with the label on the right, side 1, the band runs from 2 units inside the
        // element's outline to 2 units past the label's left edge, within the label's height.
        float bridge = 2f;
        return switch (labelPlace) {
            case -1 -> mx >= lx1 - bridge && mx <= ex0 + bridge && my >= ly0 && my <= ly1;
            case 1 -> mx >= ex1 - bridge && mx <= lx0 + bridge && my >= ly0 && my <= ly1;
            case 2 -> my >= ey1 - bridge && my <= ly0 + bridge && mx >= lx0 && mx <= lx1;
            default -> my >= ly1 - bridge && my <= ey0 + bridge && mx >= lx0 && mx <= lx1;
        };
    }

    // === rendering ===========================================================
    /** Dims the preview screen and draws its centre lines. */
    static void renderBackdrop(GuiPainter canvas, HudContext ctx) {
        float alpha = APPEAR.value() * hudShown();
        // The backdrop is drawn only in screen mode and fades with both the overlay and hudShown.
        if (!inScreen || alpha <= 0.01f)
            return;
        canvas.pushAlpha(alpha);
        canvas.rect(0, 0, ctx.width, ctx.height, 1493172224);
        canvas.rect(ctx.width / 2f - 0.5f, 0, 1f, ctx.height, 285212671);
        canvas.rect(0, ctx.height / 2f - 0.5f, ctx.width, 1f, 285212671);
        canvas.popAlpha();
    }

    /**
     * Runs every frame while the overlay shows. The order matters: hover first, then the seam,
     * which depends on hover being blocked, then drawing, then the cursor.
     */
    public static void renderOverlay(class_332 graphics, class_437 screen) {
        GuiRenderer renderer = GuiRenderer.get();
        GuiPainter canvas = renderer.canvas();
        float dt = renderer.delta();
        float time = renderer.time();
        // Read before the update, so fresh is true on the first frame of a new fade-in; the hint
        // uses it to snap instead of animate.
        boolean fresh = APPEAR.value() <= 0.01f;
        float appear = APPEAR.target(active() ? 1f : 0f).update(MotionPreset.MENU.dt(dt));
        if (appear <= 0.01f)
            return;
        HudContext ctx = Hud.layout();
        // Draw in HUD canvas units.
        float k = renderer.hudCanvas().pixelScale() / canvas.pixelScale();
        float mx = pointerX(), my = pointerY();
        boolean overlay = POPOVER.visible() || OVERVIEW.visible();
        // Runs before hover so this frame's hit tests see the settled position.
        settleGroup(ctx);
        if (dragging != null) {
            hovered = dragging;
        } else if (overlay) {
            hovered = null;
        } else {
            HudElement under = elementAt(mx, my);
            // When the pointer leaves an element onto its label or the band before it, the element
            // stays hovered, so the label does not vanish while the pointer reaches for it.
            if (under == null && inLabelZone(mx, my))
                under = labelFor;
            hovered = under;
        }
        HudElement unit = hovered;
        // When a group is hovered only through the label zone, the pointer lies outside it and
        // hoveredMember keeps its previous value, so the label keeps naming the same member.
        if (unit instanceof HudGroup && dragging == null) {
            if (mx >= unit.x - 3 && mx <= unit.x + unit.screenWidth() + 3
                    && my >= unit.y - 3 && my <= unit.y + unit.screenHeight() + 3)
                hoveredMember = memberAt(unit, mx, my);
        } else {
            hoveredMember = null;
        }
        if (hovered != null)
            lastHoverAt = time;
        updateSeam(mx, my, ctx, time, overlay || dragging != null || pressed != null);
        float merge = MERGE.target(mergeTarget != null && dragging != null ? 1f : 0f)
                .update(MotionPreset.HOVER.dt(dt));
        canvas.push();
        canvas.scale(k);
        canvas.pushAlpha(appear);
        float shown = hudShown();
        // The editor chrome also fades with hudShown; the overview and panel draw after this pop,
        // under the overlay fade only.
        canvas.pushAlpha(shown);
        outlines(canvas, dt, time, merge);
        drawGuides(canvas, time);
        seamControls(canvas, dt);
        label(canvas, ctx, dt, time, mx, my);
        hint(canvas, screen, ctx, dt, time, fresh);
        canvas.popAlpha();
        OVERVIEW.render(canvas, ctx, mx, my, dt, time, POPOVER.visible());
        POPOVER.render(canvas, ctx, mx, my, dt, time);
        canvas.popAlpha();
        canvas.pop();
        // Picks the cursor: one class_11876 value while dragging, another over the panel, the
        // overview, an element or a seam capsule; otherwise the cursor is left as it is.
        if (dragging != null) {
            graphics.method_74037(class_11876.field_62458);
        } else if (POPOVER.hand() || OVERVIEW.hand()) {
            graphics.method_74037(class_11876.field_62455);
        } else if (!overlay && (hovered != null || seam != null && inside(seam.capsule, mx, my))) {
            graphics.method_74037(class_11876.field_62455);
        }
    }

    /** Clears a freshly merged group of its neighbours once it has been laid out. */
    private static void settleGroup(HudContext ctx) {
        // Waits until the merged group has been laid out; then it resolves once and clears settle,
        // so a failed resolve leaves the group in place.
        HudElement unit = settle;
        if (unit == null || !unit.laidOut)
            return;
        settle = null;
        if (settings().noOverlap.enabled()) {
            float[] resolved = resolve(unit, unit.x, unit.y, ctx);
            if (resolved != null)
                unit.moveTo(resolved[0], resolved[1], ctx.width, ctx.height);
        }
    }

    private static void outlines(GuiPainter canvas, float dt, float time, float merge) {
        // The scale flash decays over 0.6 seconds and the arrangement flash over 0.7 seconds.
        float scaleFlash = Math.max(0f, 1f - (time - scaledAt) / 0.6f);
        float changed = Math.max(0f, 1f - (time - flashedAt) / 0.7f);
        float[] slot = new float[4];
        for (HudElement element : Hud.elements()) {
            if (!element.arranged() || element.presence.value() < 0.3f)
                continue;
            Spring spring = HIGHLIGHT.computeIfAbsent(element, key -> Spring.smooth(0));
            boolean target = element == mergeTarget && dragging != null;
            // The spring eases to 1 for the hovered element and for the merge target during a
            // drag, to 0 for every other element.
            float highlight = spring.target(element != hovered && !target ? 0f : 1f)
                    .update(MotionPreset.HOVER.dt(dt));
            float boost = (element == scaled ? scaleFlash : 0f) + (element == flashed ? changed : 0f);
            float x = element.renderX.value() - 3f, y = element.renderY.value() - 3f;
            float width = element.renderWidth() + 6f, height = element.renderHeight() + 6f;
            // The outline sits 3 units outside the element, so its radius grows by 3 but never
            // exceeds half the outline's shorter side.
            float radius = Math.min(element.cornerRadius() * element.renderScale.value() + 3f,
                    Math.min(width, height) / 2f);
            if (element == dragging)
                canvas.shadow(x, y, width, height, radius, 26f, 0, 0, 8f,
                        Colors.withAlpha(-16777216, 0.33f * (1f - merge)));
            // Example: a fully hovered element with no flash glows at 0.3; a merge target at full
            // merge adds 0.22 for 0.52; a fresh flash adds up to 0.45, and the sum is capped at 1.
            float glow = Math.min(1f, 0.3f * highlight + 0.45f * boost + (target ? 0.22f * merge : 0f));
            if (glow > 0.01f) {
                canvas.glow(x, y, width, height, radius, 18f,
                        Colors.withAlpha(target ? Palette.MAGENTA : Palette.VIOLET, glow));
                canvas.roundRect(x, y, width, height, radius, Colors.withAlpha(Palette.VIOLET, 0.07f * highlight));
            }
            // Mark the hovered member's slot inside a group.
            if (element instanceof HudGroup group && element == hovered && hoveredMember != null
                    && dragging == null) {
                int index = group.list.indexOf(hoveredMember);
                if (index >= 0) {
                    group.slotRect(index, slot);
                    float inset = 1.5f;
                    // The slot radius follows the element's inner radius but stays within half the
                    // slot's shorter side and never below 2 after the inset.
                    float slotRadius = Math.min(radius - 3f, Math.min(slot[2], slot[3]) / 2f);
                    canvas.roundRect(slot[0] + inset, slot[1] + inset, slot[2] - inset * 2f, slot[3] - inset * 2f,
                            Math.max(2f, slotRadius - inset), Colors.withAlpha(-1, 0.06f * highlight));
                }
            }
            int edge = Colors.withAlpha(element == dragging ? Palette.MAGENTA : Palette.PURPLE, 0.95f);
            int rest = element instanceof HudGroup ? AccentTheme.tint(784967935) : 654311423;
            canvas.roundRectOutline(x, y, width, height, radius, 1f,
                    Colors.lerp(Colors.lerp(rest, edge, highlight), Palette.MAGENTA, Math.min(1f, 0.6f * boost)));
        }
        caret(canvas, dt, merge);
    }

    /** The line that shows where a dragged element would be inserted. */
    private static void caret(GuiPainter canvas, float dt, float merge) {
        HudElement target = mergeTarget;
        // The caret hides, and forgets its target, whenever no merge is proposed or the merge fade
        // is near zero.
        if (target == null || merge <= 0.01f || dragging == null) {
            caretFor = null;
            return;
        }
        float x0 = target.renderX.value(), y0 = target.renderY.value();
        float width = target.renderWidth(), height = target.renderHeight();
        boolean row = mergeRow;
        float at;
        if (target instanceof HudGroup group) {
            // Inside a group the caret sits on the boundary before the member at mergeIndex, or at
            // the group's far end when inserting past the last member or before one not yet laid
            // out.
            at = mergeIndex < group.list.size() && group.list.get(mergeIndex).laidOut
                    ? group.boundary(mergeIndex)
                    : row ? x0 + width : y0 + height;
        } else {
            at = mergeIndex == 0 ? (row ? x0 : y0) : (row ? x0 + width : y0 + height);
        }
        float cx = row ? at : x0 + width / 2f;
        float cy = row ? y0 + height / 2f : at;
        if (caretFor != target) {
            CARET_X.snap(cx);
            CARET_Y.snap(cy);
            caretFor = target;
        }
        cx = CARET_X.target(cx).update(dt);
        cy = CARET_Y.target(cy).update(dt);
        // The caret crosses the target's full thickness plus 4 units on each side.
        float length = (row ? height : width) + 8f;
        float thick = 2f;
        // The pulse swings between 0.7 and 1.0 at 7 radians per second, and the glow alpha is 0.7
        // times it.
        float pulse = 0.85f + 0.15f * (float) Math.sin(GuiRenderer.get().time() * 7f);
        canvas.pushAlpha(merge);
        if (row) {
            canvas.glow(cx - thick / 2f, cy - length / 2f, thick, length, thick / 2f, 10f,
                    Colors.withAlpha(Palette.MAGENTA, 0.7f * pulse));
            canvas.roundRect(cx - thick / 2f, cy - length / 2f, thick, length, thick / 2f, -1);
        } else {
            canvas.glow(cx - length / 2f, cy - thick / 2f, length, thick, thick / 2f, 10f,
                    Colors.withAlpha(Palette.MAGENTA, 0.7f * pulse));
            canvas.roundRect(cx - length / 2f, cy - thick / 2f, length, thick, thick / 2f, -1);
        }
        canvas.popAlpha();
    }

    private static void seamControls(GuiPainter canvas, float dt) {
        Seam shown = shownSeam;
        float alpha = SEAM_ALPHA.value();
        // Drawn from shownSeam, so the controls keep fading out after the pointer has left the
        // seam.
        if (shown == null || alpha <= 0.01f)
            return;
        float mx = pointerX(), my = pointerY();
        canvas.pushAlpha(alpha);
        float thick = 1.5f;
        if (shown.vertical) {
            canvas.glow(shown.x - thick / 2f, shown.y + 2f, thick, shown.length - 4f, thick / 2f, 8f,
                    Colors.withAlpha(Palette.MAGENTA, 0.55f));
            canvas.roundRect(shown.x - thick / 2f, shown.y + 2f, thick, shown.length - 4f, thick / 2f,
                    Colors.withAlpha(-1, 0.9f));
        } else {
            canvas.glow(shown.x + 2f, shown.y - thick / 2f, shown.length - 4f, thick, thick / 2f, 8f,
                    Colors.withAlpha(Palette.MAGENTA, 0.55f));
            canvas.roundRect(shown.x + 2f, shown.y - thick / 2f, shown.length - 4f, thick, thick / 2f,
                    Colors.withAlpha(-1, 0.9f));
        }
        float[] capsule = shown.capsule;
        // The capsule rises toward the seam as it fades in.
        float rise = (1f - Easing.EMPHASIZED.apply(alpha)) * 4f;
        canvas.push();
        canvas.translate(0, shown.vertical ? capsule[1] < shown.y ? rise : -rise : 0);
        canvas.shadow(capsule[0], capsule[1], capsule[2], capsule[3], capsule[3] / 2f, 14f, 0, 0, 4f, 1711276032);
        canvas.roundRect(capsule[0], capsule[1], capsule[2], capsule[3], capsule[3] / 2f,
                AccentTheme.tint(-183234522));
        canvas.roundRectOutline(capsule[0], capsule[1], capsule[2], capsule[3], capsule[3] / 2f, 1f,
                Colors.withAlpha(Palette.PURPLE, 0.55f));
        int count = shown.buttons();
        for (int i = 0; i < count; i++) {
            float[] button = shown.buttons[i];
            boolean over = inside(button, mx, my);
            // Each button's hover spring lives on the Seam, so it continues smoothly while
            // updateSeam keeps the same instance.
            float hover = shown.hover[i].target(over ? 1f : 0f).update(MotionPreset.HOVER.dt(dt));
            if (hover > 0.01f) {
                canvas.roundRect(button[0], button[1], button[2], button[3], button[3] / 2f,
                        Colors.withAlpha(i == 1 && shown.group != null ? Palette.PINK : Palette.VIOLET,
                                0.35f * hover));
            }
            int color = Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover);
            float cy = button[1] + button[3] / 2f;
            if (shown.group == null) {
                // This layout matches layoutSeam's width of 26 plus the text plus 8: the icon is
                // centred 11 units in and the text starts 20 units in.
                canvas.icon("link", button[0] + 6f + 5f, cy, 9.5f, Colors.lerp(Palette.PURPLE, Palette.TEXT, hover));
                canvas.text(FontWeight.MEDIUM, "Merge", button[0] + 6f + 10f + 4f, cy, 8f, color,
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            } else {
                String icon = i == 0 ? shown.vertical ? "arrow-left-right" : "arrow-up-down" : "unlink";
                canvas.icon(icon, button[0] + button[2] / 2f, cy, 9.5f, color);
            }
            if (i > 0)
                canvas.rect(button[0] - 1f, capsule[1] + 4f, 1f, capsule[3] - 8f, 452984831);
        }
        canvas.pop();
        canvas.popAlpha();
    }

    /** The floating label beside the hovered element: its name, its size and a settings gear. */
    private static void label(GuiPainter canvas, HudContext ctx, float dt, float time, float mx, float my) {
        // During a drag with a merge target the label names the target instead of the hovered
        // unit.
        HudElement focus = mergeTarget != null && dragging != null ? mergeTarget : hovered;
        // The label hides while a seam holds the pointer, unless it names the merge target.
        boolean wanted = focus != null && (seam == null || focus == mergeTarget);
        float alpha = LABEL_ALPHA.target(wanted ? 1f : 0f).update(MotionPreset.HOVER.dt(dt));
        if (wanted && focus != labelFor) {
            // A visible label glides over to its new element; a hidden one starts there.
            boolean glide = labelFor != null && alpha > 0.05f;
            labelFor = focus;
            labelChoice = 0;
            if (glide) {
                // The offset is measured from where the new element's label would sit at the
                // current width, so the label starts at its old drawn spot and springs to the new
                // one.
                float[] base = labelBase(focus, LABEL_W.value(), ctx);
                LABEL_DX.snap(labelX - base[0]);
                LABEL_DY.snap(labelY - base[1]);
                labelSwitchedAt = time;
            } else {
                LABEL_DX.snap(0);
                LABEL_DY.snap(0);
                LABEL_W.snap(labelWidth(canvas, focus));
                labelSwitchedAt = -10f;
            }
        }
        HudElement element = labelFor;
        if (element == null) {
            LABEL[2] = 0;
            return;
        }
        if (alpha <= 0.01f && !wanted) {
            labelFor = null;
            LABEL[2] = 0;
            return;
        }
        // The member under the pointer is remembered while hovered and kept when the pointer
        // leaves a group; a single element never keeps one.
        if (wanted && element == hovered && hoveredMember != null)
            labelMember = hoveredMember;
        else if (!(element instanceof HudGroup))
            labelMember = null;
        float width = LABEL_W.target(labelWidth(canvas, element)).update(dt);
        float[] base = labelBase(element, width, ctx);
        float x = base[0] + LABEL_DX.target(0).update(dt);
        float y = base[1] + LABEL_DY.target(0).update(dt);
        labelX = x;
        labelY = y;
        labelPlace = (int) base[2];
        LABEL[0] = x;
        LABEL[1] = y;
        LABEL[2] = width;
        LABEL[3] = LABEL_H;
        // The label slides 5 units toward its element's side while faded, reaching its place as
        // alpha reaches 1.
        float slide = (1f - alpha) * 5f;
        switch ((int) base[2]) {
            case -1 -> x += slide;
            case 1 -> x -= slide;
            case 2 -> y -= slide;
            default -> y += slide;
        }
        float pop = SIZE_POP.update(dt);
        // Example: text starts at 0.2 alpha on a glide and reaches full alpha 0.144 seconds later;
        // with labelSwitchedAt at -10 it is always full.
        float textAlpha = Math.min(1f, 0.2f + (time - labelSwitchedAt) / 0.18f);
        float flash = element == scaled ? Math.max(0f, 1f - (time - scaledAt) / 0.5f) : 0f;
        boolean merging = element == mergeTarget && dragging != null;
        String name = labelName(element);
        String size = Math.round(element.scale() * 100f) + "%";
        float nameWidth = canvas.textWidth(FontWeight.SEMIBOLD, name, 9f);
        float sizeWidth = canvas.textWidth(FontWeight.SEMIBOLD, size, 8.5f);
        float mid = y + 9f;
        canvas.pushAlpha(alpha);
        canvas.shadow(x, y, width, LABEL_H, 9f, 14f, 0, 0, 4f, 1711276032);
        canvas.roundRect(x, y, width, LABEL_H, 9f, AccentTheme.tint(-183234522));
        canvas.roundRectOutline(x, y, width, LABEL_H, 9f, 1f,
                Colors.lerp(654311423, Colors.withAlpha(Palette.MAGENTA, 0.6f), Math.max(flash, merging ? 1f : 0f)));
        canvas.pushClip(x, y, width, LABEL_H, 9f);
        canvas.pushAlpha(textAlpha);
        float tx = x + 9f;
        if (merging) {
            canvas.icon("link", tx + 4.5f, mid, 9f, Palette.MAGENTA);
            tx += 13f;
        } else if (element instanceof HudGroup) {
            canvas.icon("link", tx + 4f, mid, 8f, Palette.PURPLE);
            tx += 12f;
        }
        canvas.text(FontWeight.SEMIBOLD, name, tx, mid, 9f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        if (!merging) {
            canvas.push();
            canvas.translate(tx + nameWidth + 6f + sizeWidth / 2f, mid);
            canvas.scale(1f + 0.16f * pop);
            canvas.text(FontWeight.SEMIBOLD, size, 0, 0, 8.5f, Colors.lerp(Palette.PURPLE, Palette.TEXT, flash),
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            canvas.pop();
            // The gear sits 12.5 units inside the right edge; its hit rectangle is 15 wide and
            // spans the label's height.
            float gearX = x + width - 6f - 6.5f;
            GEAR[0] = gearX - 7.5f;
            GEAR[1] = y;
            GEAR[2] = 15f;
            GEAR[3] = LABEL_H;
            // The gear lights up when the pointer is anywhere on the label, which is also the
            // whole click area in labelClick.
            float gearHover = GEAR_HOVER.target(inside(LABEL, mx, my) ? 1f : 0f)
                    .update(MotionPreset.HOVER.dt(dt));
            canvas.rect(gearX - 9.5f, y + 4.5f, 1f, 9f, 536870911);
            if (gearHover > 0.01f)
                canvas.circle(gearX, mid, 6.5f, Colors.withAlpha(Palette.VIOLET, 0.4f * gearHover));
            canvas.icon("settings-2", gearX, mid, 9f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, gearHover));
        } else {
            // A merge label has no gear, and the zero width makes labelClick ignore it.
            GEAR[2] = 0;
        }
        canvas.popAlpha();
        canvas.popClip();
        canvas.popAlpha();
    }

    private static String labelName(HudElement element) {
        // A merge target shows what releasing will do instead of its name.
        if (element == mergeTarget && dragging != null) {
            return element instanceof HudGroup ? "Add to group"
                    : Translator.tr("Merge with") + " " + Translator.tr(element.name());
        }
        if (element instanceof HudGroup group) {
            HudElement member = labelMember;
            if (member != null && group.list.contains(member))
                return member.name();
            // A group without a remembered member shows its first member's name, or its own name
            // when it is empty.
            return group.list.isEmpty() ? element.name() : group.list.getFirst().name();
        }
        return element.name();
    }

    /**
     * Must match the layout in label: 9 units of padding, the icon, the name, a 6 gap, the size
     * text, then 8, a 1 unit divider, 6, 13 for the gear and 6 padding. A merge label counts only
     * the icon, the name and 10 padding.
     */
    private static float labelWidth(GuiPainter canvas, HudElement element) {
        String name = labelName(element);
        boolean merging = element == mergeTarget && dragging != null;
        float icon = merging ? 13f : element instanceof HudGroup ? 12f : 0f;
        if (merging)
            return 9f + icon + canvas.textWidth(FontWeight.SEMIBOLD, name, 9f) + 10f;
        String size = Math.round(element.scale() * 100f) + "%";
        return 9f + icon + canvas.textWidth(FontWeight.SEMIBOLD, name, 9f) + 6f
                + canvas.textWidth(FontWeight.SEMIBOLD, size, 8.5f) + 8f + 1f + 6f + 13f + 6f;
    }

    /** The label's position and side: right (1), left (-1), below (2) or above (-2) the element. The
     * side chosen is kept while it still fits. */
    private static float[] labelBase(HudElement element, float width, HudContext ctx) {
        // The side is encoded as the caller expects in the third slot of the returned array.
        float ex = element.renderX.value(), ey = element.renderY.value();
        float ew = element.renderWidth(), eh = element.renderHeight();
        float center = ex + ew / 2f;
        if (labelChoice == 0 || !labelFits(labelRect(labelChoice, ex, ey, ew, eh, width, ctx), ctx)) {
            // Within 24 units of the screen's centre the last horizontal side is reused, so the
            // label does not flip sides as its element moves across the middle.
            boolean preferRight = Math.abs(center - ctx.width / 2f) < 24f ? labelSide > 0 : center < ctx.width / 2f;
            int[] order = preferRight ? new int[]{1, -1, 2, -2} : new int[]{-1, 1, 2, -2};
            // The first side that fits, or better the first that also covers no other element.
            int pick = 0;
            for (int side : order) {
                float[] rect = labelRect(side, ex, ey, ew, eh, width, ctx);
                if (!labelFits(rect, ctx))
                    continue;
                if (pick == 0)
                    pick = side;
                if (labelClear(rect, element)) {
                    pick = side;
                    break;
                }
            }
            // When no side fits, the label goes below if above would cross the 4 unit margin, else
            // above; only left and right choices update labelSide.
            labelChoice = pick != 0 ? pick : ey - 9f - LABEL_H < 4f ? 2 : -2;
            if (Math.abs(labelChoice) == 1)
                labelSide = labelChoice;
        }
        float[] rect = labelRect(labelChoice, ex, ey, ew, eh, width, ctx);
        return new float[]{rect[0], rect[1], labelChoice};
    }

    /**
     * Returns x, y and width. Left and right labels are centred vertically and clamped; above and
     * below ones are centred horizontally and clamped. x for left and right is not clamped, so
     * labelFits can reject a side that runs off the screen.
     */
    private static float[] labelRect(int side, float ex, float ey, float ew, float eh, float width, HudContext ctx) {
        float gap = 9f;
        float y = clamp(ey + eh / 2f - LABEL_H / 2f, 4f, ctx.height - LABEL_H - 4f);
        float x = clamp(ex + ew / 2f - width / 2f, 4f, ctx.width - width - 4f);
        return switch (side) {
            case -1 -> new float[]{ex - gap - width, y, width};
            case 1 -> new float[]{ex + ew + gap, y, width};
            case 2 -> new float[]{x, ey + eh + gap, width};
            default -> new float[]{x, ey - gap - LABEL_H, width};
        };
    }

    private static boolean labelFits(float[] rect, HudContext ctx) {
        return rect[0] >= 4f && rect[0] + rect[2] <= ctx.width - 4f
                && rect[1] >= 4f && rect[1] + LABEL_H <= ctx.height - 4f;
    }

    /**
     * Uses render positions and a 2 unit margin, so a label touching a neighbour's edge counts as
     * covering it.
     */
    private static boolean labelClear(float[] rect, HudElement element) {
        for (HudElement other : Hud.elements()) {
            if (other == element || !other.arranged() || other.presence.value() < 0.5f)
                continue;
            if (other.renderX.value() < rect[0] + rect[2] + 2f
                    && other.renderX.value() + other.renderWidth() + 2f > rect[0]
                    && other.renderY.value() < rect[1] + LABEL_H + 2f
                    && other.renderY.value() + other.renderHeight() + 2f > rect[1])
                return false;
        }
        return true;
    }

    private static void drawGuides(GuiPainter canvas, float time) {
        // Guides stay while dragging; otherwise they fade out shortly after being shown.
        float fade = dragging != null ? 1f
                : 1f - Math.min(1f, Math.max(0f, (time - guideFade - 0.5f) / 0.35f));
        if (fade <= 0.01f)
            return;
        for (Guide guide : guides) {
            int color = Colors.withAlpha(guide.screenCenter() ? Palette.MAGENTA : Palette.PURPLE, 0.9f * fade);
            if (guide.vertical()) {
                canvas.glow(guide.position() - 0.5f, guide.from(), 1f, guide.to() - guide.from(), 0.5f, 6f,
                        Colors.withAlpha(Palette.MAGENTA, 0.35f * fade));
                canvas.rect(guide.position() - 0.5f, guide.from(), 1f, guide.to() - guide.from(), color);
            } else {
                canvas.glow(guide.from(), guide.position() - 0.5f, guide.to() - guide.from(), 1f, 0.5f, 6f,
                        Colors.withAlpha(Palette.MAGENTA, 0.35f * fade));
                canvas.rect(guide.from(), guide.position() - 0.5f, guide.to() - guide.from(), 1f, color);
            }
        }
    }

    private static void hint(GuiPainter canvas, class_437 screen, HudContext ctx, float dt, float time,
                             boolean fresh) {
        // The hint's bottom edge depends on the host: near the chat screen's bottom in chat mode,
        // higher in screen mode with a level loaded, else 14 units above the canvas bottom.
        // field_22790 is read from the class_437 passed in.
        float bottom = inChat ? GuiRenderer.get().hudFromGui(screen.field_22790 - 14) - 8f
                : ctx.level != null ? GuiRenderer.get().hudFromGui(screen.field_22790 - 50) - 6f
                : ctx.height - 14f;
        String next = hintText(time);
        if (!next.equals(hint)) {
            // On the first frame of a fade-in the new text appears without a cross-fade from the
            // old one.
            previousHint = fresh ? "" : hint;
            hint = next;
            hintChangedAt = fresh ? -10f : time;
        }
        float targetWidth = canvas.textWidth(FontWeight.MEDIUM, hint, 7.5f) + 20f;
        float width = fresh ? HINT_W.snap(targetWidth).value() : HINT_W.target(targetWidth).update(dt);
        // In chat mode the hint sits at the right edge, otherwise it is centred.
        float x = inChat ? ctx.width - 6f - width : ctx.width / 2f - width / 2f;
        // The hint moves up past elements in its way, but not while something is dragged.
        if (dragging == null || fresh)
            HINT_Y.target(avoid(x, bottom - HINT_H, width));
        // On a fresh fade-in the hint jumps straight to its target height.
        if (fresh)
            HINT_Y.snap(HINT_Y.target());
        float y = HINT_Y.update(dt);
        // When the dragged tile comes within 4 units of the hint, the hint dims to 0.2 of its
        // alpha instead of moving.
        boolean covered = dragging != null && overlapsRect(dragging, x, y, width, HINT_H);
        float fade = HINT_FADE.target(covered ? 1f : 0f).update(MotionPreset.HOVER.dt(dt));
        // t runs from 0 to 1 over 0.22 seconds after a change: the old text slides up 5 units and
        // fades while the new one rises from 5 units below.
        float t = Easing.STANDARD.apply(Math.max(0f, Math.min(1f, (time - hintChangedAt) / 0.22f)));
        float mid = y + HINT_H / 2f;
        canvas.pushAlpha(1f - 0.8f * fade);
        canvas.roundRect(x, y, width, HINT_H, 8f, AccentTheme.tint(-703525600));
        canvas.roundRectOutline(x, y, width, HINT_H, 8f, 1f, 452984831);
        canvas.pushClip(x, y, width, HINT_H, 8f);
        if (t < 1f && !previousHint.isEmpty()) {
            canvas.pushAlpha(1f - t);
            canvas.text(FontWeight.MEDIUM, previousHint, x + width / 2f, mid - 5f * t, 7.5f, Palette.TEXT_2,
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            canvas.popAlpha();
        }
        canvas.pushAlpha(t);
        canvas.text(FontWeight.MEDIUM, hint, x + width / 2f, mid + 5f * (1f - t), 7.5f, Palette.TEXT_2,
                HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        canvas.popAlpha();
        canvas.popClip();
        canvas.popAlpha();
    }

    /** Moves the hint above any element it would cover; gives up and keeps the start position when
     * it would leave the screen. */
    private static float avoid(float x, float y, float width) {
        // Example: a 16 unit hint at y 300 overlapping an element at y 280 moves to 280 minus 6
        // minus 16, which is 258, and is checked again, for at most 12 jumps.
        float start = y;
        for (int attempt = 0; attempt < 12; attempt++) {
            HudElement hit = null;
            for (HudElement element : Hud.elements()) {
                if (element.arranged() && element.presence.value() > 0.5f
                        && overlapsRect(element, x, y, width, HINT_H)) {
                    hit = element;
                    break;
                }
            }
            if (hit == null)
                return y;
            y = hit.y - 6f - HINT_H;
            if (y < 6f)
                return start;
        }
        return start;
    }

    /**
     * Picks the hint by priority: open panel, the overview's own text, an active drag, a shown
     * seam, the gear, the hovered element or member, then the general hint.
     */
    private static String hintText(float time) {
        float mx = pointerX(), my = pointerY();
        if (POPOVER.active())
            return "Changes show at once  \u00b7  Esc or a click outside closes this";
        if (OVERVIEW.active()) {
            String own = OVERVIEW.hint(mx, my);
            if (own != null)
                return own;
        }
        if (dragging != null && moved) {
            if (mergeTarget != null)
                return "Release to merge them into one  \u00b7  Hold Alt to place it freely";
            return dragging.mergeable() ? "Drop it onto another element to merge them"
                    : settings().snap.enabled() ? "Hold Alt to place it freely" : "Release to drop it here";
        }
        Seam active = seam;
        if (active != null && SEAM_ALPHA.value() > 0.5f) {
            if (active.group == null)
                return "Merge these two into one panel";
            if (inside(active.buttons[1], mx, my))
                return "Split them apart here";
            return active.vertical ? "Swap these two  \u00b7  or split them apart here"
                    : "Swap these two  \u00b7  or split them apart here";
        }
        if (labelFor != null && GEAR[2] > 0f && inside(LABEL, mx, my))
            return "Its settings, right here";
        HudElement over = hovered;
        if (dragging == null && over != null) {
            HudElement member = hoveredMember;
            HudElement target = member != null ? member : over;
            // The hovered member, or else the element, may supply its own hint for the pointer's
            // local position.
            String own = target.editorHint(target.localX(mx), target.localY(my));
            if (own != null)
                return own;
            if (over instanceof HudGroup)
                return "Move along it to swap or split its parts  \u00b7  Right-click a part for its settings";
            return over.mergeable()
                    ? "Scroll to resize  \u00b7  Drag onto another to merge  \u00b7  Right-click for settings"
                    : "Scroll to resize  \u00b7  Double-click to centre  \u00b7  Right-click for settings";
        }
        // Only after the pointer has left the elements for a moment does the general hint return.
        if (dragging == null && !(time - lastHoverAt < 0.35f))
            return "Drag an element to move it  \u00b7  Right-click an empty spot for every element";
        return "Scroll to resize  \u00b7  Double-click to centre  \u00b7  Right-click for settings";
    }

    private static boolean inside(float[] rect, float x, float y) {
        // A zero or negative width disables the rectangle, which is how LABEL and GEAR are
        // switched off.
        return rect[2] > 0f && x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3];
    }

    private static boolean overlapsRect(HudElement element, float x, float y, float width, float height) {
        // Uses layout positions, not animated render positions, with a 4 unit margin on every
        // side.
        float gap = 4f;
        return element.x < x + width + gap && element.x + element.screenWidth() + gap > x
                && element.y < y + height + gap && element.y + element.screenHeight() + gap > y;
    }

    /**
     * Compares orientation and position only, not extent, so a guide that just grows or shrinks
     * does not tick again.
     */
    private static boolean sameGuides(List<Guide> previous, List<Guide> current) {
        if (previous.size() != current.size())
            return false;
        for (int i = 0; i < previous.size(); i++) {
            if (previous.get(i).vertical() != current.get(i).vertical()
                    || Math.abs(previous.get(i).position() - current.get(i).position()) > 0.01f)
                return false;
        }
        return true;
    }

    /** Clamps into [min, max], or the middle of both when the range is empty. */
    private static float clamp(float value, float min, float max) {
        // Example: a tile 500 wide on a 400 wide screen gives the range 6 to -106; it is empty, so
        // the result is -50, which centres the oversized tile.
        return max < min ? (min + max) / 2f : Math.max(min, Math.min(max, value));
    }

    // === development hooks ==================================================
    /** A pointer position set by {@link #devPointer}; NaN uses the real mouse. */
    private static float devX = Float.NaN;
    /**
     * devY, like devX, stays set until devPointer is called with NaN.
     */
    private static float devY = Float.NaN;

    public static float pointerX() {
        // Every hit test and hover check in the editor reads the pointer through these two
        // methods.
        return Float.isNaN(devX) ? GuiRenderer.get().hudMouseX() : devX;
    }

    public static float pointerY() {
        return Float.isNaN(devY) ? GuiRenderer.get().hudMouseY() : devY;
    }

    public static void devPointer(float x, float y) {
        // Stays in effect, including for renderOverlay's hover, until called again with NaN.
        devX = x;
        devY = y;
    }

    /** Runs an editor action from a semicolon-separated command; an unknown one logs every group. */
    public static void dev(String argument) {
        // parts[0] is the command and later parts its arguments; element ids are looked up in a
        // map built from Hud.elements(), and an unknown id gives null so the command does nothing.
        String[] parts = argument.split(";");
        Map<String, HudElement> byId = new HashMap<>();
        for (HudElement element : Hud.elements())
            byId.put(element.id(), element);
        HudElement first = parts.length > 1 ? byId.get(parts[1]) : null;
        switch (parts[0]) {
            case "merge" -> {
                HudElement onto = parts.length > 2 ? byId.get(parts[2]) : null;
                if (first != null && onto != null) {
                    HudElement incoming = first.group != null ? first.group : first;
                    HudElement target = onto.group != null ? onto.group : onto;
                    // Both sides are lifted to their groups. parts[3] is the index, appending when
                    // absent, and the merge is a row unless parts[4] is column; Integer.parseInt
                    // throws on a non-number.
                    merge(incoming, target, parts.length > 3 ? Integer.parseInt(parts[3]) : Integer.MAX_VALUE,
                            parts.length <= 4 || !parts[4].equals("column"));
                }
            }
            case "split" -> {
                if (first != null && first.group != null)
                    split(first.group, first);
            }
            case "swap" -> {
                HudElement second = parts.length > 2 ? byId.get(parts[2]) : null;
                if (first != null && second != null && first.group != null && first.group == second.group)
                    swap(first.group, first, second);
            }
            case "detach" -> {
                if (first != null)
                    detach(first);
            }
            case "settings" -> {
                // An element id opens that element's panel; otherwise a module id opens a 120 by
                // 80 panel centred on the screen.
                Module module = parts.length > 1 ? Modules.byId(parts[1]) : null;
                if (first != null) {
                    POPOVER.open(first);
                } else if (module != null) {
                    HudContext ctx = Hud.layout();
                    POPOVER.openAt(module, null, null, ctx.width / 2f - 60f, ctx.height / 2f - 40f, 120f, 80f);
                }
            }
            case "overview" -> {
                if (parts.length > 1 && parts[1].equals("close")) {
                    OVERVIEW.close();
                } else if (parts.length > 2 && parts[1].equals("hold")) {
                    // hold and holdout pass one value to HudOverview.hold and -1 for the other
                    // slot.
                    OVERVIEW.hold(Float.parseFloat(parts[2]), -1f);
                } else if (parts.length > 2 && parts[1].equals("holdout")) {
                    OVERVIEW.hold(-1f, Float.parseFloat(parts[2]));
                } else if (parts.length > 2 && parts[1].equals("scroll")) {
                    OVERVIEW.scrollBy(Double.parseDouble(parts[2]));
                } else {
                    HudContext ctx = Hud.layout();
                    OVERVIEW.open(parts.length > 3 ? Float.parseFloat(parts[2]) : ctx.width / 2f,
                            parts.length > 3 ? Float.parseFloat(parts[3]) : ctx.height / 2f);
                }
            }
            case "seam" -> {
                Seam active = seam;
                int index = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                // Presses the centre of the chosen button of the held seam. The alpha is snapped
                // to 1 so seamClick's half-shown check passes, and the dev pointer is left on the
                // button.
                if (active != null && index < active.buttons()) {
                    float[] button = active.buttons[index];
                    float x = button[0] + button[2] / 2f;
                    float y = button[1] + button[3] / 2f;
                    SEAM_ALPHA.snap(1f);
                    devPointer(x, y);
                    mouseClicked(x, y, 0);
                    mouseReleased(x, y);
                }
            }
            case "close" -> {
                POPOVER.close();
                OVERVIEW.close();
            }
            // Sends keyPressed the code 256, so the Escape handling runs without a real key press.
            case "esc" -> keyPressed(256);
            default -> {
                for (HudGroup group : Hud.groups()) {
                    // Logs only groups that are not free.
                    if (!group.free()) {
                        VisualManager.LOGGER.info("HUD group {} {} [{}] at {},{} size {}",
                                group.id(), group.axis.get(), group.members.get(), group.x, group.y, group.scale());
                    }
                }
            }
        }
    }

    public static String describe(HudElement element) {
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
        return String.format(Locale.ROOT, "%s at %.1f,%.1f size %.2f%s", element.id(), element.x, element.y,
                element.scale(), element.group != null ? " in " + element.group.id() : "");
    }
}

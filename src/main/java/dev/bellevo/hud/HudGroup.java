/*
 * Merges several HUD elements into one panel. Each of the eight containers keeps its membership as
 * comma-joined ids in a setting, and Hud rebuilds list from it every frame through resolve().
 * measure() sizes the container and fills the slot and offset arrays, indexed by each member's
 * position in list. After Hud has animated the group's own geometry, placeMembers() uses those
 * offsets to place the members. slotRect() and boundary() read the same arrays, so they reflect
 * the most recent measure. Column groups also keep a side choice and a spring between frames to
 * align members across the axis.
 */
package dev.bellevo.hud;

import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.module.Modules;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.TextSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A movable container that arranges its member HUD elements in a row or a column. There are
 * {@value #SLOTS} of them.
 *
 * <p>The container is sized to its members: they are tiled along the axis, so two members never
 * overlap and none falls outside the background. See {@link #measure} for how the slots are sized.
 */
public final class HudGroup extends HudElement {
    /** The fixed number of group containers. */
    static final int SLOTS = 8;

    /**
     * row() compares against ROW, so any other axis value is laid out as a column.
     */
    static final String ROW = "Row";
    static final String COLUMN = "Column";

    /** The members, comma-joined element ids, in slot order. */
    final TextSetting members;

    /** Whether members are laid out in a row or a column. */
    final ModeSetting axis;

    /** Resolved members, slot order. Rebuilt by {@link Hud} each frame; never a setting. */
    final List<HudElement> list = new ArrayList<>();

    /** Local-space top-left of each resolved member, parallel to {@link #list}. */
    private float[] offsetX = new float[4];
    private float[] offsetY = new float[4];
    /** Local main-axis slot start/length, parallel to {@link #list}. */
    private float[] slotStart = new float[4];
    private float[] slotLength = new float[4];
    /**
     * -1 means no side has been chosen yet, and the first side() call then snaps the spring
     * instead of animating.
     */
    private float sideChoice = -1.0F;
    private final Spring align = Spring.smooth(0.0F);

    HudGroup(int index) {
        super("hud_group_" + index, "Group", "Elements merged into one panel", "link",
                0.0, 0.0, Modules.HUD, "group" + index + "_", 0.6);
        this.members = Modules.HUD.internal(new TextSetting("group" + index + "_members", "Members",
                null, "", 512));
        this.axis = Modules.HUD.internal(new ModeSetting("group" + index + "_axis", "Direction", null,
                ROW, List.of(ROW, COLUMN)));
        // Size, background and opacity are made never visible for groups.
        this.size.visibleWhen(() -> false);
        this.background.visibleWhen(() -> false);
        this.opacity.visibleWhen(() -> false);
    }

    boolean row() {
        return axis.is(ROW);
    }

    /** A group without members is free for use. */
    boolean free() {
        // Free means the setting is empty; a group whose ids all fail to resolve still counts as
        // in use.
        return members.get().isEmpty();
    }

    /**
     * Rebuilds {@link #list} from the membership. Unknown, non-mergeable and already claimed
     * elements are skipped.
     */
    void resolve(Map<String, HudElement> byId, Set<HudElement> claimed) {
        list.clear();
        String value = members.get();
        if (value.isEmpty()) {
            return;
        }
        // Ids are trimmed, and unknown or non-mergeable ids are skipped. claimed.add returns false
        // for an element already taken, so "a, b,a" resolves to a and b, and an element named by
        // an earlier group is left out.
        for (String id : value.split(",")) {
            HudElement element = byId.get(id.trim());
            if (element != null && element.mergeable() && claimed.add(element)) {
                list.add(element);
            }
        }
        ensure(list.size());
    }

    /** Stores the given elements as this group's members, in order. */
    void setMembers(List<HudElement> elements) {
        // The list is copied first, so the stored ids and the list come from the same snapshot.
        List<HudElement> copy = List.copyOf(elements);
        StringBuilder ids = new StringBuilder();
        for (HudElement element : copy) {
            if (!ids.isEmpty()) {
                ids.append(',');
            }
            ids.append(element.id());
        }
        members.set(ids.toString());
        list.clear();
        list.addAll(copy);
        ensure(list.size());
    }

    void clear() {
        // Resetting the side choice makes the next column alignment snap instead of spring from
        // the old side.
        sideChoice = -1.0F;
        members.reset();
        axis.reset();
        list.clear();
        posX.reset();
        posY.reset();
        placed.reset();
        size.reset();
        background.reset();
        opacity.reset();
    }

    void appear() {
        float present = 0.0F;
        for (HudElement member : list) {
            // The group's presence snaps to that of its most present laid-out member, and clearing
            // positioned makes the next layout place the group without sliding.
            present = Math.max(present, member.laidOut ? member.presence.value() : 0.0F);
        }
        presence.snap(present);
        positioned = false;
    }

    List<HudElement> present() {
        List<HudElement> out = new ArrayList<>();
        for (HudElement member : list) {
            // Only members laid out and more than 0.3 present are returned.
            if (member.laidOut && member.presence.value() > 0.3F) {
                out.add(member);
            }
        }
        return out;
    }

    @Override
    protected boolean shown() {
        // A group is shown while any of its members is.
        for (HudElement member : list) {
            if (member.shown()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasContent(HudContext ctx) {
        for (HudElement member : list) {
            // Members come before groups in ELEMENTS, so their wanted flags were already set
            // earlier in this pass 1.
            if (member.wanted) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean mergeable() {
        return true;
    }

    @Override
    protected float cornerRadius() {
        // A short row reads better as a capsule.
        float h = contentHeight();
        // Example: a row 20 px tall gets radius 10, a full capsule; a 30 px row or any column gets
        // 8.
        return row() && h <= 26.0F ? h / 2.0F : 8.0F;
    }

    /**
     * Tiles the members along the axis and sizes the group to exactly that tiling, so the background
     * is always as large as its contents.
     */
    @Override
    protected void measure(HudContext ctx, float[] out) {
        int n = list.size();
        ensure(n);
        boolean row = row();
        float along = 0.0F;
        float across = 0.0F;
        for (int i = 0; i < n; i++) {
            HudElement member = list.get(i);
            // Presence scales the slot along the axis, so an appearing member grows its slot and
            // pushes its group-mates aside.
            float p = member.laidOut ? ease(member.presence.value()) : 0.0F;
            float length = member.laidOut ? (row ? member.width : member.height) : 0.0F;

            // A member that is not laid out gets a zero-length slot, so it takes no room and adds
            // nothing to the cross size.
            slotStart[i] = along;
            slotLength[i] = length * p;

            along += length * p;
            if (member.laidOut) {
                across = Math.max(across, (row ? member.height : member.width) * p);
            }
        }
        // Rows always centre their members across the axis; columns ask side().
        float side = row ? 0.5F : side(ctx);
        for (int i = 0; i < n; i++) {
            HudElement member = list.get(i);
            if (member.laidOut) {
                float length = row ? member.width : member.height;
                // The member is centred in its slot even while the slot is shrunk. Example: a
                // member 80 px wide at eased presence 0.5 has a 40 px slot, so a = start - 20 and
                // it overhangs both ends equally.
                float a = slotStart[i] + (slotLength[i] - length) / 2.0F;
                // Side 0 puts members at the top or left, 1 at the bottom or right, and 0.5
                // centres them. Example: across 50, member width 30, side 1 gives 20.
                float b = (across - (row ? member.height : member.width)) * side;
                offsetX[i] = row ? a : b;
                offsetY[i] = row ? b : a;
            }
        }
        out[0] = row ? along : across;
        out[1] = row ? across : along;
    }

    /**
     * Cross-axis alignment of a column's members: centred near the screen middle, otherwise towards
     * the nearer screen edge, with hysteresis and a spring between choices.
     */
    private float side(HudContext ctx) {
        // Uses the layout x, not the drawn one, so the choice follows where the group is going.
        float center = x + screenWidth() / 2.0F;
        float middle = ctx.width / 2.0F;
        float off = Math.abs(center - middle) / Math.max(1.0F, ctx.width);
        float next;
        // Hysteresis: a centred column stays centred until it is more than 10% of the screen width
        // off the middle, and an edge-aligned one recentres only within 6%. On a 1000 px screen
        // those limits are 100 px and 60 px.
        if (sideChoice == 0.5F) {
            next = off > 0.10F ? (center > middle ? 1 : 0) : 0.5F;
        } else {
            next = off < 0.06F ? 0.5F : center > middle ? 1.0F : 0.0F;
        }
        if (sideChoice < 0.0F) {
            align.snap(next);
        }
        sideChoice = next;
        // The returned value is the spring's current position, so a change of side glides between
        // 0, 0.5 and 1.
        return align.target(next).update(ctx.dt);
    }

    /** The container: the background, plus dividers between adjacent laid-out members. */
    @Override
    protected void render(GuiPainter c, HudContext ctx) {
        float w = contentWidth();
        float h = contentHeight();
        panel(c, 0.0F, 0.0F, w, h, cornerRadius());

        // Each divider fades with the smaller presence of the two members beside it.
        boolean row = row();
        // -1 marks that no laid-out member has been seen yet, so dividers go only at the start of
        // the second and later laid-out members.
        float previous = -1.0F;
        for (int i = 0; i < list.size(); i++) {
            HudElement member = list.get(i);
            if (!member.laidOut) {
                continue;
            }
            float p = Math.max(0.0F, Math.min(1.0F, member.presence.value()));
            if (previous >= 0.0F) {
                // Divider alpha is 0.14 times the smaller presence of the two neighbours.
                int color = Colors.withAlpha(-1, 0.14F * Math.min(previous, p));
                float at = slotStart[i];
                if (row) {
                    // Row dividers are inset by 28% of the height, up to 8 px, at top and bottom.
                    float inset = Math.min(h * 0.28F, 8.0F);
                    c.roundRect(at - 0.5F, inset, 1.0F, h - inset * 2.0F, 0.5F, color);
                } else {
                    // Column dividers leave 7 px free at each side.
                    c.roundRect(7.0F, at - 0.5F, w - 14.0F, 1.0F, 0.5F, color);
                }
            }
            previous = p;
        }
    }

    /**
     * Positions every laid-out member inside its slot, following the group's animated geometry. A
     * member that changes group or slot keeps its current place as an offset that springs back to
     * zero.
     */
    void placeMembers(HudContext ctx) {
        float s = renderScale.value();
        float gx = renderX.value();
        float gy = renderY.value();
        // Layout positions use the target scale, while drawn positions use the animated scale, so
        // both stay consistent with the group's own values.
        float target = scale();
        for (int i = 0; i < list.size(); i++) {
            HudElement member = list.get(i);
            if (!member.laidOut) {
                continue;
            }
            member.x = x + offsetX[i] * target;
            member.y = y + offsetY[i] * target;
            float bx = gx + offsetX[i] * s;
            float by = gy + offsetY[i] * s;
            // A member's first placement has no dock offset, so it appears right in its slot.
            if (!member.positioned) {
                member.dockX.snap(0.0F);
                member.dockY.snap(0.0F);
                member.dockScale.snap(0.0F);
                member.positioned = true;
            } else if (member.dockedTo != this || member.dockedSlot != i) {
                // Keep the member where it is drawn now, relative to its new slot.
                member.dockX.snap(member.renderX.value() - bx);
                member.dockY.snap(member.renderY.value() - by);
                member.dockScale.snap(member.renderScale.value() - s);
            }
            member.dockedTo = this;
            member.dockedSlot = i;
            // Each frame the offsets spring toward zero and the result is added to the slot base,
            // which moves the member smoothly into place.
            member.renderX.snap(bx + member.dockX.target(0).update(ctx.dt));
            member.renderY.snap(by + member.dockY.target(0).update(ctx.dt));
            member.renderScale.snap(s + member.dockScale.target(0).update(ctx.dt));
        }
    }

    /** Draw-space rectangle of {@code slot} as x, y, width, height. */
    void slotRect(int slot, float[] out) {
        // Reads the arrays filled by the latest measure, so slot must be below their length.
        float s = renderScale.value();
        boolean row = row();
        float start = slotStart[slot] * s;
        float length = slotLength[slot] * s;
        out[0] = renderX.value() + (row ? start : 0.0F);
        out[1] = renderY.value() + (row ? 0.0F : start);
        out[2] = row ? length : renderWidth();
        out[3] = row ? renderHeight() : length;
    }

    /** Draw-space main-axis coordinate where slot {@code i} starts. */
    float boundary(int i) {
        return (row() ? renderX.value() : renderY.value()) + slotStart[i] * renderScale.value();
    }

    /** Size of the given elements tiled along the axis at full presence. */
    static void preferredSize(List<HudElement> elements, boolean row, float[] out) {
        // Unlike measure(), this ignores presence and easing and skips members that are not laid
        // out.
        float along = 0.0F;
        float across = 0.0F;
        for (HudElement element : elements) {
            if (!element.laidOut) {
                continue;
            }
            along += row ? element.width : element.height;
            across = Math.max(across, row ? element.height : element.width);
        }
        out[0] = row ? along : across;
        out[1] = row ? across : along;
    }

    private void ensure(int n) {
        if (offsetX.length < n) {
            // The arrays grow by at least doubling, and their old contents are dropped because
            // measure() refills them. Example: length 4 and n = 5 give 8.
            int size = Math.max(n, offsetX.length * 2);
            offsetX = new float[size];
            offsetY = new float[size];
            slotStart = new float[size];
            slotLength = new float[size];
        }
    }

    private static float ease(float p) {
        p = Math.max(0.0F, Math.min(1.0F, p));
        // Smoothstep 3p² - 2p³, after clamping to 0..1.
        return p * p * (3.0F - 2.0F * p);
    }
}

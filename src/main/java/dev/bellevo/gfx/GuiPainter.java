/*
 * Records 2D GUI drawing calls as quads in a QuadBuffer, reducing each shape to one quad that
 * carries a mode number, per-corner colours, radii and the current clip. Each frame, begin()
 * resets the transform stack, alpha stack, clip stack and blur strength. Drawing calls then read
 * that shared state and pass through box, softBox, picture, glyph or arc into quad(), which
 * transforms the four corners, culls against the clip rectangle and reserves and fills a buffer
 * slot. Push and pop calls on the three stacks must pair up within a frame, and unbalanced()
 * reports alpha or clip depths left non-zero. Text walks code points through Font glyphs, adds
 * kerning and tracking, and emits one quad per ready glyph.
 */
package dev.bellevo.gfx;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.i18n.Translator;
import dev.bellevo.blur.QuadBuffer;
import dev.bellevo.font.Font;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.Glyph;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.IconCodepoints;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;

import java.util.List;

import net.minecraft.class_12137;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Only code in this package can create an instance, since the constructor is package-private; it
 * is then reused across frames, and begin() must run before each frame's drawing so state left
 * over from the previous frame is discarded.
 */
public final class GuiPainter {
    /**
     * Nesting limit shared by the transform, alpha and clip stacks; the alpha and clip arrays hold
     * exactly this many levels, so a 65th nested push indexes past the end.
     */
    private static final int STACK = 64;
    /**
     * Width, in screen pixels, of the anti-aliasing margin added around most quads; it is
     * multiplied by pixelSize() to get local units, e.g. 1.5 × 0.5 = 0.75 at pixel scale 2 with an
     * identity transform.
     */
    private static final float AA = 1.5f;
    /**
     * Half-extent treated as unbounded: the reset clip spans -1e6 to 1e6 on both axes, and
     * triangle() passes it as its half size.
     */
    private static final float OPEN = 1.0e6f;

    /**
     * Destination of every emitted quad and of backdrop capture requests.
     */
    private final QuadBuffer quads;

    /**
     * Current local-to-screen transform; begin() clears it to identity with an empty stack.
     */
    private final Matrix3x2fStack transform = new Matrix3x2fStack(STACK);
    /**
     * Scratch matrix that shear() fills and multiplies in, so a shear allocates nothing.
     */
    private final Matrix3x2f shear = new Matrix3x2f();

    /**
     * Saved alpha values, one per pushAlpha(), restored in reverse order by popAlpha().
     */
    private final float[] alphaStack = new float[STACK];
    /**
     * Count of saved entries in alphaStack; zero at a balanced point.
     */
    private int alphaDepth;
    /**
     * Product of all pushed factors, each clamped to 0..1, so it stays within 0..1; every colour
     * is faded by it before emission.
     */
    private float alpha = 1f;

    /**
     * Five floats per level: the saved clipX0, clipY0, clipX1, clipY1 and clipR.
     */
    private final float[] clipStack = new float[STACK * 5];
    private int clipDepth;
    /**
     * Current clip as a screen-space axis-aligned rectangle; it starts open at ±OPEN and only
     * shrinks as clips nest.
     */
    private float clipX0 = -OPEN, clipY0 = -OPEN, clipX1 = OPEN, clipY1 = OPEN;
    /**
     * Corner radius of the innermost clip, already scaled to screen units; each push replaces it
     * rather than combining it with the outer radius.
     */
    private float clipR;

    /**
     * Frame size and pixel scale set by begin(); pixelScale turns local units into device pixels
     * in pixelSize() and in the text size heuristics.
     */
    private float width, height, pixelScale = 1f;
    /**
     * Clamped to 0..1 by blurStrength(float) and handed to requestCapture and ensureBackdrop.
     */
    private float blurStrength = 1f;

    GuiPainter(QuadBuffer quads) {
        this.quads = quads;
    }

    /**
     * Starts a frame by resetting transform, alpha, clip and blur to their defaults, discarding
     * anything the previous frame left pushed.
     */
    void begin(float width, float height, float pixelScale) {
        this.width = width;
        this.height = height;
        this.pixelScale = pixelScale;
        this.transform.clear();
        this.alphaDepth = 0;
        this.alpha = 1f;
        this.clipDepth = 0;
        this.clipX0 = -OPEN;
        this.clipY0 = -OPEN;
        this.clipX1 = OPEN;
        this.clipY1 = OPEN;
        this.clipR = 0f;
        this.blurStrength = 1f;
    }

    /**
     * Returns null when the alpha and clip stacks are both back at depth zero, otherwise a message
     * with both depths, e.g. "alpha depth 1, clip depth 0"; the transform stack is not checked.
     */
    @Nullable
    String unbalanced() {
        if (alphaDepth == 0 && clipDepth == 0) return null;
        return "alpha depth " + alphaDepth + ", clip depth " + clipDepth;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float pixelScale() {
        return pixelScale;
    }

    /**
     * Saves the transform; each push needs a matching pop, as line() shows.
     */
    public void push() {
        transform.pushMatrix();
    }

    public void pop() {
        transform.popMatrix();
    }

    public void translate(float x, float y) {
        transform.translate(x, y);
    }

    public void scale(float s) {
        transform.scale(s);
    }

    public void scale(float sx, float sy) {
        transform.scale(sx, sy);
    }

    public void rotate(float radians) {
        transform.rotate(radians);
    }

    /**
     * Applies s about the local point (pivotX, pivotY), which stays fixed: scaleAround(2, 50, 50)
     * maps local (50,50) to itself and (60,50) to (70,50).
     */
    public void scaleAround(float s, float pivotX, float pivotY) {
        transform.translate(pivotX, pivotY).scale(s).translate(-pivotX, -pivotY);
    }

    /**
     * Same pivot sandwich as scaleAround: translate to the pivot, rotate, then translate back, so
     * the pivot point does not move.
     */
    public void rotateAround(float radians, float pivotX, float pivotY) {
        transform.translate(pivotX, pivotY).rotate(radians).translate(-pivotX, -pivotY);
    }

    /**
     * Right-multiplies by the matrix set in JOML's (m00, m01, m10, m11, m20, m21) order, so later
     * local points map as x' = x + kx·y, y' = y; with kx = 0.5 the point (0,10) moves to (5,10).
     */
    public void shear(float kx) {
        transform.mul(shear.set(1f, 0f, kx, 1f, 0f, 0f));
    }

    /**
     * Live view of the current transform — read-only by contract; mutate through
     * the {@code push/translate/...} API.
     */
    public Matrix3x2f transform() {
        return transform;
    }

    /**
     * Saves the current alpha, then multiplies it by factor clamped to 0..1. Calling
     * pushAlpha(0.5) twice gives 0.25, and popAlpha() returns it to 0.5; pushAlpha(2) leaves alpha
     * unchanged.
     */
    public void pushAlpha(float factor) {
        alphaStack[alphaDepth++] = alpha;
        alpha *= Math.max(0f, Math.min(1f, factor));
    }

    /**
     * Must pair with an earlier pushAlpha; at depth zero the pre-decrement indexes -1 and throws.
     */
    public void popAlpha() {
        alpha = alphaStack[--alphaDepth];
    }

    /**
     * Current effective alpha.
     */
    public float alpha() {
        return alpha;
    }

    /**
     * Saves the old clip on the stack, then intersects it with the screen-space bounds of the
     * transformed rectangle. Example: after translate(10, 20), pushClip(0, 0, 100, 50) under an
     * open clip gives 10..110 by 20..70. Under rotation the clip becomes the rotated rectangle's
     * axis-aligned bounding box.
     */
    public void pushClip(float x, float y, float w, float h, float radius) {
        // The post-increment claims this level's five slots before any clip value changes.
        int i = clipDepth++ * 5;
        clipStack[i] = clipX0;
        clipStack[i + 1] = clipY0;
        clipStack[i + 2] = clipX1;
        clipStack[i + 3] = clipY1;
        clipStack[i + 4] = clipR;

        // All four corners are transformed because, under rotation or shear, any of them can be
        // the extreme on an axis.
        float ax = transformX(x, y), ay = transformY(x, y);
        float bx = transformX(x + w, y), by = transformY(x + w, y);
        float cx = transformX(x + w, y + h), cy = transformY(x + w, y + h);
        float dx = transformX(x, y + h), dy = transformY(x, y + h);

        clipX0 = Math.max(clipX0, min4(ax, bx, cx, dx));
        clipY0 = Math.max(clipY0, min4(ay, by, cy, dy));
        clipX1 = Math.min(clipX1, max4(ax, bx, cx, dx));
        clipY1 = Math.min(clipY1, max4(ay, by, cy, dy));
        // The radius is scaled by sqrt(|det|) so it is in the same units as the screen-space clip;
        // under scale(2), radius 4 becomes 8.
        clipR = radius * transformScale();
    }

    public void pushClip(float x, float y, float w, float h) {
        pushClip(x, y, w, h, 0f);
    }

    /**
     * Restores exactly the five values saved by the matching pushClip; it must not run at depth
     * zero.
     */
    public void popClip() {
        int i = --clipDepth * 5;
        clipX0 = clipStack[i];
        clipY0 = clipStack[i + 1];
        clipX1 = clipStack[i + 2];
        clipY1 = clipStack[i + 3];
        clipR = clipStack[i + 4];
    }

    /**
     * Request a capture of the backdrop at the current draw depth, with the current blur strength,
     * for {@link #glass} to show through.
     */
    public void captureBackdrop() {
        quads.requestCapture(blurStrength);
    }

    /**
     * Set the blur strength, clamped to 0..1, used by {@link #captureBackdrop()} and {@link #glass}.
     * Resets to 1 at each frame start.
     */
    public void blurStrength(float strength) {
        blurStrength = Math.max(0f, Math.min(1f, strength));
    }

    /**
     * The shape helpers below all route through box, which takes four radii, four corner colours,
     * a border width and colour, and a flag word; a plain rect uses zero radii and no border.
     */
    public void rect(float x, float y, float w, float h, int color) {
        box(x, y, w, h, 0f, 0f, 0f, 0f, color, color, color, color, 0f, 0, 0);
    }

    public void roundRect(float x, float y, float w, float h, float radius, int color) {
        box(x, y, w, h, radius, radius, radius, radius, color, color, color, color, 0f, 0, 0);
    }

    public void roundRect(float x, float y, float w, float h, float topLeft, float topRight, float bottomRight,
                          float bottomLeft, int color) {
        box(x, y, w, h, topLeft, topRight, bottomRight, bottomLeft, color, color, color, color, 0f, 0, 0);
    }

    /**
     * Each corner vertex takes its own colour, while all four corners share one radius.
     */
    public void roundRectCorners(float x, float y, float w, float h, float radius, int topLeft, int topRight,
                                 int bottomRight, int bottomLeft) {
        box(x, y, w, h, radius, radius, radius, radius, topLeft, topRight, bottomRight, bottomLeft, 0f, 0, 0);
    }

    /**
     * Linear gradient along {@code degrees} (0 = left→right, 90 = top→bottom).
     */
    public void roundRectGradient(float x, float y, float w, float h, float radius, float degrees, int from, int to) {
        // Corner colours come from projecting each corner, measured from the centre, onto the
        // gradient direction; half is the largest projection, so t runs 0..1 across the box.
        // Example with w=100, h=50 at 0 degrees: half = 50, TL and BL get t = 0 (from), TR and BR
        // get t = 1 (to). At 45 degrees half ≈ 53.03, giving TL 0, TR ≈ 0.667, BR 1 and BL ≈
        // 0.333.
        double a = Math.toRadians(degrees);
        float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
        float hw = w * 0.5f, hh = h * 0.5f;
        float half = Math.abs(hw * dx) + Math.abs(hh * dy);
        int cTL = Colors.lerp(from, to, 0.5f + (-hw * dx - hh * dy) / (2f * half));
        int cTR = Colors.lerp(from, to, 0.5f + (hw * dx - hh * dy) / (2f * half));
        int cBR = Colors.lerp(from, to, 0.5f + (hw * dx + hh * dy) / (2f * half));
        int cBL = Colors.lerp(from, to, 0.5f + (-hw * dx + hh * dy) / (2f * half));
        box(x, y, w, h, radius, radius, radius, radius, cTL, cTR, cBR, cBL, 0f, 0, 0);
    }

    /**
     * Radial gradient from {@code center} to {@code edge} inside the rounded box.
     */
    public void roundRectRadial(float x, float y, float w, float h, float radius, int center, int edge) {
        // The edge colour travels as the border colour with a border width of 0. Flag 8 stops box
        // from culling when the centre colour is transparent but the edge is not.
        box(x, y, w, h, radius, radius, radius, radius, center, center, center, center, 0f, edge, 8);
    }

    /**
     * Fill with a border of {@code borderWidth} in {@code borderColor}, in one quad.
     */
    public void roundRectBordered(float x, float y, float w, float h, float radius, int fill, float borderWidth,
                                  int borderColor) {
        // One quad carries the fill in the corner colours, the border width as value1 and
        // borderColor as the secondary colour.
        box(x, y, w, h, radius, radius, radius, radius, fill, fill, fill, fill, borderWidth, borderColor, 0);
    }

    /**
     * Border of {@code thickness} only, with a transparent fill.
     */
    public void roundRectOutline(float x, float y, float w, float h, float radius, float thickness, int color) {
        // The fill alpha is zero, so box culls this unless thickness > 0 and color keeps a
        // non-zero alpha after fading.
        box(x, y, w, h, radius, radius, radius, radius, 0, 0, 0, 0, thickness, color, 0);
    }

    /**
     * Two-colour border of width {@code thickness}, linear along {@code degrees}
     * (0 = left→right, 90 = top→bottom).
     */
    public void roundRectOutlineGradient(float x, float y, float w, float h, float radius, float thickness,
                                         float degrees, int from, int to) {
        // Uses the same corner projection as roundRectGradient; here the gradient goes in as
        // corner colours with no border colour, under flag 32, with thickness as the border width.
        double a = Math.toRadians(degrees);
        float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
        float hw = w * 0.5f, hh = h * 0.5f;
        float half = Math.abs(hw * dx) + Math.abs(hh * dy);
        int cTL = Colors.lerp(from, to, 0.5f + (-hw * dx - hh * dy) / (2f * half));
        int cTR = Colors.lerp(from, to, 0.5f + (hw * dx - hh * dy) / (2f * half));
        int cBR = Colors.lerp(from, to, 0.5f + (hw * dx + hh * dy) / (2f * half));
        int cBL = Colors.lerp(from, to, 0.5f + (-hw * dx + hh * dy) / (2f * half));
        box(x, y, w, h, radius, radius, radius, radius, cTL, cTR, cBR, cBL, thickness, 0, 32);
    }

    /**
     * A box whose four radii equal its half size; box caps radii at half the smaller side, so the
     * shape is fully round.
     */
    public void circle(float cx, float cy, float radius, int color) {
        box(cx - radius, cy - radius, radius * 2f, radius * 2f, radius, radius, radius, radius, color, color, color,
                color, 0f, 0, 0);
    }

    /**
     * {@code center} → {@code edge} radial fill of a circle; see {@link #roundRectRadial}.
     */
    public void circleRadial(float cx, float cy, float radius, int center, int edge) {
        roundRectRadial(cx - radius, cy - radius, radius * 2f, radius * 2f, radius, center, edge);
    }

    /**
     * Soft-edged drop shadow with a falloff of {@code blur}, faded by the current alpha.
     */
    public void shadow(float x, float y, float w, float h, float radius, float blur, int color) {
        shadow(x, y, w, h, radius, blur, 0f, 0f, 0f, color);
    }

    /**
     * Shadow with spread and offset controls.
     *
     * <p>
     * {@code spread} grows (positive) or shrinks (negative) the box and its corner radius before
     * the edge is softened by {@code blur}. {@code offsetX}/{@code offsetY} shift it. The shadow is
     * {@code color} faded by the current alpha stack.
     */
    public void shadow(float x, float y, float w, float h, float radius, float blur, float spread, float offsetX,
                       float offsetY, int color) {
        // spread grows each side and the radius by the same amount, then the offset moves the
        // result. Example: x=10, w=100, radius 8, spread 5 and offsetX 2 give x=7, w=110, radius
        // 13. A spread of -10 with radius 4 clamps the radius to 0.
        softBox(x - spread + offsetX, y - spread + offsetY, w + spread * 2f, h + spread * 2f,
                Math.max(0f, radius + spread), blur, color, 0);
    }

    /**
     * Soft-edged glow — the same blurred-edge mask as {@link #shadow}, drawn with flag 16.
     */
    public void glow(float x, float y, float w, float h, float radius, float blur, int color) {
        // Same geometry as shadow; only the flag word passed to softBox differs.
        softBox(x, y, w, h, radius, blur, color, 16);
    }

    /**
     * Circular counterpart of {@link #glow}, of {@code radius} centred at (cx,cy).
     */
    public void glowCircle(float cx, float cy, float radius, float blur, int color) {
        softBox(cx - radius, cy - radius, radius * 2f, radius * 2f, radius, blur, color, 16);
    }

    /**
     * Soft-edged circle — a circular {@link #shadow}.
     */
    public void softCircle(float cx, float cy, float radius, float blur, int color) {
        softBox(cx - radius, cy - radius, radius * 2f, radius * 2f, radius, blur, color, 0);
    }

    /**
     * Centres a mode-1 quad on the box, enlarged by the falloff, and uses the unpadded half size
     * and the clamped radius as shape parameters; all four corners take the same faded colour. It
     * returns early for empty boxes or a colour that fades to zero alpha.
     */
    private void softBox(float x, float y, float w, float h, float radius, float blur, int color, int flags) {
        if (w <= 0f || h <= 0f) return;
        // sigma is half the blur with a 0.01 floor, so blur 0 still gives a positive falloff; blur
        // 8 gives sigma 4.
        float sigma = Math.max(0.01f, blur * 0.5f);
        float hw = w * 0.5f, hh = h * 0.5f;
        // With sigma 4 and a pixel size of 0.5, the quad reaches 12.5 local units past each edge.
        float extent = sigma * 3f + pixelSize();
        // The radius is capped at half the smaller side but not floored at zero here; shadow()
        // floors it itself.
        float r = Math.min(radius, Math.min(hw, hh));
        int c = Colors.fade(color, alpha);
        if ((c >>> 24) == 0) return;
        // mode 1: soft edge with falloff sigma; the quad extends 3 sigma beyond the box
        quad(null, null, x + hw, y + hh, hw + extent, hh + extent, hw, hh, r, r, r, r,
                1, 0, sigma, flags, 0, 0, c, c, c, c, 0, 0, 0, 0, 0);
    }

    /**
     * Full ring of {@code radius} with stroke {@code thickness}, centred at (cx,cy).
     */
    public void ring(float cx, float cy, float radius, float thickness, int color) {
        arc(cx, cy, radius, thickness, 0f, 360f, color, color, true);
    }

    /**
     * Arc from {@code startDeg} spanning {@code sweepDeg} (capped at 360), stroked at radius
     * {@code radius} with {@code thickness}, with round caps.
     */
    public void arc(float cx, float cy, float radius, float thickness, float startDeg, float sweepDeg, int color) {
        arc(cx, cy, radius, thickness, startDeg, sweepDeg, color, color, true);
    }

    /**
     * {@link #arc} with a stroke gradient along the arc from {@code from} to {@code to}. A negative
     * {@code sweepDeg} is drawn as the mirrored forward arc with the colours swapped;
     * {@code roundCaps} toggles the end caps.
     */
    public void arc(float cx, float cy, float radius, float thickness, float startDeg, float sweepDeg, int from,
                    int to, boolean roundCaps) {
        // A zero sweep or a non-positive thickness draws nothing.
        if (sweepDeg == 0f || thickness <= 0f) return;
        // Example: start 90, sweep -45 becomes start 45, sweep 45 with from and to swapped, so the
        // original start colour still sits at 90 degrees, now the arc's end.
        if (sweepDeg < 0f) {
            // mirror the negative tail so everything downstream runs forward
            startDeg += sweepDeg;
            sweepDeg = -sweepDeg;
            int t = from;
            from = to;
            to = t;
        }
        // A sweep beyond 360 degrees is capped to one full turn; the start angle is not
        // normalised.
        float sweep = (float) Math.toRadians(Math.min(sweepDeg, 360f));
        float start = (float) Math.toRadians(startDeg);
        float ht = thickness * 0.5f;
        // The quad is a square centred on (cx, cy), with a half side of radius plus half the
        // thickness plus the AA margin.
        float extent = radius + ht + pixelSize() * AA;
        // Bit 2 is set for round caps and bit 4 only when the two colours differ, so a
        // single-colour arc carries no gradient flag.
        int flags = (roundCaps ? 2 : 0) | (from != to ? 4 : 0);
        int c = Colors.fade(from, alpha), c2 = Colors.fade(to, alpha);
        // Arc parameters ride in the generic slots: radius as the half size; start, sweep and half
        // thickness in the first three radius slots; mode 2; and the end colour as the secondary
        // colour.
        quad(null, null, cx, cy, extent, extent, radius, radius, start, sweep, ht, 0, 2, 0, 0, flags, 0, 0,
                c, c, c, c, c2, 0, 0, 0, 0);
    }

    public void line(float x1, float y1, float x2, float y2, float width, int color) {
        line(x1, y1, x2, y2, width, color, color);
    }

    /**
     * Line with round caps and a colour gradient from {@code from} at (x1,y1) to {@code to} at (x2,y2).
     */
    public void line(float x1, float y1, float x2, float y2, float width, int from, int to) {
        // Draws the line as a fully rounded box along the local x axis, then rotates it into
        // place; push and pop keep the caller's transform intact.
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float r = width * 0.5f; // semicircular end caps
        push();
        translate((x1 + x2) * 0.5f, (y1 + y2) * 0.5f);
        rotate((float) Math.atan2(dy, dx));
        // The box spans the length plus one cap radius at each end, with from on the left corners
        // and to on the right. Example, (0,0) to (30,40) at width 4: len 50 and r 2, so the box is
        // x -27..27 by y -2..2 around the midpoint (15,20), rotated by atan2(40,30) ≈ 0.927 rad. A
        // zero-length line rotates by atan2(0,0) = 0 and draws a dot the size of width.
        box(-len * 0.5f - r, -r, len + width, width, r, r, r, r, from, to, to, from, 0f, 0, 0);
        pop();
    }

    public void triangle(float ax, float ay, float bx, float by, float cx, float cy, int color) {
        triangle(ax, ay, bx, by, cx, cy, color, color, color);
    }

    /**
     * Writes the triangle straight into the buffer as a degenerate quad, without going through
     * quad(): the corners are transformed here, culled against the clip bounds and emitted with
     * mode 0.
     */
    public void triangle(float ax, float ay, float bx, float by, float cx, float cy, int ca, int cb, int cc) {
        float x0 = transformX(ax, ay), y0 = transformY(ax, ay);
        float x1 = transformX(bx, by), y1 = transformY(bx, by);
        float x2 = transformX(cx, cy), y2 = transformY(cx, cy);

        // Culls only when all three transformed points lie beyond the same clip edge; a triangle
        // that is partly inside is kept.
        if (Math.max(x0, Math.max(x1, x2)) < clipX0 || Math.min(x0, Math.min(x1, x2)) > clipX1
                || Math.max(y0, Math.max(y1, y2)) < clipY0
                || Math.min(y0, Math.min(y1, y2)) > clipY1) return;

        ca = Colors.fade(ca, alpha);
        cb = Colors.fade(cb, alpha);
        cc = Colors.fade(cc, alpha);
        // Dropped only if all three faded colours have zero alpha.
        if (((ca | cb | cc) >>> 24) == 0) return;

        long h = quads.reserve(null, null);
        // Half size is OPEN and all radii are zero; the clip and pixel size are passed as for
        // other quads, and every corner has zero local offset and zero UV.
        QuadBuffer.shared(h, OPEN, OPEN, 0, 0, 0, 0, 0, 0, 0, 0, clipX0, clipY0, clipX1, clipY1,
                clipR, pixelSize(), 0, 0, 0);
        QuadBuffer.corner(h, 0, x0, y0, 0, 0, 0, 0, Colors.toAbgr(ca));
        QuadBuffer.corner(h, 1, x1, y1, 0, 0, 0, 0, Colors.toAbgr(cb));
        QuadBuffer.corner(h, 2, x2, y2, 0, 0, 0, 0, Colors.toAbgr(cc));
        // repeat the last vertex so the quad collapses to a single triangle
        QuadBuffer.corner(h, 3, x2, y2, 0, 0, 0, 0, Colors.toAbgr(cc));
    }

    /**
     * A tint of -1 is 0xFFFFFFFF, with every bit set, including the alpha byte the code tests.
     */
    public void image(ImageTexture texture, float x, float y, float w, float h) {
        image(texture, x, y, w, h, 0f, -1);
    }

    /**
     * Samples the whole texture, 0..1 on both axes, and treats it as premultiplied.
     */
    public void image(ImageTexture texture, float x, float y, float w, float h, float radius, int tint) {
        image(texture.view(), texture.sampler(), true, x, y, w, h, 0f, 0f, 1f, 1f, radius, tint);
    }

    /**
     * Draw {@code texture} as a logo: like {@link #image}, but with picture flag 128.
     */
    public void logo(ImageTexture texture, float x, float y, float w, float h, int tint) {
        picture(texture.view(), texture.sampler(), x, y, w, h, 0f, 0f, 1f, 1f, 0f, tint, 128);
    }

    /**
     * {@link #image} plus a sheen band of angle {@code angleDeg} and width {@code bandWidth},
     * placed by {@code at}; drawn with square corners.
     */
    public void imageSheen(ImageTexture texture, float x, float y, float w, float h, int tint, float angleDeg,
                           float at, float bandWidth) {
        // Like picture with square corners, but mode 3 carries angleDeg as value1 and flag word
        // 80, with at and bandWidth in the extra slots.
        if (w <= 0f || h <= 0f) return;
        int c = Colors.fade(tint, alpha);
        if ((c >>> 24) == 0) return;
        float hw = w * 0.5f, hh = h * 0.5f;
        float pad = pixelSize() * AA;
        // The UV padding assumes the full 0..1 window: pad / w grows u by the same fraction the
        // quad grows.
        float du = pad / w, dv = pad / h;
        quad(texture.view(), texture.sampler(), x + hw, y + hh, hw + pad, hh + pad, hw, hh, 0, 0, 0, 0, 3, angleDeg,
                0, 80, at, bandWidth, c, c, c, c, 0, -du, -dv, 1f + du, 1f + dv);
    }

    public void image(GpuTextureView view, class_12137 sampler, boolean premultiplied, float x, float y, float w,
                      float h, float u0, float v0, float u1, float v1, float radius, int tint) {
        // Non-premultiplied textures set flag 1; premultiplied ones pass 0.
        picture(view, sampler, x, y, w, h, u0, v0, u1, v1, radius, tint, premultiplied ? 0 : 1);
    }

    /**
     * Shared body of {@link #image} and {@link #logo}: a rect sampling a UV window, optionally
     * with rounded corners, {@code flags} passed through to the shader.
     */
    private void picture(GpuTextureView view, class_12137 sampler, float x, float y, float w, float h, float u0,
                         float v0, float u1, float v1, float radius, int tint, int flags) {
        // Empty rectangles and tints that fade to zero alpha are skipped before any buffer space
        // is reserved.
        if (w <= 0f || h <= 0f) return;
        int c = Colors.fade(tint, alpha);
        if ((c >>> 24) == 0) return;
        float hw = w * 0.5f, hh = h * 0.5f;
        float pad = pixelSize() * AA;
        // The radius is capped at half the smaller side so the corners cannot overlap.
        float r = Math.min(radius, Math.min(hw, hh));
        // Extend UVs in lockstep when the quad grows to hold the AA band.
        float du = (u1 - u0) * pad / w;
        // For the window 0..1 with w = 100 and pad 0.75, du is 0.0075, so u runs from -0.0075 to
        // 1.0075 and each texel keeps its place on screen.
        float dv = (v1 - v0) * pad / h;
        quad(view, sampler, x + hw, y + hh, hw + pad, hh + pad, hw, hh, r, r, r, r, 3, 0, 0, flags, 0, 0,
                c, c, c, c, 0, u0 - du, v0 - dv, u1 + du, v1 + dv);
    }

    /**
     * An image with a different corner radius on each corner and a tint per corner. Each radius is
     * clamped to 0..half the smaller side; {@code u0..u1 x v0..v1} is the sampled window.
     */
    public void imageCorners(GpuTextureView view, class_12137 sampler, boolean premultiplied, float x, float y,
                             float w, float h, float u0, float v0, float u1, float v1, float topLeft, float topRight,
                             float bottomRight, float bottomLeft, int tintTopLeft, int tintTopRight,
                             int tintBottomRight, int tintBottomLeft) {
        // Per-corner variant of picture. Each radius is floored at 0 and capped at half the
        // smaller side, each tint is faded on its own, and the quad is skipped only when all four
        // fade to zero alpha.
        if (w <= 0f || h <= 0f) return;
        int c0 = Colors.fade(tintTopLeft, alpha);
        int c1 = Colors.fade(tintTopRight, alpha);
        int c2 = Colors.fade(tintBottomRight, alpha);
        int c3 = Colors.fade(tintBottomLeft, alpha);
        if (((c0 | c1 | c2 | c3) >>> 24) == 0) return;
        float hw = w * 0.5f, hh = h * 0.5f;
        float pad = pixelSize() * AA;
        float max = Math.min(hw, hh);
        float du = (u1 - u0) * pad / w;
        float dv = (v1 - v0) * pad / h;
        quad(view, sampler, x + hw, y + hh, hw + pad, hh + pad, hw, hh,
                Math.min(Math.max(topLeft, 0f), max), Math.min(Math.max(topRight, 0f), max),
                Math.min(Math.max(bottomRight, 0f), max), Math.min(Math.max(bottomLeft, 0f), max),
                3, 0, 0, premultiplied ? 0 : 1, 0, 0, c0, c1, c2, c3, 0, u0 - du, v0 - dv,
                u1 + du, v1 + dv);
    }

    /**
     * Frosted-glass panel tinted by {@code tint}, showing the blurred backdrop.
     */
    public void glass(float x, float y, float w, float h, float radius, int tint) {
        // Defaults are full opacity, 1.25 saturation and 0.018 grain.
        glass(x, y, w, h, radius, tint, 1f, 1.25f, 0.018f);
    }

    /**
     * {@link #glass} with the material exposed: {@code opacity} scales the whole panel ({@link
     * #alpha} stacks on top), {@code saturation} is the boost on the backdrop colour and
     * {@code grain} the amount of dithering.
     */
    public void glass(float x, float y, float w, float h, float radius, int tint, float opacity, float saturation,
                      float grain) {
        if (w <= 0f || h <= 0f) return;
        // The alpha stack reaches the panel through o, and tint is passed unfaded; an effective
        // opacity of 0 or less draws nothing.
        float o = opacity * alpha;
        if (o <= 0f) return;
        float hw = w * 0.5f, hh = h * 0.5f;
        float pad = pixelSize() * AA;
        float r = Math.min(radius, Math.min(hw, hh));
        // Asks the buffer for a backdrop at the current blur strength before the glass quad is
        // emitted.
        quads.ensureBackdrop(blurStrength);
        // Mode 5 with o as value2 and saturation and grain in the extra slots; no texture view or
        // sampler is passed.
        quad(null, null, x + hw, y + hh, hw + pad, hh + pad, hw, hh, r, r, r, r, 5, 0, o, 0,
                saturation, grain, tint, tint, tint, tint, 0, 0, 0, 0, 0);
    }

    /**
     * Left-aligned, top-anchored text without tracking. Returns the advance.
     */
    public float text(Font font, CharSequence text, float x, float y, float size, int color) {
        return text(font, text, x, y, size, color, HorizontalAlign.LEFT, VerticalAlign.TOP, 0f);
    }

    /**
     * Text placed horizontally per {@code align} and vertically per {@code anchor}.
     */
    public float text(Font font, CharSequence text, float x, float y, float size, int color, HorizontalAlign align,
                      VerticalAlign anchor) {
        return text(font, text, x, y, size, color, align, anchor, 0f);
    }

    /**
     * Plain text passes the same colour twice, NaN as sweepX to turn the sweep off, and zero glow
     * and outline.
     */
    public float text(Font font, CharSequence text, float x, float y, float size, int color, HorizontalAlign align,
                      VerticalAlign anchor, float tracking) {
        return drawText(font, text, x, y, size, color, color, align, anchor, tracking, 0,
                0, 0, 0, Float.NaN, 0);
    }

    /**
     * {@code text} filled with a horizontal colour gradient from {@code leftColor} (the start edge)
     * to {@code rightColor} (the advance edge).
     */
    public float textGradient(Font font, CharSequence text, float x, float y, float size, int leftColor,
                              int rightColor, HorizontalAlign align, VerticalAlign anchor, float tracking) {
        return drawText(font, text, x, y, size, leftColor, rightColor, align, anchor, tracking, 0, 0, 0, 0, Float.NaN, 0);
    }

    /**
     * Text coloured {@code leftColor} left of {@code sweepX} and {@code rightColor} right of it,
     * blended over a {@code feather}-px band at each glyph ({@code feather} is clamped to at least 0.01).
     */
    public float textSweep(Font font, CharSequence text, float x, float y, float size, int leftColor, int rightColor,
                           float sweepX, float feather, HorizontalAlign align, VerticalAlign anchor, float tracking) {
        return drawText(font, text, x, y, size, leftColor, rightColor, align, anchor, tracking, 0, 0, 0, 0, sweepX,
                Math.max(0.01f, feather));
    }

    /**
     * Wrap {@code text} to {@code maxWidth} and draw the lines top-anchored from ({@code x},{@code y})
     * at {@code size * lineHeight} steps; {@code align} positions each line against {@code x +
     * maxWidth * align.factor} (so {@code CENTER} centres every line in the block). Returns the
     * block height.
     */
    public float paragraph(Font font, String text, float x, float y, float size, float maxWidth,
                           float lineHeight, int color, HorizontalAlign align) {
        // Wrapping uses zero tracking, matching the zero tracking each line is drawn with.
        List<String> lines = TextWrapper.wrap(font, text, size, maxWidth, 0f);
        float advance = size * lineHeight;
        // Every line shares one anchor: with a factor of 0.5, maxWidth 200 and x = 10 that anchor
        // is 110, and each line is placed against it.
        float anchorX = x + maxWidth * align.factor;
        for (int i = 0; i < lines.size(); i++) {
            text(font, lines.get(i), anchorX, y + i * advance, size, color,
                    align, VerticalAlign.TOP, 0f);
        }
        // The height is line count times size × lineHeight, e.g. 3 lines at size 10 and lineHeight
        // 1.2 give 36; an empty list gives 0.
        return lines.size() * advance;
    }

    /**
     * Fit {@code text} to {@code maxWidth}; see {@link TextWrapper#ellipsize}.
     */
    public float textEllipsized(Font font, String text, float x, float y, float size, float maxWidth,
                                int color, HorizontalAlign align, VerticalAlign anchor) {
        // Returns the advance of the shortened string as measured inside text().
        return text(font, TextWrapper.ellipsize(font, text, size, maxWidth, 0f), x, y, size, color, align, anchor, 0f);
    }

    /**
     * Glowing text: {@code spread} is added to the glyph weight and {@code softness} (at least
     * 0.01) softens the edge.
     */
    public void textGlow(Font font, CharSequence text, float x, float y, float size, int color,
                         HorizontalAlign align, VerticalAlign anchor, float tracking, float spread, float softness) {
        // spread adds to the automatic small-size thickening; the advance is discarded.
        drawText(font, text, x, y, size, color, color, align, anchor, tracking,
                spread, Math.max(0.01f, softness), 0, 0, Float.NaN, 0);
    }

    /**
     * Text with an outline of {@code outline} in {@code outlineColor} around the body.
     */
    public void textOutlined(Font font, CharSequence text, float x, float y, float size, int color,
                             int outlineColor, float outline, HorizontalAlign align, VerticalAlign anchor,
                             float tracking) {
        // The outline width and colour go to every glyph quad, and the outline colour is faded by
        // alpha along with the fill.
        drawText(font, text, x, y, size, color, color, align, anchor, tracking,
                0, 0, outline, outlineColor, Float.NaN, 0);
    }

    /**
     * Width of {@code text} at {@code size} without tracking.
     */
    public float textWidth(Font font, CharSequence text, float size) {
        // font.width measures the displayed string, as drawing does.
        return font.width(text, size, 0f);
    }

    /**
     * Width of {@code text} at {@code size} with added per-character {@code tracking}.
     */
    public float textWidth(Font font, CharSequence text, float size, float tracking) {
        return font.width(text, size, tracking);
    }

    /**
     * Pen-walk a string and emit one font-mode quad per glyph. Returns the advance.
     */
    private float drawText(Font font, CharSequence text, float x, float y1, float size, int color,
                           int colorTo, HorizontalAlign align, VerticalAlign anchor, float tracking,
                           float spread, float softness, float outline, int outlineColor, float sweepX,
                           float feather) {
        // Translation happens first, so measuring, culling and glyph lookup all use the displayed
        // string.
        text = Translator.display(text);
        int c = Colors.fade(color, alpha);
        int cTo = Colors.fade(colorTo, alpha);
        boolean sweep = !Float.isNaN(sweepX);
        // a sweep takes precedence over the plain left-to-right gradient
        boolean gradient = c != cTo && !sweep;
        // Measured before the visibility check, so invisible or empty text still reports its
        // advance and layouts stay stable.
        float advance = font.measure(text, size, tracking);
        // Skips drawing when both fill colours fade to zero alpha, even if the outline colour is
        // visible.
        if ((c | cTo) >>> 24 == 0 || text.isEmpty()) return advance;

        // Shifts left by the advance times align.factor: with a factor of 0.5, x = 100 and an
        // advance of 40, the pen starts at 80.
        float pen = x - advance * align.factor;
        // span is floored at 0.001 so the gradient division below never divides by zero.
        float start = pen, span = Math.max(advance, 0.001f);
        // resolve the string's baseline Y from the anchor and the font's vertical metrics (EM fractions -> px)
        float baseline = switch (anchor) {
            // TOP puts the baseline one ascent below y1; ascent 0.8 at size 20 puts it 16 below.
            // BOTTOM lifts it by the descent, and MIDDLE puts it half the cap height below y1.
            case TOP -> y1 + font.ascent * size;
            case MIDDLE -> y1 + font.capHeight * size * 0.5f;
            case BASELINE -> y1;
            case BOTTOM -> y1 - font.descent * size;
        };

        // Glyph size in device pixels after pixel scale and transform: size 10 at pixel scale 2
        // with an identity transform gives 20.
        float devicePx = size * pixelScale * transformScale();
        float pxRange = 0.25f * devicePx;
        // thicken glyphs drawn below 24 device pixels
        float weight = spread + (devicePx < 24f
                ? (24f - devicePx) * 0.012f : 0f);

        int c2 = Colors.fade(outlineColor, alpha);
        class_12137 sampler = FontWeight.ATLAS.sampler();
        Glyph previous = null;
        // Steps by code point, so a surrogate pair becomes one glyph and i advances by two.
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            Glyph glyph = font.glyph(cp);
            // Kerning between the previous glyph and this one is applied before drawing, scaled by
            // size.
            if (previous != null) pen += font.kerning(previous, glyph) * size;
            // A glyph that is not ready is not drawn, but it still advances the pen and becomes
            // the kerning predecessor.
            if (glyph.ready()) {
                int left = c;
                int right = c;
                if (sweep) {
                    // blend each ink edge by its distance to the sweep line
                    float x0 = pen + glyph.left() * size;
                    float x1 = pen + glyph.right() * size;
                    // t = (sweepX - edge) / feather + 0.5, clamped to 0..1. With feather 4, an ink
                    // edge 2 left of sweepX gets t = 1 and the left colour, an edge on the line
                    // gets an even mix, and an edge 2 to the right gets the right colour.
                    left = Colors.lerp(cTo, c, Math.max(0f, Math.min(1f, (sweepX - x0) / feather + 0.5f)));
                    right = Colors.lerp(cTo, c, Math.max(0f, Math.min(1f, (sweepX - x1) / feather + 0.5f)));
                } else if (gradient) {
                    // Each ink edge takes its colour from its offset from the string start over
                    // the whole advance, so a glyph shows only its slice of the gradient.
                    left = Colors.lerp(c, cTo, (pen + glyph.left() * size - start) / span);
                    right = Colors.lerp(c, cTo, (pen + glyph.right() * size - start) / span);
                }
                glyph(glyph, pen, baseline, size, sampler, left, right, c2, pxRange, weight, softness, outline);
            }
            // Tracking is in em units here, multiplied by size like the glyph advance.
            pen += (glyph.advance + tracking) * size;
            previous = glyph;
        }
        return advance;
    }

    /**
     * Emit one font-mode quad for {@code g} at pen ({@code penX},{@code baseline}) and {@code
     * size}, tinted {@code left} on its left edge and {@code right} on its right edge, with
     * {@code color2} as the secondary (outline) colour.
     */
    private void glyph(Glyph g, float penX, float baseline, float size, class_12137 sampler, int left,
                       int right, int color2, float pxRange, float weight, float softness, float outline) {
        // Glyph metrics are em units relative to the pen and baseline, scaled by size; top is
        // added to the baseline to get the quad's top edge.
        float x0 = penX + g.left() * size;
        float y0 = baseline + g.top() * size;
        float hw = (g.right() - g.left()) * size * 0.5f;
        float hh = (g.bottom() - g.top()) * size * 0.5f;
        // Unlike boxes, the quad gets no AA margin, since its extent equals its half size. Mode 4
        // carries weight, pxRange, softness and outline in the value and extra slots; the left
        // colour goes on TL and BL, the right on TR and BR, and the glyph's page is sampled.
        quad(g.pageView(), sampler, x0 + hw, y0 + hh, hw, hh, hw, hh, 0, 0, 0, 0, 4,
                weight, pxRange, 0, softness, outline, left, right, right, left, color2, g.u0(), g.v0(),
                g.u1(), g.v1());
    }

    /**
     * Draw the icon named {@code name}. Does nothing for an unknown name.
     *
     * @see #icon(int, float, float, float, int)
     * @see IconCodepoints
     */
    public void icon(String name, float cx, float cy, float size, int color) {
        // IconCodepoints returns a negative codepoint for an unknown name.
        int cp = IconCodepoints.codepoint(name);
        if (cp >= 0) icon(cp, cx, cy, size, color);
    }

    /**
     * Draw icon glyph {@code codepoint} centred on ({@code cx},{@code cy}). Does nothing if the
     * glyph is not ready.
     *
     * @see #icon(String, float, float, float, int)
     */
    public void icon(int codepoint, float cx, float cy, float size, int color) {
        Font font = FontWeight.ICONS;
        Glyph g = font.glyph(codepoint);
        // Unready glyphs and colours that fade to zero alpha draw nothing.
        if (!g.ready()) return;
        int c = Colors.fade(color, alpha);
        if ((c >>> 24) == 0) return;
        // centre the advance horizontally and the em box vertically on (cx, cy)
        float emTop = -font.ascent, emBottom = font.descent;
        float penX = cx - g.advance * size * 0.5f;
        // Centres the em box with baseline = cy - (descent - ascent) / 2 × size. With ascent 0.8,
        // descent 0.2 and size 16 the baseline is cy + 4.8, so the box spans cy - 8 to cy + 8.
        float baseline = cy - (emTop + emBottom) * 0.5f * size;

        float devicePx = size * pixelScale * transformScale();
        float pxRange = 0.25f * devicePx;
        // Small-size thickening as in drawText, but at a rate of 0.010: 12 device pixels add 0.12.
        float weight = devicePx < 24f ? (24f - devicePx) * 0.010f : 0f;
        glyph(g, penX, baseline, size, FontWeight.ATLAS.sampler(), c, c, 0, pxRange, weight, 0, 0);
    }

    /**
     * Shared body of all solid shapes: it clamps radii, pads for AA, fades colours by alpha, culls
     * invisible boxes and emits a mode-0 quad with the border width as value1 and the border
     * colour as the secondary colour.
     */
    private void box(float x, float y, float w, float h, float tl, float tr, float br, float bl, int c0, int c1,
                     int c2, int c3, float border, int borderColor, int flags) {
        if (w <= 0f || h <= 0f) return;
        float hw = w * 0.5f, hh = h * 0.5f;
        // Each radius is floored at 0 and capped at half the smaller side: w 40, h 20 with radius
        // 15 clamps to 10, which gives a pill.
        float max = Math.min(hw, hh);
        tl = Math.min(Math.max(tl, 0f), max);
        tr = Math.min(Math.max(tr, 0f), max);
        br = Math.min(Math.max(br, 0f), max);
        bl = Math.min(Math.max(bl, 0f), max);
        // The quad grows by pad on each side, while hw and hh still describe the unpadded box.
        float pad = pixelSize() * AA;
        float a = alpha;
        c0 = Colors.fade(c0, a);
        c1 = Colors.fade(c1, a);
        c2 = Colors.fade(c2, a);
        c3 = Colors.fade(c3, a);
        int cb = Colors.fade(borderColor, a);
        // flag 8 (radial) draws even with a transparent fill
        if (((c0 | c1 | c2 | c3) >>> 24) == 0
                && (border <= 0f || (cb >>> 24) == 0)
                && (flags & 8) == 0) return;
        // Only the fill colours are checked for each corner; the border colour travels once as the
        // secondary colour.
        quad(null, null, x + hw, y + hh, hw + pad, hh + pad, hw, hh, tl, tr, br, bl, 0, border, 0, flags,
                0, 0, c0, c1, c2, c3, cb, 0, 0, 0, 0);
    }

    /**
     * Emit one quad: transform its four corners, cull it against the clip rect and write it to
     * {@link QuadBuffer}. The meaning of the per-mode parameters is up to the callers.
     * {@code (u0,v0)-(u1,v1)} is the sampled texture window.
     */
    private void quad(@Nullable GpuTextureView view, @Nullable class_12137 sampler, float cx, float cy, float ex,
                      float ey, float halfW, float halfH, float radius0, float radius1, float radius2, float radius3,
                      int mode, float value1, float value2, int flags, float extra1, float extra2, int cTL, int cTR,
                      int cBR, int cBL, int color2, float u0, float v0, float u1, float v1) {
        // (cx ± ex, cy ± ey) is the padded quad in local units; halfW and halfH keep the shape's
        // own size.
        float x0 = cx - ex, y0 = cy - ey;
        float x1 = cx + ex, y1 = cy + ey;

        Matrix3x2f m = transform;
        float m00 = m.m00(), m01 = m.m01(), m10 = m.m10(), m11 = m.m11(), m20 = m.m20(), m21 = m.m21();

        // Same affine map as transformX and transformY, inlined with the matrix entries read once.
        float ax = m00 * x0 + m10 * y0 + m20, ay = m01 * x0 + m11 * y0 + m21;
        float bx = m00 * x1 + m10 * y0 + m20, by = m01 * x1 + m11 * y0 + m21;
        float gx = m00 * x1 + m10 * y1 + m20, gy = m01 * x1 + m11 * y1 + m21;
        float dx = m00 * x0 + m10 * y1 + m20, dy = m01 * x0 + m11 * y1 + m21;

        // Culls only when the whole transformed quad lies beyond the same clip edge; partial
        // overlap is kept.
        if (max4(ax, bx, gx, dx) < clipX0 || min4(ax, bx, gx, dx) > clipX1 || max4(ay, by, gy, dy) < clipY0
                || min4(ay, by, gy, dy) > clipY1) return;

        // Linear scale of the transform, for the size of one screen pixel in local units.
        float scale = (float) Math.sqrt(Math.abs(m00 * m11 - m01 * m10));
        // Same value as pixelSize(), computed from the entries already read.
        float pxSize = 1f / (pixelScale * Math.max(scale, 1e-4f));

        // Reserves a slot keyed by view and sampler, both null for untextured modes, then fills
        // its shared block and its four corners.
        long h = quads.reserve(view, sampler);
        QuadBuffer.shared(h, halfW, halfH, radius0, radius1, radius2, radius3, mode, value1, value2, flags, clipX0,
                clipY0, clipX1, clipY1, clipR, pxSize, extra1, extra2, Colors.toAbgr(color2));
        // Corner order is TL, BL, BR, TR; each corner holds its screen position, its offset from
        // the centre in local units and its UV.
        QuadBuffer.corner(h, 0, ax, ay, -ex, -ey, u0, v0, Colors.toAbgr(cTL));
        QuadBuffer.corner(h, 1, dx, dy, -ex, ey, u0, v1, Colors.toAbgr(cBL));
        QuadBuffer.corner(h, 2, gx, gy, ex, ey, u1, v1, Colors.toAbgr(cBR));
        QuadBuffer.corner(h, 3, bx, by, ex, -ey, u1, v0, Colors.toAbgr(cTR));
    }

    /**
     * Local size of one screen pixel.
     */
    private float pixelSize() {
        // At pixel scale 2 with an identity transform one pixel is 0.5 local units; the 1e-4 floor
        // keeps a collapsed transform from dividing by zero.
        return 1f / (pixelScale * Math.max(transformScale(), 1e-4f));
    }

    /**
     * Linear scale of transform = sqrt(|det|).
     */
    private float transformScale() {
        Matrix3x2f m = transform;
        // scale(2, 3) gives sqrt(6) ≈ 2.45, while a pure rotation gives 1.
        return (float) Math.sqrt(Math.abs(m.m00() * m.m11() - m.m01() * m.m10()));
    }

    /**
     * Maps a local point to screen X with JOML's layout, m00·x + m10·y + m20, the same map quad()
     * inlines.
     */
    private float transformX(float x, float y) {
        Matrix3x2f m = transform;
        return m.m00() * x + m.m10() * y + m.m20();
    }

    private float transformY(float x, float y) {
        Matrix3x2f m = transform;
        return m.m01() * x + m.m11() * y + m.m21();
    }

    private static float min4(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    private static float max4(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }
}

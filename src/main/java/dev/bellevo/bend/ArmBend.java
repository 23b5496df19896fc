/*
 * Bends a part's cubes at an elbow while rendering, using one set of static state. begin takes the
 * joint from the first cube and stores the cosine, sine and half-angle tangent of the angle;
 * retarget may then move the joint. compile walks every polygon, splits those that straddle the
 * joint with clip, and hands each piece to emit, which bends vertices with map and normals with
 * turnNormal before writing them to the consumer. compile reads whatever begin last stored and
 * does not check active itself. end or reset clears the bend, and hand rotates a pose stack from
 * the part's own stored bend.
 */
package dev.bellevo.bend;

import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Bends a model part's cubes at an elbow joint. The joint is a horizontal line through the centre of the part's
 * first cube. Points below it rotate about it by the bend angle. Points above it stay where they are, unless they
 * would cross the mitre line through the joint.
 *
 * {@link #begin} starts a bend for one part, {@link #retarget} moves the joint, and {@link #end} stops the bend
 * again. {@link #compile} emits the bent geometry, and {@link #hand} makes a held item follow the bend.
 */
public final class ArmBend {
    /** Largest bend angle, in radians. */
    public static final float MAX = (float) Math.toRadians(140);
    /**
     * Tolerance in model pixels: angles at or below it count as no bend, and heights within it of
     * the joint count as on the joint.
     */
    private static final float EPSILON = 0.001F;

    /** The part currently bending, so only that part can end the bend. */
    private static @Nullable Object owner;
    /**
     * Set by begin and cleared by end or reset; the stored bend values remain after it clears.
     */
    private static boolean active;

    /** Joint height and depth, bend side (+1 or -1), and cosine, sine and half-angle tangent of the bend. */
    private static float joint, centreZ, side, cos, sin, tanHalf;

    /** Scratch for a polygon's vertices and its clipped halves, five floats per vertex (x, y, z, u, v). */
    private static final float[] vertexScratch = new float[10 * 4];
    /**
     * Holds one clipped half at a time; its 40 floats fit eight vertices, and compile reuses it
     * for both halves in turn.
     */
    private static final float[] clipScratch = new float[10 * 4];
    /**
     * Output of map for the vertex being emitted.
     */
    private static final float[] mappedScratch = new float[3];
    /**
     * Output of turnNormal for a lower-half polygon.
     */
    private static final float[] normalScratch = new float[3];

    /** Reusable outputs for the transformed normal and vertex position. */
    private static final Vector3f NORMAL = new Vector3f();
    private static final Vector3f POSITION = new Vector3f();

    private ArmBend() {
    }

    /** Whether a bend is in progress. */
    public static boolean active() {
        return active;
    }

    /** Starts bending {@code part}: the joint sits at the centre of the first cube. Does nothing without cubes or
     *  without a real angle. */
    public static void begin(Object part, List<class_630.class_628> cubes, float angle, float direction) {
        // Returns before touching any state, so an earlier bend, if there is one, stays active.
        if (cubes.isEmpty() || angle <= EPSILON) {
            return;
        }
        class_630.class_628 cube = cubes.get(0);
        // Midpoint of the first cube's two bounds; every other cube in the list bends at this same
        // height.
        joint = (cube.field_3644 + cube.field_3647) / 2.0F;
        centreZ = (cube.field_3643 + cube.field_3646) / 2.0F;
        // Angles above MAX are capped: 3 radians becomes about 2.443 (140 degrees).
        float bend = Math.min(MAX, angle);
        // Only the sign of the direction matters.
        side = direction < 0.0F ? -1.0F : 1.0F;
        cos = (float) Math.cos(bend);
        sin = (float) Math.sin(bend);
        // The cap keeps the half angle at 70 degrees or less, so this tangent stays finite (about
        // 2.75 at most); at 90 degrees it is 1, a 45-degree mitre.
        tanHalf = (float) Math.tan(bend / 2.0F);
        // Kept by reference; end compares with ==, so the same object must be passed to end.
        owner = part;
        active = true;
    }

    /** Moves the joint to another height while a bend is active. */
    public static void retarget(float y) {
        // Ignored when no bend is active, so the joint only moves between begin and end.
        if (active) {
            joint = y;
        }
    }

    /**
     * Clears the bend only when part is the object begin stored; another part's end leaves it
     * running.
     */
    public static void end(Object part) {
        if (owner == part) {
            owner = null;
            active = false;
        }
    }

    /** Ends any bend, whichever part owns it. */
    public static void reset() {
        owner = null;
        active = false;
    }

    /**
     * Maps a point of the straight model to its bent position. Points above the joint keep their place but are
     * held on the upper side of the mitre line through the joint; points below it rotate about the joint by the
     * bend angle, except those inside the mitre wedge, which are placed on the mitre line.
     */
    public static void map(float modelX, float y, float z, float[] out) {
        float relZ = (z - centreZ) * side; // side-independent depth from the joint
        float relY = y - joint;             // height from the joint, positive below it
        // Height of the mitre line at this depth.
        float corner = -relZ * tanHalf;
        float newRelZ = relZ;
        float newRelY;
        // Points on the joint go onto the mitre line. At 90 degrees (cos 0, sin 1, tanHalf 1) with
        // relZ 2, corner is -2, so a joint point moves 2 up.
        if (Math.abs(relY) < EPSILON) {
            newRelY = corner;
        } else if (relY < 0.0F) {
            // Above the joint: a point lower than the mitre line is lifted onto it, otherwise it
            // stays; with corner -2, relY -1 becomes -2 and relY -3 is kept.
            newRelY = relY > corner ? corner : relY;
        } else if (relY < -corner) {
            newRelY = corner;
        } else {
            // Rotation about the joint in the depth-height plane; relZ 2, relY 3 at 90 degrees
            // gives newRelZ 3 and newRelY -2.
            newRelZ = relZ * cos + relY * sin;
            newRelY = -relZ * sin + relY * cos;
        }
        // x never changes; depth is multiplied by side again, which undoes the side flip above.
        out[0] = modelX;
        out[1] = joint + newRelY;
        out[2] = centreZ + newRelZ * side;
    }

    /** Whether a model-space height lies below the joint. */
    public static boolean lower(float y) {
        // Heights within EPSILON of the joint count as upper, which decides how compile treats
        // polygons that only touch the joint.
        return y > joint + EPSILON;
    }

    /** Rotates a normal by the bend angle, the way {@link #map} rotates the part below the joint. */
    public static void turnNormal(float normalX, float normalY, float normalZ, float[] out) {
        // Same rotation as map's lower branch without the joint offset; normal (0, 0, 1) at 90
        // degrees with side 1 becomes (0, -1, 0).
        float preRadial = normalZ * side;
        float bentRadial = preRadial * cos + normalY * sin;
        float bentHeight = -preRadial * sin + normalY * cos;
        out[0] = normalX;
        out[1] = bentHeight;
        out[2] = bentRadial * side;
    }

    /**
     * Emits the cubes' polygons bent at the joint into the consumer. Polygons that cross the joint are split
     * there, and each half is emitted on its own.
     */
    public static void compile(List<class_630.class_628> cubes, class_4587.class_4665 pose, class_4588 consumer,
        int light, int overlay, int color) {
        // The pose matrix is read once and used for every cube's positions.
        Matrix4f matrix = pose.method_23761();
        for (class_630.class_628 cube : cubes) {
            for (class_630.class_593 polygon : cube.field_3649) {
                class_630.class_618[] source = polygon.comp_3184();
                int count = source.length;
                // The height range is tracked while vertices are copied to scratch; vertexScratch
                // fits eight vertices, so a polygon may have at most eight.
                float low = Float.MAX_VALUE;
                float high = -Float.MAX_VALUE;
                for (int index = 0; index < count; index++) {
                    class_630.class_618 vertex = source[index];
                    vertexScratch[index * 5] = vertex.comp_4804();
                    vertexScratch[index * 5 + 1] = vertex.comp_4805();
                    vertexScratch[index * 5 + 2] = vertex.comp_4806();
                    vertexScratch[index * 5 + 3] = vertex.comp_3187();
                    vertexScratch[index * 5 + 4] = vertex.comp_3188();
                    low = Math.min(low, vertex.comp_4805());
                    high = Math.max(high, vertex.comp_4805());
                }
                float normalX = polygon.comp_3185().x(), normalY = polygon.comp_3185().y(), normalZ = polygon.comp_3185().z();
                // Straddles only when some vertex is more than EPSILON above and some more than
                // EPSILON below; a polygon that merely touches the joint is emitted whole.
                if (low < joint - EPSILON && high > joint + EPSILON) {
                    // The polygon crosses the joint: split it and emit the upper and lower halves separately.
                    int upper = clip(vertexScratch, count, clipScratch, true);
                    emit(clipScratch, upper, false, normalX, normalY, normalZ, matrix, pose, consumer, light,
                        overlay, color);
                    // The upper half must already be emitted, since this second clip overwrites
                    // clipScratch.
                    int under = clip(vertexScratch, count, clipScratch, false);
                    emit(clipScratch, under, true, normalX, normalY, normalZ, matrix, pose, consumer, light,
                        overlay, color);
                } else {
                    // Off the joint: the whole polygon lies on one side, so its centre height tells which.
                    emit(vertexScratch, count, lower((low + high) / 2.0F), normalX, normalY, normalZ, matrix, pose,
                        consumer, light, overlay, color);
                }
            }
        }
    }

    /** Sutherland–Hodgman clip against the joint: keeps the upper or lower half, placing seam vertices exactly at
     *  the joint height. */
    private static int clip(float[] src, int count, float[] dst, boolean keepUpper) {
        int kept = 0;
        for (int index = 0; index < count; index++) {
            // Wraps around, so the last vertex pairs with the first and the polygon stays closed.
            int next = (index + 1) % count;
            float curY = src[index * 5 + 1] - joint;
            float nextY = src[next * 5 + 1] - joint;
            // Vertices within EPSILON of the joint count as inside for both halves, so a seam
            // vertex appears in each.
            boolean curIn = keepUpper ? curY <= EPSILON : curY >= -EPSILON;
            boolean nextIn = keepUpper ? nextY <= EPSILON : nextY >= -EPSILON;
            if (curIn) {
                System.arraycopy(src, index * 5, dst, kept * 5, 5);
                kept++;
            }
            // A crossing point is added only when the edge changes side and its ends differ in
            // height, which keeps the division below finite.
            if (curIn != nextIn && Math.abs(curY - nextY) > EPSILON) {
                // Where along the edge the height reaches the joint: curY -2 and nextY 2 give 0.5,
                // the midpoint, and position and texture coordinates are interpolated alike.
                float fraction = curY / (curY - nextY);
                for (int lane = 0; lane < 5; lane++) {
                    dst[kept * 5 + lane] = src[index * 5 + lane]
                        + (src[next * 5 + lane] - src[index * 5 + lane]) * fraction;
                }
                // Forced so rounding cannot leave the seam off the joint; map then places seam
                // vertices from both halves on the mitre line.
                dst[kept * 5 + 1] = joint; // exact joint height
                kept++;
            }
        }
        return kept;
    }

    /** Bends a polygon and emits it as one quad; a polygon with three vertices repeats its last one. Polygons with
     *  fewer than three vertices are skipped. */
    private static void emit(float[] vertices, int count, boolean lowerHalf, float normalX, float normalY, float normalZ,
        Matrix4f matrix, class_4587.class_4665 pose, class_4588 consumer, int light, int overlay, int color) {
        // Clipping can leave fewer than three vertices, which cannot form a face.
        if (count < 3) {
            return;
        }
        if (lowerHalf) {
            // The lower half is rotated by the bend, so its normal turns with it.
            turnNormal(normalX, normalY, normalZ, normalScratch);
            pose.method_56820(normalScratch[0], normalScratch[1], normalScratch[2], NORMAL);
        } else {
            pose.method_56820(normalX, normalY, normalZ, NORMAL);
        }
        float normalTransformedX = NORMAL.x();
        float normalTransformedY = NORMAL.y();
        float normalTransformedZ = NORMAL.z();
        // Always four vertices: for a triangle index 3 reuses vertex 2, and vertices past the
        // fourth are not sent.
        for (int index = 0; index < 4; index++) {
            int point = Math.min(index, count - 1);
            // Bending happens in model space, before the pose matrix, so joint and mitre stay in
            // the part's own frame.
            map(vertices[point * 5], vertices[point * 5 + 1], vertices[point * 5 + 2], mappedScratch);
            // Model coordinates are in pixels, sixteen to a block.
            matrix.transformPosition(mappedScratch[0] / 16.0F, mappedScratch[1] / 16.0F, mappedScratch[2] / 16.0F,
                POSITION);
            // Texture coordinates come from the unbent vertex, so the texture stays on the same
            // surface point after bending.
            consumer.method_23919(POSITION.x(), POSITION.y(), POSITION.z(), color, vertices[point * 5 + 3],
                vertices[point * 5 + 4], overlay, light, normalTransformedX, normalTransformedY, normalTransformedZ);
        }
    }

    /** Rotates the pose stack about the centre of the arm's first cube by the arm's bend, capped at {@link #MAX},
     *  so a held item follows the bent arm. */
    public static void hand(class_630 arm, List<class_630.class_628> cubes, class_4587 poseStack) {
        // Reads the bend stored on the part, not the static state from begin, so it works whether
        // or not a bend is active; arm must implement Bendable.
        float angle = Math.min(MAX, ((Bendable) (Object) arm).bellevo$bend());
        if (angle <= EPSILON || cubes.isEmpty()) {
            return;
        }
        class_630.class_628 cube = cubes.get(0);
        // Same pivot as begin's joint, divided by 16 to turn pixels into blocks like emit's
        // positions.
        float pivotY = (cube.field_3644 + cube.field_3647) / 2.0F / 16.0F;
        float pivotZ = (cube.field_3643 + cube.field_3646) / 2.0F / 16.0F;
        // Only the sign of the direction matters.
        float side = ((Bendable) (Object) arm).bellevo$bendDirection() < 0.0F ? -1.0F : 1.0F;
        // Translate to the pivot, rotate, translate back, so the rotation turns about the pivot.
        poseStack.method_46416(0.0F, pivotY, pivotZ);
        poseStack.method_22907(class_7833.field_40714.rotation(side * angle));
        poseStack.method_46416(0.0F, -pivotY, -pivotZ);
    }

}

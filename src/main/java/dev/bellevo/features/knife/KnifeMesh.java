/*
 * Builds and stores knife geometry as a flat list of triangles with no shared vertices. A
 * MeshBuilder adds three vertices per triangle from its primitives (lofted blade, round grip,
 * torus, disc, quad), giving each face its cross-product normal, the current metal value and UVs
 * placed in one of four texture quadrants picked by its mode field. build() copies the list into a
 * KnifeMesh whose array is read through per-index accessors. append() merges another mesh under a
 * matrix, while undercoat() and tint() derive recolored colors. The blade and grip primitives
 * change mode while they run and restore it before returning, so the quadrant set by material() is
 * kept.
 */
package dev.bellevo.features.knife;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Triangle mesh with per-vertex normal, color, metal value and texture coordinates.
 */
public final class KnifeMesh {
    /**
     * One triangle corner; the builder emits these in threes, with color as ARGB that triangle()
     * forces opaque.
     */
    public record Vertex(float x, float y, float z,
                         float nx, float ny, float nz, int color, float metal, float u, float v) {}

    public static int vertexTotal;

    /**
     * Package-private so MeshBuilder.append can read a child mesh's vertices directly.
     */
    final Vertex[] vertices;

    KnifeMesh(List<Vertex> vertices) {
        // toArray returns a new array, so vertices added to the builder's list later do not show
        // up in this mesh.
        this.vertices = vertices.toArray(Vertex[]::new);
    }

    public int vertexCount() {
        return vertices.length;
    }

    public float x(int i) {
        return vertices[i].x;
    }

    public float y(int i) {
        return vertices[i].y;
    }

    public float z(int i) {
        return vertices[i].z;
    }

    public float nx(int i) {
        return vertices[i].nx;
    }

    public float ny(int i) {
        return vertices[i].ny;
    }

    public float nz(int i) {
        return vertices[i].nz;
    }

    public int color(int i) {
        return vertices[i].color;
    }

    public float metal(int i) {
        return vertices[i].metal;
    }

    /** Texture U coordinate. */
    public float u(int i) {
        return vertices[i].u;
    }

    /** Texture V coordinate. */
    public float v(int i) {
        return vertices[i].v;
    }

    /** Copy of this mesh with each color replaced by the gray of its brightest channel. */
    KnifeMesh undercoat() {
        // Example: 0xFF3080C0 has channels 0x30, 0x80 and 0xC0, so lum is 0xC0 and the result is
        // 0xFFC0C0C0; position, normal, metal and UVs are copied unchanged.
        List<Vertex> gray = new ArrayList<>(vertices.length);
        for (Vertex vertex : vertices) {
            int lum = Math.max(
                    (vertex.color >> 16) & 0xFF, Math.max((vertex.color >> 8) & 0xFF, vertex.color & 0xFF));
            gray.add(new Vertex(vertex.x, vertex.y, vertex.z, vertex.nx, vertex.ny, vertex.nz,
                    0xFF000000 | lum << 16 | lum << 8 | lum, vertex.metal, vertex.u, vertex.v));
        }
        return new KnifeMesh(gray);
    }

    /** Scales the RGB channels of a color by factor, clamped to 255, with full alpha. */
    static int tint(int color, float factor) {
        // Example: channel 0x80 (128) times 0.78 is 99.84, truncated to 99; factors above 1 can
        // exceed 255 and are capped there.
        return 0xFF000000
                | Math.min(255, (int) (((color >> 16) & 0xFF) * factor)) << 16
                | Math.min(255, (int) (((color >> 8) & 0xFF) * factor)) << 8
                | Math.min(255, (int) ((color & 0xFF) * factor));
    }

    /** Flat-shaded triangle soup with per-face material metal. */
    static final class MeshBuilder {
        final List<Vertex> vertices = new ArrayList<>();
        /** metal value for the vertices emitted next */
        float metal = 0.85f;
        /** texture quadrant for emitted UVs: column mode % 2, row mode / 2 */
        int mode = 3;

        /**
         * Returns this so calls can be chained; later triangles take both the metal value and the
         * quadrant.
         */
        MeshBuilder material(float metal) {
            this.metal = metal;
            // Metal below 0.5 uses quadrant 2, otherwise quadrant 3.
            this.mode = metal < 0.5f ? 2 : 3;
            return this;
        }

        Vector3f point(float x, float y, float z) { return new Vector3f(x, y, z); }

        void triangle(Vector3f a, Vector3f b, Vector3f c, int color) {
            // Right-hand rule: corners listed counterclockwise as seen from one side give a normal
            // pointing toward that side.
            Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
            // Triangles that are degenerate or nearly so add no vertices, which avoids normalizing
            // a zero vector.
            if (normal.lengthSquared() < 1.0E-15f) {
                return;
            }
            normal.normalize();
            for (Vector3f vertex : new Vector3f[]{a, b, c}) {
                // Map x and y into the current texture quadrant.
                float u = (mode % 2 * 512f + 4f + Math.clamp((vertex.x + 0.16f) / 0.32f, 0f, 1f) * 503f) / 1024f;
                // Example for quadrant 3: x = -0.16 gives u = 516/1024, x = 0.16 gives 1019/1024;
                // y = 0.5 maps to the top of the row and y = -0.24 to the bottom, and points
                // outside these ranges clamp to the quadrant edge, leaving a 4-texel margin inside
                // each 512 block.
                float v = (mode / 2 * 512f + 4f + Math.clamp((0.5f - vertex.y) / 0.74f, 0f, 1f) * 503f) / 1024f;
                vertices.add(new Vertex(vertex.x, vertex.y, vertex.z,
                        normal.x, normal.y, normal.z, color | 0xFF000000, metal, u, v));
            }
        }

        void quad(Vector3f a, Vector3f b, Vector3f c, Vector3f d, int color) {
            // Splits along the diagonal a-c with the same winding, so a planar quad's two halves
            // share one normal.
            triangle(a, b, c, color);
            triangle(a, c, d, color);
        }

        /** Lofted blade between cross-sections on both sides, closed at the first section. */
        void blade(float[][] sections, float halfWidth, int steel, int spine) {
            // Saved because each strip below overwrites mode with the quadrant for its color.
            int materialMode = mode;
            // Each section is {y, x0, x1}; consecutive sections are joined, and at least one
            // section must exist because sections[0] is read for the closing cap.
            for (int s = 0; s < sections.length - 1; s++) {
                for (int side : new int[]{-1, 1}) {
                    Vector3f[] cross = bladeRow(sections[s], halfWidth * side);
                    Vector3f[] ahead = bladeRow(sections[s + 1], halfWidth * side);
                    // Four strips run between the five points of a bladeRow.
                    for (int edge = 0; edge < 4; edge++) {
                        int color;
                        // The outer strips (0 and 3) use the spine color in quadrant 1; the middle
                        // two use steel in quadrant 0, and strip 2 is darkened to 78%.
                        if (edge == 0 || edge == 3) {
                            color = spine;
                            mode = 1;
                        } else {
                            color = edge == 1 ? steel : tint(steel, 0.78f);
                            mode = 0;
                        }
                        // The winding is reversed on the negative side so each side's normals face
                        // away from z = 0.
                        if (side > 0) {
                            quad(cross[edge], cross[edge + 1], ahead[edge + 1], ahead[edge], color);
                        } else {
                            quad(cross[edge + 1], cross[edge], ahead[edge], ahead[edge + 1], color);
                        }
                    }
                }
            }
            // Close the first section between both sides.
            Vector3f[] flatStern = bladeRow(sections[0], halfWidth);
            // Both rows share y = sections[0][0], so the closing quads lie flat in that plane.
            Vector3f[] flatBow = bladeRow(sections[0], -halfWidth);
            mode = 0;
            for (int i = 0; i < 4; i++) {
                quad(flatStern[i + 1], flatStern[i], flatBow[i], flatBow[i + 1], steel);
            }
            mode = materialMode;
        }

        /** One cross-section: ends at z = 0, 72% width at the shoulders, full width at 52% of the length. */
        Vector3f[] bladeRow(float[] section, float side) {
            // A section holds y, then the start and end x of the row.
            float y = section[0];
            float x0 = section[1];
            float x1 = section[2];
            float length = x1 - x0;
            // Example with x0 = 0 and x1 = 1: points at x 0, 0.16, 0.52, 0.82 and 1, with z 0,
            // 0.72·side, side, 0.72·side and 0.
            return new Vector3f[]{
                    point(x0, y, 0), point(x0 + length * 0.16f, y, side * 0.72f),
                    point(x0 + length * 0.52f, y, side), point(x1 - length * 0.18f, y, side * 0.72f),
                    point(x1, y, 0)};
        }

        /** Round grip of 12 sides and 12 rings, swelling toward the middle. */
        void grip(float centerX, float y0, float y1, float radiusY, float radiusZ, int color) {
            int materialMode = mode;
            mode = 2;  // texture column 0, row 1
            int sides = 12;
            int rings = 12;
            for (int ring = 0; ring < rings; ring++) {
                // t0 and t1 run from 0 to 1 along the grip and set each ring's y between y0 and
                // y1.
                float t0 = (float) ring / rings;
                float t1 = (float) (ring + 1) / rings;
                // Radius grows by up to 20% toward the middle of the grip.
                float r0 = 0.80f + 0.20f * (float) Math.sin(Math.PI * t0);
                // Example: t = 0 gives 0.80 and t = 0.5 gives 1.0, so the ends are narrowest.
                float r1 = 0.80f + 0.20f * (float) Math.sin(Math.PI * t1);
                for (int s = 0; s < sides; s++) {
                    float a0 = s * 2f * (float) Math.PI / sides;
                    float a1 = (s + 1) * 2f * (float) Math.PI / sides;
                    // Each ring is an ellipse in the x-z plane around (centerX, z = 0), scaled by
                    // radiusY along x and radiusZ along z.
                    quad(
                            point(centerX + radiusY * r0 * (float) Math.cos(a0), y0 + (y1 - y0) * t0, radiusZ * r0 * (float) Math.sin(a0)),
                            point(centerX + radiusY * r1 * (float) Math.cos(a0), y0 + (y1 - y0) * t1, radiusZ * r1 * (float) Math.sin(a0)),
                            point(centerX + radiusY * r1 * (float) Math.cos(a1), y0 + (y1 - y0) * t1, radiusZ * r1 * (float) Math.sin(a1)),
                            point(centerX + radiusY * r0 * (float) Math.cos(a1), y0 + (y1 - y0) * t0, radiusZ * r0 * (float) Math.sin(a1)),
                            color);
                }
            }
            // End caps at each grip end.
            for (int cap = 0; cap < 2; cap++) {
                for (int s = 0; s < sides; s++) {
                    float a0 = s * 2f * (float) Math.PI / sides;
                    float a1 = (s + 1) * 2f * (float) Math.PI / sides;
                    // This matches the ring factor at t = 0 and t = 1, where sin is zero, so the
                    // caps meet the tube edges.
                    float radius0 = 0.80f;
                    float r = radius0;
                    float y = cap == 0 ? y0 : y1;
                    Vector3f center = point(centerX, y, 0);
                    Vector3f p0 = point(centerX + radiusY * r * (float) Math.cos(a0), y, radiusZ * r * (float) Math.sin(a0));
                    Vector3f p1 = point(centerX + radiusY * r * (float) Math.cos(a1), y, radiusZ * r * (float) Math.sin(a1));
                    // The two caps use opposite windings so their normals point out of opposite
                    // ends.
                    if (cap == 0) {
                        triangle(center, p0, p1, color);
                    } else {
                        triangle(center, p1, p0, color);
                    }
                }
            }
            mode = materialMode;
        }

        void box(float cx, float cy, float cz, float sx, float sy, float sz, int color) {
            Vector3f[] c = new Vector3f[8];
            for (int i = 0; i < 8; i++) {
                // Bit 0 of i picks the x side, bit 1 the y side and bit 2 the z side; for example
                // i = 5 is +x, -y, +z.
                c[i] = point(cx + ((i & 1) == 0 ? -sx : sx) / 2f,
                        cy + ((i & 2) == 0 ? -sy : sy) / 2f,
                        cz + ((i & 4) == 0 ? -sz : sz) / 2f);
            }
            for (int[] face : new int[][]{}) {
                quad(c[face[0]], c[face[1]], c[face[2]], c[face[3]], color);
            }
        }

        /** Torus around the z axis, centered at (cx, center). */
        void ring(float cx, float center, float major, float minor, int color) {
            // There are 48 segments around the z axis and 10 around the tube; index i + 1 = 48
            // gives angle 2π, which closes the seam.
            int u = 48;
            int v = 10;
            for (int i = 0; i < u; i++) {
                for (int j = 0; j < v; j++) {
                    Vector3f[] corner = new Vector3f[4];
                    int k = 0;
                    for (int[] uv : new int[][]{{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}}) {
                        float theta = uv[0] * 2f * (float) Math.PI / u;
                        float phi = uv[1] * 2f * (float) Math.PI / v;
                        // This is the distance from the axis of a point on the tube, from major -
                        // minor to major + minor.
                        float r = major + minor * (float) Math.cos(phi);
                        corner[k++] = point(cx + r * (float) Math.cos(theta), center + r * (float) Math.sin(theta),
                                minor * (float) Math.sin(phi));
                    }
                    quad(corner[0], corner[1], corner[2], corner[3], color);
                }
            }
        }

        /** Flat 20-sided disc at depth z, facing away from z = 0. */
        void bolt(float cx, float cy, float z, float radius, int color) {
            int sides = 20;
            for (int s = 0; s < sides; s++) {
                float a0 = s * 2f * (float) Math.PI / sides;
                float a1 = (s + 1) * 2f * (float) Math.PI / sides;
                Vector3f p0 = point(cx + radius * (float) Math.cos(a0), cy + radius * (float) Math.sin(a0), z);
                Vector3f p1 = point(cx + radius * (float) Math.cos(a1), cy + radius * (float) Math.sin(a1), z);
                // The winding follows the sign of z so the face points away from z = 0; z = 0
                // falls to the else branch.
                if (z > 0) {
                    triangle(point(cx, cy, z), p0, p1, color);
                } else {
                    triangle(point(cx, cy, z), p1, p0, color);
                }
            }
            // Thin slot box on the disc face.
            box(cx, cy, z + Math.signum(z) * 0.0003f, radius * 0.95f, 0.0015f, 0.0005f, 0xFF232632);
        }


        void append(KnifeMesh child, Matrix4f transform) {
            Vector3f position = new Vector3f();
            Vector3f direction = new Vector3f();
            for (Vertex vertex : child.vertices) {
                // The position takes the matrix's full effect, including translation.
                transform.transformPosition(vertex.x, vertex.y, vertex.z, position);
                // transformDirection leaves out translation, and normalize restores unit length
                // after any scaling.
                transform.transformDirection(vertex.nx, vertex.ny, vertex.nz, direction).normalize();
                // Color, metal and UVs pass through unchanged, so the child keeps its texture
                // quadrants.
                vertices.add(new Vertex(position.x, position.y, position.z,
                        direction.x, direction.y, direction.z, vertex.color, vertex.metal,
                        vertex.u, vertex.v));
            }
        }

        KnifeMesh build() {
            // The builder's list is not cleared, so a later build() call also contains every
            // earlier vertex.
            return new KnifeMesh(vertices);
        }
    }
}

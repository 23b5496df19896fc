/*
 * Flattens a shape into float arrays of six values per record: edges come from method_1104, boxes
 * from method_1089, and bounds from method_1107. Static fields keep the last shape and its result,
 * a single-entry cache shared by every caller. The method returns null when method_1110 is true.
 */
package dev.bellevo.features.outline;

import java.util.Arrays;

import net.minecraft.class_238;
import net.minecraft.class_265;

final class ShapeData {
    final float[] edges, boxes;
    final float minX, minY, minZ, maxX, maxY, maxZ;

    private static class_265 lastShape;
    private static ShapeData lastResult;

    private ShapeData(float[] edges, float[] boxes, class_238 bb) {
        this.edges = edges;
        this.boxes = boxes;
        minX = (float) bb.field_1323; minY = (float) bb.field_1322; minZ = (float) bb.field_1321;
        maxX = (float) bb.field_1320; maxY = (float) bb.field_1325; maxZ = (float) bb.field_1324;
    }

    static ShapeData of(class_265 shape) {
        // The cache is checked by identity, so a different shape object is always rebuilt.
        if (shape == lastShape) return lastResult;

        // empty shapes are not cached
        if (shape.method_1110()) return null;

        // The buffer is wrapped in an array so the callback can swap in a grown copy. 72 floats
        // hold 12 records, and each overflow doubles the size.
        float[][] buf = {new float[72]};
        int[] pos = {0};

        shape.method_1104((x1, y1, z1, x2, y2, z2) -> {
            if (pos[0] + 6 > buf[0].length) buf[0] = Arrays.copyOf(buf[0], buf[0].length * 2);
            float[] b = buf[0]; int i = pos[0];
            b[i] = (float) x1; b[i + 1] = (float) y1; b[i + 2] = (float) z1;
            b[i + 3] = (float) x2; b[i + 4] = (float) y2; b[i + 5] = (float) z2;
            pos[0] += 6;
        });

        float[][] boxBuf = {new float[12]};
        int[] boxPos = {0};
        shape.method_1089((x1, y1, z1, x2, y2, z2) -> {
            if (boxPos[0] + 6 > boxBuf[0].length) boxBuf[0] = Arrays.copyOf(boxBuf[0], boxBuf[0].length * 2);
            float[] b = boxBuf[0]; int i = boxPos[0];
            b[i] = (float) x1; b[i + 1] = (float) y1; b[i + 2] = (float) z1;
            b[i + 3] = (float) x2; b[i + 4] = (float) y2; b[i + 5] = (float) z2;
            boxPos[0] += 6;
        });

        // The arrays are trimmed to the used length, so edgeCount and boxCount are exact.
        ShapeData result = new ShapeData(Arrays.copyOf(buf[0], pos[0]), Arrays.copyOf(boxBuf[0], boxPos[0]), shape.method_1107());
        // Equal geometry from a new shape object returns the earlier instance, so callers see the
        // same object.
        if (lastResult != null && lastResult.sameAs(result)) result = lastResult;

        lastShape = shape;
        lastResult = result;
        return result;
    }

    int edgeCount() { return edges.length / 6; }
    int boxCount() { return boxes.length / 6; }
    float sizeX() { return maxX - minX; }
    float sizeY() { return maxY - minY; }
    float sizeZ() { return maxZ - minZ; }

    /**
     * Bounds are not compared, only the edge and box arrays.
     */
    boolean sameAs(ShapeData o) {
        return o == this || o != null
                && Arrays.equals(edges, o.edges)
                && Arrays.equals(boxes, o.boxes);
    }

}

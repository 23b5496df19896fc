// Stand-in for Minecraft's class_4588 (intermediary name, the vertex consumer): the abstract setters the mod implements and the defaults it calls.
package net.minecraft;

import org.joml.Vector3f;

public interface class_4588 {
    /** Vertex position. */
    class_4588 method_22912(float x, float y, float z);

    /** Colour from components. */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** Colour from ARGB. */
    class_4588 method_39415(int argb);

    /** Texture coordinates. */
    class_4588 method_22913(float u, float v);

    /** Overlay coordinates. */
    class_4588 method_60796(int u, int v);

    /** Light coordinates. */
    class_4588 method_22921(int u, int v);

    /** Normal. */
    class_4588 method_22914(float x, float y, float z);

    /** Line width. */
    class_4588 method_75298(float width);

    /** A whole vertex. */
    default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                              float normalX, float normalY, float normalZ) {
        method_22912(x, y, z);
        method_39415(color);
        method_22913(u, v);
        method_22922(overlay);
        method_60803(light);
        method_22914(normalX, normalY, normalZ);
    }

    /** Vertex position through a pose. */
    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f position = pose.method_23761().transformPosition(x, y, z, new Vector3f());
        return method_22912(position.x(), position.y(), position.z());
    }

    /** Packed overlay. */
    default class_4588 method_22922(int overlay) {
        return method_60796(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    /** Packed light. */
    default class_4588 method_60803(int light) {
        return method_22921(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    /** Normal through a pose. */
    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f normal = pose.method_56820(x, y, z, new Vector3f());
        return method_22914(normal.x(), normal.y(), normal.z());
    }
}

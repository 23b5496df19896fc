// Stand-in for Blaze3D's VertexFormatElement: elements kept in a 32-slot id table, sized by type and count.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, int index, Type type, Usage usage, int count) {
    private static final VertexFormatElement[] BY_ID = new VertexFormatElement[32];

    public static final VertexFormatElement POSITION = register(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = register(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = register(2, 0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV1 = register(3, 1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = register(4, 2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = register(5, 0, Type.BYTE, Usage.NORMAL, 3);

    public static VertexFormatElement register(int id, int index, Type type, Usage usage, int count) {
        // This stub silently overwrites an id that is already taken, whereas the game rejects a
        // duplicate with an exception; any id of 32 or more throws ArrayIndexOutOfBoundsException
        // here.
        return BY_ID[id] = new VertexFormatElement(id, index, type, usage, count);
    }

    public static VertexFormatElement byId(int id) {
        return BY_ID[id];
    }

    public int byteSize() {
        return type.size * count;
    }

    public enum Type {
        FLOAT(4),
        UBYTE(1),
        BYTE(1),
        SHORT(2);

        final int size;

        Type(int size) {
            this.size = size;
        }
    }

    public enum Usage {
        POSITION,
        NORMAL,
        COLOR,
        UV,
        GENERIC
    }
}

// Stand-in for Blaze3D's VertexFormat: a vertex layout, sized by its elements' byte sizes and padding.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    private VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public static class Builder {
        private int size;

        public Builder add(String name, VertexFormatElement element) {
            size += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            size += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(size);
        }
    }

    /** Index type (intermediary name): field_27373 int indices. */
    public enum class_5595 {
        field_27373
    }

    /** Draw mode (intermediary name): field_27379 triangles, field_27382 quads. */
    public enum class_5596 {
        field_27379,
        field_27382
    }
}

// Stand-in for Minecraft's class_1011 (intermediary name, a native image): a working ARGB pixel buffer; reads decode through STBImage, writes encode PNG through STBImageWrite.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;

import org.lwjgl.stb.STBImage;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * Format and useStb are ignored here: every image is a Java int array of ARGB, whereas
     * Minecraft's native image allocates native memory sized by its format.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this(width, height, useStb);
    }

    /** Width. */
    public int method_4307() {
        return width;
    }

    /** Height. */
    public int method_4323() {
        return height;
    }

    /** ARGB colour of a pixel. */
    public int method_61940(int x, int y) {
        // This stub has no bounds check, so an x past the width reads or writes the next row and
        // only an index outside the array throws, whereas Minecraft's native image throws
        // IllegalArgumentException for any coordinate outside the image.
        return pixels[y * width + x];
    }

    /** Sets the ARGB colour of a pixel. */
    public void method_61941(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    /** Fills a rectangle with an ARGB colour. */
    public void method_4326(int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                method_61941(col, row, argb);
            }
        }
    }

    /** Copies a rectangle into another image, optionally mirrored. */
    public void method_47594(class_1011 target, int sourceX, int sourceY, int targetX, int targetY, int w, int h,
                             boolean flipX, boolean flipY) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int color = method_61940(sourceX + col, sourceY + row);
                target.method_61941(targetX + (flipX ? w - 1 - col : col), targetY + (flipY ? h - 1 - row : row), color);
            }
        }
    }

    /** Decodes an image (PNG, JPEG, ...) from a stream. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer channels = stack.mallocInt(1);
            ByteBuffer rgba = STBImage.stbi_load_from_memory(encoded, w, h, channels, 4);
            if (rgba == null) throw new IOException("Could not load image: " + STBImage.stbi_failure_reason());
            try {
                class_1011 image = new class_1011(w.get(0), h.get(0), true);
                for (int i = 0; i < image.pixels.length; i++) {
                    int r = rgba.get(i * 4) & 0xFF;
                    int g = rgba.get(i * 4 + 1) & 0xFF;
                    int b = rgba.get(i * 4 + 2) & 0xFF;
                    int a = rgba.get(i * 4 + 3) & 0xFF;
                    image.pixels[i] = a << 24 | r << 16 | g << 8 | b;
                }
                return image;
            } finally {
                STBImage.stbi_image_free(rgba);
            }
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }

    /** Writes the image as a PNG file. */
    public void method_4314(Path path) throws IOException {
        ByteBuffer rgba = MemoryUtil.memAlloc(pixels.length * 4);
        try {
            for (int argb : pixels) {
                rgba.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
            rgba.flip();
            if (!STBImageWrite.stbi_write_png(path.toString(), width, height, 4, rgba, width * 4)) {
                throw new IOException("Could not write image to " + path);
            }
        } finally {
            MemoryUtil.memFree(rgba);
        }
    }

    /**
     * Does nothing here, so pixels stay usable after close, unlike Minecraft's native image, which
     * frees its memory and rejects later access.
     */
    @Override
    public void close() {
    }

    /** Pixel format. */
    public enum class_1012 {
        field_4997,
        field_4998
    }
}

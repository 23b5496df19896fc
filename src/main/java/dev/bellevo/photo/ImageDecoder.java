/*
 * Turns encoded image bytes into packed ARGB ints: stb_image decodes to RGBA, reduce shrinks by a
 * whole factor, and orient applies the EXIF rotation or mirror. exifOrientation walks JPEG
 * segments to the Exif APP1 block and tiffOrientation scans its first IFD; any non-JPEG or
 * malformed header yields 1, leaving pixels untouched.
 */
package dev.bellevo.photo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes images through stb_image, which ships inside LWJGL.
 */
public final class ImageDecoder {
    public record DecodedImage(int width, int height, int[] argb) {}

    private ImageDecoder() {}

    /**
     * @param maxShort the image is reduced by a whole factor so that its
     *                 shorter side comes close to this
     */
    public static DecodedImage decode(byte[] data, int maxShort) throws IOException {
        // stb_image reads from a native buffer, so the bytes are copied off-heap; the outer
        // finally frees it even when decoding throws.
        ByteBuffer encoded = MemoryUtil.memAlloc(data.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            encoded.put(data).flip();
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer ch = stack.mallocInt(1);

            // Asking for 4 channels forces RGBA output whatever the file holds.
            ByteBuffer pixels = STBImage.stbi_load_from_memory(encoded, w, h, ch, 4);
            if (pixels == null) {
                throw new IOException(String.valueOf(STBImage.stbi_failure_reason()));
            }
            try {
                int width = w.get(0);
                int height = h.get(0);
                // Example: 4000x3000 with maxShort 500 gives factor 3000/500 = 6 and a 666x500
                // result; maxShort 0 counts as 1, and smaller images keep factor 1.
                int factor = Math.max(1, Math.min(width, height) / Math.max(1, maxShort));
                return orient(reduce(pixels, width, height, factor), exifOrientation(data));
            } finally {
                STBImage.stbi_image_free(pixels);
            }
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }

    /**
     * Whole-factor reduction, averaging in premultiplied alpha so the colour
     * of transparent pixels cannot bleed into visible ones. Blocks that are
     * fully transparent survive as transparent.
     */
    static DecodedImage reduce(ByteBuffer pixels, int width, int height, int factor) {
        int outW = Math.max(1, width / factor);
        int outH = Math.max(1, height / factor);
        int[] out = new int[outW * outH];
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                long r = 0;
                long g = 0;
                long b = 0;
                long a = 0;
                for (int dy = 0; dy < factor; dy++) {
                    // Pixels past the last whole block on the right and bottom are never read, so
                    // a 10-wide row at factor 3 drops its last column.
                    int row = (y * factor + dy) * width;
                    for (int dx = 0; dx < factor; dx++) {
                        int i = ((row + x * factor + dx) * 4);
                        int alpha = pixels.get(i + 3) & 0xFF;
                        r += (long) (pixels.get(i) & 0xFF) * alpha;
                        g += (long) (pixels.get(i + 1) & 0xFF) * alpha;
                        b += (long) (pixels.get(i + 2) & 0xFF) * alpha;
                        a += alpha;
                    }
                }
                int blocks = factor * factor;
                // Alpha is the rounded block mean, while colour is divided by total alpha to undo
                // premultiplication; a 2x2 block with one opaque red pixel and three clear ones
                // gives alpha (255+2)/4 = 64 and red 255*255/255 = 255.
                int pa = (int) ((a + blocks / 2) / blocks);
                if (a == 0) {
                    out[y * outW + x] = 0;
                } else {
                    out[y * outW + x] = pa << 24
                            | ((int) (r / a)) << 16
                            | ((int) (g / a)) << 8
                            | (int) (b / a);
                }
            }
        }
        return new DecodedImage(outW, outH, out);
    }

    /**
     * Applies EXIF orientation 1..8; stb_image hands the pixels over exactly
     * as stored.
     */
    static DecodedImage orient(DecodedImage src, int orientation) {
        if (orientation < 2 || orientation > 8) return src;
        int sw = src.width();
        int sh = src.height();
        boolean swapped = orientation >= 5;
        int w = swapped ? sh : sw;
        int h = swapped ? sw : sh;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx;
                int sy;
                // Each case maps an output pixel back to its source; 5 to 8 transpose, which is
                // why width and height swap, and 6 reads source column y from the bottom row up, a
                // quarter turn clockwise.
                switch (orientation) {
                    case 2 -> { sx = sw - 1 - x; sy = y; }
                    case 3 -> { sx = sw - 1 - x; sy = sh - 1 - y; }
                    case 4 -> { sx = x; sy = sh - 1 - y; }
                    case 5 -> { sx = y; sy = x; }
                    case 6 -> { sx = y; sy = sh - 1 - x; }
                    case 7 -> { sx = sw - 1 - y; sy = sh - 1 - x; }
                    case 8 -> { sx = sw - 1 - y; sy = x; }
                    default -> { sx = x; sy = y; }
                }
                out[y * w + x] = src.argb()[sy * sw + sx];
            }
        }
        return new DecodedImage(w, h, out);
    }

    static int exifOrientation(byte[] data) {
        // Anything not starting with the JPEG start bytes FF D8 is treated as unrotated.
        if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return 1;
        int i = 2;
        while (i + 4 <= data.length) {
            if ((data[i] & 0xFF) != 0xFF) return 1;
            int marker = data[i + 1] & 0xFF;
            // Standalone markers carry no length
            if (marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) {
                i += 2;
                continue;
            }
            if (marker == 0xDA || marker == 0xD9) return 1; // start of scan: no more headers
            // The big-endian length counts its own two bytes but not the marker, so the next
            // marker sits at i + 2 + len.
            int len = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            int body = i + 4;
            if (marker == 0xE1 && len >= 8 && body + 6 <= data.length
                    && data[body] == 'E' && data[body + 1] == 'x'
                    && data[body + 2] == 'i' && data[body + 3] == 'f'
                    && data[body + 4] == 0 && data[body + 5] == 0) {
                // TIFF data begins after 'Exif' and two zero bytes; the segment end is clamped to
                // the array length.
                return tiffOrientation(data, body + 6, Math.min(data.length, i + 2 + len));
            }
            i += 2 + len;
        }
        return 1;
    }

    private static int tiffOrientation(byte[] d, int tiff, int end) {
        if (tiff + 8 > end) return 1;
        boolean little = d[tiff] == 'I' && d[tiff + 1] == 'I';
        if (!little && !(d[tiff] == 'M' && d[tiff + 1] == 'M')) return 1;
        // The IFD offset counts from the TIFF header, not the file start; long keeps a large
        // unsigned offset from wrapping negative before the bounds check.
        long ifd = tiff + readU32(d, tiff + 4, little);
        if (ifd + 2 > end) return 1;
        int entries = readU16(d, (int) ifd, little);
        for (int e = 0; e < entries; e++) {
            int at = (int) ifd + 2 + e * 12;
            if (at + 12 > end) return 1;
            if (readU16(d, at, little) == 0x0112) { // Orientation, stored SHORT
                // The SHORT value sits in the first two bytes of the entry's value field, at
                // offset 8 after tag, type and count.
                int value = readU16(d, at + 8, little);
                return value >= 1 && value <= 8 ? value : 1;
            }
        }
        return 1;
    }

    private static int readU16(byte[] d, int at, boolean little) {
        int a = d[at] & 0xFF;
        int b = d[at + 1] & 0xFF;
        return little ? (b << 8) | a : (a << 8) | b;
    }

    private static long readU32(byte[] d, int at, boolean little) {
        long out = 0;
        for (int k = 0; k < 4; k++) {
            int shift = little ? k * 8 : (3 - k) * 8;
            out |= (long) (d[at + k] & 0xFF) << shift;
        }
        return out;
    }
}

/*
 * Holds a decoded image in memory until its GPU view is first requested. At that point it
 * premultiplies the colours, builds up to eight box-filtered mip levels on the CPU, uploads every
 * level into a new texture and frees the CPU images. Width and height are captured at
 * construction, so they stay readable after the upload has released the image. close frees
 * whichever of the pending image, view and texture still exist; asking for the view after close
 * throws.
 */
package dev.bellevo.texture;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import dev.bellevo.resource.ResourceReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_12137;

import org.jspecify.annotations.Nullable;

/**
 * A decoded image uploaded to the GPU as a texture on first use, premultiplied and with a
 * box-filtered mip chain.
 */
public final class ImageTexture implements AutoCloseable {

    /**
     * Used in texture labels and error messages; for loaded textures it is the asset path.
     */
    private final String name;
    private final int width;
    private final int height;

    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView view;
    /** Held until the texture is actually uploaded on first use. */
    private @Nullable class_1011 pending;

    private ImageTexture(String name, class_1011 image) {
        this.name = name;
        this.width = image.method_4307();
        this.height = image.method_4323();
        // The instance owns the image from here on: it is closed right after its upload, or by
        // close if it was never uploaded.
        this.pending = image;
    }

    /** Wraps an image already in memory; the texture takes ownership of it. */
    public static ImageTexture of(String name, class_1011 image) {
        return new ImageTexture(name, image);
    }

    public static ImageTexture load(String assetPath) {
        // The path is resolved under assets/bellevo/. An IOException from opening or decoding
        // becomes an IllegalStateException that carries the path, and the stream is closed either
        // way.
        try (InputStream in = ResourceReader.open("assets/bellevo/" + assetPath)) {
            return new ImageTexture(assetPath, class_1011.method_4309(in));
        } catch (IOException e) {
            throw new IllegalStateException("Bellevo: failed to load texture " + assetPath, e);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public float aspect() {
        // Width divided by height as a float; 1920x1080 gives about 1.78.
        return width / (float) height;
    }

    /** Uploads on first use, so a texture that is never drawn costs no VRAM. */
    public GpuTextureView view() {
        // The view is cached after the first upload, so later calls return the same view until
        // close.
        if (view == null) upload();
        return view;
    }

    public class_12137 sampler() {
        return RenderSystem.getSamplerCache().method_76520(FilterMode.LINEAR, true);
    }

    private void upload() {
        class_1011 base = pending;
        // After a successful upload the view is set and this method is never reached again, so a
        // null here means the texture was closed first.
        if (base == null) throw new IllegalStateException("Bellevo texture " + name + " was closed");
        // Cleared before any work, because ownership of the image passes to the mip list, which
        // closes it after upload.
        pending = null;

        // Convert to premultiplied alpha before building the mips; opaque pixels are left as they are.
        premultiply(base);

        List<class_1011> mips = new java.util.ArrayList<>();
        mips.add(base);
        class_1011 level = base;
        // Stops once either side reaches 1 or eight levels exist. A 256x64 image yields 7 levels:
        // 256x64, 128x32, 64x16, 32x8, 16x4, 8x2 and 4x1.
        while (level.method_4307() > 1 && level.method_4323() > 1 && mips.size() < 8) {
            level = downsample(level);
            mips.add(level);
        }

        GpuDevice device = RenderSystem.getDevice();
        // The mip count is the number of CPU levels built, not necessarily the full chain down to
        // 1x1.
        texture = device.createTexture(() -> "Bellevo " + name, GpuTexture.USAGE_COPY_DST
                | GpuTexture.USAGE_TEXTURE_BINDING, TextureFormat.RGBA8, width, height, 1, mips.size());
        CommandEncoder encoder = device.createCommandEncoder();
        for (int mip = 0; mip < mips.size(); mip++) {
            class_1011 img = mips.get(mip);
            int w = texture.getWidth(mip);
            int h = texture.getHeight(mip);
            // The copied region is clamped to both the GPU level's size and the CPU image's size.
            encoder.writeToTexture(texture, img, mip, 0, 0, 0, Math.min(w, img.method_4307()),
                    Math.min(h, img.method_4323()), 0, 0);
            // Each CPU level, including the base image, is closed as soon as it has been uploaded.
            img.close();
        }
        view = device.createTextureView(texture);
    }

    private static void premultiply(class_1011 image) {
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                int color = image.method_61940(x, y);
                // The unsigned shift gives an alpha of 0 to 255 even though the packed int is
                // signed.
                int a = color >>> 24;
                if (a == 255) continue;
                // Each channel is scaled by a/255 and truncated: red 200 at alpha 128 becomes
                // 25600/255, which is 100.
                int r = (color >> 16 & 0xFF) * a / 255;
                int g = (color >> 8 & 0xFF) * a / 255;
                int b = (color & 0xFF) * a / 255;
                image.method_61941(x, y, a << 24 | r << 16 | g << 8 | b);
            }
        }
    }

    /** Averages each 2x2 block, rounding to nearest. */
    private static class_1011 downsample(class_1011 src) {
        int w = Math.max(1, src.method_4307() >> 1);
        int h = Math.max(1, src.method_4323() >> 1);
        class_1011 dst = new class_1011(w, h, false);
        int sw = src.method_4307();
        int sh = src.method_4323();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // When a side is 1, clamping makes both samples come from index 0. A trailing odd
                // column or row is never sampled; for example, column 2 of a 3-wide image is
                // skipped.
                int x0 = Math.min(x * 2, sw - 1);
                int x1 = Math.min(x * 2 + 1, sw - 1);
                int y0 = Math.min(y * 2, sh - 1);
                int y1 = Math.min(y * 2 + 1, sh - 1);
                int c00 = src.method_61940(x0, y0);
                int c10 = src.method_61940(x1, y0);
                int c01 = src.method_61940(x0, y1);
                int c11 = src.method_61940(x1, y1);
                // Adding 2 before the right shift by 2 rounds the four-sample average to nearest
                // (+ binds tighter than >>): alphas 255, 255, 0 and 0 give (510+2)>>2 = 128.
                int a = (c00 >>> 24) + (c10 >>> 24) + (c01 >>> 24) + (c11 >>> 24) + 2 >> 2;
                int r = (c00 >> 16 & 0xFF) + (c10 >> 16 & 0xFF) + (c01 >> 16 & 0xFF) + (c11 >> 16 & 0xFF) + 2 >> 2;
                int g = (c00 >> 8 & 0xFF) + (c10 >> 8 & 0xFF) + (c01 >> 8 & 0xFF) + (c11 >> 8 & 0xFF) + 2 >> 2;
                int b = (c00 & 0xFF) + (c10 & 0xFF) + (c01 & 0xFF) + (c11 & 0xFF) + 2 >> 2;
                dst.method_61941(x, y, a << 24 | r << 16 | g << 8 | b);
            }
        }
        return dst;
    }

    @Override
    public void close() {
        // Each resource is closed at most once and its field nulled, so calling close again does
        // nothing.
        if (pending != null) {
            pending.close();
            pending = null;
        }
        if (view != null) {
            view.close();
            view = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }
}

// Stand-in for Minecraft's class_276 (intermediary name, a render target): colour and optional depth textures from the device, sized by resize.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class class_276 {
    public int field_1482;
    public int field_1481;
    private final String label;
    private final boolean useDepth;
    private GpuTexture color;
    private GpuTextureView colorView;
    private GpuTexture depth;
    private GpuTextureView depthView;

    public class_276(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    /** Resizes, making new textures. */
    public void method_1234(int width, int height) {
        if (colorView != null) {
            colorView.close();
            color.close();
        }
        if (depthView != null) {
            depthView.close();
            depth.close();
        }
        // Unlike the game's render target, this stub does not check the width or height against
        // zero or the device's largest texture size before making textures, so it throws nothing
        // for a size out of range.
        field_1482 = width;
        field_1481 = height;
        GpuDevice device = RenderSystem.getDevice();
        color = device.createTexture(() -> label + " / Color", 15, TextureFormat.RGBA8, width, height, 1, 1);
        colorView = device.createTextureView(color);
        if (useDepth) {
            depth = device.createTexture(() -> label + " / Depth", 15, TextureFormat.DEPTH32, width, height, 1, 1);
            depthView = device.createTextureView(depth);
        }
    }

    /** Colour texture. */
    public GpuTexture method_30277() {
        return color;
    }

    /** Colour view. */
    public GpuTextureView method_71639() {
        return colorView;
    }

    /** Depth view. */
    public GpuTextureView method_71640() {
        return depthView;
    }
}

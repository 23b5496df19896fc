// Stand-in for Minecraft's class_1044 (intermediary name, a texture): its GPU texture, view and sampler; close releases them.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class class_1044 implements AutoCloseable {
    protected GpuTexture field_56974;
    protected GpuTextureView field_60597;
    protected class_12137 field_63613;

    /** GPU texture. */
    public GpuTexture method_68004() {
        return field_56974;
    }

    /** GPU texture view. */
    public GpuTextureView method_71659() {
        return field_60597;
    }

    @Override
    public void close() {
        if (field_60597 != null) field_60597.close();
        if (field_56974 != null) field_56974.close();
    }
}

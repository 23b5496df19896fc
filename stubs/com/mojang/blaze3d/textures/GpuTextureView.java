// Stand-in for Blaze3D's GpuTextureView: a GpuTexture seen from a base mip level.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
    }

    public GpuTexture texture() {
        return texture;
    }

    public int getWidth(int mipLevel) {
        return texture.getWidth(baseMipLevel + mipLevel);
    }

    public int getHeight(int mipLevel) {
        return texture.getHeight(baseMipLevel + mipLevel);
    }

    public boolean isClosed() {
        return closed || texture.isClosed();
    }

    @Override
    public void close() {
        // Only the view's own flag is set here; its texture stays open.
        closed = true;
    }
}

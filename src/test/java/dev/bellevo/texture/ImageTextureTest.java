package dev.bellevo.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.junit.jupiter.api.Test;

/** Images and assets: a brand image loads from the mod's assets and uploads with its mip chain on first draw. */
class ImageTextureTest {
    @Test
    void brandWordmarkLoadsFromTheAssetsAndUploadsOnceWithItsMipChain() {
        ImageTexture wordmark = ImageTexture.load("textures/brand/wordmark.png"); // as the menu and the welcome load it
        assertEquals(4f, wordmark.aspect()); // 256 x 64
        GpuTextureView view = wordmark.view(); // what GuiPainter.image draws
        assertEquals(7, view.texture().getMipLevels()); // 256 x 64 down to 4 x 1
        assertSame(view, wordmark.view());
    }
}

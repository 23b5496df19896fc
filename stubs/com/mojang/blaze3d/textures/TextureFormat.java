// Stand-in for Blaze3D's TextureFormat: the formats the mod names.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    RED8,
    DEPTH32
}

// Stand-in for Blaze3D's AddressMode: the mode the mod names.
package com.mojang.blaze3d.textures;

public enum AddressMode {
    CLAMP_TO_EDGE
}

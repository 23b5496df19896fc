// Stand-in for Blaze3D's DepthTestFunction: the functions the mod names.
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST,
    LEQUAL_DEPTH_TEST
}

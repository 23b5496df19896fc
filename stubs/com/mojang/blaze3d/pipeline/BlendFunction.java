// Stand-in for Blaze3D's BlendFunction: the blend functions the mod names, as plain values.
package com.mojang.blaze3d.pipeline;

public final class BlendFunction {
    public static final BlendFunction TRANSLUCENT = new BlendFunction();
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction();

    private BlendFunction() {
    }
}

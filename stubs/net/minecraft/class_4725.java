// Stand-in for Minecraft's class_4725 (intermediary name, the mipmap helper): members the mod calls, plain defaults.
package net.minecraft;

public class class_4725 {
    /** Mip levels for an image set: here the given images only. */
    public static class_1011[] method_24102(class_2960 id, class_1011[] images, int levels, class_12253 strategy,
                                            float alphaBias) {
        return images;
    }
}

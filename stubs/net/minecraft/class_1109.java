// Stand-in for Minecraft's class_1109 (intermediary name, a positioned sound): members the mod calls, plain defaults.
package net.minecraft;

public class class_1109 {
    public class_1109(class_3414 sound, class_3419 category, float volume, float pitch, class_5819 random, double x,
            double y, double z) {
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, null, volume, pitch, null, 0.0, 0.0, 0.0);
    }
}

// Stand-in for Minecraft's class_1922 (block view): members the mod calls, plain defaults.
package net.minecraft;

public interface class_1922 {
    default class_2680 method_8320(class_2338 pos) {
        return null;
    }

    default class_3610 method_8316(class_2338 pos) {
        return null;
    }

    default class_2586 method_8321(class_2338 pos) {
        return null;
    }

    /** With no blocks, every ray misses. */
    default class_3965 method_17742(class_3959 context) {
        return new class_3965();
    }
}

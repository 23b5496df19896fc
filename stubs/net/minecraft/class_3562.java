// Stand-in for Minecraft's class_3562 (light layer view): members the mod calls, plain defaults.
package net.minecraft;

public interface class_3562 {
    default int method_15543(class_2338 pos) {
        return 0;
    }

    default class_2804 method_15544(class_4076 section) {
        return null;
    }
}

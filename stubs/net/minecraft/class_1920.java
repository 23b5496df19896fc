// Stand-in for Minecraft's class_1920 (block view with light and colour): members the mod calls, plain defaults.
package net.minecraft;

public interface class_1920 extends class_1922 {
    default class_3568 method_22336() {
        return null;
    }

    default int method_8314(class_1944 layer, class_2338 pos) {
        return 0;
    }

    default int method_23752(class_2338 pos, class_6539 resolver) {
        return 0;
    }
}

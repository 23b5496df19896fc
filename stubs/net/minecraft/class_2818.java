// Stand-in for Minecraft's class_2818 (world chunk): members the mod calls, plain defaults.
package net.minecraft;

public class class_2818 {
    public class_1923 method_12004() {
        return null;
    }

    public int method_31604(int sectionIndex) {
        return 0;
    }
}

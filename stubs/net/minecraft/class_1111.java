// Stand-in for Minecraft's class_1111 (intermediary name, one sound file of a sound event): members the mod calls, plain defaults.
package net.minecraft;

public class class_1111 {
    public class_1112 method_4768() {
        return null;
    }

    public class_2960 method_4767() {
        return null;
    }

    public class_2960 method_4766() {
        return null;
    }

    public enum class_1112 {
        field_5474
    }
}

// Stand-in for Minecraft's class_364 (intermediary name, an input element): members the mod calls, plain defaults.
package net.minecraft;

public interface class_364 {
    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    default boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    default boolean method_25406(class_11909 click) {
        return false;
    }

    default boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    default boolean method_25404(class_11908 input) {
        return false;
    }

    default boolean method_25400(class_11905 input) {
        return false;
    }
}

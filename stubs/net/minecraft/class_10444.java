// Stand-in for Minecraft's class_10444 (intermediary name, an item render state): an empty state; drawing does nothing.
package net.minecraft;

public class class_10444 {
    /** Draws the state. */
    public void method_65604(class_4587 pose, class_11659 collector, int light, int overlay, int outlineColor) {
    }

    /** Whether it is lit like a block. */
    public boolean method_65608() {
        return false;
    }

    /** Clears the state. */
    public void method_65605() {
    }

    /** Whether the state is empty. */
    public boolean method_65606() {
        return true;
    }

    /** Model bounds. */
    public class_238 method_72173() {
        return null;
    }

    /** Glint kind. */
    public enum class_10445 {
        field_55341
    }
}

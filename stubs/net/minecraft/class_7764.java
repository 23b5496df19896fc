// Stand-in for Minecraft's class_7764 (intermediary name, sprite contents): members the mod calls, plain defaults.
package net.minecraft;

public class class_7764 {
    /** Width. */
    public int method_45807() {
        return 0;
    }

    /** Height. */
    public int method_45815() {
        return 0;
    }

    /** Id. */
    public class_2960 method_45816() {
        return null;
    }

    /** Animation state. */
    public static class class_12298 {}
}

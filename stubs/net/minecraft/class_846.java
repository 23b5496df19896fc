// Stand-in for Minecraft's class_846 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_846 {
    public static class class_851 {
        public static class class_4577 {}
    }
}

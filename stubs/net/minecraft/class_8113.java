// Stand-in for Minecraft's class_8113 (intermediary name): members the mod calls, plain defaults.
package net.minecraft;

public class class_8113 {
    public static class class_8123 {
        public static class class_8125 {}
        public static class class_8127 {}
    }
}

// Stand-in for Minecraft's class_1146 (intermediary name, a sound event's set of sounds): members the mod calls, plain defaults.
package net.minecraft;

public class class_1146 {
    public class_1146(class_2960 id, String subtitle) {
    }

    public void method_4885(class_1111 sound) {
    }
}

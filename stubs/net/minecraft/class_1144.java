// Stand-in for Minecraft's class_1144 (intermediary name, the sound manager): members the mod calls, plain defaults.
// Plays nothing.
package net.minecraft;

public class class_1144 {
    public void method_4873(class_1109 sound) {
    }

    public void method_4875(class_2960 id, class_3419 category) {
    }
}

// Stand-in for Minecraft's class_636 (intermediary name, the interaction manager): members the mod calls, plain defaults.
package net.minecraft;

public class class_636 {
    public boolean method_2923() {
        return false;
    }

    public void method_2925() {
    }

    public void method_2897(class_1657 player) {
    }
}

// Stand-in for Minecraft's class_355 (intermediary name, the player list HUD): members the mod calls, plain defaults.
package net.minecraft;

public class class_355 {
    public void method_1921(boolean visible) {
    }
}

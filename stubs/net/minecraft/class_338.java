// Stand-in for Minecraft's class_338 (intermediary name, the chat HUD): members the mod calls, plain defaults.
package net.minecraft;

public class class_338 {
    public void method_1817() {
    }
}

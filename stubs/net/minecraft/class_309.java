// Stand-in for Minecraft's class_309 (intermediary name, the keyboard handler): members the mod calls, plain defaults.
// The clipboard is a plain string kept here.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public void method_1455(String text) {
        clipboard = text;
    }

    public String method_1460() {
        return clipboard;
    }
}

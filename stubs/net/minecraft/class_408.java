// Stand-in for Minecraft's class_408 (intermediary name, the chat screen): members the mod calls, plain defaults.
package net.minecraft;

public class class_408 extends class_437 {
    public class_408(String text) {
        super(class_2561.method_43473());
    }
}

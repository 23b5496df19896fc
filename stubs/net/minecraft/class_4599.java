// Stand-in for Minecraft's class_4599 (intermediary name, the buffer builders): members the mod calls, plain defaults.
// Not named in the mod's code (reached as class_310.method_22940), so this file was added with class_310.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 entityBuffers = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() {
        return entityBuffers;
    }
}

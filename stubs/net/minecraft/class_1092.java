// Stand-in for Minecraft's class_1092 (intermediary name, the model manager): members the mod calls, plain defaults.
// Not named in the mod's code (reached as class_310.method_1554), so this file was added with class_310.
package net.minecraft;

public class class_1092 {
    private final class_773 blockModels = new class_773();

    public class_773 method_4743() {
        return blockModels;
    }
}

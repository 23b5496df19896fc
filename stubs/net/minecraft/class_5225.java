// Stand-in for Minecraft's class_5225 (intermediary name, the text measurer): members the mod calls, plain defaults.
package net.minecraft;

public class class_5225 {
    public float method_30875(class_5481 text) {
        return 0.0F;
    }

    public interface class_5231 {
        float getWidth(int codePoint, class_2583 style);
    }
}

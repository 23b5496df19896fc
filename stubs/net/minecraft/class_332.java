// Stand-in for Minecraft's class_332 (intermediary name, the GUI draw context): members the mod calls, plain defaults.
// Draws nothing. Its size is the client window's scaled size; its pose stack is a plain JOML stack.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.joml.Matrix3x2fStack;

public class class_332 {
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public int method_51421() {
        return class_310.method_1551().method_22683().method_4486();
    }

    public int method_51443() {
        return class_310.method_1551().method_22683().method_4502();
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
    }

    public void method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_52707(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) {
    }

    public void method_74037(class_11876 cursor) {
    }
}

// Stand-in for Minecraft's class_342 (intermediary name, a text field): members the mod calls, plain defaults.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
    }

    public void method_1852(String text) {
    }

    public void method_1863(Consumer<String> listener) {
    }

    public void method_47404(class_2561 placeholder) {
    }
}

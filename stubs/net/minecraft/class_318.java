// Stand-in for Minecraft's class_318 (intermediary name, the screenshot taker): members the mod calls, plain defaults.
// Nothing is drawn here, so a screenshot is a blank image of the framebuffer's size.
package net.minecraft;

import java.util.function.Consumer;

public class class_318 {
    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        callback.accept(new class_1011(class_1011.class_1012.field_4997, framebuffer.field_1482, framebuffer.field_1481, false));
    }
}

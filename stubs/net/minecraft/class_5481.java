// Stand-in for Minecraft's class_5481 (intermediary name, ordered text): members the mod calls, plain defaults.
package net.minecraft;

public interface class_5481 {
    class_5481 field_26385 = visitor -> true;

    boolean accept(class_5224 visitor);

    static class_5481 method_30747(String text, class_2583 style) {
        return visitor -> class_5223.method_27479(text, style, visitor);
    }
}

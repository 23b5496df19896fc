// Stand-in for Minecraft's class_327 (intermediary name, the text renderer): members the mod calls, plain defaults.
// Measures every text as 0 wide, trims nothing, and prepares texts that draw no glyphs.
package net.minecraft;

public class class_327 {
    private final class_5225 handler = new class_5225();

    public class_5225 method_27527() {
        return handler;
    }

    public int method_30880(class_5481 text) {
        return 0;
    }

    public String method_27523(String text, int width) {
        return text;
    }

    public class_11465 method_71795(class_5481 text, float x, float y, int color, boolean shadow, boolean seeThrough,
            int backgroundColor) {
        return drawer -> {};
    }

    public interface class_11465 {
        void method_71801(class_11464 drawer);
    }

    public interface class_11464 {
        void method_71797(class_11767.class_12238 rectangle);

        void method_71798(class_11767 glyph);
    }

    public enum class_6415 {}
}

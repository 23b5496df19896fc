// Stand-in for Minecraft's class_315 (intermediary name, the game options): members the mod calls, plain defaults.
// Not named in the mod's code (reached as class_310.field_1690), so this file was added with class_310.
package net.minecraft;

public class class_315 {
    public boolean field_1842;
    public String field_1883 = "en_us";
    public class_304 field_1832;
    public class_304 field_1849;
    public class_304 field_1881;
    public class_304 field_1886;
    public class_304 field_1894;
    public class_304 field_1904;
    public class_304 field_1913;
    private final class_7172<Double> scrollSpeed = new class_7172<>(1.0);
    private class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    public class_7172<Double> method_45581() {
        return scrollSpeed;
    }

    public void method_1640() {
    }
}

// Stand-in for Minecraft's class_4185 (intermediary name, a button): members the mod calls, plain defaults.
// Built through method_46430(message, onPress).method_46434(x, y, width, height).method_46431().
package net.minecraft;

public class class_4185 extends class_339 {
    private class_4185(class_2561 message) {
        super(0, 0, 0, 0, message);
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message);
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;

        private class_7840(class_2561 message) {
            this.message = message;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(message);
        }
    }
}

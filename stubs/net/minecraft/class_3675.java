// Stand-in for Minecraft's class_3675 (intermediary name, input utilities): members the mod calls, plain defaults.
// Keys are made once per kind and code, so equal keys are the same object. method_15987 asks the real
// GLFW whether the key is held in the window. With no language, a key's name is the translatable
// text "key.keyboard.<code>".
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

public class class_3675 {
    public static boolean method_15987(class_1041 window, int key) {
        return GLFW.glfwGetKey(window.method_4490(), key) == GLFW.GLFW_PRESS;
    }

    public static final class class_306 {
        private final int code;

        private class_306(int code) {
            this.code = code;
        }

        public int method_1444() {
            return code;
        }

        public class_2561 method_27445() {
            return class_2561.method_43471("key.keyboard." + code);
        }
    }

    public enum class_307 {
        field_1668;

        private final Map<Integer, class_306> keys = new HashMap<>();

        public class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, class_306::new);
        }
    }
}

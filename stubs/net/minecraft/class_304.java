// Stand-in for Minecraft's class_304 (intermediary name, a key binding): members the mod calls, plain defaults.
// Each binding has its bound key and a press counter: the static method_1420(key) (a key press, called
// by the host when no screen is open) adds one to every binding bound to that key, and method_1436
// takes one press, returning false once none are left. method_1417 tells whether a key input is the
// bound keyboard key. Nothing tracks held keys, so method_1434 is always false.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    /** The bound key; public so the Fabric KeyBindingHelper stand-in can read it. */
    public class_3675.class_306 field_1655;
    private int field_1661;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.field_1655 = type.method_1447(code);
        ALL.add(this);
    }

    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : ALL) if (binding.field_1655 == key) binding.field_1661++;
    }

    public static void method_1426() {
    }

    public boolean method_1436() {
        if (field_1661 == 0) return false;
        field_1661--;
        return true;
    }

    public boolean method_1434() {
        return false;
    }

    public boolean method_1417(class_11908 input) {
        return field_1655 == class_3675.class_307.field_1668.method_1447(input.comp_4795());
    }

    public void method_1422(class_3675.class_306 key) {
        field_1655 = key;
    }

    public class_2561 method_16007() {
        return field_1655.method_27445();
    }

    public static final class class_11900 {
        private class_11900() {
        }

        public static class_11900 method_74698(class_2960 id) {
            return new class_11900();
        }
    }
}

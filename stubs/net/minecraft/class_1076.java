// Stand-in for Minecraft's class_1076 (intermediary name, the language manager): members the mod calls, plain defaults.
// Not named in the mod's code (reached as class_310.method_1526), so this file was added with class_310.
// Knows no languages.
package net.minecraft;

public class class_1076 {
    public class_1077 method_4668(String code) {
        return null;
    }

    public void method_4667(String code) {
    }
}

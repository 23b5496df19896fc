// Stand-in for Minecraft's class_2561 (intermediary name, a text component): members the mod calls, plain defaults.
// Texts are plain values (see class_5250): literal content, a style and appended siblings. There is no
// language here, so a translatable text holds its key as its content and ignores its arguments.
package net.minecraft;

public interface class_2561 extends class_5348 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(key);
    }

    default class_5481 method_30937() {
        return visitor -> class_5223.method_27476(this, class_2583.field_24360, visitor);
    }
}

// Stand-in for Minecraft's class_128 (intermediary name, a crash report): members the mod calls, plain defaults.
package net.minecraft;

public class class_128 {
    final Throwable cause;
    final String title;

    private class_128(Throwable cause, String title) {
        this.cause = cause;
        this.title = title;
    }

    public static class_128 method_560(Throwable cause, String title) {
        return new class_128(cause, title);
    }
}

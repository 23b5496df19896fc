// Stand-in for Minecraft's class_1799 (item stack): members the mod calls, plain defaults.
package net.minecraft;

/**
 * Every stack reads as empty with no components, so lookups give null or the fallback.
 */
public class class_1799 {
    public static final class_1799 field_8037 = new class_1799();

    public boolean method_7960() {
        return true;
    }

    public class_1792 method_7909() {
        return null;
    }

    public boolean method_31574(class_1792 item) {
        return false;
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        return false;
    }

    public boolean method_57826(class_9331<?> type) {
        return false;
    }

    public <T> T method_58694(class_9331<? extends T> type) {
        return null;
    }

    public <T> T method_58695(class_9331<? extends T> type, T fallback) {
        return fallback;
    }
}

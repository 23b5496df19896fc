// Stand-in for Fabric API's ScreenKeyboardEvents: one event of each kind per screen instance.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11908;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private static final Map<class_437, Event<AllowKeyPress>> allow = new WeakHashMap<>();
    private static final Map<class_437, Event<AfterKeyPress>> after = new WeakHashMap<>();

    /** Checked before the screen handles a key; the first false stops the press. */
    public static Event<AllowKeyPress> allowKeyPress(class_437 screen) {
        return allow.computeIfAbsent(screen, s -> new Event<>(listeners -> (target, input) -> {
            for (AllowKeyPress listener : listeners) if (!listener.allowKeyPress(target, input)) return false;
            return true;
        }));
    }

    /** Called after the screen handled an allowed key. */
    public static Event<AfterKeyPress> afterKeyPress(class_437 screen) {
        return after.computeIfAbsent(screen, s -> new Event<>(listeners -> (target, input) -> {
            for (AfterKeyPress listener : listeners) listener.afterKeyPress(target, input);
        }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, class_11908 input);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(class_437 screen, class_11908 input);
    }
}

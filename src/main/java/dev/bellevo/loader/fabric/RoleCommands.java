/*
 * Routes chat text that starts with ".fr" and custom click events carrying the bellevo:roles id
 * through the "roles" module, and passes all other input straight to ChatCommands. When the module
 * is already active, matching input is forwarded at once. Otherwise queue asks MenuState to
 * request the module and keeps the command. tick then drains the queue in order once the module
 * becomes active, dropping entries that are past their deadline or whose request was withdrawn.
 * The queue is an unsynchronized static deque, so every entry point first runs the owner-thread
 * check.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bellevo.loader.fabric.visual.ChatCommands;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2558;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class RoleCommands {
    /**
     * Exactly one of chat and click is set: chat() queues with a null click and click() with null
     * text. deadline is a System.nanoTime value 60 seconds after queueing.
     */
    private record PendingCommand(String chat, class_2558 click, long deadline) {}
    private static final ArrayDeque<PendingCommand> pending = new ArrayDeque<>();

    private RoleCommands() {}

    private static void check() {
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("Local command owner thread");
        }
    }

    /**
     * Searches MenuState.catalog linearly for the element whose id is "roles" and returns null
     * when there is none. Every element must be an object with an id, or getAsJsonObject or
     * getAsString throws.
     */
    private static JsonObject roles() {
        for (JsonElement item : MenuState.catalog) {
            JsonObject entry = item.getAsJsonObject();
            if (entry.get("id").getAsString().equals("roles")) return entry;
        }
        return null;
    }

    public static boolean chat(String text) {
        check();
        String stripped = text.strip();
        // The prefix test ignores case, and the prefix must either be the whole stripped text or
        // be followed by a space. So ".fr" and ".FR list" are handled here, while ".front" goes to
        // ChatCommands.
        if (!stripped.regionMatches(true, 0, ".fr", 0, 3)
            || stripped.length() != 3 && (stripped.length() <= 3 || stripped.charAt(3) != ' ')) {
            return ChatCommands.chat(text);
        }
        // A matching command over 1024 characters is swallowed: returning true keeps it from being
        // sent, and nothing is queued.
        if (text.length() > 1024) return true;
        if (ModuleHost.moduleActive("roles")) { ChatCommands.chat(text); return true; }
        queue(new PendingCommand(text, null, System.nanoTime() + TimeUnit.SECONDS.toNanos(60)));
        return true;
    }

    public static boolean click(class_2558 event) {
        check();
        if (!(event instanceof class_2558.class_11506 custom)
            || !custom.comp_4378().equals(class_2960.method_60655("bellevo", "roles"))) {
            return ChatCommands.click(event);
        }
        // The tag's string, or "" when the optional is empty, is held to the same 1024-character
        // limit, and a longer one is dropped without queueing.
        if (custom.comp_4379().flatMap(tag -> tag.method_68658()).orElse("").length() > 1024) return true;
        if (ModuleHost.moduleActive("roles")) { ChatCommands.click(event); return true; }
        queue(new PendingCommand(null, event, System.nanoTime() + TimeUnit.SECONDS.toNanos(60)));
        return true;
    }

    /**
     * The command is refused, with a status message and no queueing, when the roles entry is
     * missing or the menu is not authorized or allowed. The queue is capped at 16. The entry is
     * toggled only when it is not already requested, so a second queued command does not switch
     * the request back off.
     */
    private static void queue(PendingCommand command) {
        JsonObject entry = roles();
        if (entry == null || !MenuState.authorized || !MenuState.menuAllowed()) {
            MenuState.status = "Deze lokale opdracht is nog niet beschikbaar.";
            return;
        }
        if (pending.size() >= 16) {
            MenuState.status = "Wacht tot de module is geladen.";
            return;
        }
        pending.addLast(command);
        if (!MenuState.requested("roles")) MenuState.toggle(entry);
    }

    /**
     * Losing authorization or menu permission discards everything queued. Otherwise the head is
     * handled first: expired or no-longer-requested entries are removed and skipped, and while the
     * module is still inactive the method returns with the head left in place, so commands keep
     * their order.
     */
    static void tick() {
        check();
        if (!MenuState.authorized || !MenuState.menuAllowed()) {
            pending.clear();
            return;
        }
        while (!pending.isEmpty()) {
            PendingCommand next = pending.peekFirst();
            if (System.nanoTime() > next.deadline || !MenuState.requested("roles")) {
                pending.removeFirst();
                continue;
            }
            if (!ModuleHost.moduleActive("roles")) return;
            pending.removeFirst();
            if (next.chat != null) {
                ChatCommands.chat(next.chat);
            } else {
                ChatCommands.click(next.click);
            }
        }
    }
}

/*
 * Checks Toasts, which shows the newest toast first, keeps at most four, moves a repeated title to
 * the front, and removes toasts in prune once their time has passed.
 */
package dev.bellevo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bellevo.gfx.GuiRenderer;

import java.util.List;

import org.junit.jupiter.api.Test;

class ToastsTest {
    static List<String> titles() {
        return Toasts.toasts().stream().map(Toasts.Toast::title).toList();
    }

    @Test
    void pushedShownNewestFirstAtMostFourAndPruned() {
        // Five toasts are pushed but only four are kept, so the oldest one drops.
        for (String title : List.of("Anna", "Ben", "Cleo", "Dana", "Emil")) Toasts.push(title, "Added", "user-plus", true);
        // A title that is already shown is replaced and moved to the front, not shown twice.
        Toasts.push("Cleo", "Removed", "user-minus", false);
        assertEquals(List.of("Cleo", "Emil", "Dana", "Ben"), titles());
        assertEquals("Removed", Toasts.toasts().get(0).message());

        // After this push the list is full at four toasts; the trailing 10 is why this one
        // outlasts the others at the second prune.
        Toasts.push("Config enabled", "Crisp PvP", "save", true, 10);
        float now = GuiRenderer.get().time();
        // At 3.5 s after the push all four toasts are still kept; by 4 s only the toast pushed
        // with 10 remains.
        Toasts.prune(now + 3.5f, 3);
        assertEquals(4, Toasts.toasts().size());
        Toasts.prune(now + 4, 3);
        assertEquals(List.of("Config enabled"), titles());
    }
}

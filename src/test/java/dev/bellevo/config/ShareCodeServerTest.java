/*
 * Exercises five-digit share codes against the ServerTest server. The first test makes a code for
 * a new config, checks that it expires more than a minute ahead, and fetches the config back
 * through it. It then checks that the neighbouring code is refused with "not_found". The second
 * test feeds a code into the import dialog, then takes it back after a failed paste, and checks
 * that submitting adds nothing.
 */
package dev.bellevo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.module.Modules;
import dev.bellevo.server.ServerTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ShareCodeServerTest extends ServerTest {
    @Test
    void codeIsMadeFetchedAndAnUnknownOneRefused() throws Exception {
        Modules.set(List.of(Modules.PROFILE));
        Config entry = ConfigStore.create("Crisp PvP", false).entry();

        Answer<ShareCodes.ShareCode> made = await(done -> ShareCodes.create(entry, done));
        String code = made.value().code();
        assertTrue(code.matches("\\d{5}"));
        assertTrue(made.value().expiresAt() > System.currentTimeMillis() + 60_000);
        // known hands back the very code object that create produced for this entry.
        assertSame(made.value(), ShareCodes.known(entry));

        Answer<Config> fetched = await(done -> ShareCodes.fetch(code, done));
        assertEquals("Crisp PvP", fetched.value().name);

        // The neighbour is the code plus one, wrapped at 100000 and padded to five digits: "00042"
        // becomes "00043" and "99999" becomes "00000".
        String other = String.format("%05d", (Integer.parseInt(code) + 1) % 100_000);
        Answer<Config> unknown = await(done -> ShareCodes.fetch(other, done));
        // A refused fetch answers with a null value and the reason in problem().
        assertNull(unknown.value());
        assertEquals("not_found", unknown.problem());
    }

    @Test
    void codeTakenBackAfterAFailedPasteLeavesNothingToAdd() throws Exception {
        Modules.set(List.of(Modules.PROFILE));
        Config entry = ConfigStore.create("Glow", false).entry();
        Answer<ShareCodes.ShareCode> made = await(done -> ShareCodes.create(entry, done));
        String code = made.value().code();

        List<ConfigImportScreen.PendingImport> added = new ArrayList<>();
        // The dialog takes a two-float position and a callback; added fills only if submit passes
        // a config on.
        ConfigImportScreen dialog = new ConfigImportScreen(new float[] {0, 0}, added::add);
        dialog.dev(code);
        until(() -> dialog.bodyHeight(null, 480f) > 152f); // the found config's card is shown
        dialog.dev("my favourite settings"); // a failed paste keeps the found config
        // Backspace after the failed paste takes the code back, so submit has nothing to hand to
        // the callback.
        dialog.key(GLFW.GLFW_KEY_BACKSPACE, false);
        dialog.submit();
        assertTrue(added.isEmpty());
    }
}

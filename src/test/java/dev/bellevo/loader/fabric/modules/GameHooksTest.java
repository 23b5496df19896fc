/*
 * Checks a GameHooks claim: it reads as claimed only while its supplier returns true and only
 * until the handle is closed, claims under other names stay unclaimed, and the name "Mirror" is
 * refused.
 */
package dev.bellevo.loader.fabric.modules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Input claims, as CloudRendererMixin, WeatherEffectMixin and HandRendererMixin read them. */
class GameHooksTest {
    @Test
    void claimHoldsWhileItsOwnerSaysSoAndUntilClosed(@TempDir Path game) throws Exception {
        TestGame.client(game);
        boolean[] capturing = {false};
        // The supplier is asked again on each claimed call, so flipping the array element changes
        // the answer without claiming again.
        AutoCloseable claim = GameHooks.claim("mirror-capture", () -> capturing[0]);
        assertFalse(GameHooks.claimed("mirror-capture"));
        capturing[0] = true;
        assertTrue(GameHooks.claimed("mirror-capture"));
        assertFalse(GameHooks.claimed("hand-studio"));
        claim.close();
        // After close, the supplier's true no longer counts.
        assertFalse(GameHooks.claimed("mirror-capture"));
        assertThrows(IllegalArgumentException.class, () -> GameHooks.claim("Mirror", () -> true));
    }
}

/*
 * Turns profile sync on against the local test server and checks two things with no linked
 * account: ticks send nothing, and a direct profile upload is refused.
 */
package dev.bellevo.profile;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.account.AccountLink;
import dev.bellevo.account.UploadPolicy;
import dev.bellevo.config.ConfigServer;
import dev.bellevo.friends.Friends;
import dev.bellevo.module.Modules;
import dev.bellevo.server.ServerTest;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.junit.jupiter.api.Test;

class ProfileSyncServerTest extends ServerTest {
    @Test
    void uploadWaitsForALinkedAccount() throws Exception {
        ProfileSync.init();
        Modules.PROFILE.sync.set(true);
        assertTrue(UploadPolicy.allows());
        // Forty end-of-tick events, a half-second wait and one run of queued tasks give any sync
        // attempt time to reach the server and its callback time to run.
        for (int tick = 0; tick < 40; tick++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        Thread.sleep(500);
        client.runTasks();
        // Sync is on, but this build is never linked: nothing went out.
        assertFalse(AccountLink.linked());
        assertTrue(server.served.isEmpty());
        assertFalse(AccountLink.profileShown());

        // An upload signed with this build's (empty) account token is refused by the server.
        String refusal = ConfigServer.call("PUT", "/api/client/profile", AccountLink.machine(), Friends.secret())
                .handle((json, error) -> ConfigServer.refusal(error)).get(10, SECONDS);
        // handle turns the failed call into its refusal code through ConfigServer.refusal, and get
        // waits at most 10 seconds for it.
        assertEquals("link_required", refusal);
    }
}

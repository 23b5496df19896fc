/*
 * Runs against the server that ServerTest provides. It publishes a library config and waits for
 * the server to give it a code, then refreshes the community list and finds that config there,
 * marked as its own. It then fetches the config back into the library, tries a like that the
 * server refuses, and finally withdraws the config. Every server step is asynchronous, so the test
 * waits with until and await, not by frame counts.
 */
package dev.bellevo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.module.Modules;
import dev.bellevo.server.ServerTest;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class DiscoverServerTest extends ServerTest {
    @Test
    void publishedConfigIsListedGotLikedAndUnpublished() throws Exception {
        // The module list is narrowed to the profile module alone before the config is created
        // from it.
        Modules.set(List.of(Modules.PROFILE));
        Config entry = ConfigStore.create("Glow SMP", false).entry();
        assertTrue(ConfigStore.share(entry));
        // share only sends the request; the code arrives later, and unsynced() turning false marks
        // the server's confirmation.
        until(() -> entry.code != null && !entry.unsynced());
        assertTrue(entry.code.matches("PRX-[A-Z2-9]{4}-[A-Z2-9]{4}"));

        CommunityConfigs.refresh(true);
        until(() -> CommunityConfigs.state() == CommunityConfigs.LoadState.READY);
        Config listed = CommunityConfigs.community().getFirst();
        assertEquals(entry.code, listed.code);
        assertEquals("Glow SMP", listed.name);
        assertTrue(listed.own);

        Answer<Config> got = await(done -> CommunityConfigs.get(listed.code, Config.ConfigSource.ADDED, done));
        assertEquals(entry.code, got.value().origin);
        assertTrue(ConfigStore.mine().contains(got.value()));
        // The fetch counts as one download on the listed entry, and the library copy records the
        // code it came from in origin.
        assertEquals(1, listed.downloads);

        // Liking needs a linked account; this build has none, so the server refuses and the press is undone.
        AtomicReference<String> refused = new AtomicReference<>();
        CommunityConfigs.like(listed, refused::set);
        until(() -> refused.get() != null);
        assertEquals("link_required", refused.get());
        assertFalse(listed.liked);
        assertEquals(0, listed.likes);

        // Stop: the withdrawal goes out once the 7 s undo window has passed.
        ConfigStore.unshare(entry);
        // The code clears only once the withdrawal has gone out. A fresh refresh is then needed
        // before the community list shows it gone.
        until(() -> entry.code == null);
        CommunityConfigs.refresh(true);
        until(() -> CommunityConfigs.community().isEmpty());
    }
}

/*
 * Checks that friend names added through Friends are settled by the name service and that a failed
 * lookup is retried only after a minute. The test writes the names file the test server answers
 * from, starts the mod, waits for the profile module, then adds friends and ticks the client until
 * each lookup settles. It then points the bellevo.nameService property at a closed loopback port
 * so one lookup fails, restores the property, and shows that ticking alone asks nothing new.
 * Finally it backdates that friend's entry in Friends' private failedAt map, and the next ask
 * settles UNKNOWN.
 */
package dev.bellevo.friends;

import static dev.bellevo.friends.Friend.Lookup.FAILED;
import static dev.bellevo.friends.Friend.Lookup.FOUND;
import static dev.bellevo.friends.Friend.Lookup.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.server.ServerTest;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A friend's name is settled by the name service (here the stand-in server's), and a failure is asked again a minute later. */
class NameLookupServerTest extends ServerTest {
    /**
     * Ticks the shared client until the friend's lookup reaches the wanted state, then returns the
     * same friend so calls can be chained.
     */
    static Friend settled(Friend friend, Friend.Lookup lookup) throws InterruptedException {
        until(() -> {
            TestGame.tick(client);
            return friend.lookup() == lookup;
        });
        return friend;
    }

    /**
     * Adds the name as Friends.addPlayer would from the add field, then waits for its lookup to
     * settle.
     */
    static Friend added(String name, Friend.Lookup lookup) throws InterruptedException {
        return settled(Friends.addPlayer(name).friend(), lookup);
    }

    @Test
    @SuppressWarnings("unchecked")
    void namesAreSettledByTheServiceAndAFailureIsAskedAgainAfterTheWait() throws Exception {
        Files.writeString(names, "Notch 069a79f444e94726a5befca90e38aaf5\njeb_ 853c80ef-3c37-49fd-aa49-938b674adae6\n");
        TestGame.startMod();
        // Lookups only run once the profile module is active.
        assertTrue(TestGame.tickUntil(client, () -> ModuleHost.moduleActive("profile")));

        Friend notch = added("Notch", FOUND);
        assertEquals(UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5"), notch.uuid());
        // The name is typed in a different case; it is still FOUND, and name() gives the case from
        // the service.
        Friend jeb = added("JEB_", FOUND);
        assertEquals("jeb_", jeb.name());
        assertEquals(UUID.fromString("853c80ef-3c37-49fd-aa49-938b674adae6"), jeb.uuid());
        // A name the service does not know settles UNKNOWN, which is a different outcome from
        // FAILED when the service cannot be reached.
        added("Nobody_Here", UNKNOWN);

        // The service unreachable: a loopback port nothing listens on.
        String service = System.getProperty("bellevo.nameService");
        // Port 0 lets the system pick a free port, and the socket closes at the end of the block,
        // so a connection to that port is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("bellevo.nameService", "https://127.0.0.1:" + closed.getLocalPort());
        }
        Friend later = added("Dinnerbone", FAILED);
        // The service is restored before the retry check, so a lookup that stays FAILED shows that
        // no new ask was made, not that the service was still down.
        System.setProperty("bellevo.nameService", service);
        assertFalse(TestGame.tickUntil(client, () -> later.lookup() != FAILED), "asked again before the wait");
        // failedAt is keyed by the friend's id and holds the failure time in milliseconds; 61 000
        // ms ago is past the one-minute wait, so the next tick asks again.
        Field failedAt = Friends.class.getDeclaredField("failedAt");
        failedAt.setAccessible(true);
        ((Map<String, Long>) failedAt.get(null)).put(later.id, System.currentTimeMillis() - 61_000);
        settled(later, UNKNOWN);
    }
}

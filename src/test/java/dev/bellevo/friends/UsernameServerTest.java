/*
 * Claims a username on the test server, then overwrites identity.key so that the same client acts
 * as a second install. As that install it looks the name up in another case and fails to claim it
 * in a third case. It puts the original key back to release the name, and as the second install
 * finds it gone. The key file is read at each request, so each request is sent under whichever key
 * the file holds at that moment.
 */
package dev.bellevo.friends;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.bellevo.friends.FriendService.Status;
import dev.bellevo.server.ServerTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class UsernameServerTest extends ServerTest {
    @Test
    void usernameIsClaimedSeenByAnotherInstallAndReleased() throws Exception {
        assertEquals(Status.OK, FriendService.claim("Skyline_7").get(10, SECONDS).status());
        // A successful claim records the username on Friends.me().
        assertEquals("Skyline_7", Friends.me().username);

        Path key = Friends.folder().resolve("identity.key");
        // The second key only has to differ from the key that made the claim.
        String mine = Files.readString(key), other = "another-install-identity-key-0123456789";
        Files.writeString(key, other);
        FriendService.LookupResult seen = FriendService.lookup("skyline_7").get(10, SECONDS);
        assertEquals(Status.OK, seen.status());
        assertEquals("Skyline_7", seen.username());
        assertEquals("Player", seen.accounts().getFirst().name());
        // The claim check ignores case, so SKYLINE_7 collides with Skyline_7.
        assertEquals(Status.TAKEN, FriendService.claim("SKYLINE_7").get(10, SECONDS).status());

        // The release is sent under the key that made the claim.
        Files.writeString(key, mine);
        assertEquals(Status.OK, FriendService.release().get(10, SECONDS).status());
        // Releasing also clears the username kept on Friends.me().
        assertNull(Friends.me().username);
        Files.writeString(key, other);
        assertEquals(Status.NOT_FOUND, FriendService.lookup("Skyline_7").get(10, SECONDS).status());
    }
}

/*
 * Starts the mod once in a temporary game dir and feeds it chat as the game's mixins would. A
 * claimed command is kept from the server only while its claim is open. A .fr command typed before
 * the roles module runs is queued and starts that module. The second test replaces a queued
 * command through reflection so that its wait has already run out, then checks that only the newer
 * command takes effect once roles is running.
 */
package dev.bellevo.loader.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.visual.ChatCommands;
import dev.bellevo.loader.fabric.visual.PlayerDisplayHooks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayDeque;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat typed in game, as LocalCommandMixin and RolesChatMixin hand it over. */
class ChatCommandsTest {
    /**
     * The directory is static so that both tests share one started mod.
     */
    @TempDir
    static Path game;
    static class_310 client;

    @BeforeAll
    static void start() {
        client = TestGame.client(game);
        TestGame.startMod();
    }

    @Test
    void claimedCommandIsKeptFromTheServerOthersPass() throws Exception {
        // ChatCommands.name gives the first word in lower case, so "Home set" matches; closing the
        // returned handle withdraws the claim.
        AutoCloseable claim = ChatCommands.command(command -> ChatCommands.name(command).equals("home"));
        assertTrue(ChatCommands.intercept("Home set")); // true: the mixin cancels the send
        assertFalse(ChatCommands.intercept("msg Steve hi"));
        claim.close();
        assertFalse(ChatCommands.intercept("home set"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void frCommandWaitsForRolesToStartUnlessItsTimeoutHasPassed() throws Exception {
        // The roles module must not be running yet, or the command would not be queued.
        assertFalse(ModuleHost.moduleActive("roles"));
        // true means the command was consumed, even though it only waits in the queue.
        assertTrue(RoleCommands.chat(".fr add Steve &cBoss"));
        Field field = RoleCommands.class.getDeclaredField("pending");
        field.setAccessible(true);
        ArrayDeque<Object> pending = (ArrayDeque<Object>) field.get(null);
        // The queued entry's class is rebuilt through its first declared constructor, with the
        // same text and a time one nanosecond before now, so its wait has already run out.
        Constructor<?> command = pending.removeFirst().getClass().getDeclaredConstructors()[0];
        command.setAccessible(true);
        pending.add(command.newInstance(".fr add Steve &cBoss", null, System.nanoTime() - 1)); // its 60 s are up
        // The prefix is matched in any case; this command is queued fresh and asks for the roles
        // module to start.
        assertTrue(RoleCommands.chat(".FR add Alex &9Pal"));
        assertTrue(MenuState.requested("roles"));

        // any() becomes true once roles has display data to apply.
        assertTrue(TestGame.tickUntil(client, PlayerDisplayHooks::any));
        assertEquals("Pal Alex", PlayerDisplayHooks.withRoles(class_2561.method_43470("Alex"), "Alex").getString());
        // The expired command for Steve was dropped, so his name shows without a role.
        assertEquals("Steve", PlayerDisplayHooks.withRoles(class_2561.method_43470("Steve"), "Steve").getString());
    }
}

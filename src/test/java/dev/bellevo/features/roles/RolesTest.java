package dev.bellevo.features.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.RoleCommands;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 10, roles: the module's own .fr rules, as chat and a bellevo:roles button hand them over while it runs. */
class RolesTest {
    /** The local player, keeping what the game would show in its chat. */
    static final class Chatting extends class_746 {
        final List<String> chat = new ArrayList<>();

        @Override
        public void method_7353(class_2561 message, boolean overlay) {
            chat.add(message.getString());
        }
    }

    @Test
    void frCommandsListAndRemoveRolesAndABadOneGetsTheUsage(@TempDir Path game) throws Exception {
        class_310 client = Features.startMod(game);
        Chatting player = new Chatting();
        client.field_1724 = player;
        assertNull(Features.start("roles", Map.of("roles", "[{\"from\":\"Steve\",\"to\":\"&cBoss\"}]")));
        assertTrue(RoleCommands.chat(".fr list"));
        assertTrue(RoleCommands.chat(".fr promote Steve"));
        assertTrue(RoleCommands.chat(".fr add Alex"));
        // A button's text is the words after .fr.
        assertTrue(RoleCommands.click(new class_2558.class_11506(class_2960.method_60655("bellevo", "roles"), Optional.of(() -> Optional.of("remove steve")))));
        assertTrue(RoleCommands.chat(".fr remove Steve"));
        String usage = "Usage: .fr add <player> <role> | .fr remove <player> | .fr list | .fr clear";
        assertEquals(List.of("Roles (1):", "Steve Boss", usage, usage, "Removed the role of steve", "Steve has no role"), player.chat);
        assertEquals("[]", ModulePages.readSettings("roles").get("roles"));
    }
}

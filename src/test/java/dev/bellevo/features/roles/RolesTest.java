/*
 * Tests the roles module's .fr commands and its role-text styling. The first test sends commands
 * through chat and a bellevo:roles click while a player collects each shown message. It then
 * checks the messages in order and that the stored roles end empty. The second test splits a
 * legacy-coded string into styled pieces and checks each piece's colour and bold flag.
 */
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
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Roles: the module's own .fr rules, as chat and a bellevo:roles button hand them over while it runs, and role text styling. */
class RolesTest {
    /** The local player, keeping what the game would show in its chat. */
    static final class Chatting extends class_746 {
        /**
         * Each message the game showed, as plain text, in order.
         */
        final List<String> chat = new ArrayList<>();

        @Override
        public void method_7353(class_2561 message, boolean overlay) {
            chat.add(message.getString());
        }
    }

    @Test
    void frCommandsAddListAndRemoveRolesAndABadOneGetsTheUsage(@TempDir Path game) throws Exception {
        class_310 client = Features.startMod(game);
        Chatting player = new Chatting();
        client.field_1724 = player;
        assertNull(Features.start("roles", Map.of()));
        assertTrue(RoleCommands.chat(".fr add Steve &cBoss"));
        // The command word matches without regard to case.
        assertTrue(RoleCommands.chat(".FR list"));
        // An add with no role is still handled but answers with the usage line.
        assertTrue(RoleCommands.chat(".fr add Alex"));
        // A button's text is the words after .fr.
        assertTrue(RoleCommands.click(new class_2558.class_11506(class_2960.method_60655("bellevo", "roles"), Optional.of(() -> Optional.of("remove steve")))));
        // The button already removed Steve by the lower-case "steve", so this answers that he has
        // no role.
        assertTrue(RoleCommands.chat(".fr remove Steve"));
        assertEquals(List.of("Steve is now Boss", "Roles (1):", "Steve Boss", "Usage: .fr add <player> <role> | .fr remove <player> | .fr list | .fr clear",
                "Removed the role of steve", "Steve has no role"), player.chat);
        assertEquals("[]", ModulePages.readSettings("roles").get("roles"));
    }

    @Test
    void roleTextTakesColourCodesHexColoursFormatsAndResetsAndLeavesOtherAmpersands() {
        List<String> parts = new ArrayList<>();
        LegacyText.legacy("&cBoss &lBig&r plain §#00ff88hex & &zx", class_2583.field_24360).method_27658((style, text) -> {
            if (!text.isEmpty()) parts.add(text + "|" + (style.method_10973() == null ? "-" : Integer.toHexString(style.method_10973().method_27716()))
                    + (style.method_10984() ? " bold" : ""));
            return Optional.empty();
        }, class_2583.field_24360);
        // &c gives red ff5555; &l adds bold and keeps the red; &r clears both; §# takes six hex
        // digits, and 00ff88 prints as ff88; "& " and "&z" are not codes and stay as text.
        assertEquals(List.of("Boss |ff5555", "Big|ff5555 bold", " plain |-", "hex & &zx|ff88"), parts);
    }
}

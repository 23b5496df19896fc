/*
 * Checks the two NameRules validators, which return null for an accepted name and a message for a
 * refused one, after clean has trimmed the typed text.
 */
package dev.bellevo.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The name rules the add field checks before anything is added or asked. */
class NameRulesTest {
    @Test
    void minecraftNamesAndUsernamesAreCheckedForLengthAndLetters() {
        // Blank input cleaned in Minecraft mode gives the empty-name message, not the too-short
        // one.
        assertEquals("Type a Minecraft name first", NameRules.minecraftProblem(NameRules.clean("  ", false)));
        assertNull(NameRules.minecraftProblem("ab"));
        assertEquals("Minecraft names are at least 2 characters", NameRules.minecraftProblem("a"));
        assertNull(NameRules.minecraftProblem(".Bedrock_Name")); // a Bedrock player's prefix
        // The dot counts toward the length: 16 characters after it plus the dot makes 17, which is
        // over the limit.
        assertEquals("Minecraft names are at most 16 characters", NameRules.minecraftProblem(".Sixteen_Letters_"));
        assertEquals("Minecraft names are letters, digits and _ only", NameRules.minecraftProblem("@Steve"));
        // A letter outside A to Z, such as Ä, is refused.
        assertEquals("Minecraft names are letters, digits and _ only", NameRules.minecraftProblem("Äbc"));

        // With true, clean strips the spaces and the leading @, so the result passes.
        assertNull(NameRules.usernameProblem(NameRules.clean(" @ Skyline_7 ", true)));
        // Usernames need at least 3 characters, where Minecraft names need 2.
        assertEquals("Usernames are 3 to 16 characters", NameRules.usernameProblem("ab"));
        assertEquals("Usernames are letters, digits and _ only", NameRules.usernameProblem("a-bc"));
    }
}

/*
 * Checks Translator against the interface module's language setting. A lease from VisualManager
 * sets the language, and Translator.frame reads it, so both have to run before display shows
 * Russian. The tests cover plain strings, pausing, Russian plural forms with the number kept in
 * place, and text that has no translation.
 */
package dev.bellevo.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TranslatorTest {
    @BeforeAll
    static void client() {
        // The client is built only for what its construction sets up; the instance is not kept.
        new class_310(new class_1041(0L, 854, 480));
    }

    /** The interface module's lease with the language set to Russian, read as a frame begins. */
    static AutoCloseable russian() {
        // Closing the returned lease, as the tests' try blocks do, ends the Russian setting.
        AutoCloseable lease = VisualManager.leaseInterface(0xFFB48CFF, 0xFFB48CFF, "Русский", 1, true, 0.45f, true, false);
        // Translator picks up the language when a frame begins, so without this call display would
        // still return English.
        Translator.frame();
        return lease;
    }

    @Test
    void stringShowsInRussianAndPausedNamesStayAsWritten() throws Exception {
        // Without the lease the string is shown as written.
        assertEquals("Cancel", Translator.display("Cancel"));
        try (AutoCloseable ignored = russian()) {
            assertEquals("Отмена", Translator.display("Cancel"));
            // While paused, display returns the text unchanged, and resume turns translation back
            // on.
            Translator.pause();
            assertEquals("Cancel", Translator.display("Cancel"));
            Translator.resume();
            assertEquals("Отмена", Translator.display("Cancel"));
        }
    }

    @Test
    void numbersGoBackInPlaceWithTheRussianPluralForm() throws Exception {
        try (AutoCloseable ignored = russian()) {
            // 21 ends in 1 but not 11, so it takes the singular form; 3 takes the form for 2 to 4,
            // and 11 the form for 5 and up.
            assertEquals("21 модуль", Translator.display("21 modules"));
            assertEquals("3 модуля", Translator.display("3 modules"));
            assertEquals("11 модулей", Translator.display("11 modules"));
            // The decimal number is kept as written and only the unit is translated.
            assertEquals("1.5 км", Translator.display("1.5 km"));
            assertEquals("2 ч 5 мин", Translator.display("2h 5m"));
            // plural returns only the word: 22 ends in 2, so it gets the form for 2 to 4.
            assertEquals("лайка", Translator.plural(22, "like", "likes"));
            // Text with no translation is returned unchanged, number included.
            assertEquals("Bellevo 2", Translator.display("Bellevo 2"));
        }
    }
}

package dev.bellevo.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class TranslatorTest {
    @Test
    void stringShowsInRussianAndPausedNamesStayAsWritten() throws Exception {
        new class_310(new class_1041(0L, 854, 480));
        assertEquals("Cancel", Translator.display("Cancel"));
        try (AutoCloseable ignored = VisualManager.leaseInterface(0xFFB48CFF, 0xFFB48CFF, "Русский", 1, true, 0.45f, true, false)) {
            Translator.frame();
            assertEquals("Отмена", Translator.display("Cancel"));
            Translator.pause();
            assertEquals("Cancel", Translator.display("Cancel"));
            Translator.resume();
            assertEquals("Отмена", Translator.display("Cancel"));
        }
    }
}

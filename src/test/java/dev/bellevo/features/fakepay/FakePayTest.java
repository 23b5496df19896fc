package dev.bellevo.features.fakepay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.ChatCommands;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fake pay: a /pay typed while the local balance pays is taken from it; its amount stops at AmountFormatter. */
class FakePayTest {
    @Test
    void payGoesToTheServerUnlessTheLocalBalancePaysAndThenItsAmountStopsAtAmountFormatter(@TempDir Path game) throws Throwable {
        Features.startMod(game);
        assertNull(Features.start("fake_pay", Map.of()));
        // As the command mixin asks. Fake stats, which owns the balance, stops at its own formatter:
        // with no balance a payment goes to the server.
        assertFalse(ChatCommands.intercept("/pay bob 5"));

        // A balance that pays, in fake stats' place: a /pay with no amount still goes to the server.
        ChatCommands.stats(new ChatCommands.LocalStatsHandler() {
            public boolean paysFromBalance() { return true; }
            public double balance() { return 1e6; }
            public void pay(double amount) {}
            public void beginSidebar() {}
            public class_2561 lineForWidth(class_2561 line) { return line; }
            public class_2561 lineForDraw(class_2561 line) { return line; }
        });
        assertFalse(ChatCommands.intercept("/pay bob"));
        assertTrue(ModuleHost.moduleActive("fake_pay"));
        String log = Features.log(() -> ChatCommands.intercept("/pay bob $2.5k"));
        assertTrue(log.contains("dev.bellevo.features.fakepay.AmountFormatter.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("fake_pay"));
    }
}

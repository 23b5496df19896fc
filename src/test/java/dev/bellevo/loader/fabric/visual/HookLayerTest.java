package dev.bellevo.loader.fabric.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.loader.fabric.ModuleHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The hook layer, called as the mixins call it (JumpCirclesJumpMixin, the fog and sky mixins). */
class HookLayerTest {
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a lock that never frees ends the run
    void hookForwardsInPriorityOrderUntilClosedAndAFailingListenerStopsTheHost(@TempDir Path game) throws Exception {
        class_310 client = TestGame.client(game);
        TestGame.startMod();
        assertTrue(TestGame.tickUntil(client, () -> ModuleHost.moduleActive("sound")));

        class_1309 jumper = new class_1309();
        List<String> heard = new ArrayList<>();
        VisualHooks.JUMP.subscribe(5, entity -> heard.add("late"));
        AutoCloseable early = VisualHooks.JUMP.subscribe(0, entity -> heard.add(entity == jumper ? "early" : "other"));
        VisualHooks.jump(jumper);
        early.close();
        VisualHooks.jump(jumper);
        assertEquals(List.of("early", "late", "late"), heard);

        // TickVisuals.nature is a read-only pass (SkyRendererMixin): its listener can't change the subscriptions from inside it.
        AutoCloseable[] own = new AutoCloseable[1];
        TickVisuals.TickVisualListener closesItself = new TickVisuals.TickVisualListener() {
            @Override public void tick(class_310 c) {}
            @Override public int nature(int original, String kind) {
                try { own[0].close(); } catch (Exception e) { throw new IllegalStateException(e); }
                return original;
            }
        };
        own[0] = TickVisuals.install(closesItself);
        assertThrows(IllegalStateException.class, () -> TickVisuals.nature(1, "sky"));
        own[0].close();

        // A listener that fails (here: subscribing inside a dispatch) faults the module host.
        VisualHooks.JUMP.subscribe(9, entity -> VisualHooks.JUMP.subscribe(0, other -> {}));
        VisualHooks.jump(jumper);
        assertFalse(ModuleHost.moduleActive("sound"));
    }
}

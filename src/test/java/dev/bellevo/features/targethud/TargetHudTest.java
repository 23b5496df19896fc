package dev.bellevo.features.targethud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;
import dev.bellevo.TestWorld;
import dev.bellevo.hud.HudManager;
import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CombatTargets;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

import net.minecraft.class_1309;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Target HUD: the entity you hit becomes the target, its gear tells the fight style and its card draws; PvpScoring's hysteresis. */
class TargetHudTest {
    /** You, with an inventory (the stand-in has none) and no gear. */
    static final class Me extends class_746 {
        @Override
        public class_1661 method_31548() {
            return new class_1661();
        }
    }

    /** One stack of the given item. */
    static class_1799 stack(class_1792 item) {
        return new class_1799() {
            @Override
            public boolean method_7960() {
                return false;
            }

            @Override
            public boolean method_31574(class_1792 other) {
                return other == item;
            }
        };
    }

    @Test
    void theEntityYouHitIsTheTargetAndATotemInItsHandMakesItsCardShowACrystalFight(@TempDir Path game) throws Throwable {
        class_310 client = Features.startMod(game);
        class_1802.field_8301 = new class_1792(); // the stand-in's item list is empty: a totem
        assertNull(Features.start("target_hud", Map.of()));
        client.field_1724 = new Me();
        client.field_1687 = new TestWorld();
        class_1309 target = new class_1309() {
            @Override
            public class_1799 method_6079() {
                return stack(class_1802.field_8301);
            }
        };
        // GameplayCombatMixin, then a client tick.
        GameHooks.actualAttack(client.field_1724, target);
        TestGame.tick(client);
        assertSame(target, CombatTargets.target());
        // The style the card shows: the running module's own PvpScoring.
        Object hud = HudManager.elements().stream().filter(element -> element.id().equals("target_hud")).findFirst().orElseThrow();
        assertEquals("CRYSTAL", hud.getClass().getClassLoader().loadClass(PvpScoring.class.getName()).getMethod("mode").invoke(null).toString());
        // HUD frames draw its card as it fades in.
        String log = Features.log(() -> {
            for (int frame = 0; frame < 20; frame++) {
                VisualManager.beginFrame();
                for (HudElement element : HudElementRegistry.elements()) element.render(new class_332(), class_9779.field_51955);
                VisualManager.flushHud();
                VisualManager.endFrame();
                Thread.sleep(16);
            }
        });
        assertTrue(ModuleHost.moduleActive("target_hud"), log);
    }

    @Test
    void aChallengerTakesOverOnlyWithAClearLeadHeldForAWhileAndTheHeldStyleStaysUntilItFadesBelowTwo() {
        Me me = new Me();
        PvpScoring.reset();
        PvpScoring.explosion();
        PvpScoring.tick(0, me, null, mode -> true, 0);
        assertEquals(PvpMode.CRYSTAL, PvpScoring.mode());
        // Mace 6 against crystal 5 is no clear lead (5 x 1.2 + 1 = 7); 8 is, but must hold it for 1.2.
        PvpScoring.maceSmash();
        PvpScoring.tick(0, me, null, mode -> true, 0.1F);
        PvpScoring.windCharge();
        PvpScoring.tick(0, me, null, mode -> true, 0.2F);
        PvpScoring.tick(0, me, null, mode -> true, 1.3F);
        assertEquals(PvpMode.CRYSTAL, PvpScoring.mode());
        PvpScoring.tick(0, me, null, mode -> true, 1.5F);
        assertEquals(PvpMode.MACE, PvpScoring.mode());
        // Event scores halve every 45 ticks; the held style stays at 2 though 4 is needed to pick one.
        PvpScoring.tick(45, me, null, mode -> true, 2);
        assertEquals(4, PvpScoring.score(PvpMode.MACE), 1e-4);
        PvpScoring.tick(45, me, null, mode -> true, 3);
        assertEquals(PvpMode.MACE, PvpScoring.mode());
        PvpScoring.tick(45, me, null, mode -> true, 4);
        assertEquals(PvpMode.NONE, PvpScoring.mode());
    }
}

/*
 * Starts the mod with the target HUD running, passes it one damage event and one sound event
 * through the same hook entry points the mixins use, runs a single client tick, and checks the
 * fight style the module settled on. The damage type is recognised only by its id and the sound is
 * built from its id, so no registry is needed. The scoring is read by reflection through the HUD
 * element's class loader, because the running module holds its own copy of PvpScoring, separate
 * from the one this test compiles against.
 */
package dev.bellevo.features.targethud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.bellevo.TestGame;
import dev.bellevo.TestWorld;
import dev.bellevo.hud.HudManager;
import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_6880;
import net.minecraft.class_8110;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Target HUD: a hit's damage type and a throw's sound move the fight style. */
class FightEventsTest {
    @Test
    void aMaceSmashAndAWindChargeThrowMakeItAMaceFight(@TempDir Path game) throws Throwable {
        class_310 client = Features.startMod(game);
        assertNull(Features.start("target_hud", Map.of()));
        // The tick scores for your own player in a world, so both are set before any event
        // arrives.
        client.field_1724 = new TargetHudTest.Me();
        client.field_1687 = new TestWorld();
        // CombatPacketMixin's damage, SoundPacketMixin's sound, then a client tick.
        VisualHooks.damage(null, new class_6880<class_8110>() {
            @Override
            public boolean method_40226(class_2960 id) {
                // The holder answers true only for the mace_smash id, so it counts as that damage
                // type and no other.
                return id.equals(class_2960.method_60656("mace_smash"));
            }
        }, 7, 7, Optional.empty());
        GameHooks.sound(new class_6880<class_3414>() {
            @Override
            public class_3414 comp_349() {
                return new class_3414(class_2960.method_60656("entity.wind_charge.throw"));
            }
        }, 0, 64, 0);
        TestGame.tick(client);
        // The running module's own PvpScoring: a smash (6) and a wind charge (2), decayed for one tick.
        Class<?> scoring = HudManager.elements().stream().filter(element -> element.id().equals("target_hud")).findFirst()
                .orElseThrow().getClass().getClassLoader().loadClass(PvpScoring.class.getName());
        Object mode = scoring.getMethod("mode").invoke(null);
        assertEquals("MACE", mode.toString());
        // Worked: 6 + 2 = 8, and one tick at a 45-tick half-life gives 8 × 0.5^(1/45) ≈ 7.878.
        assertEquals(8 * Math.pow(0.5, 1 / 45.0), (float) scoring.getMethod("score", mode.getClass()).invoke(null, mode), 1e-4);
    }
}

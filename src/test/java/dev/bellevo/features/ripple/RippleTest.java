package dev.bellevo.features.ripple;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.WorldHooks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_238;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ripple: a hit entity ripples and keeps back its hit particles; copying its body stops at RippleMeshBuilder's hidden constants. */
class RippleTest {
    /** An entity in the world: its network id and its box. */
    static final class Mob extends class_1297 {
        private final int id;

        Mob(int id) {
            this.id = id;
        }

        @Override
        public int method_5628() {
            return id;
        }

        @Override
        public class_238 method_5829() {
            return new class_238(0, 64, 0, 0.6, 65.8, 0.6);
        }
    }

    @Test
    void aHitEntityTakesTheWaveInPlaceOfItsHitParticlesAndItsBodyCopyStopsAtRippleMeshBuilder(@TempDir Path game) throws Throwable {
        Features.startMod(game);
        assertNull(Features.start("ripple", Map.of("speed", "0.5")));
        Mob hit = new Mob(7);
        Mob other = new Mob(8);
        // RippleAttackMixin, then RippleParticlesMixin asking for each hit particle.
        WorldHooks.onAttack(hit);
        assertTrue(WorldHooks.replacesParticles(hit, null));
        assertFalse(WorldHooks.replacesParticles(other, null));
        // CaptureDispatcherMixin: the hit entity's render state is marked, and its submit collector is wrapped.
        class_10017 state = new class_10017();
        WorldHooks.extract(hit, state);
        String log = Features.log(() -> WorldHooks.collector(state, null));
        assertTrue(log.contains("dev.bellevo.features.ripple.RippleMeshBuilder.<clinit>"), log);
        assertFalse(ModuleHost.moduleActive("ripple"));
    }
}

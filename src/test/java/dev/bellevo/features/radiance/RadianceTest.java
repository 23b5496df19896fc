package dev.bellevo.features.radiance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.bellevo.loader.fabric.Features;
import dev.bellevo.loader.fabric.visual.WorldVisuals;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Radiance: the entities chosen to glow get their model draws marked with the glow colour. */
class RadianceTest {
    @Test
    void marksTheDrawsOfTheChosenEntitiesWithItsColour(@TempDir Path game) throws Exception {
        class_310 client = Features.startMod(game);
        client.field_1724 = new class_746();
        assertNull(Features.start("radiance", Map.of("color", "#8020C060", "mobs", "true")));
        List<Integer> outlines = new ArrayList<>();
        class_11659 base = (class_11659) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {class_11659.class},
                (proxy, method, args) -> {
                    outlines.add((Integer) args[8]);
                    return null;
                });
        // As the extraction and the entity renderer's collector pass through WorldVisuals (RadianceLevelMixin).
        WorldVisuals.beginFrame(new Matrix4f(), new Matrix4f());
        List<class_10017> states = List.of(new class_10017(), new class_10017(), new class_10017(), new class_10017());
        List<class_1297> entities = List.of(new class_742(), new class_1309(), client.field_1724, new class_1297());
        for (int i = 0; i < 4; i++) WorldVisuals.extract(entities.get(i), states.get(i));
        for (class_10017 state : states)
            WorldVisuals.collector(state, base).method_73490(null, state, new class_4587(), new class_1921(), 0, 0, -1, null, 0, null);
        // Another player and a mob glow in the colour, opaque; you (Yourself is off) and a lifeless entity do not;
        // the hand (off) keeps its collector.
        assertEquals(List.of(0xFF20C060, 0xFF20C060, 0, 0), outlines);
        assertSame(base, WorldVisuals.handCollector(base));
    }
}

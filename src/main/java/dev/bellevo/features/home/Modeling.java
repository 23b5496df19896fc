/*
 * The diorama's particles: green bone-meal sparkles that rise where a tree grows or is planted,
 * and the leaves or petals a forest sheds when it is regrown, which flutter down and settle on
 * the ground. update moves and ages them; write emits each as a small coloured cross, its alpha
 * byte fading it out. The detail factor of the last update scales how many new ones appear.
 */
package dev.bellevo.features.home;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import org.jspecify.annotations.Nullable;

final class Modeling {
    private static final int LIMIT = 900;
    private static final int[] COLORS = {0, 0x8CF06A, 0x5E9E32, 0xF4B6D2};

    private final List<Particle> particles = new ArrayList<>();
    private final SplittableRandom random = new SplittableRandom(0x5EEDL);
    private float detail = 1;

    void boneMeal(float x, float y, float z, int count, float spread) {
        for (int i = 0; i < count * detail; i++) {
            spawn(1, x + (random.nextFloat() - 0.5f) * spread, y + random.nextFloat() * spread,
                    z + (random.nextFloat() - 0.5f) * spread, 1.2f);
        }
    }

    /** kind 2 sheds leaves, 3 petals, from the tree's crown. */
    void scatter(Forest.Tree tree, int kind, int count) {
        for (int i = 0; i < count * detail * tree.scale; i++) {
            spawn(kind, tree.blossomX + (random.nextFloat() - 0.5f) * 4, tree.blossomY + (random.nextFloat() - 0.5f) * 2,
                    tree.blossomZ + (random.nextFloat() - 0.5f) * 4, 3.5f);
        }
    }

    void update(float delta, TerrainMap map, @Nullable Forest growing, float growth, float darkness, float detail) {
        this.detail = detail;
        particles.removeIf(particle -> (particle.age += delta) >= particle.life);
        for (Particle particle : particles) {
            if (particle.kind == 1) {
                particle.y += delta * 0.6f;
                continue;
            }
            int x = (int) Math.floor(particle.x);
            int z = (int) Math.floor(particle.z);
            float ground = map.water(x, z) ? 63.875f : map.heightAt(x, z) + 1.02f;
            if (particle.y <= ground) continue;
            // Falling leaves sway from side to side on their way down.
            particle.x += (float) Math.sin(particle.age * 2.3f + particle.phase) * delta * 0.8f;
            particle.y = Math.max(ground, particle.y - delta * 1.1f);
        }
    }

    void write(QuadBuffer quads, Widgets widgets, float time) {
        for (Particle particle : particles) {
            float fade = Math.min(1, (particle.life - particle.age) / 0.4f);
            // Sparkles twinkle as they rise.
            if (particle.kind == 1) fade *= 0.6f + 0.4f * (float) Math.sin(time * 9 + particle.phase);
            int alpha = (int) (255 * fade);
            float s = particle.kind == 1 ? 0.09f : 0.12f;
            float x = particle.x;
            float y = particle.y;
            float z = particle.z;
            int color = COLORS[particle.kind];
            quads.vertex(x - s, y + s, z, 0, 0, color, alpha, 0, 0, 0, 0);
            quads.vertex(x - s, y - s, z, 0, 0, color, alpha, 0, 0, 0, 0);
            quads.vertex(x + s, y - s, z, 0, 0, color, alpha, 0, 0, 0, 0);
            quads.vertex(x + s, y + s, z, 0, 0, color, alpha, 0, 0, 0, 0);
            quads.vertex(x, y + s, z - s, 0, 0, color, alpha, 0, 0, 0, 0);
            quads.vertex(x, y - s, z - s, 0, 0, color, alpha, 0, 0, 0, 0);
            quads.vertex(x, y - s, z + s, 0, 0, color, alpha, 0, 0, 0, 0);
            quads.vertex(x, y + s, z + s, 0, 0, color, alpha, 0, 0, 0, 0);
        }
    }

    private void spawn(int kind, float x, float y, float z, float life) {
        if (particles.size() < LIMIT) particles.add(new Particle(kind, x, y, z, life, random.nextFloat() * 6.28f));
    }

    private static final class Particle {
        final int kind;
        final float life;
        final float phase;
        float x;
        float y;
        final float z;
        float age;

        Particle(int kind, float x, float y, float z, float life, float phase) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.life = life;
            this.phase = phase;
        }
    }
}

/*
 * Simulates up to 96 rising embers stored in parallel float arrays, where slot i across all arrays
 * is one ember and only slots below emberCount are live. update spawns embers at a fractional
 * per-second rate, moves them by sway, a constant vertical acceleration and wind, then culls
 * expired or out-of-bounds ones. burst and quench add or cut short embers outside the regular
 * spawn rate. write packs every slot into a std140 buffer as two vec4s and zero-fills unused
 * slots, so the buffer size never depends on emberCount.
 */
package dev.bellevo.features.fire;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.util.SplittableRandom;

final class FireParticles {
    private static final float EMBER_GRAVITY = 0.035F;
    private static final float EMBER_SWAY_STRENGTH = 0.055F;
    private static final float EMBER_SWAY_RESPONSE = 1.8F;
    private static final float EMBER_COLOR_BRIGHTNESS = 0.35F;
    private static final float EMBER_MIN_LIFE = 1.2F;
    private static final float EMBER_LIFE_RANDOM = 1.5F;
    private static final float PARTICLE_EDGE_MARGIN = 0.08F;

    private final float[] emberX = new float[96];
    private final float[] emberY = new float[96];
    private final float[] emberVX = new float[96];
    private final float[] emberVY = new float[96];
    private final float[] emberAge = new float[96];
    private final float[] emberLife = new float[96];
    private final float[] emberSize = new float[96];
    private final float[] emberBright = new float[96];
    private final float[] emberSeed = new float[96];
    private final float[] emberAlpha = new float[96];
    private final float[] emberFadeDepth = new float[96];
    private final float[] emberPrevVX = new float[96];
    private final float[] emberPrevVY = new float[96];
    private final SplittableRandom particleRandom = new SplittableRandom();

    private int emberCount;
    /**
     * embHead sums all elapsed time and sets the flicker phase in write; emberTimer carries the
     * fractional spawn remainder between frames.
     */
    private float embHead;
    private float emberTimer;

    int count() {
        return emberCount;
    }

    void clear() {
        emberCount = 0;
        emberTimer = 0.0F;
    }

    void update(float dt, float rate, float aspect, float emberBottom, float windX, float windY,
            float drawCenterU, float offsetU) {
        embHead += dt;
        // With rate 30 and dt 0.05 the timer gains 1.5, so one ember spawns and 0.5 carries over
        // to the next frame.
        emberTimer += rate * dt;
        while (emberTimer >= 1.0F) {
            emberTimer -= 1.0F;
            spawnOne(1.0F, aspect, emberBottom);
        }

        for (int i = 0; i < emberCount; i++) {
            emberAge[i] += dt;
            // emberBright also weights wind and external drift, so brighter embers are pushed
            // further.
            float outerness = emberBright[i];
            emberVY[i] += EMBER_GRAVITY * dt;
            float targetSwayVX = (float) Math.sin(emberAge[i] * (1.7F + 2.2F * emberSeed[i])
                    + emberSeed[i] * 40.0F) * EMBER_SWAY_STRENGTH;
            // Exponential smoothing keeps the pull toward the sway target independent of frame
            // rate; at dt 0.1, favor is about 0.165, closing roughly 16% of the gap.
            float favor = 1.0F - (float) Math.exp(-dt * EMBER_SWAY_RESPONSE);
            emberVX[i] += (targetSwayVX - emberVX[i]) * favor;
            float velocityX = emberVX[i] + windX * outerness;
            float velocityY = emberVY[i] + windY * outerness;
            // drawCenterU and offsetU are per-frame displacements, not rates, so they are added
            // without scaling by dt.
            emberX[i] += velocityX * dt + drawCenterU * outerness;
            emberY[i] += velocityY * dt + offsetU * outerness;
            // Lower bound keeps the per-frame displacement from blowing up the reported velocity
            float safeDt = Math.max(dt, 0.004166667F);
            // Dividing that displacement by the frame time folds it into the reported velocity; an
            // offset of 0.01 at weight 1 and dt 0.016 adds 0.625.
            emberPrevVX[i] = velocityX + drawCenterU * outerness / safeDt;
            emberPrevVY[i] = velocityY + offsetU * outerness / safeDt;
            emberAlpha[i] = Math.max(0.0F, emberAlpha[i] - dt * emberFadeDepth[i]);
        }

        // Iterating backwards means removeAt moves an already-checked ember from the end into slot
        // i, so no unchecked ember is skipped.
        for (int i = emberCount - 1; i >= 0; --i) {
            if (emberAge[i] >= emberLife[i] || emberY[i] > 1.15F || emberY[i] < -0.1F
                    || emberX[i] < -PARTICLE_EDGE_MARGIN || emberX[i] > aspect + PARTICLE_EDGE_MARGIN)
                removeAt(i);
        }
    }

    /**
     * Each burst ember gets a random launch multiplier between 1 + 0.6*rise and 1 + 1.5*rise.
     */
    void burst(int count, float aspect, float emberBottom, float rise) {
        for (int i = 0; i < count; i++)
            spawnOne(1.0F + rise * (0.6F + particleRandom.nextFloat() * 0.9F), aspect, emberBottom);
    }

    void quench() {
        for (int i = 0; i < emberCount; i++) {
            // Math.min only ever shortens life, capping the ember at 0.25 to 0.6 seconds from now.
            emberLife[i] = Math.min(emberLife[i], emberAge[i] + 0.25F + 0.35F * emberSeed[i]);
            emberAlpha[i] *= 0.25F;
            emberVY[i] *= 0.6F;
        }
    }

    private void spawnOne(float rise, float aspect, float emberBottom) {
        // When all 96 slots are full the spawn is dropped, and the spawn timer unit is still
        // consumed.
        if (emberCount >= 96)
            return;
        int slot = emberCount++;
        float brightness = EMBER_COLOR_BRIGHTNESS + 0.65F * particleRandom.nextFloat();
        emberBright[slot] = brightness;
        emberX[slot] = particleRandom.nextFloat() * aspect;
        // The floor of 0.03 keeps a nonzero spawn band even when emberBottom is zero or negative.
        emberY[slot] = particleRandom.nextFloat() * Math.max(emberBottom, 0.03F) * 0.55F;
        emberVX[slot] = (particleRandom.nextFloat() - 0.5F) * 0.05F;
        emberVY[slot] = (0.09F + 0.15F * particleRandom.nextFloat()) * (0.6F + 0.4F * brightness) * rise;
        emberAge[slot] = 0.0F;
        emberLife[slot] = EMBER_MIN_LIFE + EMBER_LIFE_RANDOM * particleRandom.nextFloat();
        emberSize[slot] = 1.3F + 2.1F * particleRandom.nextFloat();
        emberSize[slot] *= 0.55F + 0.45F * brightness;
        emberSeed[slot] = particleRandom.nextFloat();
        emberAlpha[slot] = 0.55F + 0.45F * particleRandom.nextFloat();
        emberFadeDepth[slot] = 0.25F + 0.3F * particleRandom.nextFloat();
        emberPrevVX[slot] = emberVX[slot];
        emberPrevVY[slot] = emberVY[slot];
    }

    /**
     * Swap-remove takes constant time but reorders slots; every per-ember array must be copied
     * here and set in spawnOne, or slots fall out of step.
     */
    private void removeAt(int index) {
        int last = --emberCount;
        emberX[index] = emberX[last];
        emberY[index] = emberY[last];
        emberVX[index] = emberVX[last];
        emberVY[index] = emberVY[last];
        emberAge[index] = emberAge[last];
        emberLife[index] = emberLife[last];
        emberSize[index] = emberSize[last];
        emberBright[index] = emberBright[last];
        emberSeed[index] = emberSeed[last];
        emberAlpha[index] = emberAlpha[last];
        emberFadeDepth[index] = emberFadeDepth[last];
        emberPrevVX[index] = emberPrevVX[last];
        emberPrevVY[index] = emberPrevVY[last];
    }

    void write(Std140Builder builder, float sx, float sy) {
        for (int i = 0; i < 96; i++) {
            if (i >= emberCount) {
                builder.putVec4(0.0F, 0.0F, 0.0F, 0.0F);
                builder.putVec4(0.0F, 0.0F, 0.0F, 0.0F);
                continue;
            }
            // life runs from 0 to 1, fading in over the first 8% and out from 55% onward.
            float life = emberAge[i] / emberLife[i];
            float spawned = smoothstep(0.0F, 0.08F, life);
            float dying = 1.0F - smoothstep(0.55F, 1.0F, life);
            float flicker = 0.78F + 0.22F * (float) Math.sin(embHead * (9.0F + 7.0F * emberSeed[i])
                    + emberSeed[i] * 23.0F);
            float brightness = 0.55F + 0.45F * emberBright[i];
            float alpha = spawned * dying * flicker * brightness;
            builder.putVec4(emberX[i] * sx, emberY[i] * sx, emberSize[i] * sy, alpha);
            // The second vec4 carries velocity for motion effects plus the slowly fading alpha and
            // the ember's seed.
            builder.putVec4(emberPrevVX[i] * sx, emberPrevVY[i] * sx, emberAlpha[i], emberSeed[i]);
        }
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // edge0 must differ from edge1, or the division yields a non-finite value.
        float t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}

/*
 * Holds mutable per-entity state for one tracked target, keyed by its final UUID: integer stats,
 * tick counters, and float positions and animation values. Float fields start at UNSET so code can
 * tell an unset value from a real one. died records the time, keeps the last stats in the previous
 * fields and clears the live ones.
 */
package dev.bellevo.features.targethud;

import java.util.Arrays;
import java.util.UUID;

public final class TrackedTarget {
    /**
     * Sentinel for unset floats; every float field and each slotOffsets entry starts at this
     * value.
     */
    public static final float UNSET = -1000.0F;

    public final UUID uuid;
    public int health;
    public int armor;
    public int absorption;
    public int hurtTime;
    public int regen;
    public int ticksAlive;
    public int ticksSinceHit;
    public int flashTicks;
    public int shakeTicks;
    public int fadeTicks;
    public int swingTicks;
    public int damageTicks;
    public int stackCount;
    public float lastHealth = -1000.0F;
    public float posX = -1000.0F;
    public float posY = -1000.0F;
    public float lastPosX = -1000.0F;
    public float lastPosY = -1000.0F;
    public float animatedHealth = -1000.0F;
    public float deathOffset = -1000.0F;
    public float deathTime = -1000.0F;
    public int previousHealth;
    public int previousArmor;
    public int previousAbsorption;
    public int previousRegen;
    public final float[] slotOffsets;
    float smoothedX;
    int sortKey;

    TrackedTarget(UUID uuid) {
        this.sortKey = 0;
        this.slotOffsets = new float[4];
        this.uuid = uuid;
        Arrays.fill(this.slotOffsets, -1000.0F);
    }

    void died(float now) {
        this.deathTime = now;
        // The stats are copied into the previous fields before they are zeroed, so they stay
        // readable after death.
        this.previousHealth = this.health;
        this.previousArmor = this.armor;
        this.previousAbsorption = this.absorption;
        this.previousRegen = this.regen;
        // posX, posY, lastPosX, lastPosY, animatedHealth and smoothedX are left as they are.
        this.health = 0;
        this.lastHealth = -1000.0F;
        this.armor = 0;
        this.absorption = 0;
        this.hurtTime = 0;
        this.regen = 0;
        this.ticksAlive = 0;
        this.ticksSinceHit = 0;
        this.flashTicks = 0;
        this.shakeTicks = 0;
        this.fadeTicks = 0;
        this.swingTicks = 0;
        this.damageTicks = 0;
        this.stackCount = 0;
        this.sortKey = 0;
        Arrays.fill(this.slotOffsets, -1000.0F);
        this.deathOffset = -1000.0F;
    }
}

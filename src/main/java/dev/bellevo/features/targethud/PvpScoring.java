/*
 * Guesses which PvpMode a fight is in from two sources: event hooks add capped weights to
 * decayedScores, which fade with a 45-tick half-life, and each tick rebuilds frameScores from a
 * Tally of the local player's gear plus, at 0.8 weight, the target's hands and armor. tick sums
 * both into totalScores, picks the best usable mode at or above MIN_SCORE, and changes currentMode
 * with hysteresis so the result does not flicker. All state is static, so every caller reads and
 * changes the same scores; reset returns it to NONE.
 */
package dev.bellevo.features.targethud;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1893;
import net.minecraft.class_3489;
import net.minecraft.class_6880;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

import org.jspecify.annotations.Nullable;

public final class PvpScoring {

    /**
     * Cached values(); a mode's ordinal indexes every score array, which is why they are sized
     * MODES.length.
     */
    private static final PvpMode[] MODES = PvpMode.values();

    /**
     * The four slots wear() reads on the player and on the target.
     */
    private static final class_1304[] ARMOR_SLOTS = {
        class_1304.field_6169,
        class_1304.field_6174,
        class_1304.field_6172,
        class_1304.field_6166,
    };

    /**
     * After 45 ticks of accumulated delta a decayed score halves, e.g. a 6.0 from maceSmash is 3.0
     * after 45 ticks and 1.5 after 90.
     */
    private static final float HALF_LIFE_TICKS = 45.0f;
    /**
     * A mode's total must reach at least 4.0 to be picked; if none does, the choice is NONE.
     */
    private static final float MIN_SCORE = 4.0f;
    /**
     * A challenger needs current × 1.2 + 1 to displace the held mode, e.g. 13.0 against a current
     * 10.0.
     */
    private static final float SWITCH_RATIO = 1.2f;
    /**
     * Caps each decayed score so repeated events cannot build it past 24.
     */
    private static final float MAX_SCORE = 24.0f;

    /**
     * Event-driven weights that persist across ticks and only shrink through decay.
     */
    private static final float[] decayedScores = new float[MODES.length];
    /**
     * Gear-driven weights, zeroed and rebuilt on every tick.
     */
    private static final float[] frameScores = new float[MODES.length];
    /**
     * frameScores + decayedScores as of the last tick; read by score() and by mode selection.
     */
    private static final float[] totalScores = new float[MODES.length];

    /**
     * Reused Tally instances; each is cleared before it is filled.
     */
    private static final Tally inventoryTally = new Tally();
    private static final Tally handTally = new Tally();

    private static PvpMode currentMode = PvpMode.NONE;
    /**
     * The challenger waiting to take over and the `now` at which it first led; candidateSince is
     * only meaningful while candidateMode is non-null.
     */
    private static @Nullable PvpMode candidateMode;
    private static float candidateSince;

    private PvpScoring() {}

    public static PvpMode mode() {
        return currentMode;
    }

    /**
     * Reports the last tick's total, so it is zero before the first tick and right after reset.
     */
    public static float score(PvpMode mode) {
        return totalScores[mode.ordinal()];
    }

    /**
     * frameScores and candidateSince are not cleared: tick zeroes the former first, and the latter
     * is always reassigned before it is read.
     */
    static void reset() {
        Arrays.fill(decayedScores, 0.0f);
        Arrays.fill(totalScores, 0.0f);
        currentMode = PvpMode.NONE;
        candidateMode = null;
    }

    /**
     * Adds and clamps, e.g. 20.0 plus a 6.0 smash stores 24.0, not 26.0.
     */
    private static void addScore(PvpMode mode, float weight) {
        int index = mode.ordinal();
        decayedScores[index] = Math.min(MAX_SCORE, decayedScores[index] + weight);
    }

    /**
     * Each event hook only adds to decayedScores; its effect appears in totalScores and the mode
     * choice on the next tick.
     */
    static void totemPop() {
        addScore(PvpMode.CRYSTAL, 2.0f);
        addScore(PvpMode.SMP, 1.5f);
        addScore(PvpMode.NETH_POT, 1.5f);
        addScore(PvpMode.MACE, 1.5f);
    }

    static void explosion() {
        addScore(PvpMode.CRYSTAL, 5.0f);
    }

    static void crystalPlaced() {
        addScore(PvpMode.CRYSTAL, 3.0f);
    }

    static void maceSmash() {
        addScore(PvpMode.MACE, 6.0f);
    }

    static void windCharge() {
        addScore(PvpMode.MACE, 2.0f);
    }

    static void spearHit() {
        addScore(PvpMode.SPEAR, 6.0f);
    }

    static void arrowHit() {
        addScore(PvpMode.UHC, 2.0f);
        addScore(PvpMode.AXE, 0.5f);
    }

    static void potion(boolean healing) {
        if (healing) {
            addScore(PvpMode.POT, 2.5f);
            addScore(PvpMode.NETH_POT, 2.5f);
        } else {
            addScore(PvpMode.SMP, 1.0f);
            addScore(PvpMode.NETH_POT, 0.5f);
            addScore(PvpMode.POT, 0.5f);
            addScore(PvpMode.MACE, 0.5f);
        }
    }

    static void xpBottle() {
        addScore(PvpMode.NETH_POT, 2.0f);
        addScore(PvpMode.SMP, 2.0f);
        addScore(PvpMode.CRYSTAL, 1.0f);
    }

    static void pearl() {
        addScore(PvpMode.SMP, 1.5f);
        addScore(PvpMode.CRYSTAL, 1.0f);
        addScore(PvpMode.MACE, 1.0f);
    }

    static void gapple() {
        addScore(PvpMode.UHC, 2.0f);
        addScore(PvpMode.SMP, 1.0f);
        addScore(PvpMode.CRYSTAL, 0.5f);
        addScore(PvpMode.NETH_POT, 0.5f);
        addScore(PvpMode.MACE, 0.5f);
    }

    /**
     * Weights scale with value, e.g. value 2 adds 3.0 to AXE and 0.8 to SMP.
     */
    static void blocking(float value) {
        addScore(PvpMode.AXE, 1.5f * value);
        addScore(PvpMode.SMP, 0.4f * value);
    }

    static void shieldDisabled() {
        addScore(PvpMode.AXE, 4.0f);
    }

    static void melee() {
        addScore(PvpMode.SWORD, 0.2f);
    }

    /**
     * Decays event scores, rebuilds gear scores, sums them, then applies the selection and
     * hysteresis rules; `now` is compared against candidateSince in the same units, and usable
     * filters modes that may be chosen or kept.
     */
    static void tick(float delta, class_1657 player, @Nullable class_1309 target, Predicate<PvpMode> usable,
        float now) {

        // 0.5^(delta/45) makes decay depend on elapsed time rather than call count: delta 1 gives
        // about 0.985, delta 45 gives 0.5, and delta 0 leaves scores unchanged.
        float decay = (float) Math.pow(0.5, delta / HALF_LIFE_TICKS);
        for (int i = 0; i < decayedScores.length; i++) {
            decayedScores[i] *= decay;
        }

        // Zeroed so gear held on an earlier tick no longer counts.
        Arrays.fill(frameScores, 0.0f);

        inventoryTally.clear();
        class_1661 inventory = player.method_31548();
        // The first nine slots of the player's class_1661, then the method_6079 stack, then the
        // armor slots, all feed one tally.
        for (int i = 0; i < 9; i++) {
            inventoryTally.add(inventory.method_5438(i));
        }
        inventoryTally.add(player.method_6079());
        inventoryTally.wear(player);
        // Factor 1.0, with ownPlayer enabling the extra loadout hints.
        accumulate(inventoryTally, 1.0f, true);

        // With no target only the player's own gear and the event scores count; a target's gear
        // weighs 0.8 and never gets the own-player hints.
        if (target != null) {
            handTally.clear();
            handTally.add(target.method_6047());
            handTally.add(target.method_6079());
            handTally.wear(target);
            accumulate(handTally, 0.8f, false);
        }

        for (int i = 0; i < totalScores.length; i++) {
            totalScores[i] = frameScores[i] + decayedScores[i];
        }

        // Starting bestScore at MIN_SCORE means a mode at exactly 4.0 qualifies, and the >=
        // comparison lets a later mode in MODES order win a tie.
        PvpMode best = PvpMode.NONE;
        float bestScore = MIN_SCORE;
        for (PvpMode mode : MODES) {
            if (mode != PvpMode.NONE && usable.test(mode) && totalScores[mode.ordinal()] >= bestScore) {
                best = mode;
                bestScore = totalScores[mode.ordinal()];
            }
        }

        // The leader is already the held mode, so any pending challenger is dropped.
        if (best == currentMode) {
            candidateMode = null;
            return;
        }

        // An established mode only needs 2.0 to stay eligible, below the 4.0 needed to be picked,
        // so a dip to 3.0 keeps it.
        boolean currentUsable =
            currentMode != PvpMode.NONE && usable.test(currentMode) && totalScores[currentMode.ordinal()] >= 2.0f;
        // With no held mode, or one that lost eligibility, the switch is immediate and may even go
        // to NONE.
        if (currentMode == PvpMode.NONE || !currentUsable) {
            currentMode = best;
            candidateMode = null;
            return;
        }

        // A challenger must clearly beat the current mode and keep leading for a while before it takes over.
        if (best == PvpMode.NONE || bestScore < totalScores[currentMode.ordinal()] * SWITCH_RATIO + 1.0f) {
            // The margin failed, e.g. 12.5 against a current 10.0, so any waiting challenger has
            // to start its wait over.
            candidateMode = null;
            return;
        }

        // A new or different challenger starts the timer and does not take over on this tick.
        if (candidateMode != best) {
            candidateMode = best;
            candidateSince = now;
            return;
        }

        // It takes over once it has led for at least 1.2 units of `now`; every tick in between
        // must keep the margin, or the branch above clears it.
        if (now - candidateSince >= 1.2f) {
            currentMode = best;
            candidateMode = null;
        }
    }

    /**
     * Unlike addScore there is no cap, so a total can exceed MAX_SCORE.
     */
    private static void addFrameScore(PvpMode mode, float weight) {
        frameScores[mode.ordinal()] += weight;
    }

    /**
     * Flags record presence, not counts, so two matching stacks score the same as one; each weight
     * is multiplied by factor, e.g. a totem on the target adds 7 × 0.8 = 5.6 to CRYSTAL.
     */
    private static void accumulate(Tally tally, float factor, boolean ownPlayer) {
        if (tally.hasTotem) {
            addFrameScore(PvpMode.CRYSTAL, 7.0f * factor);
        }
        if (tally.hasCrystal) {
            addFrameScore(PvpMode.CRYSTAL, 2.0f * factor);
        }
        if (tally.hasExplosive) {
            addFrameScore(PvpMode.CRYSTAL, 2.0f * factor);
        }
        if (tally.hasAnchor) {
            addFrameScore(PvpMode.MACE, 7.0f * factor);
        }
        if (tally.hasMace) {
            addFrameScore(PvpMode.MACE, 3.0f * factor);
        }
        if (tally.hasWindCharge) {
            addFrameScore(PvpMode.SPEAR, 7.0f * factor);
        }
        if (tally.hasHealing) {
            addFrameScore(PvpMode.POT, 3.5f * factor);
            addFrameScore(PvpMode.NETH_POT, 3.5f * factor);
        }
        if (tally.hasGapple) {
            addFrameScore(PvpMode.SMP, 1.5f * factor);
            addFrameScore(PvpMode.NETH_POT, factor);
            addFrameScore(PvpMode.POT, factor);
            addFrameScore(PvpMode.MACE, factor);
        }
        if (tally.hasPearl) {
            addFrameScore(PvpMode.NETH_POT, 2.5f * factor);
            addFrameScore(PvpMode.SMP, 2.5f * factor);
            addFrameScore(PvpMode.CRYSTAL, factor);
        }
        if (tally.hasXpBottle) {
            addFrameScore(PvpMode.SMP, 2.0f * factor);
            addFrameScore(PvpMode.CRYSTAL, 1.5f * factor);
            addFrameScore(PvpMode.MACE, 1.5f * factor);
        }
        if (tally.hasSpear) {
            addFrameScore(PvpMode.AXE, 3.0f * factor);
            addFrameScore(PvpMode.SMP, 2.0f * factor);
            addFrameScore(PvpMode.UHC, 1.5f * factor);
            addFrameScore(PvpMode.MACE, factor);
        }
        if (tally.hasShield) {
            addFrameScore(PvpMode.AXE, 2.5f * factor);
            addFrameScore(PvpMode.SMP, 1.5f * factor);
            addFrameScore(PvpMode.UHC, factor);
            addFrameScore(PvpMode.MACE, 0.5f * factor);
        }
        if (tally.hasArrow) {
            addFrameScore(PvpMode.UHC, 2.5f * factor);
            addFrameScore(PvpMode.AXE, 1.5f * factor);
        }
        if (tally.hasBow) {
            addFrameScore(PvpMode.UHC, 3.5f * factor);
        }
        if (tally.hasTrident) {
            addFrameScore(PvpMode.UHC, 1.5f * factor);
            addFrameScore(PvpMode.SMP, factor);
            addFrameScore(PvpMode.CRYSTAL, factor);
            addFrameScore(PvpMode.NETH_POT, factor);
            addFrameScore(PvpMode.MACE, factor);
        }
        if (tally.hasEnchantGlint) {
            addFrameScore(PvpMode.CRYSTAL, 1.5f * factor);
            addFrameScore(PvpMode.SMP, 1.5f * factor);
            addFrameScore(PvpMode.NETH_POT, 1.5f * factor);
            addFrameScore(PvpMode.MACE, 1.5f * factor);
        }
        if (tally.hasCharged) {
            addFrameScore(PvpMode.MACE, 2.0f * factor);
            addFrameScore(PvpMode.CRYSTAL, factor);
        }
        if (tally.hasBlocking) {
            addFrameScore(PvpMode.SWORD, 1.5f * factor);
        }

        // Extra hints that only count for the local player's own loadout.
        if (ownPlayer) {
            // A blocking item with no signature flag set gets 1.5 + 6.0 = 7.5 SWORD for the
            // player; hasBlocking and hasCharged are left out of signature() so that they alone
            // can trigger this.
            if (tally.hasBlocking && !tally.signature()) {
                addFrameScore(PvpMode.SWORD, 6.0f * factor);
            }
            // Healing with no glint, pearl or trident adds an extra 2.0 POT on top of the general
            // healing weights.
            if (tally.hasHealing && !tally.hasEnchantGlint && !tally.hasPearl && !tally.hasTrident) {
                addFrameScore(PvpMode.POT, 2.0f * factor);
            }
        }

        // armorCount and specialCount come from two separate armor groups in wear(); either needs
        // at least two worn pieces.
        if (tally.armorCount >= 2) {
            addFrameScore(PvpMode.SWORD, factor);
            addFrameScore(PvpMode.AXE, factor);
            addFrameScore(PvpMode.UHC, factor);
            addFrameScore(PvpMode.POT, 1.5f * factor);
        }
        if (tally.specialCount >= 2) {
            addFrameScore(PvpMode.CRYSTAL, factor);
            addFrameScore(PvpMode.NETH_POT, 1.5f * factor);
            addFrameScore(PvpMode.SMP, factor);
            addFrameScore(PvpMode.MACE, factor);
        }
        // Two or more matching enchantment entries across the worn armor add 3.0 × factor to
        // CRYSTAL.
        if (tally.enchantedCount >= 2) {
            addFrameScore(PvpMode.CRYSTAL, 3.0f * factor);
        }
    }

    /**
     * Returns true only if the class_9334.field_49651 component is present and one of its listed
     * effects matches class_1294.field_5915; a missing component returns false.
     */
    static boolean healing(class_1799 stack) {
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        if (contents == null) {
            return false;
        }
        for (class_1293 effect : contents.method_57397()) {
            if (effect.method_55654(class_1294.field_5915)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-entity summary of the gear seen; add and wear only ever set flags or raise counters, so
     * clear must run before each new entity.
     */
    private static final class Tally {

        boolean hasTotem;
        boolean hasCrystal;
        boolean hasExplosive;
        boolean hasAnchor;
        boolean hasMace;
        boolean hasWindCharge;
        boolean hasHealing;
        boolean hasGapple;
        boolean hasPearl;
        boolean hasXpBottle;
        boolean hasSpear;
        boolean hasShield;
        boolean hasBlocking;
        boolean hasArrow;
        boolean hasBow;
        boolean hasTrident;
        boolean hasEnchantGlint;
        boolean hasCharged;
        int armorCount;
        int specialCount;
        int enchantedCount;

        /**
         * Resets all eighteen flags and the three counters.
         */
        void clear() {
            hasGapple = hasHealing = hasWindCharge = hasMace = hasAnchor = hasExplosive = hasCrystal = hasTotem =
                    hasCharged = hasEnchantGlint = hasTrident = hasBow = hasArrow = hasBlocking = hasShield =
                        hasSpear = hasXpBottle = hasPearl = false;
            armorCount = specialCount = enchantedCount = 0;
        }

        /**
         * True if any flag other than hasBlocking or hasCharged is set; accumulate uses it to
         * detect a loadout with nothing but a blocking item.
         */
        boolean signature() {
            return hasTotem
                || hasCrystal
                || hasExplosive
                || hasAnchor
                || hasMace
                || hasWindCharge
                || hasHealing
                || hasGapple
                || hasPearl
                || hasXpBottle
                || hasSpear
                || hasShield
                || hasArrow
                || hasBow
                || hasTrident
                || hasEnchantGlint;
        }

        /**
         * Empty stacks are skipped; flags are OR-ed in, so once set they stay set until clear.
         */
        void add(class_1799 stack) {
            if (stack.method_7960()) {
                return;
            }
            // Most flags test for one or a few exact items with method_31574; hasWindCharge,
            // hasShield and hasBlocking test a class_3489 entry with method_31573, and hasSpear
            // and hasEnchantGlint test for a component with method_57826.
            hasTotem |= stack.method_31574(class_1802.field_8301) || stack.method_31574(class_1802.field_23141);
            hasCrystal |= stack.method_31574(class_1802.field_8801);
            hasExplosive |= stack.method_31574(class_1802.field_8281);
            hasAnchor |= stack.method_31574(class_1802.field_49814);
            hasMace |= stack.method_31574(class_1802.field_49098);
            hasWindCharge |= stack.method_31573(class_3489.field_63257);
            hasPearl |= stack.method_31574(class_1802.field_8287);
            hasXpBottle |= stack.method_31574(class_1802.field_8634);
            hasSpear |= stack.method_57826(class_9334.field_56396);
            hasShield |= stack.method_31573(class_3489.field_42612);
            hasBlocking |= stack.method_31573(class_3489.field_42611);
            hasArrow |= stack.method_31574(class_1802.field_8102) || stack.method_31574(class_1802.field_8399);
            hasBow |= stack.method_31574(class_1802.field_8187) || stack.method_31574(class_1802.field_8705)
                || stack.method_31574(class_1802.field_8786);
            hasTrident |= stack.method_31574(class_1802.field_8463) || stack.method_31574(class_1802.field_8367);
            hasEnchantGlint |= stack.method_57826(class_9334.field_54274);
            // Either of these two items sets hasHealing if healing() finds the effect and
            // hasGapple otherwise, so an item without it always counts as gapple.
            if (stack.method_31574(class_1802.field_8436) || stack.method_31574(class_1802.field_8150)) {
                if (healing(stack)) {
                    hasHealing = true;
                } else {
                    hasGapple = true;
                }
            }
        }

        /**
         * Only the four ARMOR_SLOTS are read; the two item groups are exclusive through else-if,
         * and a piece in neither group adds to no counter.
         */
        void wear(class_1309 entity) {
            for (class_1304 slot : ARMOR_SLOTS) {
                class_1799 stack = entity.method_6118(slot);
                if (stack.method_7960()) {
                    continue;
                }
                if (stack.method_57826(class_9334.field_54197)) {
                    hasCharged = true;
                }
                if (stack.method_31574(class_1802.field_22027)
                    || stack.method_31574(class_1802.field_22028)
                    || stack.method_31574(class_1802.field_22029)
                    || stack.method_31574(class_1802.field_22030)) {
                    specialCount++;
                } else if (stack.method_31574(class_1802.field_8805)
                    || stack.method_31574(class_1802.field_8058)
                    || stack.method_31574(class_1802.field_8348)
                    || stack.method_31574(class_1802.field_8285)) {
                    armorCount++;
                }

                // Reading with the class_9304.field_49385 default gives the loop a value even when
                // the stack lacks the component; each entry matching class_1893.field_9107 adds
                // one.
                class_9304 enchantments = stack.method_58695(class_9334.field_49633, class_9304.field_49385);
                for (class_6880 enchantment : enchantments.method_57534()) {
                    if (enchantment.method_40225(class_1893.field_9107)) {
                        enchantedCount++;
                    }
                }
            }
        }
    }
}

/*
 * Target HUD: a card for whoever you are fighting, shown on the HUD from your hit until 8 seconds
 * after your last one, or a second after they die, with a sound when a target is locked, pops a
 * totem, dies or is let go. Running, it takes the entity you attack as the target, reads its
 * health, armour and absorption every tick into a TrackedTarget, feeds PvpScoring your gear, the
 * target's and the fight's events (totems, shields, explosions, hits by their damage type, throws
 * by their sound, crystals as they appear, the potions and apples you use) to guess the fight
 * style, and offers the target to other modules through CombatTargets.
 */
package dev.bellevo.features.targethud;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.hud.HudContext;
import dev.bellevo.hud.HudElement;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CombatTargets;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

/**
 * Target state lives in this instance, while fight-style scoring lives in PvpScoring, so each path
 * that drops the target (no player, closing) also resets the scoring.
 */
public final class TargetHud extends HudElement {
    /** Never set, so it reads 0; HudMath and HeadRenderer branch on it. */
    static int flowState;
    /**
     * Seconds a living target is kept after the last hit; tick compares it with now() minus
     * lastHit, so a hit at 3.0 s keeps the target until now() passes 11.0 s.
     */
    private static final float KEEP = 8;
    /**
     * Reference point for now(), so times are seconds since this element was built and stay small
     * enough for float precision.
     */
    private final long start = System.nanoTime();
    private @Nullable class_1309 target;
    /**
     * Set and cleared together with target, by the attack handler and forget, so tick and render
     * can rely on tracked being present whenever target is.
     */
    private @Nullable TrackedTarget tracked;
    /**
     * Negative infinity until the first hit, and that is what fightAt reports before any attack.
     */
    private float lastHit = Float.NEGATIVE_INFINITY;

    public TargetHud() {
        super("target_hud", "Target HUD", "Health and gear of whoever you fight", "crosshair", 0.5, 0.62);
    }

    @Override
    protected void opened(ModuleContext context) {
        // Only the local player's hits on living entities count. A new entity replaces the target
        // with a fresh TrackedTarget and plays the lock sound, while hitting the same one again
        // only refreshes lastHit and scores a melee hit.
        context.own(GameHooks.onActualAttack((player, entity) -> {
            if (player != class_310.method_1551().field_1724 || !(entity instanceof class_1309 living)) return;
            if (living != target) {
                target = living;
                tracked = new TrackedTarget(living.method_5667());
                UiSoundPolicy.play("TARGET_LOCK");
            }
            lastHit = now();
            PvpScoring.melee();
        }));
        context.own(GameHooks.onTick(this::tick));
        // Events of every entity are scored, not only the target's; only the pop sound is limited
        // to the target.
        context.own(VisualHooks.ENTITY_EVENT.subscribe(0, (entity, event) -> {
            switch (event) {
                case 29 -> PvpScoring.blocking(1);
                case 30 -> PvpScoring.shieldDisabled();
                case 35 -> {
                    PvpScoring.totemPop();
                    if (entity == target) UiSoundPolicy.play("TARGET_POP");
                }
                default -> {
                }
            }
        }));
        context.own(VisualHooks.BLAST.subscribe(0, (center, radius) -> PvpScoring.explosion()));
        // Damage to any victim is scored, matched by damage type id; the first id that matches
        // wins.
        context.own(VisualHooks.DAMAGE.subscribe(0, (victim, type, cause, direct, source) -> {
            if (type.method_40226(class_2960.method_60656("mace_smash"))) PvpScoring.maceSmash();
            else if (type.method_40226(class_2960.method_60656("spear"))) PvpScoring.spearHit();
            else if (type.method_40226(class_2960.method_60656("arrow"))) PvpScoring.arrowHit();
        }));
        context.own(GameHooks.onSound((sound, x, y, z) -> {
            // Matched on the sound event's id string, so only these exact ids score.
            switch (sound.comp_349().comp_3319().toString()) {
                case "minecraft:entity.wind_charge.throw" -> PvpScoring.windCharge();
                case "minecraft:entity.ender_pearl.throw" -> PvpScoring.pearl();
                case "minecraft:entity.experience_bottle.throw" -> PvpScoring.xpBottle();
                default -> {
                }
            }
        }));
        // Every entity of class_1511 that loads counts as a crystal placed, whoever placed it.
        context.own(VisualHooks.ENTITY_LOAD.subscribe(0, entity -> {
            if (entity instanceof class_1511) PvpScoring.crystalPlaced();
        }));
        context.own(GameHooks.onItemUse(stack -> {
            // The first pair of items scores a potion with PvpScoring.healing's verdict on the
            // stack; the second pair scores an apple.
            if (stack.method_31574(class_1802.field_8436) || stack.method_31574(class_1802.field_8150)) PvpScoring.potion(PvpScoring.healing(stack));
            else if (stack.method_31574(class_1802.field_8463) || stack.method_31574(class_1802.field_8367)) PvpScoring.gapple();
        }));
        // CombatTargets reads target and lastHit live through this view, so other modules see the
        // target vanish the moment forget runs.
        context.own(CombatTargets.install(new CombatTargets.TargetFacts() {
            @Override
            public class_1309 target() {
                return target;
            }

            @Override
            public float fightAt() {
                return lastHit;
            }
        }));
    }

    private float now() {
        // Elapsed nanoseconds over 1e9: 2.5e9 ns gives 2.5 s.
        return (System.nanoTime() - start) / 1.0E9F;
    }

    private void tick(class_310 client) {
        class_746 player = client.field_1724;
        float now = now();
        // Out of a world, target and scoring are wiped on every tick.
        if (player == null) {
            forget();
            PvpScoring.reset();
            return;
        }
        if (target != null && tracked != null) {
            // The death time is stamped only once, while deathTime is still UNSET, so the kill
            // sound plays a single time.
            if (target.method_29504() && tracked.deathTime == TrackedTarget.UNSET) {
                tracked.died(now);
                UiSoundPolicy.play("TARGET_KILL");
            }
            // A dead target is held until a second past its death, e.g. died at 20.0, dropped once
            // now passes 21.0; a living one goes when method_31481 reports it or KEEP seconds pass
            // without a hit. Only the living release plays a sound.
            if (tracked.deathTime != TrackedTarget.UNSET ? now - tracked.deathTime > 1 : target.method_31481() || now - lastHit > KEEP) {
                if (tracked.deathTime == TrackedTarget.UNSET) UiSoundPolicy.play("TARGET_RELEASE");
                forget();
            } else if (tracked.deathTime == TrackedTarget.UNSET) {
                tracked.health = Math.round(target.method_6032());
                tracked.armor = target.method_6096();
                tracked.absorption = Math.round(target.method_6067());
                tracked.hurtTime = target.field_6235;
            }
        }
        // Scoring runs every tick even without a target, and the filter lets every mode through.
        PvpScoring.tick(1, player, target, mode -> true, now);
    }

    private void forget() {
        target = null;
        tracked = null;
    }

    static @Nullable class_2960 skin(class_1309 entity) {
        // Only entities of class_742 give a skin id; any other entity gets null.
        return entity instanceof class_742 player ? player.method_52814().comp_1626().comp_3627() : null;
    }

    @Override
    protected boolean hasContent(HudContext ctx) {
        // Shown for a real target, or while editing the HUD so the player has a card to place.
        return target != null || ctx.editing && ctx.player != null;
    }

    @Override
    protected void measure(HudContext ctx, float[] out) {
        out[0] = HudRenderer.WIDTH;
        out[1] = HudRenderer.HEIGHT;
    }

    @Override
    protected void render(GuiPainter painter, HudContext ctx) {
        panel(painter, HudRenderer.WIDTH, HudRenderer.HEIGHT);
        // Without a target the card previews the local player's own live stats.
        class_1309 subject = target != null ? target : ctx.player;
        if (subject == null) return;
        TrackedTarget shown = target != null ? tracked : null;
        float health = shown != null ? shown.health : subject.method_6032();
        if (shown != null) {
            // Health eases toward the tracked value, closing 1 - e^(-8 dt) of the gap each frame:
            // at dt 0.05 about 33%. The first frame after a lock snaps straight to the value,
            // since animatedHealth starts UNSET.
            shown.animatedHealth = shown.animatedHealth == TrackedTarget.UNSET ? health
                    : shown.animatedHealth + (health - shown.animatedHealth) * (1 - (float) Math.exp(-ctx.dt * 8));
            health = shown.animatedHealth;
        }
        HudRenderer.card(painter, 0, 0, subject.method_5477().getString(), skin(subject), health, subject.method_6063(),
                shown != null ? shown.armor : subject.method_6096(), shown != null ? shown.absorption : subject.method_6067(),
                shown != null ? shown.hurtTime / 10F : 0, PvpScoring.mode());
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new TargetHudPanel(this);
    }

    @Override
    protected void closeContent() {
        // Clearing both here means a reopened element starts with no target and fresh scoring.
        forget();
        PvpScoring.reset();
    }
}

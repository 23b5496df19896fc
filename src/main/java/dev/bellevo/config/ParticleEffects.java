/*
 * Spawns and animates short-lived particle effects held in three lists: orbs that fly along an
 * arc, motes that drift and fade, and rings that expand. The spawning methods only append records
 * stamped with a birth time. render advances and draws every effect each frame and removes each
 * one once its scaled age passes its lifetime. A landing orb feeds back into the other lists by
 * spawning a ring and a burst, then runs its callback. All randomness comes from one internal
 * seeded generator.
 */
package dev.bellevo.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import org.jspecify.annotations.Nullable;

/**
 * Short-lived particle effects: flying orbs, drifting motes and expanding rings.
 */
final class ParticleEffects {
    /**
     * Orb flight length in unscaled time; an orb's progress is its age times the menu speed
     * divided by this, so at speed 1 an orb lands after 0.72.
     */
    private static final float FLIGHT = 0.72F;
    private final List<Orb> orbs = new ArrayList<>();
    private final List<Mote> motes = new ArrayList<>();
    private final List<Ring> rings = new ArrayList<>();
    /**
     * Generator state for random(); because it starts at 1, every instance produces the same
     * sequence.
     */
    private int seed = 1;
    /**
     * land, if not null, runs once, on the frame the orb arrives, after that orb's ring and burst
     * have been spawned.
     */
    void orb(float x0, float y0, float x1, float y1, int color, float time, @Nullable Runnable land) {
        Orb orb = new Orb();
        orb.x0 = x0; orb.y0 = y0; orb.x1 = x1; orb.y1 = y1;
        orb.color = color; orb.born = time; orb.land = land;
        orbs.add(orb);
    }
    /**
     * Each mote gets an upward starting velocity between -12 and -58, a start delay of up to 0.16,
     * and a colour blended up to 60% toward white. A count of zero or less adds nothing.
     */
    void dust(float x, float y, float w, float h, int color, float time, int count) {
        for (int index = 0; index < count; index++) {
            Mote mote = new Mote();
            mote.x = x + random() * w; mote.y = y + random() * h;
            mote.vx = (random() - 0.5F) * 46.0F; mote.vy = -12.0F - random() * 46.0F;
            mote.rise = 18.0F + random() * 30.0F;
            mote.born = time + random() * 0.16F; mote.life = 0.7F + random() * 0.7F;
            // Multiplying two random values skews sizes toward the small end of 0.6 to 2.8, so few
            // dust motes pass the 1.4 glow threshold in render.
            mote.size = 0.6F + random() * random() * 2.2F;
            mote.color = Colors.lerp(color, 0xFFFFFFFF, random() * 0.6F);
            motes.add(mote);
        }
    }
    /** A radial burst of motes. */
    void burst(float x, float y, int color, float time, int count, float speed) {
        for (int index = 0; index < count; index++) {
            Mote mote = new Mote();
            // Jitter is at most 0.6 of a slot, so each mote stays inside its own sector; with
            // count 9, mote 2 falls between 80 and 104 degrees.
            double angle = (index + random() * 0.6F) / count * Math.PI * 2.0;
            float velocity = speed * (0.6F + random() * 0.6F);
            mote.x = x; mote.y = y;
            mote.vx = (float) Math.cos(angle) * velocity; mote.vy = (float) Math.sin(angle) * velocity;
            mote.rise = 0.0F;
            mote.born = time; mote.life = 0.42F + random() * 0.2F;
            mote.size = 1.1F + random() * 0.9F; mote.color = color;
            motes.add(mote);
        }
    }
    /** An expanding ring that fades out. */
    void ring(float x, float y, int color, float time, float from, float to) {
        Ring ring = new Ring();
        ring.x = x; ring.y = y; ring.color = color; ring.born = time;
        ring.life = 0.65F; ring.from = from; ring.to = to;
        rings.add(ring);
    }
    boolean busy() { return !orbs.isEmpty() || !motes.isEmpty() || !rings.isEmpty(); }
    /**
     * Ages are multiplied by the menu speed and the step is dt times that speed, so a faster
     * preset shortens lifetimes and speeds up motion together.
     */
    void render(GuiPainter painter, float time, float dt) {
        float speed = MotionPreset.MENU.speed();
        float step = dt * speed;
        Iterator<Ring> ringIt = rings.iterator();
        while (ringIt.hasNext()) {
            Ring ring = ringIt.next();
            float progress = (time - ring.born) * speed / ring.life;
            if (progress >= 1.0F) { ringIt.remove(); continue; }
            float radius = ring.from + (ring.to - ring.from) * Easing.CUBIC_OUT.apply(progress);
            // Fades quadratically: at progress 0.5 the ring is drawn at a quarter of its strength.
            float alpha = (1.0F - progress) * (1.0F - progress);
            painter.ring(ring.x, ring.y, radius, 1.6F, Colors.withAlpha(ring.color, 0.85F * alpha));
            painter.glowCircle(ring.x, ring.y, radius * 0.5F, radius * 0.9F, Colors.withAlpha(ring.color, 0.12F * alpha));
        }
        Iterator<Mote> moteIt = motes.iterator();
        while (moteIt.hasNext()) {
            Mote mote = moteIt.next();
            float age = (time - mote.born) * speed;
            // Dust motes can be born up to 0.16 after they are spawned; until then they are
            // neither moved nor drawn, yet still keep busy() true.
            if (age < 0.0F) continue;
            float progress = age / mote.life;
            if (progress >= 1.0F) { moteIt.remove(); continue; }
            // Frame-rate-independent drag: pow(0.1, step) keeps 10% of the horizontal speed per
            // unit of scaled time, however that time is split into frames.
            mote.vx *= (float) Math.pow(0.1, step);
            // Vertical speed decays faster than horizontal speed, and rise is subtracted each
            // step, so the motes accelerate toward smaller y.
            mote.vy = mote.vy * (float) Math.pow(0.18, step) - mote.rise * step;
            mote.x += mote.vx * step; mote.y += mote.vy * step;
            float alpha = (float) Math.pow(1.0F - progress, 1.4);
            float radius = mote.size * (1.0F - progress * 0.5F);
            if (mote.size > 1.4F) // dim specks stay sharp; only the big ones earn a glow
                painter.glowCircle(mote.x, mote.y, radius * 0.6F, radius * 5.0F, Colors.withAlpha(mote.color, 0.32F * alpha));
            painter.circle(mote.x, mote.y, radius, Colors.withAlpha(mote.color, 0.9F * alpha));
        }
        // Landing effects and callbacks run after the loop, since they add new effects.
        List<Orb> landed = new ArrayList<>();
        Iterator<Orb> orbIt = orbs.iterator();
        while (orbIt.hasNext()) {
            Orb orb = orbIt.next();
            float progress = (time - orb.born) * speed / FLIGHT;
            if (progress >= 1.0F) {
                orbIt.remove();
                // The landed flag makes sure the landing effects and the callback fire at most
                // once per orb.
                if (!orb.landed) { orb.landed = true; landed.add(orb); }
                continue;
            }
            float q = Easing.CUBIC_IN_OUT.apply(progress);
            float x = arcX(orb, q), y = arcY(orb, q);
            // The spawn chance scales with the step: at a step of 0.016 the threshold is 1.12, so
            // a spark spawns every frame; at a step of 0.01 the chance is 70%.
            if (random() < step * 70.0F) { // sparks drift off the trailing edge
                Mote mote = new Mote();
                mote.x = x + (random() - 0.5F) * 4; mote.y = y + (random() - 0.5F) * 4;
                mote.vx = (random() - 0.5F) * 18; mote.vy = (random() - 0.5F) * 18;
                mote.rise = 6; mote.born = time; mote.life = 0.45F + random() * 0.35F;
                mote.size = 0.5F + random() * 1.1F;
                mote.color = Colors.lerp(orb.color, 0xFFFFFFFF, random() * 0.7F);
                motes.add(mote);
            }
            // Tight core-coloured comet trail behind the bright head.
            for (int k = 7; k >= 1; k--) {
                // Each trail dot samples the path 0.022 of progress further back per k, clamped at
                // the launch point; at k of 7 the dot has radius 1.15 and alpha 0.125 before
                // squaring.
                float qk = Easing.CUBIC_IN_OUT.apply(Math.max(0.0F, progress - k * 0.022F));
                float alpha = 1.0F - k / 8.0F;
                painter.circle(arcX(orb, qk), arcY(orb, qk), 3.6F - k * 0.35F,
                    Colors.withAlpha(orb.color, 0.36F * alpha * alpha));
            }
            // The head swells from a radius of 3.42 at launch to 4.37 at mid-flight.
            float radius = 3.8F * (0.9F + 0.25F * (float) Math.sin(progress * Math.PI));
            painter.glowCircle(x, y, radius * 1.4F, 34.0F, Colors.withAlpha(orb.color, 0.8F));
            painter.glowCircle(x, y, radius * 0.6F, 12.0F, Colors.withAlpha(0xFFFFFFFF, 0.5F));
            painter.circle(x, y, radius, Colors.lerp(orb.color, 0xFFFFFFFF, 0.7F));
        }
        for (Orb orb : landed) {
            // Effects are centred on the destination rather than on the last drawn position.
            ring(orb.x1, orb.y1, orb.color, time, 4.0F, 46.0F);
            burst(orb.x1, orb.y1, Colors.lerp(orb.color, 0xFFFFFFFF, 0.4F), time, 9, 60.0F);
            if (orb.land != null) orb.land.run();
        }
    }
    // Quadratic Bézier from start to end; arcY lifts the control point above both ends.
    private float arcX(Orb orb, float t) {
        // Placing the control point midway makes x exactly linear in t, so only y bows.
        float cx = (orb.x0 + orb.x1) / 2.0F;
        return (1 - t) * (1 - t) * orb.x0 + 2 * (1 - t) * t * cx + t * t * orb.x1;
    }
    private float arcY(Orb orb, float t) {
        float dist = Math.abs(orb.x1 - orb.x0) + Math.abs(orb.y1 - orb.y0);
        // The lift is 35% of the Manhattan distance, capped at 160; a 200-unit horizontal hop puts
        // the control point 70 above the end with the smaller y.
        float cy = Math.min(orb.y0, orb.y1) - Math.min(160.0F, dist * 0.35F);
        return (1 - t) * (1 - t) * orb.y0 + 2 * (1 - t) * t * cy + t * t * orb.y1;
    }
    private float random() {
        // Linear congruential step, relying on int overflow wrapping; bits 8 to 23 are divided by
        // 65535, so results span 0 to 1 inclusive.
        seed = seed * 1103515245 + 12345;
        return (seed >>> 8 & 0xFFFF) / 65535.0F;
    }
    private static final class Orb { float x0, y0, x1, y1, born; int color; @Nullable Runnable land; boolean landed; }
    private static final class Mote {
        float x, y, vx, vy, born, life, size, rise; int color;
    }
    private static final class Ring { float x, y, born, life, from, to; int color; }
}

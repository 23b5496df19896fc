/*
 * Declares each UI sound together with its playback tuning: a sound event built from ui.<name>
 * once per constant when the enum initializes, a group, a base volume, a pitch jitter and a replay
 * interval converted to nanoseconds. lastPlayed is mutable state, written by UiSoundPolicy; it
 * starts at 0 and is shared by every play of a constant, since each constant is a single instance.
 */
package dev.bellevo.sound;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_3414;

/** Every UI sound, with its group, volume, pitch jitter and minimum replay interval. */
public enum UiSound {
    /**
     * Arguments are the name under ui., the group, volume, pitch jitter and the minimum interval
     * in milliseconds; HOVER, for example, can replay at most every 70 ms.
     */
    HOVER("hover", Group.HOVER, 0.55f, 0.05f, 70),
    TYPE("type", Group.TICKS, 0.55f, 0.07f, 24),
    SLIDER_TICK("slider_tick", Group.TICKS, 0.50f, 0.0f, 34),
    ORBIT_TICK("orbit_tick", Group.FEEDBACK, 0.60f, 0.025f, 45),

    TAB("tab", Group.FEEDBACK, 0.60f, 0.020f, 60),

    CLICK("click", Group.FEEDBACK, 0.60f, 0.030f, 50),
    TOGGLE_ON("toggle_on", Group.FEEDBACK, 0.60f, 0.0f, 70),
    TOGGLE_OFF("toggle_off", Group.FEEDBACK, 0.60f, 0.0f, 70),
    SELECT("select", Group.TRANSITIONS, 0.55f, 0.0f, 150),

    OPEN("open", Group.TRANSITIONS, 0.55f, 0.0f, 300),

    CLOSE("close", Group.TRANSITIONS, 0.55f, 0.0f, 250),
    EXPAND("expand", Group.TRANSITIONS, 0.60f, 0.0f, 110),
    COLLAPSE("collapse", Group.TRANSITIONS, 0.60f, 0.0f, 110),
    KEY_SET("key_set", Group.FEEDBACK, 0.60f, 0.0f, 110),
    DENY("deny", Group.FEEDBACK, 0.55f, 0.0f, 200),
    TARGET_LOCK("target_lock", Group.TRANSITIONS, 0.50f, 0.020f, 350),
    TARGET_RELEASE("target_release", Group.TRANSITIONS, 0.45f, 0.020f, 350),
    TARGET_POP("target_pop", Group.FEEDBACK, 0.60f, 0.0f, 90),
    TARGET_KILL("target_kill", Group.FEEDBACK, 0.60f, 0.0f, 600),
    STAFF_ALERT("staff_alert", Group.TRANSITIONS, 0.55f, 0.0f, 900);

    /** The group this sound belongs to. */
    public enum Group {HOVER, TICKS, FEEDBACK, TRANSITIONS}

    /** The sound event behind this, registered under {@code ui.<name>}. */
    public final class_3414 event;
    public final Group group;
    /** Base volume. */
    public final float volume;
    /** Pitch scatter. */
    public final float pitchJitter;
    /** Minimum time between two plays, in nanoseconds. */
    public final long minIntervalNanos;
    /**
     * Mutable per constant, with no initializer, so it starts at 0.
     */
    public long lastPlayed;

    UiSound(String name, Group group, float volume, float pitchJitter, int minIntervalMillis) {
        // Built in the constructor, so each event exists from enum initialization on.
        this.event = class_3414.method_47908(VisualManager.id("ui." + name));
        this.group = group;
        this.volume = volume;
        this.pitchJitter = pitchJitter;
        // The L literal makes the multiplication long, so STAFF_ALERT's 900 becomes 900,000,000
        // with no risk of int overflow for longer intervals.
        this.minIntervalNanos = minIntervalMillis * 1_000_000L;
    }
}

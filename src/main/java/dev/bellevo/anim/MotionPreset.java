/*
 * The motion channels every animation runs on, in the order of VisualManager.motion's switch. A
 * channel's speed is the user's global and per-channel factor, stretched under reduced motion
 * (except HOVER), so scaling a frame delta by it shortens or lengthens every spring and tween on
 * that channel at once.
 */
package dev.bellevo.anim;

import dev.bellevo.loader.fabric.visual.VisualManager;

/** A motion channel. */
public enum MotionPreset {
    MENU, ORBIT, HOVER, TOGGLE, PANEL, CASCADE;

    /** The channel's speed factor; 1 at default preferences. */
    public float speed() {
        return VisualManager.motion(name());
    }

    /** A frame delta in this channel's time. */
    public float dt(float dt) {
        return dt * speed();
    }

    public static boolean reduced() {
        return VisualManager.reducedMotion();
    }

    /** The delay between successive pieces of a cascade; none under reduced motion. */
    public static float stagger(float seconds) {
        return reduced() ? 0f : seconds / CASCADE.speed();
    }
}

/*
 * Counts rising edges of a key. A press while the key is already held adds nothing, at most 32
 * presses queue, take consumes one, and discard drops all of them.
 */
package dev.bellevo.features.mount;

public final class KeyQueue {
    private boolean keyHeld;
    private int queued;

    public void key(boolean pressed) {
        if (pressed && !keyHeld) queued = Math.min(32, queued + 1);
        keyHeld = pressed;
    }

    public boolean take() {
        if (queued == 0) return false;
        queued--;
        return true;
    }

    public void discard() {
        queued = 0;
    }
}

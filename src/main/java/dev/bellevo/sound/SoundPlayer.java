/*
 * Forwards a UiSound to UiSoundPolicy by its constant name; the shorter overloads fill in a pitch
 * and volume of 1.0.
 */
package dev.bellevo.sound;

import dev.bellevo.loader.fabric.UiSoundPolicy;

/** Plays UI sounds through {@link UiSoundPolicy}, by sound name. */
public final class SoundPlayer {
    private SoundPlayer() {
    }

    /** A sound at default pitch and full volume. */
    public static void play(UiSound sound) {
        play(sound, 1.0f, 1.0f);
    }

    /** A sound at the given pitch and full volume. */
    public static void play(UiSound sound, float pitch) {
        play(sound, pitch, 1.0f);
    }

    /** A sound at the given pitch and volume. */
    public static void play(UiSound sound, float pitch, float volume) {
        // Passes name(), the constant name such as TARGET_POP, not the ui.target_pop event id.
        UiSoundPolicy.play(sound.name(), pitch, volume);
    }
}

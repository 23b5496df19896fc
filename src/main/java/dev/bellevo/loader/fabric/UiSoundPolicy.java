/*
 * The interface sounds' policy. The sound module installs it while it runs: for each sound it
 * gives a gain, 0 for silence. play looks the sound up by its UiSound constant name, keeps to the
 * sound's minimum interval, scatters its pitch by its jitter and plays it at its base volume times
 * the caller's volume and the gain. Without an installed policy nothing plays.
 */
package dev.bellevo.loader.fabric;

import dev.bellevo.sound.UiSound;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1109;
import net.minecraft.class_310;

public final class UiSoundPolicy {
    /** The gain the sound module gives a sound, 0 to leave it silent. */
    @FunctionalInterface
    public interface Policy {
        float gain(UiSound sound);
    }

    private static Policy installed;

    private UiSoundPolicy() {}

    /** Closing the returned handle removes this policy again. */
    public static AutoCloseable install(Policy policy) {
        if (installed != null) throw new IllegalStateException("UI sound policy already installed");
        installed = policy;
        return () -> { if (installed == policy) installed = null; };
    }

    public static boolean active() { return installed != null; }

    public static void play(String name) { play(name, 1.0f, 1.0f); }

    public static void play(String name, float pitch) { play(name, pitch, 1.0f); }

    public static void play(String name, float pitch, float volume) {
        Policy policy = installed;
        if (policy == null) return;
        UiSound sound = UiSound.valueOf(name);
        float gain = policy.gain(sound);
        long now = System.nanoTime();
        if (gain <= 0 || sound.lastPlayed != 0 && now - sound.lastPlayed < sound.minIntervalNanos) return;
        sound.lastPlayed = now;
        float scatter = (ThreadLocalRandom.current().nextFloat() * 2 - 1) * sound.pitchJitter;
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(sound.event, pitch + scatter, volume * sound.volume * gain));
    }
}

package dev.bellevo.features.ambience;

import java.util.List;

/** What kind of particle the ambience swarm is made of: how it is drawn (mode), how it moves
 *  (motionMode), how long it lives and how big it is. Looked up by name from the module. */
final class ParticleProfile {

    static final List<ParticleProfile> PROFILES = List.of(
            // name, mode, motion, glow, opacity, overlay, sizeFactor, brightness, drag, fade in/out, launch, life, size, spin, sheltered, speed, wind
            new ParticleProfile("Fireflies", 1, 0, 0.5F, 0.9F, 0.8F, 0.5F, 0.25F, 0.15F, 1.0F, 1.5F, 0.0F, 0.0F, 8.0F, 16.0F, 0.04F, 0.07F, 0.0F, 0.0F, false, 0.35F, 0.05F),
            new ParticleProfile("Moths", 0, 1, 0.1F, 1.0F, 0.25F, 0.35F, 0.9F, 0.3F, 0.5F, 0.8F, 1.5F, 4.0F, 6.0F, 14.0F, 0.06F, 0.1F, 4.0F, 9.0F, true, 0.8F, 0.1F),
            new ParticleProfile("Petals", 2, 2, 0.0F, 1.0F, 0.2F, 0.6F, 0.1F, 0.9F, 0.6F, 1.0F, 3.0F, 7.0F, 10.0F, 18.0F, 0.05F, 0.08F, 1.5F, 4.0F, false, 0.25F, -0.6F),
            new ParticleProfile("Snow", 3, 3, 0.2F, 0.95F, 0.4F, 1.0F, 0.05F, 0.7F, 0.8F, 1.2F, 2.0F, 5.0F, 10.0F, 20.0F, 0.02F, 0.045F, 0.5F, 2.0F, false, 0.15F, -0.45F));

    final String name;
    /** How the shader draws it: 0 and 1 glow (1 also pulses), 2 and 3 are lit flakes. */
    final int mode;
    /** 0 drifts, 1 and 3 also spin, 2 tumbles down and floats where it lands. */
    final int motionMode;
    final float glow, opacity, overlayOpacity, sizeFactor, brightness, drag;
    final float fadeInRange, fadeOutRange, minLaunch, maxLaunch, minLife, maxLife, minSize, maxSize, minSpin, maxSpin;
    /** Keeps to shelter instead of flying out into open sky. */
    final boolean sheltered;
    final float speed;
    /** Lift from the wind; below zero the particle sinks. */
    final float windResponse;

    private ParticleProfile(String name, int mode, int motionMode, float glow, float opacity, float overlayOpacity,
            float sizeFactor, float brightness, float drag, float fadeInRange, float fadeOutRange, float minLaunch,
            float maxLaunch, float minLife, float maxLife, float minSize, float maxSize, float minSpin, float maxSpin,
            boolean sheltered, float speed, float windResponse) {
        this.name = name;
        this.mode = mode;
        this.motionMode = motionMode;
        this.glow = glow;
        this.opacity = opacity;
        this.overlayOpacity = overlayOpacity;
        this.sizeFactor = sizeFactor;
        this.brightness = brightness;
        this.drag = drag;
        this.fadeInRange = fadeInRange;
        this.fadeOutRange = fadeOutRange;
        this.minLaunch = minLaunch;
        this.maxLaunch = maxLaunch;
        this.minLife = minLife;
        this.maxLife = maxLife;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.minSpin = minSpin;
        this.maxSpin = maxSpin;
        this.sheltered = sheltered;
        this.speed = speed;
        this.windResponse = windResponse;
    }

    /** Falls back to the first profile. */
    static ParticleProfile byName(String name) {
        for (ParticleProfile profile : PROFILES) if (profile.name.equals(name)) return profile;
        return PROFILES.get(0);
    }

    int index() {
        return PROFILES.indexOf(this);
    }
}

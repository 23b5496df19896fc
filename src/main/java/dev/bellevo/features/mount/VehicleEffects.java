/*
 * The vehicle's sounds, made from vanilla sound events: a starter on ignition, an engine note
 * repeated while driving whose pitch follows the rpm and whose loudness follows the throttle, a
 * click on each gear change, the horn and a whoosh for stunts. Everything follows the module's
 * sound switch and volume.
 */
package dev.bellevo.features.mount;

import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

final class VehicleEffects {
    private static final class_3414 STARTER = sound("block.piston.extend");
    private static final class_3414 ENGINE = sound("entity.minecart.riding");
    private static final class_3414 SHIFT = sound("block.lever.click");
    private static final class_3414 HORN = sound("block.note_block.didgeridoo");
    private static final class_3414 STUNT = sound("entity.player.attack.sweep");

    private static boolean running;
    private static int nextNote;

    private VehicleEffects() {
    }

    static void start(SpecRegistry.RenderSettings settings) {
        running = settings.hasEngine();
        nextNote = 12;
        if (running) play(STARTER, 0.6F, 0.7F);
    }

    static void stop() {
        running = false;
    }

    static void tick(class_310 client, boolean active, SpecRegistry.RenderSettings settings, float rpm, float throttle,
                     float startup, int gear, float speed, float stunt, float steer) {
        if (!running || !active || --nextNote > 0) return;
        nextNote = 6;
        play(ENGINE, (0.15F + 0.35F * throttle + 0.2F * stunt) * startup, 0.55F + rpm * 0.9F);
    }

    static void shift() { play(SHIFT, 0.5F, 1.3F); }

    static void horn() { play(HORN, 1F, 1F); }

    static void stunt(SpecRegistry.RenderSettings settings) { play(STUNT, 0.8F, settings.hasEngine() ? 0.7F : 1.1F); }

    private static void play(class_3414 sound, float volume, float pitch) {
        MountModule module = FeatureFlags.MOUNT;
        if (module == null || !module.sounds.enabled() || volume <= 0F) return;
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(sound, pitch, volume * module.volume.floatValue()));
    }

    private static class_3414 sound(String id) {
        return class_3414.method_47908(class_2960.method_60656(id));
    }
}

/*
 * Fills the lamp and indicator channels of the camera input each frame from the mount state. The
 * headlight level is static and eases toward its target on each call, so the fade depends on apply
 * running every frame. Cars get 0 for startup, headlights, dash and brake, and every channel
 * except startup stays 0 while the mount is inactive.
 */
package dev.bellevo.features.mount;

final class MountLighting {
    private static float headlightLevel;

    private MountLighting() {}

    static void apply(StyleCatalog.CameraInput camera, MountModule module, SpecRegistry.RenderSettings settings,
                      float speed, float acceleration, float lateralAcceleration, float partialTick) {
        boolean active = module.mountToggle.enabled() && MountController.mounted();
        boolean car = settings.kind() == SpecRegistry.VehicleKind.CAR;
        float startup = active ? MountController.startup(partialTick) : 0.0f;
        // Hard driving brightens the scene: for speed·acceleration = 0.5 with no lateral load,
        // 0.5·1.6 - 0.25 = 0.55, so gloom is 0.45, which is still above the 0.35 headlight
        // threshold.
        float gloom = 1.0f - Math.clamp(Math.max(speed * acceleration, lateralAcceleration * 0.8f) * 1.6f - 0.25f, 0.0f, 1.0f);
        float targetHeadlights = active && gloom > 0.35f ? 1.0f : 0.0f;
        // Closes 8% of the gap per call.
        headlightLevel += (targetHeadlights - headlightLevel) * 0.08f;
        camera.startup = car ? 0.0f : startup;
        camera.headlights = car ? 0.0f : headlightLevel * startup;
        // The dash never drops below 55% of startup, even with the headlights off.
        camera.dash = car ? 0.0f : startup * Math.max(0.55f, headlightLevel);
        camera.brake = car ? 0.0f : active ? MountController.brake(partialTick) * startup : 0.0f;

        float steer = MountController.steering(partialTick);
        float phase = MountController.indicatorClock() + partialTick * 0.05f;
        // The indicator is lit for 0.42 of each 0.8 cycle of the phase.
        boolean blinkOn = phase % 0.8f < 0.42f;
        // Steering inside ±0.22 leaves both indicators dark.
        camera.indicatorRight = active && steer > 0.22f && blinkOn ? 1.0f : 0.0f;
        camera.indicatorLeft = active && steer < -0.22f && blinkOn ? 1.0f : 0.0f;
        camera.reverse = active && MountController.dashboardGear() == -1 ? 1.0f : 0.0f;
        camera.darkness = active ? gloom : 0.0f;
        if (FeatureFlags.MOUNT == null) camera.startup = 0.0f;
    }

    static float headlights() {
        return headlightLevel;
    }
}

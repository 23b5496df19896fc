package dev.bellevo.features.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.features.mount.SpecRegistry.RenderSettings;

import java.util.Arrays;

import net.minecraft.class_1041;
import net.minecraft.class_239.class_240;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;

/** Mounts: the driving simulation MountController runs each tick (the module's start stops at MountPanel, see FeatureStartTest). */
class MountTest {
    /** Drives as MountController.tick does: the walk the controller allows moves the player, which steers the vehicle. */
    @Test
    void drivingRespondsToThrottleAndSteering() {
        RenderSettings car = SpecRegistry.get("Roadster");
        VehicleController engine = new VehicleController();
        BikeMotion handling = new BikeMotion();
        engine.enter(car);
        handling.heading(0);
        float scaleAtStart = engine.inputScale(false);
        for (int tick = 0; tick < 120; tick++) drive(engine, handling, car, 1, tick < 100 ? 0 : 1);
        // Started, launched to full walking speed and up through the automatic gears, still heading straight...
        assertEquals(1, engine.startup(1), 1e-6);
        assertTrue(engine.inputScale(false) > 0.99F && scaleAtStart < 0.01F, "launch ramp");
        assertEquals(6, engine.gear());
        assertEquals(5.6F * 3.6F, handling.speedKmh(1), 0.01);
        // ...until one second of left steering turned it left (yaw falls) by a car's turning circle.
        assertEquals(-68.6, handling.yaw(1), 1);
        // Pressing back while rolling forward brakes; releasing the throttle drops the revs and the gears.
        for (int tick = 0; tick < 10; tick++) engine.tick(0.05F, true, car, -1, 5.6F, 5.6F, 0, 1.6F, false, 0);
        assertTrue(engine.brake(1) > 0.9F);
        for (int tick = 0; tick < 20; tick++) drive(engine, handling, car, 0, 0);
        assertTrue(engine.rpm(1) < 0.2F && engine.gear() < 6);
    }

    /** The gearbox: automatic tops out by kind; manual moves one gear a press, after the cooldown; stunts wait for theirs. */
    @Test
    void gearsAndStuntsFollowTheirLimits() {
        assertEquals(4, topGear("Scooter"));
        assertEquals(1, topGear("Mower"));
        assertEquals(1, topGear("Stunt bike"));
        VehicleController engine = new VehicleController();
        RenderSettings car = SpecRegistry.get("Roadster");
        engine.enter(car);
        assertFalse(engine.shift(1) || engine.action(), "the engine is still starting");
        for (int tick = 0; tick < 30; tick++) engine.tick(0.05F, true, car, 1, 5.6F, 5.6F, 0, 1.6F, true, 0);
        assertEquals(1, engine.gear());
        assertFalse(engine.shift(-1));
        assertTrue(engine.shift(3));
        assertEquals(2, engine.gear());
        assertFalse(engine.shift(1));
        // Manual gears cap the walking speed; the stunt runs its 1.15 s and refuses a new one for 1.5 s.
        assertEquals(0.48F, engine.inputScale(true) / engine.inputScale(false), 1e-5);
        assertTrue(engine.action());
        float peak = 0;
        for (int tick = 0; tick < 23; tick++) {
            engine.tick(0.05F, true, car, 1, 5.6F, 5.6F, 0, 1.6F, true, 0);
            peak = Math.max(peak, engine.stunt(1));
        }
        assertEquals(1, peak, 1e-6);
        assertEquals(0, engine.stunt(1));
        assertFalse(engine.action());
        for (int tick = 0; tick < 8; tick++) engine.tick(0.05F, true, car, 1, 5.6F, 5.6F, 0, 1.6F, true, 0);
        assertTrue(engine.action());
    }

    private static int topGear(String style) {
        RenderSettings spec = SpecRegistry.get(style);
        VehicleController engine = new VehicleController();
        engine.enter(spec);
        for (int tick = 0; tick < 300; tick++) engine.tick(0.05F, true, spec, 1, 5.6F, 5.6F, 0, 1.6F, false, 0);
        return engine.gear();
    }

    /** Ground a step higher under the front wheels pitches the body nose up; touching down after a drop pulses the landing. */
    @Test
    void suspensionFollowsTheGroundUnderTheWheels() {
        class_310 client = new class_310(new class_1041(0L, 854, 480));
        float[] ground = {65, 65, 64, 64};
        int[] wheel = {0};
        client.field_1687 = new class_638() {
            @Override
            public class_3965 method_17742(class_3959 ray) {
                float y = ground[wheel[0]++ % 4];
                return Float.isNaN(y) ? new class_3965() : new class_3965() {
                    @Override public class_240 method_17783() { return class_240.field_1332; }
                    @Override public class_243 method_17784() { return new class_243(0, y, 0); }
                };
            }
        };
        RenderSettings car = SpecRegistry.get("Roadster");
        Suspension suspension = new Suspension();
        for (int tick = 0; tick < 20; tick++) suspension.tick(client, car, new class_243(0, 64, 0), 0, 64, true);
        assertEquals(0.3F, suspension.pitch(1), 1e-3);
        assertEquals(0, suspension.roll(1), 1e-6);
        assertEquals(64.5F, suspension.y(1), 1e-3);
        Arrays.fill(ground, Float.NaN);
        suspension.tick(client, car, new class_243(0, 66, 0), 0, 66, true);
        assertTrue(suspension.airborne());
        Arrays.fill(ground, 64);
        suspension.tick(client, car, new class_243(0, 64, 0), 0, 64, true);
        assertFalse(suspension.airborne());
        assertEquals(1 - 0.05F / 0.34F, suspension.landing(1), 1e-5);
    }

    /** One tick: the player walks 5.6 m/s at full input, scaled by the controller, in the direction the vehicle gives. */
    private static void drive(VehicleController engine, BikeMotion handling, RenderSettings spec, float throttle, float steer) {
        BikeMotion.PlanarVector input = handling.input(throttle, 0);
        float step = engine.inputScale(false) * 0.28F;
        double dx = input.sideways() * step, dz = input.forward() * step;
        handling.tick(0.05F, dx, dz, steer, true, true, spec);
        engine.tick(0.05F, true, spec, throttle, (float) Math.hypot(dx, dz) * 20, handling.signedDistance() * 20,
                -handling.steering(1), 1.6F, false, 0);
    }
}

/*
 * Rewrites the arguments of an intercepted call that carries view and projection matrices. While
 * the cockpit is active, each main frame is sampled through one shared ViewTracker, and its view,
 * projection and dx/dy/dz results replace argument slots 1, 3, 4, 5 and 6. Otherwise the tracker
 * is reset. While the mirror renderer is capturing, secondary frames are reported as skippable and
 * passed to the tracker's skip().
 */
package dev.bellevo.features.mount;

import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

public final class MountFrames {

    private static final ViewTracker capture = new ViewTracker();

    private MountFrames() {
    }

    public static boolean skipSecondaryFrame() {
        if (!MirrorRenderer.capturing()) {
            return false;
        }
        capture.skip();
        return true;
    }

    public static void mainFrame(Args args) {
        if (!CockpitState.cockpitActive()) {
            capture.reset();
            return;
        }
        class_310 client = class_310.method_1551();
        class_243 camera = client.field_1773.method_19418().method_71156();
        // Slot 0 holds the raw view and slot 2 the raw projection; each is copied into a new
        // 16-float array, so the sample keeps no link to the caller's matrices.
        Matrix4f rawView = args.get(0);
        Matrix4f rawProjection = args.get(2);
        ViewTracker.Snapshot frame = capture.sample(
                false,
                client.field_1687,
                System.nanoTime(),
                rawView.get(new float[16]),
                rawProjection.get(new float[16]),
                camera.field_1352,
                camera.field_1351,
                camera.field_1350
        );
        // The outputs are wrapped in new Matrix4f objects rather than written into the incoming
        // ones.
        args.set(1, new Matrix4f().set(frame.view()));
        args.set(3, new Matrix4f().set(frame.projection()));
        args.set(4, frame.dx());
        args.set(5, frame.dy());
        args.set(6, frame.dz());
    }

    public static ViewTracker diagnostics() {
        return capture;
    }
}

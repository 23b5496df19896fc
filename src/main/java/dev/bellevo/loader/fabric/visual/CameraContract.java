/*
 * Lets any number of camera controllers subscribe at once and combines their answers. active and
 * hides OR every controller's result, and fov threads the value through each active controller in
 * turn. place lets at most one active controller position the camera, while resetAll and pose
 * reach every controller. The running results live in one-element arrays captured by the lambdas,
 * because Java lambdas cannot assign local variables.
 */
package dev.bellevo.loader.fabric.visual;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

public final class CameraContract {
    private static final VisualHooks.EventBus<Handler> controllers = VisualHooks.EventBus.create();

    private CameraContract() {
    }

    public static AutoCloseable install(Handler controller) {
        // There is no ownership check here, unlike the single-owner contracts, so several
        // controllers may be installed together.
        return controllers.subscribe(0, controller);
    }

    /** Installs a feature's static preview camera, given by its methods; it leaves the avatar's pose alone. */
    public static AutoCloseable install(BooleanSupplier active, FloatUnaryOperator fov, Predicate<class_1297> hides, Placer place,
            Runnable reset) {
        return install(new Handler() {
            @Override
            public boolean active() {
                return active.getAsBoolean();
            }

            @Override
            public float fov(float baseFov) {
                return fov.apply(baseFov);
            }

            @Override
            public boolean hides(class_1297 entity) {
                return hides.test(entity);
            }

            @Override
            public boolean place(class_4184 camera, class_1937 level, class_1297 entity, float partialTick, double[] position, float[] rotation) {
                return place.place(camera, level, entity, partialTick, position, rotation);
            }

            @Override
            public void pose(class_11890 avatar, class_10055 cameraState) {
            }

            @Override
            public void reset() {
                reset.run();
            }
        });
    }

    public static void resetAll() {
        controllers.invoke(controller -> {
            controller.reset();
            return null;
        }, null);
    }

    public static boolean active() {
        boolean[] active = {false};
        // Each callback returns the running OR, so the value produced for the last controller is
        // true if any controller reported active.
        return controllers.invoke(controller -> active[0] |= controller.active(), false);
    }

    public static float fov(float baseFov) {
        float[] result = {baseFov};
        return controllers.invoke(controller -> {
            // Example: base 70 with two active controllers, where the first returns 80 and the
            // second adds 5, gives 85. An inactive controller leaves the value as it was.
            if (controller.active()) result[0] = controller.fov(result[0]);
            return result[0];
        }, baseFov);
    }

    public static boolean hides(class_1297 entity) {
        boolean[] hidden = {false};
        return controllers.invoke(controller -> hidden[0] |= controller.hides(entity), false);
    }

    // Only one active controller may place the camera per frame.
    public static boolean place(class_4184 camera, class_1937 level, class_1297 entity, float partialTick, double[] position, float[] rotation) {
        boolean[] applied = {false};
        return controllers.invoke(controller -> {
            // A controller whose place returned false does not set applied, so a later active
            // controller may still position the camera without triggering the exception.
            if (!controller.active()) return applied[0];
            if (applied[0]) throw new IllegalStateException("Two preview cameras acquired one frame");
            applied[0] = controller.place(camera, level, entity, partialTick, position, rotation);
            return applied[0];
        }, false);
    }

    public static void pose(class_11890 avatar, class_10055 cameraState) {
        controllers.invoke(controller -> {
            controller.pose(avatar, cameraState);
            return null;
        }, null);
    }

    public interface Handler {
        boolean active();

        float fov(float baseFov);

        boolean hides(class_1297 entity);

        boolean place(class_4184 camera, class_1937 level, class_1297 entity, float partialTick, double[] position, float[] rotation);

        void pose(class_11890 avatar, class_10055 cameraState);

        void reset();
    }

    public interface Placer {
        boolean place(class_4184 camera, class_1937 level, class_1297 entity, float partialTick, double[] position, float[] rotation);
    }
}

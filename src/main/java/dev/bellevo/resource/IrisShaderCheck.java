/*
 * Asks the Iris shader mod, once at class load and only if it is loaded, for its API instance and
 * a handle to isShaderPackInUse, then reuses both on every inUse call. Any failure leaves both
 * null, and inUse then reports false.
 */
package dev.bellevo.resource;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

public final class IrisShaderCheck {
    private static final @Nullable Object IRIS;
    private static final @Nullable MethodHandle IN_USE;

    // Iris is reached reflectively so nothing breaks when it is absent
    static {
        Object instance = null;
        MethodHandle check = null;
        if (FabricLoader.getInstance().isModLoaded("iris")) {
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                instance = api.getMethod("getInstance").invoke(null);
                check = MethodHandles.publicLookup().findVirtual(
                        api,
                        "isShaderPackInUse",
                        MethodType.methodType(boolean.class)
                );
            } catch (ReflectiveOperationException | LinkageError e) {
                VisualManager.LOGGER.warn("Bellevo could not ask Iris whether a shader pack is in use", e);
                // Both are reset so a half-finished lookup never leaves an instance without its
                // handle.
                instance = null;
                check = null;
            }
        }
        IRIS = instance;
        IN_USE = check;
    }

    private IrisShaderCheck() {
    }

    public static boolean inUse() {
        if (IRIS == null || IN_USE == null) return false;
        try {
            return (boolean) IN_USE.invoke(IRIS);
        } catch (Throwable t) {
            return false;
        }
    }
}

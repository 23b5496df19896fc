/*
 * Lists the services the loader gives an external module. Every registration returns an
 * AutoCloseable, and closing it undoes the registration. own ties any other resource to the module
 * and hands the same object back for chaining. The HUD layout, layer, world frame, world time and
 * refresh hooks throw UnsupportedOperationException unless the host overrides them. A module that
 * uses them should be ready to catch that exception. settings, resource and metric give the module
 * its configuration, bundled files and a named numeric reporting channel.
 */
package dev.bellevo.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * What the loader hands an external module.
 */
public interface ModuleContext {

    /** The module's settings as key-value pairs. */
    Map<String, String> settings();

    /** Registers a callback run every frame. */
    AutoCloseable onFrame(DoubleConsumer callback);

    /** Registers a callback run while the HUD renders. */
    AutoCloseable onHud(Consumer<HudCanvas> callback);

    /** Registers a HUD layout callback; unsupported by default. */
    default AutoCloseable onHudLayout(Consumer<HudCanvas> callback) {
        throw new UnsupportedOperationException("HUD layout hooks unavailable");
    }

    /** Suppresses the given vanilla HUD layers; unsupported by default. */
    default AutoCloseable hideHudLayers(Set<HudLayer> layers) {
        throw new UnsupportedOperationException("HUD layer hooks unavailable");
    }

    /** Registers a callback given the world view each world frame; unsupported by default. */
    default AutoCloseable onWorldFrame(Consumer<WorldView> callback) {
        throw new UnsupportedOperationException("World hooks unavailable");
    }

    /** Registers a transform of the world day time; unsupported by default. */
    default AutoCloseable onWorldTime(WorldTimeTransform callback) {
        throw new UnsupportedOperationException("World time hooks unavailable");
    }

    /** Requests a world refresh; unsupported by default. */
    default void refreshWorld() {
        throw new UnsupportedOperationException("World refresh unavailable");
    }

    /** Registers a resource owned by the module and returns it. */
    <T extends AutoCloseable> T own(T resource);

    /** Opens a resource bundled with the module. */
    InputStream resource(String relativePath) throws IOException;

    /** Reports a named numeric metric. */
    void metric(String name, double value);
}

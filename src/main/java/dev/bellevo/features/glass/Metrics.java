/*
 * The glass feature's metric channel: every named event the renderer reports counts up on the
 * running module's context.
 */
package dev.bellevo.features.glass;

import dev.bellevo.loader.api.ModuleContext;

final class Metrics {
    static ModuleContext context;
    private static int count;

    private Metrics() {
    }

    static void metric(String name) {
        if (context != null) context.metric(name, ++count);
    }
}

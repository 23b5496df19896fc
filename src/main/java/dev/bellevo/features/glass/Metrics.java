/*
 * The glass feature's metric channel: every named event the renderer reports counts up on the
 * running module's context.
 */
package dev.bellevo.features.glass;

import dev.bellevo.loader.api.ModuleContext;

import java.util.HashMap;
import java.util.Map;

final class Metrics {
    static ModuleContext context;
    private static final Map<String, Integer> counts = new HashMap<>();

    private Metrics() {
    }

    static void metric(String name) {
        if (context != null) context.metric(name, counts.merge(name, 1, Integer::sum));
    }
}

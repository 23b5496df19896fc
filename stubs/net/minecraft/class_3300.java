// Stand-in for Minecraft's class_3300 (intermediary name, the resource manager): members the mod calls, plain defaults.
// method_14486 (and open) read assets/<namespace>/<path> from the class path, so the mod's bundled
// assets can be loaded; method_14488 finds nothing.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface class_3300 {
    default Optional<class_3298> method_14486(class_2960 id) {
        URL url = class_3300.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return url == null ? Optional.empty() : Optional.of(new class_3298(null, url::openStream));
    }

    default InputStream open(class_2960 id) throws IOException {
        return method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString())).method_14482();
    }

    default Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        return Map.of();
    }
}

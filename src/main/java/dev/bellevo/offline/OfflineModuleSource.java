/*
 * The offline build's module source. Every module is bundled: its entry in /bellevo-loader.json
 * names its entrypoint class and the package prefixes it owns, and its classes and files are read
 * from the mod's own class path. Envelope verification stays disabled (see ModuleVerifier), so the
 * module is built straight from the bundled entry. The offline build authorizes itself once, at
 * start (OfflineBootstrap), so a bundled module's authorization never ends and is not renewed. An
 * unknown id is an ordinary failure, never a denial.
 */
package dev.bellevo.offline;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.runtime.ModuleSource;
import dev.bellevo.loader.security.ModuleSpec;
import dev.bellevo.loader.security.VerifiedModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class OfflineModuleSource implements ModuleSource {
    private final Map<String, ModuleSpec> specs = new HashMap<>();

    public OfflineModuleSource() {
        try (InputStream in = OfflineModuleSource.class.getResourceAsStream("/bellevo-loader.json")) {
            if (in == null) throw new IllegalStateException("bellevo-loader.json missing");
            for (JsonElement value : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("modules")) {
                JsonObject entry = value.getAsJsonObject();
                String id = entry.get("id").getAsString();
                specs.putIfAbsent(id, new ModuleSpec(id, entry.get("build").getAsString(),
                        entry.get("entrypoint").getAsString(),
                        entry.getAsJsonArray("packages").asList().stream().map(JsonElement::getAsString).toList(),
                        Instant.MAX));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Override
    public Prepared fetch(String id, String settingsJson) {
        ModuleSpec spec = specs.get(id);
        if (spec == null) throw new IllegalArgumentException("Module not bundled: " + id);
        ClassLoader classes = OfflineModuleSource.class.getClassLoader();
        return new Prepared(new VerifiedModule(spec, path -> {
            try (InputStream in = classes.getResourceAsStream(path)) {
                return in == null ? null : in.readAllBytes();
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }), spec.expiresAt());
    }
}

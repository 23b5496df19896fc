/*
 * Reads a JSON sound catalog from a module resource and validates every row. It registers the
 * sound events and file bindings in the sound manager through the OwnedSoundAccess view, keeping
 * each catalog under a sequence number. Every entry point requires the owner thread. install
 * prepares the whole catalog before touching the manager, so a bad row leaves nothing registered.
 * The returned AutoCloseable removes only that catalog's events and file mappings, and reload
 * writes every retained catalog's bindings again.
 */
package dev.bellevo.loader.fabric.visual;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.mixin.OwnedSoundAccess;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1110;
import net.minecraft.class_1111;
import net.minecraft.class_1115;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Removable identities from an admitted, payload-owned sound file.
 */
public final class SoundCatalog {
    /**
     * Maps a catalog handle number to its id-to-registration map, kept in install order. Each
     * stored map is an immutable copy, and at most 128 catalogs are held at once.
     */
    private static final Map<Long, Map<class_2960, SoundRegistration>> owners =
            new LinkedHashMap<>();
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(class_1110.class, new class_1115())
            .create();
    /**
     * Only ever incremented, so every install gets a distinct key starting at 1 and removal never
     * frees one for reuse.
     */
    private static long sequence;

    private SoundCatalog() {
    }

    private static void owner() {
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("Sound registry owner thread");
        }
    }

    public static int owners() {
        owner();
        return owners.size();
    }

    public static AutoCloseable install(ModuleContext context, String descriptor) throws IOException {
        owner();
        final JsonObject json;
        try (var stream = context.resource(descriptor);
             var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The object must hold 1 to 256 rows, and a new catalog is refused once 128 are already
        // held.
        if (json.isEmpty() || json.size() > 256 || owners.size() >= 128) {
            throw new IllegalArgumentException("Owned sound catalog limit");
        }
        final var prepared = new LinkedHashMap<class_2960, SoundRegistration>();
        for (var row : json.entrySet()) {
            // Keys must be 1 to 96 lowercase letters, digits, underscores, dots or hyphens. For
            // example "swing.light_1" passes and "Swing" fails. The identifier is then built from
            // the key by VisualManager.id.
            if (!row.getKey().matches("[a-z0-9_.-]{1,96}")) {
                throw new IllegalArgumentException("Owned sound identity");
            }
            final var id = VisualManager.id(row.getKey());
            // An id already held by any retained catalog is rejected, so ids stay unique across
            // all installed catalogs.
            for (final var existing : owners.values()) {
                if (existing.containsKey(id)) {
                    throw new IllegalStateException("Sound event already owned");
                }
            }
            final var registration = GSON.fromJson(row.getValue(), class_1110.class);
            if (registration.method_4761().isEmpty() || registration.method_4761().size() > 64) {
                throw new IllegalArgumentException("Owned sound file count");
            }
            final var event = new class_1146(id, registration.method_4762());
            for (final var sound : registration.method_4761()) {
                // Each listed sound must have the field_5474 type, the bellevo namespace, and a
                // resource that VisualAssets can supply. bind later relies on that resource
                // through orElseThrow.
                if (sound.method_4768() != class_1111.class_1112.field_5474
                        || !sound.method_4767().method_12836().equals("bellevo")
                        || VisualAssets.resource(sound.method_4766()).isEmpty()) {
                    throw new IllegalArgumentException("Sound must refer to its admitted private file");
                }
                event.method_4885(sound);
            }
            prepared.put(id, new SoundRegistration(event, List.copyOf(registration.method_4761())));
        }
        final var access = (OwnedSoundAccess) class_310.method_1551().method_1483();
        // Runs only after every row is prepared. A clash with any event already in the manager
        // therefore fails before anything is stored or bound.
        if (prepared.keySet().stream().anyMatch(access.bellevo$events()::containsKey)) {
            throw new IllegalStateException("An existing sound event cannot be replaced by a payload");
        }
        final long identity = ++sequence;
        owners.put(identity, Map.copyOf(prepared));
        bind(prepared);
        return () -> {
            owner();
            // remove yields null on a second close, so closing twice does nothing.
            final var removed = owners.remove(identity);
            if (removed == null) return;
            final var sounds = class_310.method_1551().method_1483();
            final var current = (OwnedSoundAccess) sounds;
            removed.forEach((id, registration) -> {
                sounds.method_4875(id, null);
                // The two-argument remove drops the entry only while the map still holds this
                // catalog's own event object.
                current.bellevo$events().remove(id, registration.event());
                for (final var file : registration.files()) {
                    if (owners.values().stream().flatMap(held -> held.values().stream())
                            .noneMatch(other -> other.files().stream()
                                    .anyMatch(f -> f.method_4766().equals(file.method_4766())))) {
                        current.bellevo$files().remove(file.method_4766());
                    }
                }
            });
        };
    }

    private static void bind(Map<class_2960, SoundRegistration> registrations) {
        final var access = (OwnedSoundAccess) class_310.method_1551().method_1483();
        registrations.forEach((id, registration) -> {
            access.bellevo$events().put(id, registration.event());
            for (final var file : registration.files()) {
                access.bellevo$files().put(file.method_4766(),
                        VisualAssets.resource(file.method_4766()).orElseThrow());
            }
        });
    }

    /**
     * Binds every retained catalog to the sound manager again.
     */
    public static void reload() {
        owner();
        for (final var registration : owners.values()) bind(registration);
    }

    private record SoundRegistration(class_1146 event, List<class_1111> files) {
    }
}

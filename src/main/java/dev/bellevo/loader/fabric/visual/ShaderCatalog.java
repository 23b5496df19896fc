/*
 * Admits module-supplied shader sources under the bellevo namespace and serves them preprocessed
 * when a shader of that namespace is requested. install validates the paths, records a SHA-256
 * digest per resource and registers an Owner holding the module context, its ids and a cache of
 * preprocessed text. The returned handle removes that owner and passes its ids, together with
 * those other owners still hold, to PipelineCleanup.releaseShaders. Every public entry point and
 * the handle run the method_18854 owner-thread check, so the plain maps are only touched from that
 * thread.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.shaders.ShaderType;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.mixin.ShaderPreprocessorAccess;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3262;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

public final class ShaderCatalog {
    private static final Map<Long, Owner> owners = new LinkedHashMap<>();
    /**
     * Digests stay here after their owner closes, so the content check in install keeps applying
     * to an id for the rest of the session.
     */
    private static final Map<class_2960, String> published = new HashMap<>();
    private static long sequence;

    private ShaderCatalog() {
    }

    private static void check() {
        if (!class_310.method_1551().method_18854()) throw new IllegalStateException("Shader source owner thread");
    }

    public static int owners() {
        check();
        return owners.size();
    }

    public static int cachedOwnedShaders() {
        check();
        return PipelineCleanup.cachedShaders(published.keySet());
    }

    public static AutoCloseable install(ModuleContext context, List<String> paths) throws Exception {
        check();
        // Up to 127 existing owners are allowed, and each install must name between 1 and 256
        // paths.
        if (owners.size() >= 128 || paths.isEmpty() || paths.size() > 256)
            throw new IllegalArgumentException("Shader resource limits");

        LinkedHashSet<class_2960> ids = new LinkedHashSet<>();
        HashMap<class_2960, String> hashes = new HashMap<>();
        for (String path : paths) {
            // Example: shaders/core/glow_a.fsh passes, while an uppercase letter, another
            // directory or a .json extension fails. The .. and // checks reject parent and empty
            // segments that the character class would otherwise allow.
            if (!path.matches("shaders/(core|include)/[a-z0-9_./-]+\\.(vsh|fsh|glsl)")
                || path.contains("..") || path.contains("//"))
                throw new IllegalArgumentException("Unsafe shader resource path");

            class_2960 id = VisualManager.id(path);
            if (!ids.add(id)) throw new IllegalArgumentException("Duplicate shader resource");

            byte[] bytes = read(context, path);
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
                hashes.put(id, HexFormat.of().formatHex(hash));
            } finally {
                // Only the digest is kept; open rereads the module resource whenever the source is
                // needed again.
                Arrays.fill(bytes, (byte) 0);
            }

            // Already published shaders cannot be replaced with different content at runtime.
            if (published.containsKey(id) && !published.get(id).equals(hashes.get(id)))
                throw new IllegalStateException("Changed shader requires a client restart");
        }

        // Counts only ids new to published. Example: 2040 published and 10 paths of which 3 are
        // known gives 2047, which passes, while 9 new ids would make 2049 and fail.
        long added = hashes.keySet().stream().filter(id -> !published.containsKey(id)).count();
        if (published.size() + added > 2048) throw new IllegalStateException("Shader catalog limit");

        // All validation happens above, so a failed install leaves owners and published unchanged.
        long identity = ++sequence;
        published.putAll(hashes);
        owners.put(identity, new Owner(context, Set.copyOf(ids), new HashMap<>()));
        return () -> {
            check();
            Owner old = owners.remove(identity);
            // Closing the same handle twice finds no owner and returns without releasing anything
            // again.
            if (old == null) return;
            old.compiled().clear();
            HashSet<class_2960> retained = new HashSet<>();
            for (Owner active : owners.values()) retained.addAll(active.paths());
            PipelineCleanup.releaseShaders(old.paths(), retained);
        };
    }

    private static byte[] read(ModuleContext context, String path) throws IOException {
        try (InputStream input = context.resource("assets/bellevo/" + path)) {
            if (input == null) throw new FileNotFoundException("Missing owned shader resource");
            // Reading one byte past the 262144-byte limit reveals an oversized resource without
            // consuming all of it.
            byte[] bytes = input.readNBytes(262145);
            if (bytes.length > 262144) {
                Arrays.fill(bytes, (byte) 0);
                throw new IOException("Shader size limit");
            }
            return bytes;
        }
    }

    private static InputStream open(long identity, String path) throws IOException {
        check();
        Owner owner = owners.get(identity);
        if (owner == null) throw new IOException("Shader owner closed");
        // Runs lazily from the resources built in shader; the owner is looked up at open time, so
        // a resource captured before its owner closed throws IOException.
        return new ByteArrayInputStream(read(owner.context(), path));
    }

    public static String shader(class_2960 name, ShaderType type) {
        check();
        if (!name.method_12836().equals("bellevo")) return null;
        // Example: bellevo:core/glow with ShaderType.VERTEX maps to shaders/core/glow.vsh, and any
        // other type uses .fsh.
        String extension = type == ShaderType.VERTEX ? ".vsh" : ".fsh";
        class_2960 file = VisualManager.id("shaders/" + name.method_12832() + extension);
        Owner selected = null;
        for (Owner owner : owners.values()) if (owner.paths().contains(file)) {
            selected = owner;
            break;
        }
        if (selected == null) return null;

        String key = name + ":" + type;
        if (selected.compiled().containsKey(key)) return selected.compiled().get(key);

        try {
            class_3300 manager = class_310.method_1551().method_1478();
            HashMap<class_2960, class_3298> resources = new HashMap<>(manager.method_14488("shaders/include",
                id -> id.method_12832().endsWith(".glsl")));
            // Owned shader resources reuse the pack source of a bundled include.
            class_3262 source = manager.method_14486(VisualManager.id("shaders/include/frame.glsl"))
                .orElseThrow().method_45304();
            for (Map.Entry<Long, Owner> row : owners.entrySet()) {
                long identity = row.getKey();
                // Every owner's files are laid over the bundled .glsl includes, so a shader may
                // include files admitted by another module; for an id held by several owners, the
                // later owner's entry replaces the earlier one.
                for (class_2960 path : row.getValue().paths()) resources.put(path,
                    new class_3298(source, () -> open(identity, path.method_12832())));
            }

            byte[] bytes = read(selected.context(), file.method_12832());
            String value;
            try {
                value = String.join("", ShaderPreprocessorAccess.bellevo$preprocessor(resources, file)
                    .method_34229(new String(bytes, StandardCharsets.UTF_8)));
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
            selected.compiled().put(key, value);
            return value;
        } catch (Exception failure) {
            throw new IllegalStateException("Owned shader preprocessing failed", failure);
        }
    }

    private record Owner(ModuleContext context, Set<class_2960> paths, Map<String, String> compiled) {
    }
}

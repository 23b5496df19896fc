/*
 * Admits module files under assets/bellevo as in-memory resources served through a bundled pack
 * source. install reads and size-checks every path, then, under the class lock, compares each
 * SHA-256 digest with entries already held for that id and appends one Entry per id. resource
 * serves the first entry listed for an id, and the returned handle wipes and removes the closing
 * owner's entries. Several owners may hold the same id as long as their digests match.
 */
package dev.bellevo.loader.fabric.visual;

import dev.bellevo.loader.api.ModuleContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3262;
import net.minecraft.class_3298;

public final class VisualAssets {
    /**
     * Each id keeps an immutable list of entries in install order; lists are only ever replaced,
     * never edited in place.
     */
    private static final Map<class_2960, List<Entry>> entries = new HashMap<>();
    private static long sequence;

    private VisualAssets() {
    }

    public static synchronized int owners() {
        // Counts distinct owner identities across all ids, so an owner supplying several files
        // counts once.
        return (int) entries.values().stream().flatMap(List::stream).map(Entry::owner).distinct().count();
    }

    public static AutoCloseable install(ModuleContext context, List<String> paths) throws Exception {
        if (!class_310.method_1551().method_18854()) throw new IllegalStateException("Asset admission requires owner thread");
        if (paths.isEmpty() || paths.size() > 2048) throw new IllegalArgumentException("Visual asset entry limit");

        // Admitted assets reuse the pack source of a bundled resource.
        class_3262 source = class_310.method_1551().method_1478().method_14486(VisualManager.id("textures/brand/mark.png"))
            .orElseThrow().method_45304();
        LinkedHashMap<class_2960, byte[]> pending = new LinkedHashMap<>();
        long expanded = 0;
        try {
            for (String path : paths) {
                if (!path.matches("assets/bellevo/[a-zA-Z0-9_./-]+") || path.contains("..") || path.contains("//")
                    || !path.matches(".*\\.(png|ogg|json|glsl|vsh|fsh|glb|gltf|bin|obj|mtl|txt|md|vxm|pgv|mcmeta)$")) {
                    throw new IllegalArgumentException("Unsafe visual resource");
                }
                // Example: assets/bellevo/textures/gui/a.png becomes
                // VisualManager.id("textures/gui/a.png"). The duplicate check covers this call only,
                // since the same id from other owners is handled by the digest comparison below.
                class_2960 id = VisualManager.id(path.substring("assets/bellevo/".length()));
                if (pending.containsKey(id)) throw new IllegalArgumentException("Duplicate visual resource");
                byte[] bytes;
                try (InputStream input = context.resource(path)) {
                    bytes = input.readNBytes(8388609);
                }
                // Each file may be at most 8388608 bytes, read one byte past to detect excess, and
                // the running total at most 67108864; a file is only added to the total once it
                // fits on its own.
                if (bytes.length > 8388608 || (expanded += bytes.length) > 67108864L) {
                    Arrays.fill(bytes, (byte) 0);
                    throw new IllegalArgumentException("Visual asset size limit");
                }
                pending.put(id, bytes);
            }

            long identity;
            synchronized (VisualAssets.class) {
                HashMap<class_2960, String> hashes = new HashMap<>();
                for (Map.Entry<class_2960, byte[]> row : pending.entrySet()) {
                    String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(row.getValue()));
                    hashes.put(row.getKey(), digest);
                    for (Entry existing : entries.getOrDefault(row.getKey(), List.of())) {
                        // Every digest is compared before any entry is added, so a conflict leaves
                        // entries untouched.
                        if (!existing.digest().equals(digest)) throw new IllegalStateException("Two active modules supplied conflicting visual assets");
                    }
                }
                identity = ++sequence;
                pending.forEach((id, bytes) -> {
                    ArrayList<Entry> next = new ArrayList<>(entries.getOrDefault(id, List.of()));
                    next.add(new Entry(identity, bytes, hashes.get(id), source));
                    entries.put(id, List.copyOf(next));
                });
            }
            // Ownership of the buffers moved to the entries, so the finally block must not wipe them.
            pending.clear();
            return () -> {
                if (!class_310.method_1551().method_18854()) throw new IllegalStateException("Visual resource disposal owner thread");
                synchronized (VisualAssets.class) {
                    Iterator<Map.Entry<class_2960, List<Entry>>> iterator = entries.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<class_2960, List<Entry>> row = iterator.next();
                        ArrayList<Entry> keep = new ArrayList<>();
                        for (Entry entry : row.getValue()) if (entry.owner() == identity) Arrays.fill(entry.bytes(), (byte) 0);
                        else keep.add(entry);
                        // Ids left with no entries are dropped, so resource reports them as empty.
                        if (keep.isEmpty()) iterator.remove();
                        else row.setValue(List.copyOf(keep));
                    }
                }
            };
        } finally {
            pending.values().forEach(bytes -> Arrays.fill(bytes, (byte) 0));
        }
    }

    private static synchronized InputStream open(class_2960 id, long owner) throws IOException {
        for (Entry entry : entries.getOrDefault(id, List.of())) if (entry.owner() == owner)
            return new ByteArrayInputStream(entry.bytes().clone());
        throw new IOException("Visual resource owner closed");
    }

    public static synchronized Optional<class_3298> resource(class_2960 id) {
        List<Entry> owners = entries.get(id);
        if (owners == null || owners.isEmpty()) return Optional.empty();
        // The earliest-installed entry wins; its bytes match every later entry's, because install
        // refuses differing digests.
        Entry entry = owners.getFirst();
        long owner = entry.owner();
        // The resource is bound to this owner's identity, so after that owner closes, opening it
        // throws IOException even if another owner still supplies the id.
        return Optional.of(new class_3298(entry.source(), () -> open(id, owner)));
    }

    private record Entry(long owner, byte[] bytes, String digest, class_3262 source) {
    }
}

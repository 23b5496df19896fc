/*
 * Turns an assets/bellevo/ path into a stream, asking VisualAssets first and the classpath second,
 * then builds whole-byte and native-buffer reads on top of that under an 8 MiB cap.
 */
package dev.bellevo.resource;

import dev.bellevo.loader.fabric.visual.VisualAssets;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.class_3298;

import org.lwjgl.system.MemoryUtil;

public final class ResourceReader {
    private ResourceReader() {
    }

    /**
     * Opens a resource under {@code assets/bellevo/}, preferring the game's
     * resource manager and falling back to the classpath.
     */
    public static InputStream open(String path) throws IOException {
        // Blocking '..' and backslashes keeps lookups inside assets/bellevo/.
        if (!path.startsWith("assets/bellevo/") || path.contains("..") || path.contains("\\")) {
            throw new IOException("Invalid renderer resource");
        }
        String relative = path.substring("assets/bellevo/".length());
        // Names with other characters, such as capitals, skip VisualAssets and go straight to the
        // classpath.
        if (relative.matches("[a-z0-9_./-]+")) {
            Optional<class_3298> owned = VisualAssets.resource(VisualManager.id(relative));
            if (owned.isPresent()) return owned.get().method_14482();
        }
        // The leading slash resolves from the classpath root, not from this class's package.
        InputStream stream = ResourceReader.class.getResourceAsStream("/" + path);
        if (stream == null) throw new IOException("Missing renderer resource: " + path);
        return stream;
    }

    public static byte[] bytes(String path) throws IOException {
        try (InputStream stream = open(path)) {
            // One byte past the limit tells an oversized resource apart from one exactly at it
            byte[] out = stream.readNBytes(8 * 1024 * 1024 + 1);
            if (out.length > 8 * 1024 * 1024) throw new IOException("Renderer resource exceeds size limit");
            return out;
        }
    }

    public static ByteBuffer direct(String path) throws IOException {
        byte[] data = bytes(path);
        // The memory comes from memAlloc, so the caller owns it and must release it with
        // MemoryUtil.memFree.
        return MemoryUtil.memAlloc(data.length).put(data).flip();
    }
}

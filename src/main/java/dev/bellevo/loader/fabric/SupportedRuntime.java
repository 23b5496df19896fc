/*
 * Validates a JSON policy that must name exactly the classes in REQUIRED, each with a lowercase
 * SHA-256 hex digest. For every class it finds the file the class was loaded from, hashes that
 * file and compares the result. Each distinct file is hashed once per call, because several
 * classes can share one jar. Any problem, including a class that cannot be found, is rethrown as
 * Refused, so callers see a single failure type.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Checks that the loaded runtime libraries match the SHA-256 digests pinned by the policy. */
public final class SupportedRuntime {
    public static final class Refused extends IllegalStateException {
        private Refused(Throwable cause) {
            super("Bellevo requires the secure Fabric startup configuration. "
                    + "Install the supported Bellevo runtime before starting this build.", cause);
        }
    }

    private static final Set<String> REQUIRED = Set.of(
            "net.jpountz.lz4.LZ4Factory", "com.google.common.collect.ImmutableList",
            "io.netty.buffer.ByteBuf", "io.netty.util.Version",
            "io.netty.handler.codec.ByteToMessageDecoder",
            "io.netty.handler.codec.compression.ZlibDecoder",
            "io.netty.handler.codec.http.HttpObjectDecoder",
            "io.netty.handler.ssl.SslHandler", "io.netty.resolver.AddressResolver",
            "io.netty.channel.Channel",
            "io.netty.channel.epoll.Epoll", "io.netty.channel.kqueue.KQueue",
            "io.netty.channel.unix.Unix",
            "org.apache.logging.log4j.LogManager",
            "org.apache.logging.log4j.core.LoggerContext",
            "org.apache.logging.slf4j.Log4jLoggerFactory");

    private SupportedRuntime() {
    }

    public static void require(JsonObject policy) {
        try {
            var expected = parse(policy);
            var checked = new HashMap<Path, String>();
            for (var item : expected.entrySet()) {
                // Passing initialize=false loads the class without running its static
                // initializers.
                Class<?> type = Class.forName(item.getKey(), false, SupportedRuntime.class.getClassLoader());
                var source = type.getProtectionDomain().getCodeSource();
                // A missing code source or a non-file URL cannot be hashed as a plain file, so it
                // is refused rather than skipped.
                if (source == null || !source.getLocation().getProtocol().equals("file"))
                    throw new IOException("Unpinned library origin");
                // toRealPath resolves links, so two URLs pointing at the same jar share one entry
                // in checked.
                Path file = Path.of(source.getLocation().toURI()).toRealPath();
                String actual = checked.get(file);
                if (actual == null) {
                    actual = hash(file);
                    checked.put(file, actual);
                }
                // Both sides are lowercase hex: parse accepts only [a-f0-9]{64}, and
                // HexFormat.of() formats in lowercase.
                if (!actual.equals(item.getValue())) throw new IOException("Unsupported loaded library: " + item.getKey());
            }
        } catch (Exception | LinkageError failure) {
            // The catch also covers ClassNotFoundException, URISyntaxException and
            // NoClassDefFoundError, so every one of them becomes Refused.
            throw new Refused(failure);
        }
    }

    static Map<String, String> parse(JsonObject policy) throws IOException {
        // format must be the integer 1, id must match exactly, and libraries must be an object. A
        // wrong JSON type in format or id throws from getAsInt or getAsString rather than as
        // IOException, but require still wraps it.
        if (policy == null || !policy.has("format") || policy.get("format").getAsInt() != 1
                || !policy.has("id") || !policy.get("id").getAsString().equals("bellevo-secure-20261114")
                || !policy.has("libraries") || !policy.get("libraries").isJsonObject())
            throw new IOException("Missing secure runtime policy");
        JsonObject libraries = policy.getAsJsonObject("libraries");
        // Key sets must be equal, so both a missing entry and an extra entry are rejected.
        if (!libraries.keySet().equals(REQUIRED)) throw new IOException("Incomplete or unexpected runtime policy");
        TreeMap<String, String> result = new TreeMap<>();
        for (String name : REQUIRED) {
            JsonElement value = libraries.get(name);
            // Each value must be a JSON string of exactly 64 lowercase hex characters, the length
            // of a SHA-256 digest; uppercase hex is rejected.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                    || !value.getAsString().matches("[a-f0-9]{64}"))
                throw new IOException("Invalid runtime library digest");
            result.put(name, value.getAsString());
        }
        return Map.copyOf(result);
    }

    private static String hash(Path path) throws Exception {
        BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class);
        // Only regular files from 1 byte to 32 MiB (33,554,432 bytes) are hashed.
        if (!before.isRegularFile() || before.size() < 1 || before.size() > 33_554_432)
            throw new IOException("Library dimensions");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = Files.newInputStream(path)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class);
        // Size, modification time and file key are read again after hashing. Any difference means
        // the hashed bytes may not match the file's current content, so the result is discarded.
        if (before.size() != after.size() || !before.lastModifiedTime().equals(after.lastModifiedTime())
                || !Objects.equals(before.fileKey(), after.fileKey()))
            throw new IOException("Library changed while checking");
        return HexFormat.of().formatHex(digest.digest());
    }
}

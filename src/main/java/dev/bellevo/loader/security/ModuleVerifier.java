/*
 * Keeps the key and the clock that envelope checks are built on, and offers a static SHA-256
 * helper.
 */
package dev.bellevo.loader.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.time.Clock;
import java.util.Objects;

import javax.crypto.SecretKey;

public final class ModuleVerifier {
    private final PublicKey trustedKey;
    private final Clock clock;

    /**
     * The clock must be non-null, but the key is stored exactly as given, with no null check.
     */
    public ModuleVerifier(final PublicKey trustedKey, final Clock clock) {
        this.trustedKey = trustedKey;
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public VerifiedModule verify(final ModuleEnvelope envelope, final SecretKey key, final String moduleId, final String build) {
        throw new UnsupportedOperationException("Envelope verification is disabled in the offline build");
    }

    /**
     * Always yields a 32-byte digest. A fresh MessageDigest is created on each call, so the helper
     * keeps no state shared between threads.
     */
    public static byte[] hash(final byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    public PublicKey trustedKey() {
        return this.trustedKey;
    }

    public Clock clock() {
        return this.clock;
    }
}

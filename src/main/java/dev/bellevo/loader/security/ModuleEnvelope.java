/*
 * Holds a module's manifest, signature and ciphertext as byte arrays. Each array is copied on the
 * way in and on the way out, so later changes to the caller's arrays or to returned arrays never
 * alter what the envelope holds.
 */
package dev.bellevo.loader.security;

import java.util.Arrays;

public final class ModuleEnvelope {
    private final byte[] manifest;
    private final byte[] signature;
    private final byte[] ciphertext;

    public ModuleEnvelope(final byte[] manifest, final byte[] signature, final byte[] ciphertext) {
        this.manifest = copy(manifest);
        this.signature = copy(signature);
        this.ciphertext = copy(ciphertext);
    }

    public byte[] manifest() {
        return copy(this.manifest);
    }

    public byte[] signature() {
        return copy(this.signature);
    }

    public byte[] ciphertext() {
        return copy(this.ciphertext);
    }

    /**
     * A null argument becomes an empty array, so the accessors never return null; for example, new
     * ModuleEnvelope(null, sig, data).manifest() has length 0.
     */
    private static byte[] copy(final byte[] bytes) {
        return bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }
}

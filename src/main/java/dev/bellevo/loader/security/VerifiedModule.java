/*
 * A module whose content has been accepted: its spec plus a reader that returns the bytes of one
 * of its files by path ("a/b/C.class", "assets/bellevo/x.png"), or null when it has no such file.
 * Closing drops the reader; a second close does nothing. A class loader built from the module
 * takes the reader while the module is open and keeps it for its own lifetime.
 */
package dev.bellevo.loader.security;

import java.util.function.Function;

public final class VerifiedModule implements AutoCloseable {
    private final ModuleSpec spec;
    private Function<String, byte[]> files;

    public VerifiedModule(final ModuleSpec spec, final Function<String, byte[]> files) {
        this.spec = spec;
        this.files = files;
    }

    public ModuleSpec spec() {
        return this.spec;
    }

    public Function<String, byte[]> files() {
        return this.files;
    }

    @Override
    public void close() {
        this.files = null;
    }
}

/*
 * Describes a module as an id, a build, an entry point, a list of owned package prefixes and an
 * expiry instant. The constructor rejects every null argument with a NullPointerException that
 * names the field, then keeps an unmodifiable copy of the prefix list. owns tests class membership
 * by plain string-prefix match against that list. equals and hashCode use all five fields, while
 * toString prints only the first three.
 */
package dev.bellevo.loader.security;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public final class ModuleSpec {
    public static final int API_VERSION = 1;
    private final String id;
    private final String build;
    private final String entrypoint;
    private final List<String> packages;
    private final Instant expiresAt;

    public ModuleSpec(final String id, final String build, final String entrypoint, final List<String> packages, final Instant expiresAt) {
        this.id = Objects.requireNonNull(id, "id");
        this.build = Objects.requireNonNull(build, "build");
        this.entrypoint = Objects.requireNonNull(entrypoint, "entrypoint");
        // List.copyOf also throws on null elements, and because the copy is unmodifiable,
        // packages() can hand it out without copying again.
        this.packages = List.copyOf(Objects.requireNonNull(packages, "packages"));
        this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
    }

    /**
     * Returns on the first matching prefix. Because the match is raw startsWith, a prefix without
     * a trailing dot also owns sibling names: with the prefix "a.b", the class "a.bc.X" is owned.
     */
    public boolean owns(final String className) {
        // Null and empty names are rejected before the loop, so they are never owned, even when
        // the list holds an empty prefix.
        if (className == null || className.isEmpty()) {
            return false;
        }
        for (final String prefix : this.packages) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public String id() {
        return this.id;
    }

    public String build() {
        return this.build;
    }

    public String entrypoint() {
        return this.entrypoint;
    }

    public List<String> packages() {
        return this.packages;
    }

    public Instant expiresAt() {
        return this.expiresAt;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ModuleSpec)) {
            return false;
        }
        final ModuleSpec spec = (ModuleSpec) o;
        return this.id.equals(spec.id) && this.build.equals(spec.build) && this.entrypoint.equals(spec.entrypoint) && this.packages.equals(spec.packages) && this.expiresAt.equals(spec.expiresAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.build, this.entrypoint, this.packages, this.expiresAt);
    }

    @Override
    public String toString() {
        return "ModuleSpec[id=" + this.id + ", build=" + this.build + ", entrypoint=" + this.entrypoint + "]";
    }
}

/*
 * Obtains a verified module for an id and its settings JSON, together with the instant its
 * authorization expires. Renewable sources can also extend that instant, and closing a Prepared
 * closes the module it holds.
 */
package dev.bellevo.loader.runtime;

import dev.bellevo.loader.security.VerifiedModule;

import java.time.Instant;

/** Supplies verified modules together with how long they are authorized. */
@FunctionalInterface
public interface ModuleSource {
  Prepared fetch(String id, String settingsJson) throws Exception;

  /** A source that can also renew a module's authorization deadline. */
  interface Renewable extends ModuleSource {
    Instant renew(String id, String settingsJson) throws Exception;
  }

  record Prepared(VerifiedModule module, Instant authorizedUntil)
      implements AutoCloseable {
    @Override
    public void close() {
      module.close();
    }
  }
}

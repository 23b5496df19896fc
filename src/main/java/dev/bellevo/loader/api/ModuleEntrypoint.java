/*
 * The loader calls start once with a context; closing the returned handle ends the module.
 */
package dev.bellevo.loader.api;

/** Entry point of an external module; {@link #start} returns its lifetime handle. */
public interface ModuleEntrypoint {
    AutoCloseable start(ModuleContext context) throws Exception;
}

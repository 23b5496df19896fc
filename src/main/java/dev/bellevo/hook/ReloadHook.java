/*
 * Marks a custom-geometry submit that the first-person hand pass copies into its own buffer as
 * well as forwarding it (HandRenderWrapper); unmarked submits are only forwarded.
 */
package dev.bellevo.hook;

public interface ReloadHook {
}

/*
 * Switches of the diorama's buffers. exactGrowth makes QuadBuffer grow to the exact size on every
 * append instead of doubling; it is off.
 */
package dev.bellevo.features.home;

final class Config {
    static boolean exactGrowth;

    private Config() {
    }
}

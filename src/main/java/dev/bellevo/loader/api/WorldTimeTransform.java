/*
 * Given the current day time and the world's sky-light and fixed-time flags, returns the day time
 * to use instead.
 */
package dev.bellevo.loader.api;

/**
 * Computes an adjusted world day time.
 */
@FunctionalInterface
public interface WorldTimeTransform {
    long apply(long dayTime, boolean hasSkyLight, boolean fixedTime);
}

/*
 * Of the playback state only the flag that LyricLayout and PlacementScorer read is left.
 */
package dev.bellevo.features.spotify;

final class PlaybackState {
    /** Never set, so it reads false. */
    static boolean flag;

    private PlaybackState() {
    }
}

/*
 * Defines the closed set of playback events as a sealed interface of records, so a switch over
 * SpotifyEvent can cover every case; each record that carries a value also offers a second
 * accessor returning that same component unchanged under another name.
 */
package dev.bellevo.features.spotify;

public sealed interface SpotifyEvent {

    record Play() implements SpotifyEvent {}

    record Pause() implements SpotifyEvent {}

    record Stop() implements SpotifyEvent {}

    record Next() implements SpotifyEvent {}

    record Previous() implements SpotifyEvent {}

    /**
     * positionMs returns position as stored; no unit conversion happens here.
     */
    record Seek(long position) implements SpotifyEvent {

        public long positionMs() {
            return position;
        }
    }

    record Toggle(boolean enabled) implements SpotifyEvent {

        public boolean on() {
            return enabled;
        }
    }

    record ModeChange(SpotifyPlayer.PlaybackMode playbackMode) implements SpotifyEvent {

        public SpotifyPlayer.PlaybackMode mode() {
            return playbackMode;
        }
    }

    record Volume(float value) implements SpotifyEvent {

        public float level() {
            return value;
        }
    }

    record Mute(boolean on) implements SpotifyEvent {

        public boolean muted() {
            return on;
        }
    }
}

/*
 * The player as the panel sees it: the playing track and its cover, whether it plays and where it
 * is (smoothed from the reports by PlaybackClock), the playback mode, volume and mute, and the
 * track's lyrics. A player connection would report the track through report and carry out the
 * commands that send also applies here at once; no such connection exists in this tree, so the
 * player stays empty until something reports to it.
 */
package dev.bellevo.features.spotify;

import org.jspecify.annotations.Nullable;

final class SpotifyPlayer {
    enum PlaybackMode {
        NORMAL,
        SHUFFLE,
        REPEAT,
        REPEAT_ONE
    }

    private final PlaybackClock clock = new PlaybackClock();
    LyricsFetcher.@Nullable TrackQuery track;
    /** Names the cover; empty while there is none. */
    String coverKey = "";
    byte @Nullable [] cover;
    PlaybackMode mode = PlaybackMode.NORMAL;
    float volume = 1;
    boolean muted;
    volatile SpotifyState lyrics = SpotifyState.EMPTY;

    /** Times are System.nanoTime values, positions milliseconds. A new track drops the old one's lyrics. */
    void report(LyricsFetcher.TrackQuery track, String coverKey, byte @Nullable [] cover, long positionMs, boolean playing, long now) {
        if (!track.equals(this.track)) {
            this.track = track;
            lyrics = SpotifyState.EMPTY;
            clock.reset();
        }
        this.coverKey = coverKey;
        this.cover = cover;
        clock.report(positionMs, playing, now);
    }

    /** Next and Previous only change the track through the connection. */
    void send(SpotifyEvent event, long now) {
        switch (event) {
            case SpotifyEvent.Play play -> clock.report(position(now), true, now);
            case SpotifyEvent.Pause pause -> clock.report(position(now), false, now);
            case SpotifyEvent.Toggle toggle -> clock.report(position(now), toggle.on(), now);
            case SpotifyEvent.Stop stop -> clock.report(0, false, now);
            case SpotifyEvent.Seek seek -> clock.seek(seek.positionMs(), now);
            case SpotifyEvent.ModeChange change -> mode = change.mode();
            case SpotifyEvent.Volume level -> volume = level.level();
            case SpotifyEvent.Mute mute -> muted = mute.muted();
            case SpotifyEvent.Next next -> {
            }
            case SpotifyEvent.Previous previous -> {
            }
        }
    }

    double position(long now) {
        return clock.update(now);
    }

    boolean playing() {
        return clock.playing();
    }
}

/*
 * The lyric services LyricsFetcher asks for a track, in the order asked. None is named in this
 * tree: their addresses were in the encoded string tables, which are empty here, so the list is
 * empty and a lookup finds no lyrics.
 */
package dev.bellevo.features.spotify;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

final class LyricSources {
    private LyricSources() {
    }

    static List<Source> sources(LyricsFetcher.TrackQuery query) {
        return List.of();
    }

    /**
     * One request for a track. The first sources are asked together before the others; words
     * sources can give word timing; an exact source answers for exactly this recording. parse
     * reads an answer (null when the service had none); otherRecording, where there is one, reads
     * the word timing the answer holds for another recording of the same song.
     */
    record Source(String name, String url, boolean first, boolean words, boolean exact,
            Function<@Nullable JsonElement, SpotifyState> parse, @Nullable Function<JsonElement, SpotifyState> otherRecording) {
    }
}

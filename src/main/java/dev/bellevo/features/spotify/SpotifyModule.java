/*
 * Spotify: what is playing, with its cover, playback controls and synced lyrics. Running, it shows
 * the player panel as its preview and on its page, and looks up the lyrics of each new track the
 * player reports through LyricsFetcher, which keeps them in a cache beside the other settings.
 * How the playing track reaches the mod is not in this tree (see SpotifyPlayer).
 */
package dev.bellevo.features.spotify;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.ModuleSettingsScreen;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.setting.BooleanSetting;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

public final class SpotifyModule extends FabricModule {
    final BooleanSetting lyricsShown = bool("lyrics", "Lyrics", "Synced lyrics under the player", true);
    final SpotifyPlayer player = new SpotifyPlayer();
    /** Made for the first track reported. */
    private LyricsFetcher lyrics;

    public SpotifyModule() {
        super("spotify_player", "Spotify", "What is playing, with synced lyrics", "music");
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(ModulePages.register(id(), getClass().getClassLoader(), () -> new ModuleSettingsScreen(this, new ModuleSettingsScreen.WardrobeView() {
            private final SpotifyPanel panel = new SpotifyPanel(SpotifyModule.this);

            @Override
            public float height() {
                return 348;
            }

            @Override
            public void render(UiContext frame, float width) {
                panel.render(frame, 0, 0, width, true);
            }

            @Override
            public boolean mouseDown(float x, float y, int button) {
                return panel.mouseDown(x, y, button);
            }

            @Override
            public void mouseDrag(float x, float y) {
                panel.mouseDrag(x, y);
            }

            @Override
            public void mouseUp() {
                panel.mouseUp();
            }
        }, null) {
        }));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new SpotifyPanel2(this);
    }

    @Override
    protected void onDisable() {
        if (lyrics != null) lyrics.closeOwned();
        lyrics = null;
    }

    /** What a player connection calls with each report; positions are milliseconds. */
    void report(LyricsFetcher.TrackQuery track, String coverKey, byte @Nullable [] cover, long positionMs, boolean playing) {
        boolean fresh = !track.equals(player.track);
        player.report(track, coverKey, cover, positionMs, playing, System.nanoTime());
        if (!fresh) return;
        if (lyrics == null) {
            lyrics = new LyricsFetcher("Bellevo", FabricLoader.getInstance().getConfigDir().resolve("bellevo").resolve("lyrics"),
                    VisualManager.LOGGER::debug);
        }
        lyrics.lookup(track).thenAccept(found -> {
            if (track.equals(player.track)) player.lyrics = found;
        });
    }
}

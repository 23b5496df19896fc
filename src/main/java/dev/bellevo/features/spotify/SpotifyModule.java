/*
 * Spotify: what is playing, with its cover, playback controls and synced lyrics. Running, it shows
 * the player panel as its preview and on its page, and looks up the lyrics of each new track the
 * player reports through LyricsFetcher, which keeps them in a cache beside the other settings.
 * While the lyrics setting is on, the words of the synced line being sung float on the HUD: each
 * is spawned when WordSpans says it is reached, placed where PlacementScorer scores best and drawn
 * by LyricRenderer. How the playing track reaches the mod is not in this tree (see SpotifyPlayer).
 */
package dev.bellevo.features.spotify;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.ModuleSettingsScreen;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.setting.BooleanSetting;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

public final class SpotifyModule extends FabricModule {
    /** The size, in GUI pixels, the floating words are drawn at. */
    private static final float WORD_SIZE = 24;

    final BooleanSetting lyricsShown = bool("lyrics", "Lyrics", "Synced lyrics under the player", true);
    final SpotifyPlayer player = new SpotifyPlayer();
    /** Made for the first track reported. */
    private LyricsFetcher lyrics;
    private final long epoch = System.nanoTime();
    private final LyricTrack<PlacementScorer.Rect> shown = new LyricTrack<>();
    private final LyricLayout<PlacementScorer.Rect> floating = new LyricLayout<>();
    /** Made for the first line shown, since PlacementScorer and LyricRenderer only load once their tables do. */
    private PlacementScorer scorer;
    private final LyricRenderer.RenderOptions options = new LyricRenderer.RenderOptions();
    private SpotifyState sungLyrics;
    private int sung = -1;
    /** Puts each word on its side of the screen where the scorer finds the best of a few boxes, in NDC. */
    private final LyricLayout.Placer<PlacementScorer.Rect> placer = new LyricLayout.Placer<>() {
        @Override
        public PlacementScorer.Rect place(LyricLayout.WordBox<PlacementScorer.Rect> word, List<LyricLayout.WordBox<PlacementScorer.Rect>> active) {
            GuiPainter painter = GuiRenderer.get().hudCanvas();
            float halfWidth = word.width() / 64 * WORD_SIZE / painter.width();
            float height = LyricRenderer.standHeight(word) * WORD_SIZE * 2 / painter.height();
            PlacementScorer.Rect best = null;
            PlacementScorer.Rect candidate = new PlacementScorer.Rect();
            float bestScore = 0;
            for (int i = 0; i < 15; i++) {
                float x = word.side * (0.1F + 0.15F * (i % 5));
                float y = PlacementScorer.MIN_CENTER_Y + (PlacementScorer.MAX_CENTER_Y - PlacementScorer.MIN_CENTER_Y) * (i / 5) / 2;
                candidate.set(x - halfWidth, y - height / 2, x + halfWidth, y + height / 2);
                float score = scorer.score(candidate, height, height, y, PlacementScorer.shown(candidate), PlacementScorer.inside(candidate), 0);
                if (best == null || score > bestScore) {
                    best = new PlacementScorer.Rect().set(candidate);
                    bestScore = score;
                }
            }
            scorer.written(best, 1);
            scorer.last(best.centerX(), best.centerY());
            return best;
        }

        @Override
        public boolean keeps(LyricLayout.WordBox<PlacementScorer.Rect> word) {
            return word.slot.onScreen();
        }
    };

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
        context.onHud(canvas -> lyrics(GuiRenderer.get().hudCanvas()));
    }

    /** Follows the sung line of the synced lyrics into the shown slot, and floats its words as they are reached. */
    private void lyrics(GuiPainter painter) {
        SpotifyState state = player.lyrics;
        LyricsFetcher.TrackQuery track = player.track;
        shown.clock = (System.nanoTime() - epoch) / 1.0E9F;
        double position = player.position(System.nanoTime());
        int line = -1;
        while (lyricsShown.enabled() && track != null && state.synced() && line + 1 < state.lines().size() && state.lines().get(line + 1).startMs() <= position) line++;
        if (line != sung || state != sungLyrics) {
            sung = line;
            sungLyrics = state;
            shown.slots.clear();
            if (line >= 0) {
                if (scorer == null) scorer = new PlacementScorer();
                scorer.clear();
                shown.slots.add(slot(state, line, track.durationMs()));
            }
        }
        if (shown.slots.isEmpty() && floating.items.isEmpty()) return;
        floating.update(shown, position, true, placer);
        for (LyricLayout.WordBox<PlacementScorer.Rect> word : floating.items) {
            if (word.slot == null) continue;
            painter.push();
            painter.translate((word.slot.centerX() + 1) / 2 * painter.width(), (word.slot.maxY + 1) / 2 * painter.height());
            painter.scale(WORD_SIZE / 64);
            LyricRenderer.stand(painter, word, shown.clock, options);
            painter.pop();
        }
    }

    /** The slot of one line, sung word by word: its words and when the sweep reaches each, as WordSpans finds them. */
    private static LyricTrack.LyricSlot<PlacementScorer.Rect> slot(SpotifyState state, int index, long durationMs) {
        SpotifyState.Line line = state.lines().get(index);
        int[] spans = WordSpans.spans(line.text());
        long[] times = WordSpans.appearAt(line, line.hasEnd() ? line.endMs() : state.nextStart(index, durationMs), spans);
        LyricTrack.LyricLine words = new LyricTrack.LyricLine();
        words.mode = LyricTrack.LyricMode.BY_WORD;
        words.texts = new String[spans.length / 2];
        words.widths = new float[spans.length / 2];
        words.times = new long[spans.length / 2];
        for (int i = 0; i < words.texts.length; i++) {
            words.texts[i] = line.text().substring(spans[2 * i], spans[2 * i + 1]);
            words.widths[i] = LyricTrack.FONT.measure(words.texts[i], 64, 0);
            words.times[i] = times[2 * i];
        }
        LyricTrack.LyricSlot<PlacementScorer.Rect> slot = new LyricTrack.LyricSlot<>();
        slot.line = words;
        slot.active = true;
        return slot;
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new SpotifyWidget(this);
    }

    @Override
    protected void onDisable() {
        if (lyrics != null) lyrics.closeOwned();
        lyrics = null;
        shown.slots.clear();
        floating.clear();
        sung = -1;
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
